/*
 * JPA entity for the glam_his_point table, holding a copy of a GlamPoint's fields (id, JTS point
 * location, description, radius, grace period bounds, GSM coverage, flags) under a
 * database-generated his_id with a his_action label. fromPoint copies the fields from a GlamPoint,
 * and each of the four static factories added, updated, deleted and restored calls it and then
 * sets hisAction to a fixed word. The rows they return are ready to persist but have no key yet.
 * Equality and hashing depend only on hisId.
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
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_his_point")
@XmlRootElement
@NamedQueries({
        // findAll is the only named query; it returns every row in no set order.
        @NamedQuery(name = "GlamHisPoint.findAll", query = "SELECT g FROM GlamHisPoint g")})
public class GlamHisPoint implements Serializable {

    private static final long serialVersionUID = 1L;
    // The database assigns his_id on insert, so instances built by the factories below carry a
    // null hisId until they are persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "point_id")
    private String pointId;
    // The JTS Point is converted to and from the column by the Hibernate user type named in @Type.
    @Lob
    @Type(type = "org.hibernatespatial.GeometryUserType")
    @Column(name = "point_location")
    private com.vividsolutions.jts.geom.Point pointLocation;
    @Column(name = "point_desc")
    private String pointDesc;
    @Column(name = "point_radius")
    private Float pointRadius;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // insertable=false and updatable=false leave last_changed_on out of the provider's INSERT and
    // UPDATE statements, so setLastChangedOn only changes the object in memory; the stored value
    // is whatever the database puts there, seen when the row is read back.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "location_required")
    private Boolean locationRequired;
    @Column(name = "grace_period_start")
    private Integer gracePeriodStart;
    @Column(name = "grace_period_end")
    private Integer gracePeriodEnd;
    @Column(name = "gsm_coverage")
    private String gsmCoverage;
    @Column(name = "is_deleted")
    private Boolean isDeleted;

    public GlamHisPoint() {
    }

    public GlamHisPoint(Long hisId) {
        this.hisId = hisId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Point getPointLocation() {
        return pointLocation;
    }

    public void setPointLocation(Point pointLocation) {
        this.pointLocation = pointLocation;
    }

    public String getPointDesc() {
        return pointDesc;
    }

    public void setPointDesc(String pointDesc) {
        this.pointDesc = pointDesc;
    }

    public Float getPointRadius() {
        return pointRadius;
    }

    public void setPointRadius(Float pointRadius) {
        this.pointRadius = pointRadius;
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

    public Boolean getLocationRequired() {
        return locationRequired;
    }

    public void setLocationRequired(Boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    public Integer getGracePeriodStart() {
        return gracePeriodStart;
    }

    public void setGracePeriodStart(Integer gracePeriodStart) {
        this.gracePeriodStart = gracePeriodStart;
    }

    public Integer getGracePeriodEnd() {
        return gracePeriodEnd;
    }

    public void setGracePeriodEnd(Integer gracePeriodEnd) {
        this.gracePeriodEnd = gracePeriodEnd;
    }

    public String getGsmCoverage() {
        return gsmCoverage;
    }

    public void setGsmCoverage(String gsmCoverage) {
        this.gsmCoverage = gsmCoverage;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // Copies every mapped field from the GlamPoint except three: hisId is left for the database,
    // hisAction for the factories below, and lastChangedOn is never written by this entity. A null
    // point makes the first getter call throw NullPointerException.
    public static GlamHisPoint fromPoint(GlamPoint point) {
        GlamHisPoint hisPoint = new GlamHisPoint();

        hisPoint.setPointId(point.getPointId());
        hisPoint.setPointLocation(point.getPointLocation());
        hisPoint.setPointDesc(point.getPointDesc());
        hisPoint.setPointRadius(point.getPointRadius());

        hisPoint.setLastChangedBy(point.getLastChangedBy());

        hisPoint.setGracePeriodStart(point.getGracePeriodStart());
        hisPoint.setGracePeriodEnd(point.getGracePeriodEnd());
        // Read through isLocationRequired rather than a get-prefixed getter.
        hisPoint.setLocationRequired(point.isLocationRequired());
        hisPoint.setIsDeleted(point.getIsDeleted());
        // Stores the text of name() on the coverage value, and a null coverage becomes a null
        // column instead of a NullPointerException; a constant named X is stored as "X".
        hisPoint.setGsmCoverage(point.getGsmCoverage() == null ? null : point.getGsmCoverage().name());

        return hisPoint;
    }

    @XmlTransient
    public static GlamHisPoint added(GlamPoint point) {
        GlamHisPoint hisPoint = fromPoint(point);
        hisPoint.setHisAction("ADDED");

        return hisPoint;
    }

    @XmlTransient
    public static GlamHisPoint updated(GlamPoint point) {
        GlamHisPoint hisPoint = fromPoint(point);
        hisPoint.setHisAction("UPDATED");

        return hisPoint;
    }

    @XmlTransient
    public static GlamHisPoint deleted(GlamPoint point) {
        GlamHisPoint hisPoint = fromPoint(point);
        hisPoint.setHisAction("DELETED");

        return hisPoint;
    }

    @XmlTransient
    public static GlamHisPoint restored(GlamPoint point) {
        GlamHisPoint hisPoint = fromPoint(point);
        hisPoint.setHisAction("RESTORED");

        return hisPoint;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only hisId, so two copies of the same point with hisIds 3 and 4
        // are unequal even when every other field matches.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisPoint)) {
            return false;
        }
        GlamHisPoint other = (GlamHisPoint) object;
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamHisPoint[ hisId=" + hisId + " ]";
    }

}
