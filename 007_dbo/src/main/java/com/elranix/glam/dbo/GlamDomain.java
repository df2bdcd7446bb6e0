package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Domain Entity
 * 
 */
@Entity
@Table(name = "glam_domain")
@XmlRootElement
@NamedQueries({
    // Each named query filters on a mapped field name, not a column name, so renaming a field
    // breaks the matching query string when queries are resolved.
    @NamedQuery(name = "GlamDomain.findAll", query = "SELECT g FROM GlamDomain g"),
    @NamedQuery(name = "GlamDomain.findByDomainId", query = "SELECT g FROM GlamDomain g WHERE g.domainId = :domainId"),
    @NamedQuery(name = "GlamDomain.findByDomainName", query = "SELECT g FROM GlamDomain g WHERE g.domainName = :domainName"),
    @NamedQuery(name = "GlamDomain.findByIsDeleted", query = "SELECT g FROM GlamDomain g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamDomain.findByLastChangedBy", query = "SELECT g FROM GlamDomain g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamDomain.findByLastChangedOn", query = "SELECT g FROM GlamDomain g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamDomain.findByVersion", query = "SELECT g FROM GlamDomain g WHERE g.version = :version")})
public class GlamDomain implements Serializable {
    // Changing this value makes previously serialized instances unreadable on deserialization.
    private static final long serialVersionUID = 1L;

