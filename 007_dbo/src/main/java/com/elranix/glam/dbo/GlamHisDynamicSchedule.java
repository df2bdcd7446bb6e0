/*
 * Maps one row of table glam_his_dynamic_schedule to a JPA entity that JAXB can also marshal as an
 * XML root element. Next to the schedule id it holds a point id, domain and tag ids, an operation
 * string, start and end integers, a radius, a date-recursion string, a spatial point location, a
 * domain perspective, a description and a suspended flag, plus the his_action and last-changed
 * columns. The location is a JTS Point read and written through a Hibernate Spatial user type,
 * while every other column is a simple wrapper, string or timestamp. As in the two smaller
 * entities, identity rests only on the database-generated hisId.
 */
package com.elranix.glam.dbo;

import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_his_dynamic_schedule")
@XmlRootElement
@NamedQueries({
    // GlamHisDynamicSchedule.findAll fetches all rows, including the spatial column for each one,
    // with no filter or ordering.
    @NamedQuery(name = "GlamHisDynamicSchedule.findAll", query = "SELECT g FROM GlamHisDynamicSchedule g")})
public class GlamHisDynamicSchedule implements Serializable {

    private static final long serialVersionUID = 1L;
    // The database assigns his_id at insert time, so hisId is null on any instance built with the
    // no-argument constructor until it is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "dyn_schedule_id")
    private String dynScheduleId;
    @Column(name = "dyn_point_id")
    private String dynPointId;
    // The id, tag and transaction columns use Integer rather than int, so a NULL column arrives as
    // null, and unboxing it into an int throws NullPointerException.
    @Column(name = "dyn_domain_id")
    private Integer dynDomainId;
    @Column(name = "dyn_oh_tag_id")
    private Integer dynOhTagId;
    @Column(name = "dyn_ap_tag_id")
    private Integer dynApTagId;
    // The operation, date-recursion and perspective values are stored as free strings; this class
    // checks no format or allowed values.
    @Column(name = "dyn_schedule_operation")
    private String dynScheduleOperation;
    @Column(name = "dyn_transaction_start")
    private Integer dynTransactionStart;
    @Column(name = "dyn_transaction_end")
    private Integer dynTransactionEnd;
    // Float keeps a NULL radius as null; any unit or range for the radius is not enforced here.
    @Column(name = "dyn_transaction_radius")
    private Float dynTransactionRadius;
    @Column(name = "dyn_date_recursion")
    private String dynDateRecursion;
    // The Hibernate type org.hibernatespatial.GeometryUserType converts between the stored
    // geometry and the JTS Point, so that library must be on the classpath when the mapping loads.
    @Lob
    @Column(name = "dyn_transaction_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")    
    private Point dynTransactionLocation;
    @Column(name = "dyn_domain_perspective")
    private String dynDomainPerspective;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Stored as a full timestamp, so date and time of day survive the round trip.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "dyn_schedule_description")
    private String dynScheduleDescription;
    // Boolean allows three states, true, false and null for a NULL column, and a null value throws
    // NullPointerException if it is unboxed to boolean.
    @Column(name = "dyn_is_suspended")
    private Boolean dynIsSuspended;

    public GlamHisDynamicSchedule() {
    }

    // Fills only hisId, which suits building a key-only instance for comparison by equals; every
    // other field is left null.
    public GlamHisDynamicSchedule(Long hisId) {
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

    public String getDynPointId() {
        return dynPointId;
    }

    public void setDynPointId(String dynPointId) {
        this.dynPointId = dynPointId;
    }

    public Integer getDynDomainId() {
        return dynDomainId;
    }

    public void setDynDomainId(Integer dynDomainId) {
        this.dynDomainId = dynDomainId;
    }

    public Integer getDynOhTagId() {
        return dynOhTagId;
    }

    public void setDynOhTagId(Integer dynOhTagId) {
        this.dynOhTagId = dynOhTagId;
    }

    public Integer getDynApTagId() {
        return dynApTagId;
    }

    public void setDynApTagId(Integer dynApTagId) {
        this.dynApTagId = dynApTagId;
    }

    public String getDynScheduleOperation() {
        return dynScheduleOperation;
    }

    public void setDynScheduleOperation(String dynScheduleOperation) {
        this.dynScheduleOperation = dynScheduleOperation;
    }

    public Integer getDynTransactionStart() {
        return dynTransactionStart;
    }

    public void setDynTransactionStart(Integer dynTransactionStart) {
        this.dynTransactionStart = dynTransactionStart;
    }

    public Integer getDynTransactionEnd() {
        return dynTransactionEnd;
    }

    public void setDynTransactionEnd(Integer dynTransactionEnd) {
        this.dynTransactionEnd = dynTransactionEnd;
    }

    public Float getDynTransactionRadius() {
        return dynTransactionRadius;
    }

    public void setDynTransactionRadius(Float dynTransactionRadius) {
        this.dynTransactionRadius = dynTransactionRadius;
    }

    public String getDynDateRecursion() {
        return dynDateRecursion;
    }

    public void setDynDateRecursion(String dynDateRecursion) {
        this.dynDateRecursion = dynDateRecursion;
    }

    public Point getDynTransactionLocation() {
        return dynTransactionLocation;
    }

    public void setDynTransactionLocation(Point dynTransactionLocation) {
        this.dynTransactionLocation = dynTransactionLocation;
    }

    public String getDynDomainPerspective() {
        return dynDomainPerspective;
    }

    public void setDynDomainPerspective(String dynDomainPerspective) {
        this.dynDomainPerspective = dynDomainPerspective;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getDynScheduleDescription() {
        return dynScheduleDescription;
    }

    public void setDynScheduleDescription(String dynScheduleDescription) {
        this.dynScheduleDescription = dynScheduleDescription;
    }

    public Boolean getDynIsSuspended() {
        return dynIsSuspended;
    }

    public void setDynIsSuspended(Boolean dynIsSuspended) {
        this.dynIsSuspended = dynIsSuspended;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 0 while hisId is null and Long.hashCode(hisId) afterwards, for example 42
        // for id 42, so it changes when the insert assigns the id.
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisDynamicSchedule)) {
            return false;
        }
        GlamHisDynamicSchedule other = (GlamHisDynamicSchedule) object;
        // Equality ignores every column but hisId, so two instances with the same id and different
        // schedule data match, and two instances with null ids match too.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, for example "com.elranix.glam.dbo.GlamHisDynamicSchedule[ hisId=3
        // ]", so schedule fields and the location never show up in logs through this method.
        return "com.elranix.glam.dbo.GlamHisDynamicSchedule[ hisId=" + hisId + " ]";
    }
    
}
