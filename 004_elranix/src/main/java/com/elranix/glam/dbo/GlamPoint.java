/*
 * Maps the glam_point table to a JPA entity for a point. It holds a caller-chosen string id, a JTS
 * Point location stored through the hibernatespatial geometry type, a description, a radius, a
 * flag and grace-period integers, and links to route-point rows and a domain. clone and differ
 * work as a pair over the same four fields (id, description, radius and location). A caller can
 * snapshot a point before edits and later ask whether any of those fields changed. Equality and
 * hashing rest on pointId alone, and the named queries look points up by id, description or
 * radius.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_point")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamPoint.findAll", query = "SELECT g FROM GlamPoint g"),
    @NamedQuery(name = "GlamPoint.findByPointId", query = "SELECT g FROM GlamPoint g WHERE g.pointId = :pointId"),
    @NamedQuery(name = "GlamPoint.findByPointDesc", query = "SELECT g FROM GlamPoint g WHERE g.pointDesc = :pointDesc"),
    @NamedQuery(name = "GlamPoint.findByPointRadius", query = "SELECT g FROM GlamPoint g WHERE g.pointRadius = :pointRadius")
})
public class GlamPoint implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;
    
    // No generator is declared, so pointId must be set through a constructor, setPointId or setId
    // before the entity is persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "point_id")
    private String pointId;
    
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
    
    // Inverse side of the link owned by GlamRouteHasPoint.glamPoint. With CascadeType.ALL,
    // persisting, merging or removing a point carries over to every link in this collection, which
    // is loaded only when first accessed.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamPoint", fetch = FetchType.LAZY)
    private Collection<GlamRouteHasPoint> routePoints;
    
    // These are primitive fields, so a new point starts with false and 0, and the mapped columns
    // need non-null values to load.
    @Column(name = "location_required")
    private boolean locationRequired;
    
    @Column(name = "grace_period_start")
    private int gracePeriodStart;
    
    @Column(name = "grace_period_end")
    private int gracePeriodEnd;
    
    // Stored as the constant's name, so renaming an eGSMCoverage constant breaks existing rows,
    // while reordering constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "gsm_coverage")
    private IShareLockEnums.eGSMCoverage gsmCoverage;

    @Column(name = "is_deleted")
    private Boolean isDeleted;

    // Inverse side of the one-to-one owned by GlamDomain.glamPoint, so setting it here alone does
    // not write the database link.
    @OneToOne(mappedBy = "glamPoint", optional = true)
    private GlamDomain glamDomain;

    @Column(name = "his_id")
    private Long hisId;

    public GlamPoint() {
    }

    public GlamPoint(String pointId) {
        this.pointId = pointId;
    }

    // Writes the same field as setPointId.
    public void setId(String id) {
        this.pointId = id;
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

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public void setGlamDomain(GlamDomain glamDomain) {
        this.glamDomain = glamDomain;
    }

    // Hidden from XML and JSON output, so serialising a point does not read the lazily loaded
    // route links.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamRouteHasPoint> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(Collection<GlamRouteHasPoint> routePoints) {
        this.routePoints = routePoints;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    // Builds a fresh instance by hand rather than through Object.clone. It copies only the id,
    // description, radius and location, and every other field keeps its default of null, false or
    // 0. The Point object is shared with the source rather than copied.
    @XmlTransient
    @JsonIgnore
    @Transient
    @Override
    public GlamPoint clone() {
        GlamPoint clone = new GlamPoint();
        clone.setPointId(this.getPointId());
        clone.setPointDesc(this.getPointDesc());
        clone.setPointRadius(this.getPointRadius());
        clone.setPointLocation(this.getPointLocation());
        return clone;
    }
    // Returns true when this point differs from original in any field that clone copies, and also
    // whenever either id is null. original must be non-null.
    @XmlTransient
    @JsonIgnore
    @Transient
    public boolean differ(GlamPoint original) {
        boolean same = false;
        if (this.pointId == null || original.getPointId() == null) {
            return true;
        } else {
            // Locations are compared only when both are present, so a point gaining or losing its
            // location does not by itself count as a difference. X and Y are boxed to Double, so
            // NaN matches NaN but 0.0 does not match -0.0.
            if (this.pointLocation != null && original.getPointLocation() != null) {
                boolean match = Objects.equals(this.pointLocation.getX(), original.getPointLocation().getX());
                match = match && Objects.equals(this.pointLocation.getY(), original.getPointLocation().getY());
                // Example: both ids are "P1" and the locations are (1, 2) and (1, 3). The X check
                // passes, the Y check fails, and the method returns true without looking at
                // description or radius.
                if (!match) {
                    return true;
                }
            }
            // Reached when the locations match or one is missing. Objects.equals treats two null
            // descriptions or two null radii as equal, so those pairs do not count as a change.
            same = Objects.equals(this.pointId, original.getPointId())
                    && Objects.equals(this.pointDesc, original.getPointDesc())
                    && Objects.equals(this.pointRadius, original.getPointRadius());
            return !same;
        }
    }
    
    // Built from pointId only, so a point with no id hashes to 0. Changing the id of a point held
    // in a hash-based collection leaves it filed under the old hash.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (pointId != null ? pointId.hashCode() : 0);
        return hash;
    }

    // Two points match when their ids are equal, including when both ids are null. The instanceof
    // test also accepts subclasses of GlamPoint.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamPoint)) {
            return false;
        }
        GlamPoint other = (GlamPoint) object;
        if ((this.pointId == null && other.pointId != null) || (this.pointId != null && !this.pointId.equals(other.pointId))) {
            return false;
        }
        return true;
    }

    // Prints only pointId, so it never reads the lazy route collection.
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamPoint[ pointId=" + pointId + " ]";
    }

}
