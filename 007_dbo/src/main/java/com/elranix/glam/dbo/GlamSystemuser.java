/*
 * Maps glam_systemuser as a subclass entity of KrfUser, linked to the parent's rows by user_id =
 * usr_id, so the key field usrId is inherited. It adds access group, deleted flag, version, change
 * audit and auto-approval columns, the inverse side of the domain many-to-many, and a flag kept
 * only in memory. Each named query filters on one of these columns, and equality and hashing use
 * the inherited id alone.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.KrfUser;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_systemuser")
@PrimaryKeyJoinColumn(name = "user_id", referencedColumnName = "usr_id")
@XmlRootElement
@NamedQueries(
{ @NamedQuery(name = "GlamSystemuser.findAll", query = "SELECT g FROM GlamSystemuser g"), @NamedQuery(name = "GlamSystemuser.findByUserGroupAccess", query = "SELECT g FROM GlamSystemuser g WHERE g.userGroupAccess = :userGroupAccess"), @NamedQuery(name = "GlamSystemuser.findByIsDeleted", query = "SELECT g FROM GlamSystemuser g WHERE g.isDeleted = :isDeleted"), @NamedQuery(name = "GlamSystemuser.findByVersion", query = "SELECT g FROM GlamSystemuser g WHERE g.version = :version"), @NamedQuery(name = "GlamSystemuser.findByLastChangedOn", query = "SELECT g FROM GlamSystemuser g WHERE g.lastChangedOn = :lastChangedOn"), @NamedQuery(name = "GlamSystemuser.findByLastChangedBy", query = "SELECT g FROM GlamSystemuser g WHERE g.lastChangedBy = :lastChangedBy"), @NamedQuery(name = "GlamSystemuser.findByAutoApprovable", query = "SELECT g FROM GlamSystemuser g WHERE g.autoApprovable = :autoApprovable") })
public class GlamSystemuser extends KrfUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Column(name = "user_group_access")
	private Short userGroupAccess;

	@Column(name = "is_deleted")
	private Boolean isDeleted;

	// A plain column without @Version, so JPA runs no optimistic-lock check on it.
	@Column(name = "version")
	private Integer version;

	@Column(name = "last_changed_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	// A nullable wrapper; findByAutoApprovable compares it with =, so rows holding null match
	// neither a true nor a false parameter.
	@Column(name = "auto_approvable")
	private Boolean autoApprovable;

	// Inverse side owned by GlamDomain's glamSystemuserCollection; changes made only to this
	// collection are not written.
	@ManyToMany(mappedBy = "glamSystemuserCollection")
	private Collection<GlamDomain> glamDomainCollection;

	// Not persisted; it starts false on each new or loaded instance and changes only through
	// setEmailUnsafe.
	@Transient
	private boolean emailUnsafe = false;
	
	public GlamSystemuser()
	{
	}

	// Runs the no-arg constructor first, then sets the inherited key field; all other columns stay
	// null.
	public GlamSystemuser(String userId)
	{
		this();
		this.usrId = userId;
	}

	public Short getUserGroupAccess()
	{
		return userGroupAccess;
	}

	public void setUserGroupAccess(Short userGroupAccess)
	{
		this.userGroupAccess = userGroupAccess;
	}

	public Boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public Integer getVersion()
	{
		return version;
	}

	public void setVersion(Integer version)
	{
		this.version = version;
	}

	public Date getLastChangedOn()
	{
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn)
	{
		this.lastChangedOn = lastChangedOn;
	}

	public String getLastChangedBy()
	{
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy)
	{
		this.lastChangedBy = lastChangedBy;
	}

	public Boolean getAutoApprovable()
	{
		return autoApprovable;
	}

	public void setAutoApprovable(Boolean autoApprovable)
	{
		this.autoApprovable = autoApprovable;
	}
	
	public boolean isEmailUnsafe()
	{
		return emailUnsafe;
	}
	
	public void setEmailUnsafe(boolean isEmailUnsafe)
	{
		this.emailUnsafe = isEmailUnsafe;
	}

	// Excluded from XML output, so marshalling a user does not carry its domains along.
	@XmlTransient
	public Collection<GlamDomain> getGlamDomainCollection()
	{
		return glamDomainCollection;
	}

	public void setGlamDomainCollection(Collection<GlamDomain> glamDomainCollection)
	{
		this.glamDomainCollection = glamDomainCollection;
	}

	@Override
	public int hashCode()
	{
		// The hash is the inherited id's hash, or 0 while the id is unset, in step with equals.
		int hash = 0;
		hash += (usrId != null ? usrId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object)
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamSystemuser))
		{
			return false;
		}
		GlamSystemuser other = (GlamSystemuser) object;
		if ((this.usrId == null && other.usrId != null) || (this.usrId != null && !this.usrId.equals(other.usrId)))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.glam.dbo.GlamSystemuser[ userId=" + usrId + " ]";
	}

}
