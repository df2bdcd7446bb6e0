/*
 * Maps the glam_systemuser table as a standalone entity keyed by user_id, carrying the access
 * group, deleted flag, version and change audit columns but not the auto-approval column. It
 * implements IPrimaryKey, with setId writing the key field, and equality and hashing use only that
 * key. Domain membership is the inverse side of a many-to-many relationship.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_systemuser")
public class GlamSystemUserOnly implements IPrimaryKey, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned rather than generated, so it must be set through the constructor or setId before
	 * the row is persisted.
	 */
	@Id
	@Basic(optional = false)
	@Column(name = "user_id")
	protected String usrId;

	@Column(name = "user_group_access")
	private Short userGroupAccess;

	@Column(name = "is_deleted")
	private Boolean isDeleted;

	@Column(name = "version")
	private Integer version;

	@Column(name = "last_changed_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	/**
	 * Inverse side: GlamDomain's glamSystemuserCollection owns the join, so a domain added only to
	 * this collection is not stored by JPA.
	 */
	@ManyToMany(mappedBy = "glamSystemuserCollection")
	private Collection<GlamDomain> glamDomainCollection;

	public GlamSystemUserOnly()
	{
	}

	public GlamSystemUserOnly(String usrId)
	{
		this.usrId = usrId;
	}
	
	public void setId(String id)
	{
		this.usrId = id;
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

	/**
	 * Left out of XML binding, so marshalling a user does not pull in its domains.
	 */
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
		// The hash is the id's hash, or 0 while the id is unset, in step with equals.
		int hash = 0;
		hash += (usrId != null ? usrId.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object)
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if (!(object instanceof GlamSystemUserOnly))
		{
			return false;
		}
		GlamSystemUserOnly other = (GlamSystemUserOnly) object;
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
