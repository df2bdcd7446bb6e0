/*
 * Maps glam_objholder as a subclass entity of KrfUser, joined to the user table through user_id =
 * usr_id, so an object holder carries the inherited user fields plus its own columns and children.
 * Named JPQL queries select holders by each scalar column. The code keeps two pieces of state
 * consistent: objholderActive is never returned or stored as null, and groupId mirrors the group
 * association when it is changed through setGroup. unsafeCount is an in-memory counter that
 * callers fill and read, and it is never persisted. Equality and hashing use only the inherited
 * usrId.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.KrfUser;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_objholder")
@PrimaryKeyJoinColumn(name = "user_id", referencedColumnName = "usr_id")
@XmlRootElement
@NamedQueries({
    // Each query binds one named parameter to the field of the same name. findAll takes none and
    // returns every holder, each joined with its user row.
    @NamedQuery(name = "GlamObjholder.findAll", query = "SELECT g FROM GlamObjholder g"),
    @NamedQuery(name = "GlamObjholder.findByObjholderActive", query = "SELECT g FROM GlamObjholder g WHERE g.objholderActive = :objholderActive"),
    @NamedQuery(name = "GlamObjholder.findByObjholderIsOwner", query = "SELECT g FROM GlamObjholder g WHERE g.objholderIsOwner = :objholderIsOwner"),
    @NamedQuery(name = "GlamObjholder.findByIsDeleted", query = "SELECT g FROM GlamObjholder g WHERE g.isDeleted = :isDeleted"),
    @NamedQuery(name = "GlamObjholder.findByLastChangedBy", query = "SELECT g FROM GlamObjholder g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamObjholder.findByLastChangedOn", query = "SELECT g FROM GlamObjholder g WHERE g.lastChangedOn = :lastChangedOn"),
    @NamedQuery(name = "GlamObjholder.findByVersion", query = "SELECT g FROM GlamObjholder g WHERE g.version = :version"),
    @NamedQuery(name = "GlamObjholder.findByAutoApprovable", query = "SELECT g FROM GlamObjholder g WHERE g.autoApprovable = :autoApprovable")
})
public class GlamObjholder extends KrfUser {

	private static final long serialVersionUID = 1L;
	// The column is nullable, but the constructor sets true and the accessors below turn null into
	// false.
	@Column(name = "objholder_active")
    private Boolean objholderActive;
    @Column(name = "objholder_is_owner")
    private Boolean objholderIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // A plain column, not a JPA @Version field, so it changes only when a caller sets it.
    @Column(name = "version")
    private Integer version;
    @Column(name = "auto_approvable")
    private Boolean autoApprovable;
    // Read-only view of the same group_id column that objHolderGroup writes. JPA never writes this
    // field, so it changes only on load or through setGroup.
    @Column(name = "group_id", insertable = false, updatable = false)
    private Integer groupId;
    
    // A Set, so a tag equal to one already present is kept only once. The link rows belong to
    // GlamTag's side of the many-to-many.
    @ManyToMany(mappedBy = "glamObjholderCollection")
    private Set<GlamTag> glamTagCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamObjholderUnsafePoint> glamObjholderUnsafePointCollection;
    @JoinColumn(name = "group_id", referencedColumnName = "group_id")
    @ManyToOne
    private GlamKeyholderGroup objHolderGroup;
    // Besides the JPA cascade, @OnDelete marks the foreign key for ON DELETE CASCADE, so the
    // database removes domain rows when the holder row is deleted.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    protected Collection<GlamDomainObjholder> glamDomainObjholderCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamAccessObject> glamAccessObjects;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjectHolder")
    private Collection<GlamKeyholderGroupSupervisor> glamSupervisors;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    
    // Present only in this mapping. It cascades every entity operation to the holder's supervisor
    // schedules.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamSupervisorSchedule> glamSupervisorSchedules;
    
    
    // Not mapped to any column and starts at 0 on every instance, including ones loaded from the
    // database. It holds whatever count a caller stores with setUnsafeCount.
    @Transient
    private int unsafeCount = 0;


	@Transient
	public int getUnsafeCount() {
		return unsafeCount;
	}

	@XmlTransient
	public void setUnsafeCount(int unsafeCount) {
		this.unsafeCount = unsafeCount;
	}

    // Returns the group id as loaded or as last set through setGroup. After a call to
    // setObjHolderGroup alone, it still shows the previous group until the entity is reloaded.
    public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}


	public Collection<GlamKeyholderGroupSupervisor> getGlamSupervisors() {
		return glamSupervisors;
	}

	public void setGlamSupervisors(
			Collection<GlamKeyholderGroupSupervisor> glamSupervisors) {
		this.glamSupervisors = glamSupervisors;
	}
	
	@XmlTransient
	public Collection<GlamSupervisorSchedule> getGlamSupervisorSchedules() {
		return glamSupervisorSchedules;
	}

	public void setGlamSupervisorSchedules(Collection<GlamSupervisorSchedule> glamSupervisorSchedules) {
		this.glamSupervisorSchedules = glamSupervisorSchedules;
	}

	public Collection<GlamAccessObject> getGlamAccessObjects() {
		return glamAccessObjects;
	}

	public void setGlamAccessObjects(Collection<GlamAccessObject> glamAccessObjects) {
		this.glamAccessObjects = glamAccessObjects;
	}

	// New holders start active. An explicitly stored false later survives because the setter keeps
	// non-null values as given.
	public GlamObjholder() {
        objholderActive = true;
    }

    // usrId is the key field inherited from KrfUser. Chaining to this() keeps the active default.
    public GlamObjholder(String userId) {
    	this();
        this.usrId = userId;
    }

    // Callers can unbox the result without a null check. A loaded row whose objholder_active
    // column is NULL reports the holder as inactive.
    public Boolean getObjholderActive() {
    	//null is treated as false
    	if (this.objholderActive == null)
    		return false;
        return objholderActive;
    }

    // After setObjholderActive(null), the field holds false, so the next flush writes false rather
    // than NULL to objholder_active.
    public void setObjholderActive(Boolean objholderActive) {
    	//null is stored as false
    	if (objholderActive == null){
            this.objholderActive = false;
    	}
    	else
    		this.objholderActive = objholderActive;
    }

    public Boolean getObjholderIsOwner() {
        return objholderIsOwner;
    }

    public void setObjholderIsOwner(Boolean objholderIsOwner) {
        this.objholderIsOwner = objholderIsOwner;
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

    public Boolean getAutoApprovable() {
        return autoApprovable;
    }

    public void setAutoApprovable(Boolean autoApprovable) {
        this.autoApprovable = autoApprovable;
    }

    @XmlTransient
    public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection() {
        return glamTransactionScheduleCollection;
    }

    public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
        this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
    }

    @XmlTransient
    public Set<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Set<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderObjholder> getGlamSrmStakeholderObjholderCollection() {
        return glamSrmStakeholderObjholderCollection;
    }

    public void setGlamSrmStakeholderObjholderCollection(Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection) {
        this.glamSrmStakeholderObjholderCollection = glamSrmStakeholderObjholderCollection;
    }

    @XmlTransient
    public Collection<GlamObjholderUnsafePoint> getGlamObjholderUnsafePointCollection() {
        return glamObjholderUnsafePointCollection;
    }

    public void setGlamObjholderUnsafePointCollection(Collection<GlamObjholderUnsafePoint> glamObjholderUnsafePointCollection) {
        this.glamObjholderUnsafePointCollection = glamObjholderUnsafePointCollection;
    }

    public GlamKeyholderGroup getObjHolderGroup() {
        return objHolderGroup;
    }

    // Changes only the association. groupId keeps its old value until setGroup is called or the
    // entity is reloaded.
    public void setObjHolderGroup(GlamKeyholderGroup objHolderGroup) {
        this.objHolderGroup = objHolderGroup;
    }

    /**
     * Sets the group and keeps groupId in step with it
     */
    @XmlTransient
    public void setGroup(GlamKeyholderGroup group){
    	// Sets the association first, then the mirror. Example: setGroup(g) where g.getGroupId()
    	// is 7 leaves objHolderGroup = g and groupId = 7, while setGroup(null) sets both to null.
    	setObjHolderGroup(group);
    	if (group == null){
    		this.setGroupId(null);
    	}else{
    		this.setGroupId(group.getGroupId());
    	}
    }
    
    @XmlTransient
	public void clearGroup() {
    	// Equivalent to setGroup(null): both the association and groupId become null, and the next
    	// flush writes NULL to group_id.
    	setGroup(null);
	}
    
    @XmlTransient
    public Collection<GlamDomainObjholder> getGlamDomainObjholderCollection() {
        return glamDomainObjholderCollection;
    }

    public void setGlamDomainObjholderCollection(Collection<GlamDomainObjholder> glamDomainObjholderCollection) {
        this.glamDomainObjholderCollection = glamDomainObjholderCollection;
    }

    // The hash is the usrId hash, or 0 while no key is set, which stays consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (usrId != null ? usrId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamObjholder)) {
            return false;
        }
        GlamObjholder other = (GlamObjholder) object;
        // Compares only usrId and requires a GlamObjholder. A GlamObjHolderOnly for the same user
        // is never equal to this one, while two holders with null ids are equal.
        if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjholder[ userId=" + usrId + " ]";
    }

}