    /** Primary Key */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "domain_id")
    private Integer domainId;

    // Nullable column with no length limit declared here, so any length check is left to the
    // database schema.
    @Column(name = "domain_name")
    private String domainName;

    // Stored as a large object and returned as the same array reference, so callers that change
    // the array also change the entity's state.
    @Lob
    @Column(name = "domain_region")
    private byte[] domainRegion;

    /** Flag to show if domain is deleted or not.False if it has not been deleted yet. */
    @Column(name = "is_deleted")
    private Boolean isDeleted;

    /** Id of whoever edited the domain last */
    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /** Time when the domain was last edited. */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /** Version of domain */
    @Column(name = "version")
    private Integer version;

    /** Collection of tags mapped to Domain */
    @ManyToMany(mappedBy = "glamDomainCollection")
    private Collection<GlamTag> glamTagCollection;

    /** Collection of system users mapped to Domain */
    @JoinTable(name = "glam_domain_systemuser", joinColumns = {
        @JoinColumn(name = "domain_id", referencedColumnName = "domain_id")}, inverseJoinColumns = {
        @JoinColumn(name = "user_id", referencedColumnName = "user_id")})
    @ManyToMany
    private Collection<GlamSystemuser> glamSystemuserCollection;

    /** Collection of Domains which has this domain as its parent domain. */
    @OneToMany(mappedBy = "domainParent")
    private Collection<GlamDomain> glamDomainCollection;

    /** Parent domain associated with this domain. This will be subdomain of this parent domain */
    @JoinColumn(name = "parent_domain_id", referencedColumnName = "domain_id", insertable = false, updatable = false)
    @ManyToOne
    private GlamDomain domainParent;

    /** Foreign key of the parent domain */
    @Column(name = "parent_domain_id")
    private Integer parentDomainId;

    /** Collection of all access points attached to a domain */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamDomain")
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;

    /** Collection of all objholders and corresponding domains connected. */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamDomain")
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamDomainObjholder> glamDomainObjholderCollection;

    /** Whether the domain is locked down or not */
    @Column(name = "in_lockdown")
    private boolean inLockdown;

    /** Point Id this domain is associated with */
    @Column(name = "point_id")
    private String pointId;

    /** Point object this domain is associated with */
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private GlamPoint glamPoint;

    /**
     * @return the inLockdown
     */
    public boolean isInLockdown() {
        // A primitive boolean, so a null in_lockdown column cannot be represented and a new domain
        // starts as false.
        return inLockdown;
    }

    /**
     * @param inLockdown the inLockdown to set
     */
    public void setInLockdown(boolean inLockdown) {
        this.inLockdown = inLockdown;
    }

    /** Constructor */
    public GlamDomain() {
    }

    // Sets only the key and leaves every other field null, which is useful as a reference or a
    // lookup probe.
    public GlamDomain(Integer domainId) {
        this.domainId = domainId;
    }

    // Getters-setters------------------------------------------------------
    /**
     * @return the domainId
     */
    public Integer getDomainId() {
        return domainId;
    }

    /**
     * @param domainId the domainId to set
     */
    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    /**
     * @return the domainName
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * @return the parentDomainId
     */
    public Integer getParentDomainId() {
        // This column is the writable side of the parent link, because domainParent is mapped with
        // insertable and updatable set to false. Reparenting must change this id, since setting
        // domainParent alone is not written to the database.
        return parentDomainId;
    }

    /**
     * @param parentDomainId the parentDomainId to set
     */
    public void setParentDomainId(Integer parentDomainId) {
        // Keep this consistent with domainParent within the same persistence context, or the
        // loaded object and the stored id can disagree until the entity is reloaded.
        this.parentDomainId = parentDomainId;
    }

    /**
     * @param domainName the domainName to set
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * @return the domainRegion
     */
    public byte[] getDomainRegion() {
        return domainRegion;
    }

    /**
     * @param domainRegion the domainRegion to set
     */
    public void setDomainRegion(byte[] domainRegion) {
        // The array is kept by reference rather than copied.
        this.domainRegion = domainRegion;
    }

    /**
     * @return the isDeleted
     */
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted the isDeleted to set
     */
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * @return the lastChangedBy
     */
    public String getLastChangedBy() {
        return lastChangedBy;
    }

    /**
     * @param lastChangedBy the lastChangedBy to set
     */
    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * @return the lastChangedOn
     */
    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * @param lastChangedOn the lastChangedOn to set
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    // Getters-setters-collection------------------------------------------------------
    /**
     * @return the glamTagCollection
     */
    @XmlTransient
    public Collection<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    /**
     * @param glamTagCollection the glamTagCollection to set
     */
    public void setGlamTagCollection(Collection<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    /**
     * @return the glamSystemuserCollection
     */
    @XmlTransient
    public Collection<GlamSystemuser> getGlamSystemuserCollection() {
        return glamSystemuserCollection;
    }

    /**
     * @param glamSystemuserCollection the glamSystemuserCollection to set
     */
    public void setGlamSystemuserCollection(Collection<GlamSystemuser> glamSystemuserCollection) {
        this.glamSystemuserCollection = glamSystemuserCollection;
    }

    /**
     * @return the glamDomainCollection
     */
    @XmlTransient
    public Collection<GlamDomain> getGlamDomainCollection() {
        // This is the inverse side of domainParent, so adding a child here alone does not persist
        // the link; the child's parentDomainId must be set.
        return glamDomainCollection;
    }

    /**
     * @param glamDomainCollection the glamDomainCollection to set
     */
    public void setGlamDomainCollection(Collection<GlamDomain> glamDomainCollection) {
        this.glamDomainCollection = glamDomainCollection;
    }

    /**
     * @return the domainParent
     */
    public GlamDomain getDomainParent() {
        return domainParent;
    }

    /**
     * @param domainParent the domainParent to set
     */
    public void setDomainParent(GlamDomain domainParent) {
        // This is read-only for persistence; see setParentDomainId.
        this.domainParent = domainParent;
    }

    /**
     * @return the glamDomainAccessPointCollection
     */
    @XmlTransient
    public Collection<GlamDomainAccessPoint> getGlamDomainAccessPointCollection() {
        // Cascade ALL covers remove too, so deleting the domain through the entity manager also
        // deletes its access point mappings.
        return glamDomainAccessPointCollection;
    }

    /**
     * @param glamDomainAccessPointCollection the glamDomainAccessPointCollection to set
     */
    public void setGlamDomainAccessPointCollection(Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection) {
        this.glamDomainAccessPointCollection = glamDomainAccessPointCollection;
    }

    /**
     * @return the glamDomainObjholderCollection
     */
    @XmlTransient
    public Collection<GlamDomainObjholder> getGlamDomainObjholderCollection() {
        // Cascade ALL covers remove too, so removing the domain also removes these objholder
        // mappings.
        return glamDomainObjholderCollection;
    }

    /**
     * @param glamDomainObjholderCollection the glamDomainObjholderCollection to set
     */
    public void setGlamDomainObjholderCollection(Collection<GlamDomainObjholder> glamDomainObjholderCollection) {
        this.glamDomainObjholderCollection = glamDomainObjholderCollection;
    }

    /**
     * @return the pointId
     */
    public String getPointId() {
        return pointId;
    }

    /**
     * @param pointId the pointId to set
     */
    public void setPointId(String pointId) {
        // This is the writable side of the point link; glamPoint is mapped with insertable and
        // updatable set to false and only reflects this id after a reload.
        this.pointId = pointId;
    }

    /**
     * @return the glamPoint
     */
    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    /**
     * @param glamPoint the glamPoint to set
     */
    public void setGlamPoint(GlamPoint glamPoint) {
        // Not written to the database; change pointId instead.
        this.glamPoint = glamPoint;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash depends only on the generated id, so it changes when the id is assigned on
        // persist. Do not hold unsaved instances in hash-based collections across a persist.
        hash += (domainId != null ? domainId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances whose id is not set yet compare as equal
        if (!(object instanceof GlamDomain)) {
            return false;
        }
        GlamDomain other = (GlamDomain) object;
        // A null id on this side matches only a null id on the other side.
        if ((this.domainId == null && other.domainId != null)
                || (this.domainId != null && !this.domainId.equals(other.domainId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The output contains only the id, so logging it never touches the lazy relations.
        return "com.elranix.glam.dbo.GlamDomain[ domainId=" + domainId + " ]";
    }
}
