/*
 * Maps one row of glam_srm_stakeholder to an entity keyed by the string shId, which JPA reads and
 * writes through the annotated fields and JAXB can marshal as a root XML element. Tag and domain
 * are each mapped twice: a plain integer column that is written, and a read-only many-to-one view
 * of the same column that is only loaded. Six one-to-many collections are owned by the child
 * entities through their back-reference field, so foreign keys are written from the child side.
 * equals and hashCode rest on shId alone, matching the database key.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 *
 * Stakeholder in STK is a system that GLAM preserved to become mirror of
 * systems on the other end and the it's used as Shadow systems as it has same
 * attributes of each externals systems but it can be added too by user by
 * setting parameters that makes those stakeholders to not be shadow
 *
 * as Internal or external stakeholder
 *
 */
@Entity
@Table(name = "glam_srm_stakeholder")
@XmlRootElement
@NamedQueries({
        // Each named query selects stakeholders whose single attribute equals a parameter named
        // after that attribute. JPQL equality never matches NULL, so passing null (for example
        // :shIsActive = null) returns no rows rather than the rows whose column is empty.
        @NamedQuery(name = "GlamSrmStakeholder.findAll", query = "SELECT g FROM GlamSrmStakeholder g"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShId", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shId = :shId"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShName", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shName = :shName"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShDescription", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shDescription = :shDescription"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShServiceUrl", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shServiceUrl = :shServiceUrl"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShIsActive", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shIsActive = :shIsActive"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShDateCreated", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shDateCreated = :shDateCreated"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShUserId", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shUserId = :shUserId"),
        @NamedQuery(name = "GlamSrmStakeholder.findByIsDeleted", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.isDeleted = :isDeleted"),
        @NamedQuery(name = "GlamSrmStakeholder.findByLastChangedBy", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.lastChangedBy = :lastChangedBy"),
        @NamedQuery(name = "GlamSrmStakeholder.findByLastChangedOn", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.lastChangedOn = :lastChangedOn"),
        @NamedQuery(name = "GlamSrmStakeholder.findByVersion", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.version = :version"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShSysToShUsername", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shSysToShUsername = :shSysToShUsername"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShSysToShPwd", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shSysToShPwd = :shSysToShPwd"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShSystemName", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shSystemName = :shSystemName"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShSystemUniqueId", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shSystemUniqueId = :shSystemUniqueId"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShIsShadow", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shIsShadow = :shIsShadow"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShCurrentSequence", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shCurrentSequence = :shCurrentSequence"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShLastSyncSequence", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shLastSyncSequence = :shLastSyncSequence"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShShareConfirmStatus", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shShareConfirmStatus = :shShareConfirmStatus"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShShareConfirmCode", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shShareConfirmCode = :shShareConfirmCode"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShSharePolicy", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shSharePolicy = :shSharePolicy"),
        @NamedQuery(name = "GlamSrmStakeholder.findByShShareSystemStatus", query = "SELECT g FROM GlamSrmStakeholder g WHERE g.shShareSystemStatus = :shShareSystemStatus") })
public class GlamSrmStakeholder implements IPrimaryKey, Serializable {

    // Fixed version for Java serialization; changing it makes previously serialized instances fail
    // to deserialize.
    private static final long serialVersionUID = 1L;
    // The key is assigned by the caller, since no generator is declared. It has to be set before
    // persisting, through a constructor, setShId or setId.
    @Id
    @Basic(optional = false)
    @Column(name = "sh_id")
    private String shId;
    @Basic(optional = false)
    @Column(name = "sh_name")
    private String shName;
    @Column(name = "sh_description")
    private String shDescription;
    @Basic(optional = false)
    @Column(name = "sh_service_url")
    private String shServiceUrl;
    // This is a nullable Boolean, so a row can hold true, false or null. Unboxing a null result
    // into boolean throws NullPointerException, and the same applies to isDeleted and shIsShadow.
    @Column(name = "sh_is_active")
    private Boolean shIsActive;
    @Basic(optional = false)
    @Column(name = "sh_date_created")
    @Temporal(TemporalType.TIMESTAMP)
    private Date shDateCreated;
    @Column(name = "sh_user_id")
    private String shUserId;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Excluded from INSERT and UPDATE, so the stored value comes only from the database.
    // setLastChangedOn changes the in-memory object, and that change is lost at the next load or
    // refresh.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // An ordinary column without @Version, so the persistence provider neither increments nor
    // compares it; its value changes only when code calls setVersion.
    @Column(name = "version")
    private Integer version;
    @Column(name = "sh_sys_to_sh_username")
    private String shSysToShUsername;
    @Column(name = "sh_sys_to_sh_pwd")
    private String shSysToShPwd;
    @Column(name = "sh_system_name")
    private String shSystemName;
    @Column(name = "sh_system_unique_id")
    private String shSystemUniqueId;
    @Column(name = "sh_is_shadow")
    private Boolean shIsShadow;
    // Both sequence counters are nullable Integer columns with no constraint between them in this
    // mapping, so code that compares them has to handle null.
    @Column(name = "sh_current_sequence")
    private Integer shCurrentSequence;
    @Column(name = "sh_last_sync_sequence")
    private Integer shLastSyncSequence;
    // All three enum columns store the constant's name. Renaming a constant in IShareLockEnums
    // leaves existing rows unreadable, while reordering constants has no effect.
    @Enumerated(EnumType.STRING)
    @Column(name = "sh_share_confirm_status")
    private IShareLockEnums.eConfirmation shShareConfirmStatus;
    @Column(name = "sh_share_confirm_code")
    private Integer shShareConfirmCode;
    @Enumerated(EnumType.STRING)
    @Column(name = "sh_share_policy")
    private IShareLockEnums.eSharePolicy shSharePolicy;
    @Enumerated(EnumType.STRING)
    @Column(name = "sh_share_system_status")
    private IShareLockEnums.eStatus shShareSystemStatus;
    // This is the writable side of tag_id. To change the stored tag, call setStakeholderTagId,
    // because the stakeholderTag association below shares the column but is never inserted or
    // updated.
    @Column(name = "tag_id")
    private Integer stakeholderTagId;

    // Read-only association over the same tag_id, so setStakeholderTag changes nothing in the
    // database. After setStakeholderTagId this object stays stale until the entity is reloaded.
    // With NotFoundAction.IGNORE, a tag_id that points at no GlamTag row yields null instead of an
    // exception.
    @JoinColumn(name = "tag_id", referencedColumnName = "tag_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamTag stakeholderTag;

    // Writable domain_id, paired with the read-only stakeholderDomain below in the same way as the
    // tag columns.
    @Column(name = "domain_id")
    private Integer stakeholderDomainId;

    // Loaded from domain_id only; a domain_id with no matching GlamDomain row gives null because
    // of NotFoundAction.IGNORE.
    @JoinColumn(name = "domain_id", referencedColumnName = "domain_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamDomain stakeholderDomain;

    // mappedBy makes the child's glamSrmStakeholder field own the foreign key, so adding a child
    // here without setting that field stores no link. CascadeType.ALL propagates persist, merge,
    // remove, refresh and detach, so deleting a stakeholder also deletes its access points.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSrmStakeholder")
    private Collection<GlamSrmStakeholderAccessPoint> glamSrmStakeholderAccessPointCollection;

    // Only refresh cascades here. Object holders must be persisted and removed on their own, and
    // removing the stakeholder does not remove them.
    @OneToMany(cascade = CascadeType.REFRESH, mappedBy = "glamSrmStakeholder")
    private Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection;
    // Like the access point collection, this collection and the next one cascade every operation
    // and are owned by the child's glamSrmStakeholder field.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSrmStakeholder")
    private Collection<GlamSrmSharedAccessPoint> glamSrmSharedAccessPointCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSrmStakeholder")
    private Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSrmStakeholder")
    private Collection<GlamSrmStakeholderTransaction> glamSrmStakeholderTransactionCollection;
    // Notification log entries point back through a field named glamStakeholder, not
    // glamSrmStakeholder, so that is the field to set when linking a log entry.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamStakeholder")
    private Collection<GlamSrmShNotificationLog> glamSrmShNotificationLogCollection;

    // JPA needs this constructor to instantiate rows and JAXB needs it to unmarshal; it leaves
    // every field null.
    public GlamSrmStakeholder() {
    }

    // Builds an instance that carries only the key, which is enough for equals, hashCode and
    // toString, since they read shId alone.
    public GlamSrmStakeholder(String shId) {
        this.shId = shId;
    }

    // Implements IPrimaryKey by assigning the same shId field as setShId, so the two setters are
    // interchangeable.
    @Override
    public void setId(String id) {
        this.shId = id;
    }

    // Fills the four columns declared non-optional (sh_id, sh_name, sh_service_url,
    // sh_date_created); every other column stays null until it is set.
    public GlamSrmStakeholder(String shId, String shName, String shServiceUrl, Date shDateCreated) {
        this.shId = shId;
        this.shName = shName;
        this.shServiceUrl = shServiceUrl;
        this.shDateCreated = shDateCreated;
    }

    public String getShId() {
        return shId;
    }

    public void setShId(String shId) {
        this.shId = shId;
    }

    public String getShName() {
        return shName;
    }

    public void setShName(String shName) {
        this.shName = shName;
    }

    public String getShDescription() {
        return shDescription;
    }

    public void setShDescription(String shDescription) {
        this.shDescription = shDescription;
    }

    public String getShServiceUrl() {
        return shServiceUrl;
    }

    public void setShServiceUrl(String shServiceUrl) {
        this.shServiceUrl = shServiceUrl;
    }

    public Boolean getShIsActive() {
        return shIsActive;
    }

    public void setShIsActive(Boolean shIsActive) {
        this.shIsActive = shIsActive;
    }

    public Date getShDateCreated() {
        return shDateCreated;
    }

    public void setShDateCreated(Date shDateCreated) {
        this.shDateCreated = shDateCreated;
    }

    public String getShUserId() {
        return shUserId;
    }

    public void setShUserId(String shUserId) {
        this.shUserId = shUserId;
    }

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

    public String getShSysToShUsername() {
        return shSysToShUsername;
    }

    public void setShSysToShUsername(String shSysToShUsername) {
        this.shSysToShUsername = shSysToShUsername;
    }

    public String getShSysToShPwd() {
        return shSysToShPwd;
    }

    public void setShSysToShPwd(String shSysToShPwd) {
        this.shSysToShPwd = shSysToShPwd;
    }

    public String getShSystemName() {
        return shSystemName;
    }

    public void setShSystemName(String shSystemName) {
        this.shSystemName = shSystemName;
    }

    public String getShSystemUniqueId() {
        return shSystemUniqueId;
    }

    public void setShSystemUniqueId(String shSystemUniqueId) {
        this.shSystemUniqueId = shSystemUniqueId;
    }

    public Boolean getShIsShadow() {
        return shIsShadow;
    }

    public void setShIsShadow(Boolean shIsShadow) {
        this.shIsShadow = shIsShadow;
    }

    public Integer getShCurrentSequence() {
        return shCurrentSequence;
    }

    public void setShCurrentSequence(Integer shCurrentSequence) {
        this.shCurrentSequence = shCurrentSequence;
    }

    public Integer getShLastSyncSequence() {
        return shLastSyncSequence;
    }

    public void setShLastSyncSequence(Integer shLastSyncSequence) {
        this.shLastSyncSequence = shLastSyncSequence;
    }

    public IShareLockEnums.eConfirmation getShShareConfirmStatus() {
        return shShareConfirmStatus;
    }

    public void setShShareConfirmStatus(IShareLockEnums.eConfirmation shShareConfirmStatus) {
        this.shShareConfirmStatus = shShareConfirmStatus;
    }

    public Integer getShShareConfirmCode() {
        return shShareConfirmCode;
    }

    public void setShShareConfirmCode(Integer shShareConfirmCode) {
        this.shShareConfirmCode = shShareConfirmCode;
    }

    public IShareLockEnums.eSharePolicy getShSharePolicy() {
        return shSharePolicy;
    }

    public void setShSharePolicy(IShareLockEnums.eSharePolicy shSharePolicy) {
        this.shSharePolicy = shSharePolicy;
    }

    public IShareLockEnums.eStatus getShShareSystemStatus() {
        return shShareSystemStatus;
    }

    public void setShShareSystemStatus(IShareLockEnums.eStatus shShareSystemStatus) {
        this.shShareSystemStatus = shShareSystemStatus;
    }

    // XmlTransient keeps this collection out of XML output; each child refers back to this
    // stakeholder through its mapped field.
    @XmlTransient
    public Collection<GlamSrmStakeholderAccessPoint> getGlamSrmStakeholderAccessPointCollection() {
        return glamSrmStakeholderAccessPointCollection;
    }

    // Replaces only the collection reference; because the children own the link, their own
    // stakeholder field still decides which rows belong here.
    public void setGlamSrmStakeholderAccessPointCollection(
            Collection<GlamSrmStakeholderAccessPoint> glamSrmStakeholderAccessPointCollection) {
        this.glamSrmStakeholderAccessPointCollection = glamSrmStakeholderAccessPointCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderObjholder> getGlamSrmStakeholderObjholderCollection() {
        return glamSrmStakeholderObjholderCollection;
    }

    // Setting this collection does not persist its members, because only refresh cascades for
    // object holders.
    public void setGlamSrmStakeholderObjholderCollection(
            Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection) {
        this.glamSrmStakeholderObjholderCollection = glamSrmStakeholderObjholderCollection;
    }

    @XmlTransient
    public Collection<GlamSrmSharedAccessPoint> getGlamSrmSharedAccessPointCollection() {
        return glamSrmSharedAccessPointCollection;
    }

    public void setGlamSrmSharedAccessPointCollection(
            Collection<GlamSrmSharedAccessPoint> glamSrmSharedAccessPointCollection) {
        this.glamSrmSharedAccessPointCollection = glamSrmSharedAccessPointCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderAccessObject> getGlamSrmStakeholderAccessObjectCollection() {
        return glamSrmStakeholderAccessObjectCollection;
    }

    public void setGlamSrmStakeholderAccessObjectCollection(
            Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection) {
        this.glamSrmStakeholderAccessObjectCollection = glamSrmStakeholderAccessObjectCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderTransaction> getGlamSrmStakeholderTransactionCollection() {
        return glamSrmStakeholderTransactionCollection;
    }

    public void setGlamSrmStakeholderTransactionCollection(
            Collection<GlamSrmStakeholderTransaction> glamSrmStakeholderTransactionCollection) {
        this.glamSrmStakeholderTransactionCollection = glamSrmStakeholderTransactionCollection;
    }

    // Also XmlTransient; these children link back through glamStakeholder rather than
    // glamSrmStakeholder.
    @XmlTransient
    public Collection<GlamSrmShNotificationLog> getGlamSrmShNotificationLogCollection() {
        return glamSrmShNotificationLogCollection;
    }

    public void setGlamSrmShNotificationLogCollection(
            Collection<GlamSrmShNotificationLog> glamSrmShNotificationLogCollection) {
        this.glamSrmShNotificationLogCollection = glamSrmShNotificationLogCollection;
    }

    public Integer getStakeholderTagId() {
        return stakeholderTagId;
    }

    // Changes the stored tag_id, but stakeholderTag keeps the previously loaded tag until the
    // entity is reloaded.
    public void setStakeholderTagId(Integer stakeholderTagId) {
        this.stakeholderTagId = stakeholderTagId;
    }

    public GlamTag getStakeholderTag() {
        return stakeholderTag;
    }

    // Affects only the in-memory association, because the join column is not insertable or
    // updatable; setStakeholderTagId is what persists a tag change.
    public void setStakeholderTag(GlamTag stakeholderTag) {
        this.stakeholderTag = stakeholderTag;
    }

    public Integer getStakeholderDomainId() {
        return stakeholderDomainId;
    }

    // Changes the stored domain_id; stakeholderDomain is refreshed only by a reload.
    public void setStakeholderDomainId(Integer stakeholderDomainId) {
        this.stakeholderDomainId = stakeholderDomainId;
    }

    public GlamDomain getStakeholderDomain() {
        return stakeholderDomain;
    }

    // Like setStakeholderTag, this is never written to the database.
    public void setStakeholderDomain(GlamDomain stakeholderDomain) {
        this.stakeholderDomain = stakeholderDomain;
    }

    // The hash is the hash of shId, or 0 when shId is null. Changing shId while the object sits in
    // a HashSet or HashMap makes it unfindable there.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (shId != null ? shId.hashCode() : 0);
        return hash;
    }

    // Two objects are equal when both are GlamSrmStakeholder with the same shId. Two instances
    // whose shId is null count as equal, and a null argument fails the instanceof test and gives
    // false.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSrmStakeholder)) {
            return false;
        }
        GlamSrmStakeholder other = (GlamSrmStakeholder) object;
        if ((this.shId == null && other.shId != null)
                || (this.shId != null && !this.shId.equals(other.shId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Reads only shId, so printing never loads the lazy collections or the tag and domain
        // associations.
        return "com.elranix.glam.dbo.GlamSrmStakeholder[ shId=" + shId + " ]";
    }

}
