/*
 * Maps one row of table glam_his_dyn_sched_oh to a JPA entity that JAXB can also marshal as an XML
 * root element. It has the same layout as the access-point entity beside it, except that user_id
 * takes the place of access_point_id. All columns are plain strings or a timestamp, and equality,
 * hashing and toString use hisId alone.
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
@Table(name = "glam_his_dyn_sched_oh")
@XmlRootElement
@NamedQueries({
    // The query named GlamHisDynSchedOh.findAll returns every row unfiltered; query names must be
    // unique in the persistence unit, hence the class-name prefix.
    @NamedQuery(name = "GlamHisDynSchedOh.findAll", query = "SELECT g FROM GlamHisDynSchedOh g")})
public class GlamHisDynSchedOh implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY generation leaves hisId null until the insert, when the database supplies his_id.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "dyn_schedule_id")
    private String dynScheduleId;
    @Column(name = "user_id")
    private String userId;
    // TemporalType.TIMESTAMP keeps both the date and the time of day of lastChangedOn, not just
    // the date.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "his_action")
    private String hisAction;

    public GlamHisDynSchedOh() {
    }

    // Sets only the key; every other column stays null until its setter is called.
    public GlamHisDynSchedOh(Long hisId) {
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
        int hash = 0;
        // A null hisId hashes to 0, and an id of 12 hashes to 12, so the hash is not stable across
        // the first persist.
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisDynSchedOh)) {
            return false;
        }
        GlamHisDynSchedOh other = (GlamHisDynSchedOh) object;
        // This passes when both ids are null or both are equal Longs, so two unsaved instances
        // compare equal whatever their other fields hold.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisDynSchedOh[ hisId=" + hisId + " ]";
    }
    
}
