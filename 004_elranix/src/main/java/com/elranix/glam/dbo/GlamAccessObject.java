/*
 * JPA entity for glam_access_object and the root of a joined-table inheritance tree, whose
 * subclasses keep their own tables keyed by the same access_object_id. It carries ownership,
 * deletion and audit columns, a two-party validation record, and an assignment to a user with the
 * time it was made. assignKeyholder and unassignKeyholder set or clear userId and assignedOn
 * together, and setUserId with null also clears the time. Tags, stakeholder links and action logs
 * are mapped from the other side, and all three collections are left out of XML output.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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

@Entity
@Table(name = "glam_access_object")
@Inheritance(strategy = InheritanceType.JOINED)
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamAccessObject.findAll", query = "SELECT g FROM GlamAccessObject g"),
    @NamedQuery(name = "GlamAccessObject.findByAccessObjectId", query = "SELECT g FROM GlamAccessObject g WHERE g.accessObjectId = :accessObjectId"),
    @NamedQuery(name = "GlamAccessObject.findByAccessObjSerialNo", query = "SELECT g FROM GlamAccessObject g WHERE g.accessObjSerialNo = :accessObjSerialNo"),
    @NamedQuery(name = "GlamAccessObject.findByObjIsOwner", query = "SELECT g FROM GlamAccessObject g WHERE g.objIsOwner = :objIsOwner"),
    @NamedQuery(name = "GlamAccessObject.findByIsDeleted", query = "SELECT g FROM GlamAccessObject g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamAccessObject.findByLastChangedBy", query = "SELECT g FROM GlamAccessObject g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamAccessObject.findByLastChangedOn", query = "SELECT g FROM GlamAccessObject g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamAccessObject.findByVersion", query = "SELECT g FROM GlamAccessObject g WHERE g.version = :version"),
    @NamedQuery(name = "GlamAccessObject.findByUserId", query = "SELECT g FROM GlamAccessObject g WHERE g.userId = :userId")
})
public class GlamAccessObject implements Serializable, IPrimaryKey {

	private static final long serialVersionUID = 1L;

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

	// A plain mapped column without @Version, so JPA does not use it for optimistic locking;
	// callers set it themselves.
	@Column(name = "version")
	private Integer version;

	@Column(name = "user_id")
	private String userId;
	
	// Two validator names, each with its own integer stamp, plus an overall flag. invalidate
	// resets all five together.
	@Column(name = "ao_validated_by_a")    
    private String aoValidatedByA;    
    
    @Column(name = "ao_validated_by_b")    
    private String aoValidatedByB;    
    
    // The stamps are stored as Integer, not as a temporal type, so they hold whatever number the
    // caller writes.
    @Column(name = "ao_validated_on_by_a")    
    private Integer aoValidatedOnbyA;    
    
    @Column(name = "ao_validated_on_by_b")    
    private Integer aoValidatedOnbyB;    
    
    @Column(name = "ao_validated")    
    private Boolean aoValidated;    
    
    // Filled by assignKeyholder with the current instant. It is cleared whenever the holder is
    // removed through setUserId(null) or unassignKeyholder.
    @Column(name = "ao_assigned_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date assignedOn;

	// This is the inverse side of the tag link, and GlamTag's glamAccessObjectCollection owns it.
	// Changes made only to this collection are not written to the join table by JPA.
	@ManyToMany(mappedBy = "glamAccessObjectCollection")
	private Collection<GlamTag> glamTagCollection;

	// Shares the user_id column with the userId field. Because it is neither insertable nor
	// updatable, only userId writes the column, and the holder is just read through it.
	@JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false, nullable = true)
	@OneToOne(optional = true)
	protected GlamObjholder objHolder;

	// Cascade ALL applies persist, merge and remove to the stakeholder links. Removing this object
	// removes them too.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessObject")
	private Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection;

	/**
	 * @return the objHolder
	 */
	public GlamObjholder getObjHolder() {
		return objHolder;
	}

	/**
	 * @param objHolder the objHolder to set
	 */
	public void setObjHolder(GlamObjholder objHolder) {
		this.objHolder = objHolder;
	}

	// bidirectional one-to-many association to GlamActionable
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "glamAccessObject")
	private Collection<GlamActionable> actionLogs;

	/**
	 * @return the actionLogs
	 */
	 @XmlTransient
	public Collection<GlamActionable> getActionLogs() {
		return actionLogs;
	}

	/**
	 * @param actionLogs the actionLogs to set
	 */
	public void setActionLogs(Collection<GlamActionable> actionLogs) {
		this.actionLogs = actionLogs;
	}

	// JPA needs this no-argument constructor to build instances, including those of joined
	// subclasses, when rows are loaded.
	public GlamAccessObject() {
	}

	public GlamAccessObject(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}
	
	
	// Fulfils the IPrimaryKey key setter by writing accessObjectId directly, so subclasses that
	// override setAccessObjectId are bypassed here.
	@Override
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

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {

		// Clearing the holder also clears the assignment time, so this path never leaves a
		// timestamp on an unassigned object. A non-null id leaves assignedOn unchanged.
		if(userId == null) {
			assignedOn = null;
		}

		this.userId = userId;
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

	public void setGlamSrmStakeholderAccessObjectCollection(
			Collection<GlamSrmStakeholderAccessObject> glamSrmStakeholderAccessObjectCollection) {
		this.glamSrmStakeholderAccessObjectCollection = glamSrmStakeholderAccessObjectCollection;
	}

	// Uses only the key: a null key gives 0, and objects with equal keys always hash alike.
	@Override
	public int hashCode() {
		int hash = 0;
		hash += (accessObjectId != null ? accessObjectId.hashCode() : 0);
		return hash;
	}

	// Accepts any GlamAccessObject, subclasses included. Two null keys count as equal, because
	// neither mismatch test fires when both keys are null.
	@Override
	public boolean equals(Object object) {
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamAccessObject)) {
			return false;
		}
		GlamAccessObject other = (GlamAccessObject) object;
		if ((this.accessObjectId == null && other.accessObjectId != null) || (this.accessObjectId != null && !this.accessObjectId.equals(other.accessObjectId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "com.elranix.glam.dbo.GlamAccessObject[ accessObjectId=" + accessObjectId + " ]";
	}

	/**
	 * @return the aoValidatedByA
	 */
	public String getAoValidatedByA() {
		return aoValidatedByA;
	}

	/**
	 * @param aoValidatedByA the aoValidatedByA to set
	 */
	public void setAoValidatedByA(String aoValidatedByA) {
		this.aoValidatedByA = aoValidatedByA;
	}

	/**
	 * @return the aoValidatedByB
	 */
	public String getAoValidatedByB() {
		return aoValidatedByB;
	}

	/**
	 * @param aoValidatedByB the aoValidatedByB to set
	 */
	public void setAoValidatedByB(String aoValidatedByB) {
		this.aoValidatedByB = aoValidatedByB;
	}

	/**
	 * @return the aoValidatedOnbyA
	 */
	public Integer getAoValidatedOnbyA() {
		return aoValidatedOnbyA;
	}

	/**
	 * @param aoValidatedOnbyA the aoValidatedOnbyA to set
	 */
	public void setAoValidatedOnbyA(Integer aoValidatedOnbyA) {
		this.aoValidatedOnbyA = aoValidatedOnbyA;
	}

	/**
	 * @return the aoValidatedOnbyB
	 */
	public Integer getAoValidatedOnbyB() {
		return aoValidatedOnbyB;
	}

	/**
	 * @param aoValidatedOnbyB the aoValidatedOnbyB to set
	 */
	public void setAoValidatedOnbyB(Integer aoValidatedOnbyB) {
		this.aoValidatedOnbyB = aoValidatedOnbyB;
	}

	/**
	 * @return the aoValidated
	 */
	public Boolean getAoValidated() {
		return aoValidated;
	}

	/**
	 * @param aoValidated the aoValidated to set
	 */
	public void setAoValidated(Boolean aoValidated) {
		this.aoValidated = aoValidated;
	}
	
	// Sets the flag to false rather than null, and nulls both validator names and both stamps.
	// Assignment, audit and deletion fields are left as they were.
	public void invalidate() {
		this.aoValidated = false;
        this.aoValidatedByA = null;
        this.aoValidatedByB = null;
        this.aoValidatedOnbyA = null;
        this.aoValidatedOnbyB = null;
	}
	
	// Copies only the key into a new KeyMinimal. The transient marker stops JPA from treating this
	// getter as a mapped property.
	@Transient
	public KeyMinimal toMinimalApi() {
		final KeyMinimal dto = new KeyMinimal();
		dto.setKeyId(getAccessObjectId());
		return dto;
	}

	/**
	 * @return the assignedOn
	 */
	public Date getAssignedOn() {
		return assignedOn;
	}

	/**
	 * @param assignedOn the assignedOn to set
	 */
	public void setAssignedOn(Date assignedOn) {
		this.assignedOn = assignedOn;
	}
	
	/**
	 * Update the assignment audit.
	 * 
	 * Assign key holder to keyed object.
	 */
	@XmlTransient
	public void assignKeyholder(String userId) {
		// setUserId runs first, so a null id clears assignedOn there. The next line then stamps a
		// fresh time regardless of the id passed in.
		setUserId(userId);
		// The UTC Calendar is used only to read the current instant; a Date holds an instant, so
		// the zone does not change the stored value.
		this.assignedOn = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
	}

	/**
	 * Update the assignment audit to empty values.
	 * 
	 * Unassign key holder from keyed object.
	 */
	@XmlTransient
	public void unassignKeyholder() {
		// Writes both fields directly instead of calling setUserId. Either way userId and
		// assignedOn both end up null.
		this.userId = null;
		this.assignedOn = null;
	}
}
