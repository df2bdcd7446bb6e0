/*
 * Maps the glam_objholder row as a standalone JPA entity keyed by user_id. It carries the holder's
 * scalar columns and child collections without the inherited user fields. Scalar fields are plain
 * getters and setters. Each one-to-many child collection cascades every entity operation from this
 * side, and mappedBy names the field on the other entity that owns each relationship. XML output
 * skips the collections whose getters are marked @XmlTransient, but still writes the supervisors,
 * access objects and group. Identity, hashing and equality rest on usrId alone.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Maps the Object Holder table on its own, separate from GlamObjholder which extends
 * KrfUser.
 */

@Entity
@Table(name = "glam_objholder")
@PrimaryKeyJoinColumn(name = "user_id", referencedColumnName = "usr_id")
@XmlRootElement
public class GlamObjHolderOnly implements IPrimaryKey, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Primary key and also the user_id column linking to the user table. No generator is declared,
     * so a caller must assign it through the constructor, setUsrId or setId before persisting.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "user_id")
    protected String usrId;
    /**
     * Starts true for every new instance built by either constructor. A value loaded from the
     * database replaces it, and that value may be null.
     */
    @Column(name = "objholder_active")
    private Boolean objholderActive = true;
    @Column(name = "objholder_is_owner")
    private Boolean objholderIsOwner;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * TIMESTAMP stores both the date and the time of day in the column.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "version")
    private Integer version;
    /**
     * Inverse side of the many-to-many. The join rows are written from GlamTag's
     * glamObjholderCollection, so adding a tag only to this collection does not store the link.
     */
    @ManyToMany(mappedBy = "glamObjholderCollection")
    private Collection<GlamTag> glamTagCollection;
    /**
     * CascadeType.ALL passes persist, merge, remove, refresh and detach from this holder down to
     * each child in the collection.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamObjholderUnsafePoint> glamObjholderUnsafePointCollection;
    /**
     * Owning side of the group link. The group_id column in glam_objholder is written from this
     * reference, and a null reference writes NULL.
     */
    @JoinColumn(name = "group_id", referencedColumnName = "group_id")
    @ManyToOne
    private GlamKeyholderGroup objHolderGroup;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    protected Collection<GlamDomainObjholder> glamDomainObjholderCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamAccessObject> glamAccessObjects;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjectHolder")
    private Collection<GlamKeyholderGroupSupervisor> glamSupervisors;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    
	/**
	 * No-argument constructor required by JPA and JAXB. It leaves every field null except
	 * objholderActive.
	 */
	public GlamObjHolderOnly() {
    }

    /**
     * Chains to the no-argument constructor so the objholderActive default still applies, then
     * assigns the key.
     */
    public GlamObjHolderOnly(String usrId) {
    	this();
        this.usrId = usrId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

	/**
	 * IPrimaryKey hook. It writes the same usrId field that setUsrId writes.
	 */
	@Override
	public void setId(String id) {
		this.usrId = id;		
	}

    public Collection<GlamKeyholderGroupSupervisor> getGlamSupervisors() {
		return glamSupervisors;
	}
	public void setGlamSupervisors(
			Collection<GlamKeyholderGroupSupervisor> glamSupervisors) {
		this.glamSupervisors = glamSupervisors;
	}

	public Collection<GlamAccessObject> getGlamAccessObjects() {
		return glamAccessObjects;
	}

	public void setGlamAccessObjects(Collection<GlamAccessObject> glamAccessObjects) {
		this.glamAccessObjects = glamAccessObjects;
	}

	public Boolean getObjholderActive() {
        return objholderActive;
    }

    public void setObjholderActive(Boolean objholderActive) {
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

    @XmlTransient
    public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection() {
        return glamTransactionScheduleCollection;
    }

    public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
        this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
    }

    @XmlTransient
    public Collection<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Collection<GlamTag> glamTagCollection) {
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

    public void setObjHolderGroup(GlamKeyholderGroup objHolderGroup) {
        this.objHolderGroup = objHolderGroup;
    }

    @XmlTransient
    public Collection<GlamDomainObjholder> getGlamDomainObjholderCollection() {
        return glamDomainObjholderCollection;
    }

    public void setGlamDomainObjholderCollection(Collection<GlamDomainObjholder> glamDomainObjholderCollection) {
        this.glamDomainObjholderCollection = glamDomainObjholderCollection;
    }

    /**
     * The hash is the usrId hash, or 0 while the key is unset. This keeps it consistent with
     * equals, which also compares only usrId.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (usrId != null ? usrId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamObjHolderOnly)) {
            return false;
        }
        GlamObjHolderOnly other = (GlamObjHolderOnly) object;
        // Returns false only when exactly one id is null, or both are set and differ. Two
        // instances whose ids are both null therefore count as equal. A null or other-typed
        // argument has already been rejected by the instanceof test.
        if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamObjHolderOnly[ userId=" + usrId + " ]";
    }
    
}
