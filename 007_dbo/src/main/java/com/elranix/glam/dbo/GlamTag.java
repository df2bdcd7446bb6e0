/*
 * Maps a row of glam_tag to a JPA entity that can also be marshalled to XML. The entity holds a
 * tag's scalar attributes and eight many-to-many links, each stored in its own join table keyed by
 * tag_id on the tag side. The collection getters are marked XmlTransient, so JAXB output carries
 * only the scalar fields. Several of these join tables are also mapped as their own entities in
 * this package (GlamTagAccessObject, GlamTagAccessPoint, GlamTagObjectHolder, GlamTagSchedule), so
 * the same rows can be reached either way. equals and hashCode depend on tagId alone.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_tag")
@XmlRootElement
@NamedQueries({
    // Each finder compares one field by equality with its named parameter. Binding null matches no
    // rows, because an equality test against NULL is never true in SQL. For example,
    // findByIsDeleted with null does not return tags whose is_deleted is NULL.
    @NamedQuery(name = "GlamTag.findAll", query = "SELECT g FROM GlamTag g"),
    @NamedQuery(name = "GlamTag.findByTagId", query = "SELECT g FROM GlamTag g WHERE g.tagId = :tagId"),
    @NamedQuery(name = "GlamTag.findByTagName", query = "SELECT g FROM GlamTag g WHERE g.tagName = :tagName"),
    @NamedQuery(name = "GlamTag.findByTagColour", query = "SELECT g FROM GlamTag g WHERE g.tagColour = :tagColour"),
    @NamedQuery(name = "GlamTag.findByTagDescription", query = "SELECT g FROM GlamTag g WHERE g.tagDescription = :tagDescription"),
    @NamedQuery(name = "GlamTag.findByIsDeleted", query = "SELECT g FROM GlamTag g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamTag.findByLastChangedBy", query = "SELECT g FROM GlamTag g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamTag.findByLastChangedOn", query = "SELECT g FROM GlamTag g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamTag.findByVersion", query = "SELECT g FROM GlamTag g WHERE g.version = :version")})
public class GlamTag implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database assigns tag_id on insert (IDENTITY strategy). A new tag therefore holds the int
    // default 0 until the insert runs, and since the field is primitive it can never be null.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "tag_id")
    private int tagId;
    @Column(name = "tag_name")
    private String tagName;
    @Column(name = "tag_colour")
    private Integer tagColour;
    @Column(name = "tag_description")
    private String tagDescription;
    // Boxed Boolean, so the flag has three states: true, false, and null when the column is NULL
    // or was never set.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // TIMESTAMP keeps the time of day as well as the date.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // Plain column with no @Version, so the provider neither increments nor checks it; whoever
    // writes a tag must set it.
    @Column(name = "version")
    private Integer version;
    // Holders here have a two-column key, so each link row stores the tag plus the pair of
    // domain_id and user_id.
    @JoinTable(name = "glam_tag_domain_objholder", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "domain_objholder_batch_id", referencedColumnName = "domain_id"),
        @JoinColumn(name = "domain_objholder_user_id", referencedColumnName = "user_id")})
    @ManyToMany
    private Collection<GlamDomainObjholder> glamDomainObjholderCollection;
    // Owning side of the link, since there is no mappedBy: changes to this collection are what
    // write rows to glam_tag_domain.
    @JoinTable(name = "glam_tag_domain", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "domain_id", referencedColumnName = "domain_id")})
    @ManyToMany
    private Collection<GlamDomain> glamDomainCollection;
    // The same table is also mapped by GlamTagObjectHolder, which reads tag_id from it as well.
    @JoinTable(name = "glam_tag_objholder", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "user_id", referencedColumnName = "user_id")})
    @ManyToMany
    private Collection<GlamObjholder> glamObjholderCollection;
    // glam_tag_access_point also backs the GlamTagAccessPoint entity, so the same rows are visible
    // through both mappings.
    @JoinTable(name = "glam_tag_access_point", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id")})
    @ManyToMany
    private Collection<GlamAccessPoint> glamAccessPointCollection;
    // Domain access points are keyed by domain_id and access_point_id together, hence two inverse
    // join columns.
    @JoinTable(name = "glam_tag_domain_access_point", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "domain_ap_domain_id", referencedColumnName = "domain_id"),
        @JoinColumn(name = "domain_ap_access_point_id", referencedColumnName = "access_point_id")})
    @ManyToMany
    private Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection;
     // Schedules have a three-part key, so each link row stores access_point_id, user_id and
     // transaction_id; the same table backs GlamTagSchedule.
     @JoinTable(name = "glam_tag_transaction_schedule", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id"),@JoinColumn(name = "user_id", referencedColumnName = "user_id"),@JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id")})
    @ManyToMany
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    // The join table is glam_tag_object_key, the same table GlamTagAccessObject maps directly.
    @JoinTable(name = "glam_tag_object_key", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id")})
    @ManyToMany
    private Collection<GlamAccessObject> glamAccessObjectCollection;
    @JoinTable(name = "glam_tag_transaction", joinColumns = {
        @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")}, inverseJoinColumns = {
        @JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id")})
    @ManyToMany
    private Collection<GlamTransaction> glamTransactionCollection;

    // JPA and JAXB both need this no-argument constructor to create instances reflectively.
    public GlamTag() {
    }

    // Sets only the id; every other field and every collection stays null.
    public GlamTag(int tagId) {
        this.tagId = tagId;
    }

    public int getTagId() {
        return tagId;
    }

    // Changing the id changes what equals and hashCode return. A tag already stored in a
    // hash-based set will not be found after the change.
    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getTagColour() {
        return tagColour;
    }

    public void setTagColour(Integer tagColour) {
        this.tagColour = tagColour;
    }

    public String getTagDescription() {
        return tagDescription;
    }

    public void setTagDescription(String tagDescription) {
        this.tagDescription = tagDescription;
    }

    // Returns the boxed value, so unboxing it, as in if (getIsDeleted()), throws
    // NullPointerException when the flag is null.
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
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

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    // XmlTransient here and on the other collection getters keeps marshalling a tag from
    // descending into linked entities.
    @XmlTransient
    public Collection<GlamDomainObjholder> getGlamDomainObjholderCollection() {
        // Returns the field's own reference, not a copy.
        return glamDomainObjholderCollection;
    }

    // The assigned collection becomes the set of links the provider persists for this tag on the
    // next flush.
    public void setGlamDomainObjholderCollection(Collection<GlamDomainObjholder> glamDomainObjholderCollection) {
        this.glamDomainObjholderCollection = glamDomainObjholderCollection;
    }

    @XmlTransient
    public Collection<GlamDomain> getGlamDomainCollection() {
        return glamDomainCollection;
    }

    public void setGlamDomainCollection(Collection<GlamDomain> glamDomainCollection) {
        this.glamDomainCollection = glamDomainCollection;
    }

    @XmlTransient
    public Collection<GlamObjholder> getGlamObjholderCollection() {
        return glamObjholderCollection;
    }

    public void setGlamObjholderCollection(Collection<GlamObjholder> glamObjholderCollection) {
        this.glamObjholderCollection = glamObjholderCollection;
    }

    @XmlTransient
    public Collection<GlamAccessPoint> getGlamAccessPointCollection() {
        return glamAccessPointCollection;
    }

    public void setGlamAccessPointCollection(Collection<GlamAccessPoint> glamAccessPointCollection) {
        this.glamAccessPointCollection = glamAccessPointCollection;
    }

    @XmlTransient
    public Collection<GlamDomainAccessPoint> getGlamDomainAccessPointCollection() {
        return glamDomainAccessPointCollection;
    }

    public void setGlamDomainAccessPointCollection(Collection<GlamDomainAccessPoint> glamDomainAccessPointCollection) {
        this.glamDomainAccessPointCollection = glamDomainAccessPointCollection;
    }

    @XmlTransient
    public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection() {
        return glamTransactionScheduleCollection;
    }

    public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
        this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
    }
    
    @XmlTransient
    public Collection<GlamAccessObject> getGlamAccessObjectCollection() {
        return glamAccessObjectCollection;
    }

    public void setGlamAccessObjectCollection(Collection<GlamAccessObject> glamAccessObjectCollection) {
        this.glamAccessObjectCollection = glamAccessObjectCollection;
    }

    @XmlTransient
    public Collection<GlamTransaction> getGlamTransactionCollection() {
        return glamTransactionCollection;
    }

    public void setGlamTransactionCollection(Collection<GlamTransaction> glamTransactionCollection) {
        this.glamTransactionCollection = glamTransactionCollection;
    }

    @Override
    public int hashCode() {
        // Starting from 0 makes the hash equal to tagId itself: tagId 42 gives 42, and every
        // unsaved tag gives 0.
        int hash = 0;
        hash += tagId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamTag)) {
            // instanceof is false for null, so equals(null) returns false without a separate
            // check.
            return false;
        }
        GlamTag other = (GlamTag) object;
        // Only the id is compared: two tags with different names but the same tagId, say 5, are
        // equal.
        if (this.tagId != other.tagId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For tagId 7 this yields com.elranix.glam.dbo.GlamTag[ tagId=7 ].
        return "com.elranix.glam.dbo.GlamTag[ tagId=" + tagId + " ]";
    }
    
}
