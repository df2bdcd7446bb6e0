/*
 * Maps an access object row in glam_access_object, keyed by a string id, with JOINED inheritance
 * so subclasses keep their own tables joined on that key. Besides plain columns it holds keyholder
 * assignment (userId plus assignedOn), validation fields for two validators, and relations to
 * tags, the holder, certificates, action logs and stakeholder links. The keyholder methods keep
 * userId and assignedOn in step: assigning stamps the time, and clearing the user clears the time.
 * Identity for equals and hashCode rests on the id alone, and toMinimalApi reduces the object to
 * that id for the API layer.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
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

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_access_object")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    // Each named query selects access objects whose single field equals the named parameter, and
    // findAll takes none; the strings use property names, so renaming a field means editing them
    // too.
    @NamedQuery(name = "GlamAccessObject.findAll", query = "SELECT g FROM GlamAccessObject g")
    , @NamedQuery(name = "GlamAccessObject.findByAccessObjectId", query = "SELECT g FROM GlamAccessObject g WHERE g.accessObjectId = :accessObjectId")
    , @NamedQuery(name = "GlamAccessObject.findByAccessObjSerialNo", query = "SELECT g FROM GlamAccessObject g WHERE g.accessObjSerialNo = :accessObjSerialNo")
    , @NamedQuery(name = "GlamAccessObject.findByObjIsOwner", query = "SELECT g FROM GlamAccessObject g WHERE g.objIsOwner = :objIsOwner")
    , @NamedQuery(name = "GlamAccessObject.findByIsDeleted", query = "SELECT g FROM GlamAccessObject g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamAccessObject.findByLastChangedBy", query = "SELECT g FROM GlamAccessObject g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamAccessObject.findByLastChangedOn", query = "SELECT g FROM GlamAccessObject g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamAccessObject.findByVersion", query = "SELECT g FROM GlamAccessObject g WHERE g.version = :version")
    , @NamedQuery(name = "GlamAccessObject.findByUserId", query = "SELECT g FROM GlamAccessObject g WHERE g.userId = :userId")})
public class GlamAccessObject implements Serializable, IPrimaryKey {

    private static final long serialVersionUID = 1L;
    // The string id is not generated, so it must be set through the constructor, setId or
    // setAccessObjectId before the entity is saved.
    @Id
    @Basic(optional = false)
    @Column(name = "access_object_id")
    protected String accessObjectId;
    
    @Column(name = "access_obj_serial_no")
    private Integer accessObjSerialNo;
    
    @Column(name = "obj_is_owner")
    private Boolean objIsOwner;
    
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    @Column(name = "version")
    private Integer version;
    
    // userId shares the user_id column with the objHolder join below; only this field writes the
    // column, so changing the holder means changing userId.
    @Column(name = "user_id")
    private String userId;
    
    // AO Validation.
    @Column(name = "ao_validated_by_a")
    private String aoValidatedByA;    
    @Column(name = "ao_validated_by_b")
    private String aoValidatedByB;        
    @Column(name = "ao_validated_on_by_a")
    private Integer aoValidatedOnbyA;    
    @Column(name = "ao_validated_on_by_b")
    private Integer aoValidatedOnbyB;        
    @Column(name = "ao_validated")
    private Boolean aoValidated;    
    
    // Stored as the enum constant's name, so renaming a constant leaves existing rows unloadable
    // as that type.
    @Enumerated(EnumType.STRING)    
    @Column(name = "ao_type")
    protected IShareLockEnums.eKeyType aoType;
    
    // Inverse side of the many-to-many: the link rows are owned by GlamTag's
    // glamAccessObjectCollection, so changes made only here are not written.
    @ManyToMany(mappedBy = "glamAccessObjectCollection")
    private Collection<GlamTag> glamTagCollection;
    
    // Read-only view of the holder found by user_id; with insertable and updatable false,
    // setObjHolder alters only the in-memory reference.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
    @OneToOne(optional = true)    
    protected GlamObjholder objHolder;
    
    // One-to-many relationship to AO_certificate; the certificates are deleted with the access object.
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE)
    @NotFound(action = NotFoundAction.IGNORE)
    protected List<GlamAccessObjectCertificate> glamAccessObjectCertificates;
    
    // Single AO_certificate, not persisted.
    @Transient
    protected GlamAccessObjectCertificate glamAccessObjectCertificate; 
    
    // Time of the current keyholder assignment; set by assignKeyholder and cleared whenever userId
    // is set to null.
    @Column(name = "ao_assigned_on")
    @Temporal(TemporalType.TIMESTAMP)    
    private Date assignedOn;
    
    // AO actionable logs
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessObject")
    private Collection<GlamActionable> actionLogs;
    
    
    public GlamObjholder getObjHolder() {
        return objHolder;
    }

    public void setObjHolder(GlamObjholder objHolder) {
        this.objHolder = objHolder;
    }
    
    // Marked XmlTransient so JAXB leaves the action logs out of the XML form of this entity, as
    // with the tag and stakeholder collections.
    @XmlTransient
    public Collection<GlamActionable> getActionLogs() {
        return actionLogs;
    }

    public void setActionLogs(Collection<GlamActionable> actionLogs) {
        this.actionLogs = actionLogs;
    }

    // No-argument constructor used by JPA when loading rows; it leaves the id null.
    public GlamAccessObject() {
    }

    public GlamAccessObject(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public void setId(String id) {
        this.accessObjectId = id;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public Integer getAccessObjSerialNo() {
        return accessObjSerialNo;
    }

    public void setAccessObjSerialNo(Integer accessObjSerialNo) {
        this.accessObjSerialNo = accessObjSerialNo;
    }

    public Boolean getObjIsOwner() {
        return objIsOwner;
    }

    public void setObjIsOwner(Boolean objIsOwner) {
        this.objIsOwner = objIsOwner;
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

    public String getUserId() {
        return userId;
    }

    // Setting null also drops assignedOn, so an unassigned object keeps no stale timestamp; a
    // non-null user leaves assignedOn untouched, since assignKeyholder is what stamps it.
    public void setUserId(String userId) {
        if(userId == null) {            
            assignedOn = null;
        }
        
        this.userId = userId;
    }

    public IShareLockEnums.eKeyType getAoType() {
        return aoType;
    }

    public void setAoType(IShareLockEnums.eKeyType aoType) {
        this.aoType = aoType;
    }

    public Date getAssignedOn() {
        return assignedOn;
    }

    public void setAssignedOn(Date assignedOn) {
        this.assignedOn = assignedOn;
    }
    
    // Marks the object as held by userId and records the assignment time.
    @XmlTransient
    public void assignKeyholder(String userId)
    {
        setUserId(userId);
        // Runs after setUserId, so assignKeyholder(null) first clears assignedOn and then sets it
        // to now. The Date holds the current instant; the UTC calendar does not shift its value.
        assignedOn = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }
    
    @XmlTransient
    public void unassignKeyholder()
    {
        // Writes the fields directly, bypassing setUserId, and clears both so the object reads as
        // unassigned.
        this.userId = null;
        this.assignedOn = null;
    }

    @XmlTransient
    public Collection<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Collection<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderAccessObject> getGlamSrmStakeholderAccessObjectCollection() {
        return glamSrmStakeholderAccessObjectCollection;
    }

    public void setGlamSrmStakeholderAccessObjectCollection(Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection) {
        this.glamSrmStakeholderAccessObjectCollection = glamSrmStakeholderAccessObjectCollection;
    }    
    // Inverse side owned by GlamSrmStakeholderAccessObject.glamAccessObject; cascade ALL carries
    // persist, merge and remove of this object to every stakeholder link in the collection.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessObject")
    private Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection;

    // The list is lazy, so its first access needs the owning session still open; on a detached
    // object Hibernate raises LazyInitializationException.
    public List<GlamAccessObjectCertificate> getGlamAccessObjectCertificates() {
        return glamAccessObjectCertificates;
    }

    public void setGlamAccessObjectCertificates(List<GlamAccessObjectCertificate> glamAccessObjectCertificates) {
        this.glamAccessObjectCertificates = glamAccessObjectCertificates;
    }
    
    // True only when the list is non-null and has at least one entry; calling it loads the lazy
    // list.
    @Transient
    public boolean hasCertificates()
    {
        List<GlamAccessObjectCertificate> certs = getGlamAccessObjectCertificates();
        return certs != null && !certs.isEmpty();
    }

    // Uses only the id, matching equals; an object with no id hashes to 0, and changing the id
    // while it sits in a hash set hides it from lookups.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
        return hash;
    }

    // Equal when the ids match, including both null, so two new unsaved objects compare equal; a
    // subclass instance with the same id also matches, since instanceof accepts subclasses.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamAccessObject)) {
            return false;
        }
        GlamAccessObject other = (GlamAccessObject) object;
        if ((this.accessObjectId == null && other.accessObjectId != null)
                || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamAccessObject[ accessObjectId=" + accessObjectId + " ]";
    }

    // Validator A and validator B each have a name and an integer validated-on value, with
    // aoValidated as the overall flag.
    public String getAoValidatedByA() {
        return aoValidatedByA;
    }

    public void setAoValidatedByA(String aoValidatedByA) {
        this.aoValidatedByA = aoValidatedByA;
    }

    public String getAoValidatedByB() {
        return aoValidatedByB;
    }

    public void setAoValidatedByB(String aoValidatedByB) {
        this.aoValidatedByB = aoValidatedByB;
    }

    public Integer getAoValidatedOnbyA() {
        return aoValidatedOnbyA;
    }

    public void setAoValidatedOnbyA(Integer aoValidatedOnbyA) {
        this.aoValidatedOnbyA = aoValidatedOnbyA;
    }

    public Integer getAoValidatedOnbyB() {
        return aoValidatedOnbyB;
    }

    public void setAoValidatedOnbyB(Integer aoValidatedOnbyB) {
        this.aoValidatedOnbyB = aoValidatedOnbyB;
    }

    public Boolean getAoValidated() {
        return aoValidated;
    }

    public void setAoValidated(Boolean aoValidated) {
        this.aoValidated = aoValidated;
    }
    
    // Resets every validation field: the flag becomes false rather than null, while both validator
    // names and both validated-on values become null.
    public void invalidate() {
        this.aoValidated = false;
        this.aoValidatedByA = null;
        this.aoValidatedByB = null;
        this.aoValidatedOnbyA = null;
        this.aoValidatedOnbyB = null;
    }

    /**
     * The method is used to get a minimal API representation of the access object
     * 
     * @return key holding only the access object id
     */
    @Transient 
    public KeyMinimal toMinimalApi()
    {
        // Only the id is copied, so no lazy relation is touched.
        KeyMinimal dto = new KeyMinimal();
        dto.setKeyId(getAccessObjectId());
        return dto;
    }

}
