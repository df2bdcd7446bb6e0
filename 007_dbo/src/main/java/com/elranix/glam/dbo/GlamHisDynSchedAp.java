/*
 * Maps one row of table glam_his_dyn_sched_ap to a JPA entity, and JAXB can also write it as an
 * XML root element. Each row pairs a dyn_schedule_id with an access_point_id and records
 * last_changed_by, last_changed_on and his_action as plain columns, with no links to other
 * entities. Identity rests only on the database-generated hisId, and equals, hashCode and toString
 * read no other field.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_his_dyn_sched_ap")
@XmlRootElement
@NamedQueries({
    // GlamHisDynSchedAp.findAll loads every row with no filter or ORDER BY, so rows come back in
    // whatever order the database returns them.
    @NamedQuery(name = "GlamHisDynSchedAp.findAll", query = "SELECT g FROM GlamHisDynSchedAp g")})
public class GlamHisDynSchedAp implements Serializable {

    private static final long serialVersionUID = 1L;
    // With IDENTITY the database assigns his_id on insert, so hisId stays null on a new instance
    // until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "dyn_schedule_id")
    private String dynScheduleId;
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "his_action")
    private String hisAction;

    public GlamHisDynSchedAp() {
    }

    public GlamHisDynSchedAp(Long hisId) {
        this.hisId = hisId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getDynScheduleId() {
        return dynScheduleId;
    }

    public void setDynScheduleId(String dynScheduleId) {
        this.dynScheduleId = dynScheduleId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    @Override
    public int hashCode() {
        // Only hisId feeds the hash: a null id gives 0 and id 5 gives Long.hashCode(5) = 5, so the
        // value changes once the id is assigned.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisDynSchedAp)) {
            return false;
        }
        GlamHisDynSchedAp other = (GlamHisDynSchedAp) object;
        // Instances are equal when both hisId values are null or both are equal Longs, and all
        // other fields are ignored.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For hisId 7 this yields "com.elranix.glam.dbo.GlamHisDynSchedAp[ hisId=7 ]".
        return "com.elranix.glam.dbo.GlamHisDynSchedAp[ hisId=" + hisId + " ]";
    }
    
}
