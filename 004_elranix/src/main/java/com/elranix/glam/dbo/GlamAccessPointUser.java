/*
 * Maps the glam_access_point table as a JPA entity at the root of a joined inheritance tree, so
 * each subclass keeps its own columns in a separate table joined on access_point_id. Besides
 * scalar columns for description, state flags, audit data and a spatial location, it exposes
 * one-to-many collections of logs, domain links, shared entries, supervisor schedules and actions
 * whose rows point back to it through their glamAccessPoint property. It also exposes tags that
 * own a many-to-many link to it. Equality, hashing and text output depend on accessPointId only.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_access_point")
        
@Inheritance(strategy = InheritanceType.JOINED)
public class GlamAccessPointUser implements Serializable, IPrimaryKey {

    private static final long serialVersionUID = 1L;
    /**
     * Primary key supplied by the caller; setId and setAccessPointId write the same field.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "access_point_id")
    protected String accessPointId;
    @Column(name = "access_point_description")
    protected String accessPointDescription;

    @Column(name = "access_point_comment")
    private String accessPointComment;
    /**
     * Boxed, so it can hold null; the no-argument constructor starts it at false, but the String
     * constructor leaves it null.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "version")
    private Integer version;
    @Column(name = "ap_access_mode")
    private Integer accessMode;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Stored as a large object and converted to a JTS Point by the Hibernate Spatial user type.
     */
    @Lob
    @Column(name = "access_point_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point accessPointLocation;
    /**
     * Primitive int, so a type that is never set is stored as 0.
     */
    @Column(name = "access_point_type")
    private int accessPointType;
    @Column(name = "ap_movement_radius")
    private Double apMovementRadius;
    @Column(name = "ap_movement_alarm_enabled")
    private boolean apMovementAlarmEnabled;
    /**
     * Inverse side, mapped by the glamAccessPoint property of each log, so the database link comes
     * from the log row and not from this collection. CascadeType.ALL passes every entity
     * operation, remove included, on to the logs, and LAZY defers loading them until first access.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint",fetch = FetchType.LAZY)
    @ForeignKey(name = "none")
    private Collection<GlamAccessPointLog> accessPointLogs;
    /**
     * Like the two collections below, inverse and fully cascaded: removing an access point through
     * the entity manager also removes its domain links, shared entries and supervisor schedules.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamSrmSharedAccessPoint> sharedAccessPoints;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint")
    protected Collection<GlamSupervisorSchedule> supervisorSchedules;
    
    /**
     * Action rows cascade the same way and load lazily.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessPoint",fetch = FetchType.LAZY)
    protected Collection<GlamActionable> actionLogs;

    /**
     * GlamTag owns the join table through glamAccessPointCollection, so tag links are stored from
     * the tag side; changes made only to this set are not saved.
     */
    @ManyToMany(mappedBy = "glamAccessPointCollection")
    private Set<GlamTag> glamTagCollection;
    @Column(name = "in_lockdown")
    private boolean inLockdown;
    
    /**
     * Only isDeleted needs this, because the two primitive flags already default to false;
     * version, accessMode and lastChangedOn stay null until set.
     */
    public GlamAccessPointUser() {
        this.isDeleted = false;        
        this.inLockdown = false;
        this.apMovementAlarmEnabled = false;
    }
    
    /**
     * Hidden from JAXB XML binding, as are shared access points and supervisor schedules; logs,
     * domain links and tags are not hidden.
     */
    @XmlTransient
    public Collection<GlamActionable> getActionLogs() {
        return actionLogs;
    }

    public void setActionLogs(Collection<GlamActionable> actionLogs) {
        this.actionLogs = actionLogs;
    }

    public Point getAccessPointLocation() {
        return accessPointLocation;
    }

    public void setAccessPointLocation(Point accessPointLocation) {
        this.accessPointLocation = accessPointLocation;
    }
    
    public int getAccessPointType() {
        return accessPointType;
    }

    public void setAccessPointType(int accessPointType) {
        this.accessPointType = accessPointType;
    }
    public boolean isInLockdown() {
        return inLockdown;
    }

    public void setInLockdown(boolean inLockdown) {
        this.inLockdown = inLockdown;
    }

    public Collection<GlamAccessPointLog> getAccessPointLogs() {
        return accessPointLogs;
    }

    public void setAccessPointLogs(Collection<GlamAccessPointLog> accessPointLogs) {
        this.accessPointLogs = accessPointLogs;
    }    

    

    public Collection<GlamDomainAccessPoint> getGlamDomainAccessPointCollection() {
        return glamDomainAccessPointCollection;
    }

    public void setGlamDomainAccessPointCollection(Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection) {
        this.glamDomainAccessPointCollection = glamDomainAccessPointCollection;
    }

    public Set<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Set<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    @XmlTransient
    public Collection<GlamSrmSharedAccessPoint> getSharedAccessPoints() {
        return sharedAccessPoints;
    }

    public void setSharedAccessPoints(Collection<GlamSrmSharedAccessPoint> sharedAccessPoints) {
        this.sharedAccessPoints = sharedAccessPoints;
    }

    /**
     * Sets only the key; unlike the no-argument constructor, it leaves isDeleted null.
     */
    public GlamAccessPointUser(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public void setId(String id) {
        this.accessPointId = id;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getAccessPointDescription() {
        return accessPointDescription;
    }

    public void setAccessPointDescription(String accessPointDescription) {
        this.accessPointDescription = accessPointDescription;
    }

    public String getAccessPointComment() {
        return accessPointComment;
    }

    public void setAccessPointComment(String accessPointComment) {
        this.accessPointComment = accessPointComment;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(Integer accessMode) {
        this.accessMode = accessMode;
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

    public Double getApMovementRadius() {
        return apMovementRadius;
    }

    public void setApMovementRadius(Double apMovementRadius) {
        this.apMovementRadius = apMovementRadius;
    }

    public boolean isApMovementAlarmEnabled() {
        return apMovementAlarmEnabled;
    }

    @XmlTransient
    public Collection<GlamSupervisorSchedule> getSupervisorSchedules() {
        return supervisorSchedules;
    }

    public void setSupervisorSchedules(Collection<GlamSupervisorSchedule> supervisorSchedules) {
        this.supervisorSchedules = supervisorSchedules;
    }

    public void setApMovementAlarmEnabled(boolean apMovementAlarmEnabled) {
        this.apMovementAlarmEnabled = apMovementAlarmEnabled;
    }

    

    /**
     * Key only, giving 0 when unset, consistent with equals.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    /**
     * Any GlamAccessPointUser, including a subclass instance, matches when the keys are equal; two
     * instances with null keys are equal.
     */
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessPointUser)) {
            return false;
        }
        GlamAccessPointUser other = (GlamAccessPointUser) object;
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        return true;
    }

    /**
     * Prints under the GlamAccessPoint name, not this class name.
     */
    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAccessPoint[ accessPointId=" + accessPointId + " ]";
    }
}
