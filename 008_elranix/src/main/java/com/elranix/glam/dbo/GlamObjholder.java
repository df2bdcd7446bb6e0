/*
 * Maps the glam_objholder row that extends a KrfUser row, sharing its key through user_id joined
 * to usr_id. An object holder is therefore a user plus extra columns: active, owner and deleted
 * flags, audit fields, a version number and a site-schedule toggle. It links to one keyholder
 * group and to tags through a many-to-many owned by GlamTag. It also has several child collections
 * whose entities hold the foreign key back to this holder. unsafeCount lives only in memory for
 * callers to fill. equals and hashCode use only the inherited usrId.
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
    // Each named query filters on one column, and its parameter name matches the field name.
    @NamedQuery(name = "GlamObjholder.findAll", query = "SELECT g FROM GlamObjholder g")
    , @NamedQuery(name = "GlamObjholder.findByObjholderActive", query = "SELECT g FROM GlamObjholder g WHERE g.objholderActive = :objholderActive")
    , @NamedQuery(name = "GlamObjholder.findByObjholderIsOwner", query = "SELECT g FROM GlamObjholder g WHERE g.objholderIsOwner = :objholderIsOwner")
    , @NamedQuery(name = "GlamObjholder.findByIsDeleted", query = "SELECT g FROM GlamObjholder g WHERE g.isDeleted = :isDeleted")
    , @NamedQuery(name = "GlamObjholder.findByLastChangedBy", query = "SELECT g FROM GlamObjholder g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamObjholder.findByLastChangedOn", query = "SELECT g FROM GlamObjholder g WHERE g.lastChangedOn = :lastChangedOn")
    , @NamedQuery(name = "GlamObjholder.findByVersion", query = "SELECT g FROM GlamObjholder g WHERE g.version = :version")})
public class GlamObjholder extends KrfUser {
    private static final long serialVersionUID = 1L;
    // The no-arg constructor, which the one-argument constructor also runs, sets this to true, so
    // new holders start active. When a row is loaded, the stored value replaces it.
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
    // This is a plain column without @Version, so JPA does not use it for optimistic locking.
    @Column(name = "version")
    private Integer version;
    
    // This is the inverse side of the many-to-many owned by GlamTag.glamObjholderCollection. JPA
    // writes join-table rows only from the owning side, so adding a tag to this set alone does not
    // save the link.
    @ManyToMany(mappedBy = "glamObjholderCollection")
    private Set<GlamTag> glamTagCollection;
    
    // Cascade ALL here and on the other child collections carries persist, merge and remove to
    // every child. Removing a holder therefore also removes its stakeholder links, unsafe points,
    // domain links, access objects, supervisor entries and both kinds of schedule.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamSrmStakeholderObjholder> glamSrmStakeholderObjholderCollection;
    
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    private Collection<GlamObjholderUnsafePoint> glamObjholderUnsafePointCollection;
    
    // This is the owning side of the group link, so setting it writes group_id on the holder row.
    // The setter's parameter named groupId is the group entity, not a number.
    @JoinColumn(name = "group_id", referencedColumnName = "group_id")
    @ManyToOne
    private GlamKeyholderGroup objHolderGroup;
    
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjholder")
    protected Collection<GlamDomainObjholder> glamDomainObjholderCollection;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamAccessObject> glamAccessObjects;
    
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamObjectHolder")
    private Collection<GlamKeyholderGroupSupervisor> glamSupervisors;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "objHolder")
    private Collection<GlamSupervisorSchedule> glamSupervisorSchedules;
    
    @Column(name = "objholder_toggle_site")
    private Boolean toggleSiteSchedule;
    
    // This has no column. JPA builds each loaded instance through the constructor, so the count
    // starts at 0 and stays there until a caller sets it.
    @Transient
    private int unsafeCount = 0;

	/**
	 * @return the unsafeCount
	 */
    @Transient
	public int getUnsafeCount() {
		return unsafeCount;
	}
	/**
	 * @param unsafeCount the unsafeCount to set
	 */
	@XmlTransient
	public void setUnsafeCount(int unsafeCount) {
		this.unsafeCount = unsafeCount;
	}
	
	public Collection<GlamKeyholderGroupSupervisor> getGlamSupervisors() {
		return glamSupervisors;
	}

	public void setGlamSupervisors(Collection<GlamKeyholderGroupSupervisor> glamSupervisors) {
		this.glamSupervisors = glamSupervisors;
	}

	// @XmlTransient leaves supervisor schedules out of the XML form, as it does for tags,
	// stakeholder links, unsafe points, domain links and transaction schedules. Supervisors,
	// access objects and the group carry no such mark, so they are included.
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

    public GlamObjholder() {
    	objholderActive = true;
    }

    public GlamObjholder(String userId) {
        this();
        // usrId is inherited from KrfUser and is written directly here.
        this.usrId = userId;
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

    public void setObjHolderGroup(GlamKeyholderGroup groupId) {
        this.objHolderGroup = groupId;
    }

    @XmlTransient
    public Collection<GlamDomainObjholder> getGlamDomainObjholderCollection() {
        return glamDomainObjholderCollection;
    }

	public void setGlamDomainObjholderCollection(Collection<GlamDomainObjholder> glamDomainObjholderCollection) {
		this.glamDomainObjholderCollection = glamDomainObjholderCollection;
	}

	public Boolean getToggleSiteSchedule() {
		return toggleSiteSchedule;
	}

	public void setToggleSiteSchedule(Boolean toggleSiteSchedule) {
		this.toggleSiteSchedule = toggleSiteSchedule;
	}

	@Override
    public int hashCode() {
        int hash = 0;
        // A null id gives 0. None of the holder's own columns affect the hash.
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
        // instanceof lets a subclass instance equal a holder with the same usrId. Two holders
        // whose usrId is null compare equal.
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
