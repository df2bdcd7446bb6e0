/*
 * JPA entity for the glam_point table, keyed by the string pointId. It also carries JAXB and
 * Jackson annotations for XML and JSON output. The location is a JTS Point persisted through the
 * Hibernate Spatial geometry type. The point is the inverse side of two relations: the
 * GlamRouteHasPoint link rows that tie it to routes, and an optional GlamDomain. Equality and
 * hashing use only pointId. The route links are kept out of serialized output.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_point")
@XmlRootElement
@NamedQueries({
    // Each named query matches one field exactly. Its parameter is named after that field.
    @NamedQuery(name = "GlamPoint.findAll", query = "SELECT g FROM GlamPoint g"),
    @NamedQuery(name = "GlamPoint.findByPointId", query = "SELECT g FROM GlamPoint g WHERE g.pointId = :pointId"),
    @NamedQuery(name = "GlamPoint.findByPointDesc", query = "SELECT g FROM GlamPoint g WHERE g.pointDesc = :pointDesc"),
    @NamedQuery(name = "GlamPoint.findByPointRadius", query = "SELECT g FROM GlamPoint g WHERE g.pointRadius = :pointRadius")})
public class GlamPoint implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "point_id")
    private String pointId;
    // The geometry is stored as a large object through the Hibernate Spatial user type, not as a
    // plain JPA basic type.
    @Lob
    @Column(name = "point_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point pointLocation;
    @Column(name = "point_desc")
    private String pointDesc;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "point_radius")
    private Float pointRadius;
    // The link rows own the foreign key. Cascade ALL sends persist, merge and remove on a point to
    // its link rows. LAZY means the rows are loaded only when the collection is first used inside
    // an open session.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamPoint", fetch = FetchType.LAZY)
    private Collection<GlamRouteHasPoint> routePoints;
    
    // The primitive fields here and below take false or 0 on a new instance, and those values are
    // written unless set.
    @Column(name = "location_required")
    private boolean locationRequired;
    
    @Column(name = "grace_period_start")
    private int gracePeriodStart;
    
    @Column(name = "grace_period_end")
    private int gracePeriodEnd;


    // The enum is stored by constant name. Renaming a constant stops existing rows from loading;
    // reordering constants does not.
    @Column(name = "gsm_coverage")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eGSMCoverage gsmCoverage;

    // The GlamDomain side holds the join column, so setting this field alone does not change the
    // stored link.
    @OneToOne(mappedBy = "glamPoint", optional = true)
    private GlamDomain glamDomain;

    @Column(name = "his_id")
    private Long hisId;

    @Column(name = "is_deleted")
    private Boolean isDeleted;

    // A null field reads as false, so callers never see null. A row whose is_deleted is NULL
    // reports false.
    public Boolean getIsDeleted() {
        return isDeleted == null ? false : isDeleted;
    }

    // Null is stored as false, so the next save writes false instead of NULL.
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted == null ? false : isDeleted;
    }
    
    public GlamPoint() {
    }

    public GlamPoint(String pointId) {
        this.pointId = pointId;
    }

    // Writes the same field as setPointId.
    public void setId(String id){
        this.pointId=id;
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

    public boolean isLocationRequired() {
        return locationRequired;
    }

    public void setLocationRequired(boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    public int getGracePeriodStart() {
        return gracePeriodStart;
    }

    public void setGracePeriodStart(int gracePeriodStart) {
        this.gracePeriodStart = gracePeriodStart;
    }

    public int getGracePeriodEnd() {
        return gracePeriodEnd;
    }

    public void setGracePeriodEnd(int gracePeriodEnd) {
        this.gracePeriodEnd = gracePeriodEnd;
    }

    public IShareLockEnums.eGSMCoverage getGsmCoverage() {
        return gsmCoverage;
    }

    public void setGsmCoverage(IShareLockEnums.eGSMCoverage gsmCoverage) {
        this.gsmCoverage = gsmCoverage;
    }

    public GlamDomain getGlamDomain() {
        return glamDomain;
    }

    public void setGlamDomain(GlamDomain glamDomain) {
        this.glamDomain = glamDomain;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    // Left out of XML and JSON output. Serializing the lazy collection would load it, and each
    // link's glamPoint leads back to this point.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamRouteHasPoint> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(Collection<GlamRouteHasPoint> routePoints) {
        this.routePoints = routePoints;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only pointId feeds the hash, which matches equals. All points with a null id hash to 0.
        hash += (pointId != null ? pointId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamPoint)) {
            return false;
        }
        GlamPoint other = (GlamPoint) object;
        // Points are equal when their ids are equal. Two points that both have a null id compare
        // equal.
        if ((this.pointId == null && other.pointId != null) || (this.pointId != null && !this.pointId.equals(other.pointId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the id, so logging a point never touches the lazy collection.
        return "com.elranix.glam.dbo.GlamPoint[ pointId=" + pointId + " ]";
    }
    
}
