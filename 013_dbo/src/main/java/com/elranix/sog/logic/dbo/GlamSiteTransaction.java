/*
 * Maps glam_site_transaction, a row keyed by a string site transaction id. It links to a required
 * GlamSite through site_point_id and to a GlamSiteTransactionRequest through request_id. It also
 * holds the GlamSiteTransactionApAsset rows mapped by their glamSiteTransaction field, and JPA
 * operations on this entity cascade to those rows. It implements IPrimaryKey, and setId and
 * setSiteTransactionId write the same field. Identity for equals and hashCode is the id alone, and
 * JPA never writes last_changed_on.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.api.SiteTransaction;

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

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Entity implementation class for Entity: GlamSiteTransaction
 * 
 */
@Entity
@Table( name = "glam_site_transaction" )
@XmlRootElement
@NamedQueries( { @NamedQuery( name = "GlamSiteTransaction.findAll", query = "SELECT g FROM GlamSiteTransaction g" ) } )
public class GlamSiteTransaction implements Serializable, IPrimaryKey
{

	// Enum stored by constant name in transaction_operation, so renaming a constant breaks the
	// reading of existing rows.
	@Enumerated( EnumType.STRING )
	@Column( name = "transaction_operation" )
	private SiteTransaction.eOperationType transactionOperation;

	// Holds the related request entity itself. JPA writes that entity's request_id into this row's
	// request_id column. The mapping is not marked non-optional, so null is accepted and stores no
	// link.
	@JoinColumn( name = "request_id", referencedColumnName = "request_id" )
	@ManyToOne
	private GlamSiteTransactionRequest requestId;

	private static final long serialVersionUID = 1L;

	// Primary key with no generator: the caller supplies it through a constructor, setId or
	// setSiteTransactionId before persisting.
	@Id
	@Basic( optional = false )
	@Column( name = "site_transaction_id" )
	private String siteTransactionId;

	@Column( name = "transaction_date_start" )
	private Integer transactionDateStart;

	@Column( name = "transaction_date_end" )
	private Integer transactionDateEnd;

	@Column( name = "transaction_gps_radius" )
	private Float transactionGpsRadius;

	@Column( name = "transaction_job_card" )
	private String transactionJobCard;

	@Column( name = "last_changed_by" )
	private String lastChangedBy;

	// JPA leaves this column out of INSERT and UPDATE, so setLastChangedOn affects only the
	// in-memory object.
	@Column( name = "last_changed_on", updatable = false, insertable = false )
	@Temporal( TemporalType.TIMESTAMP )
	private Date lastChangedOn;

	@Column( name = "is_deleted" )
	private Boolean isDeleted;

	// mappedBy makes each child's glamSiteTransaction field the owning side, so the link is read
	// from child rows, not written from this collection. CascadeType.ALL passes persist, merge,
	// remove, refresh and detach on to every element, so removing a transaction also removes its
	// asset rows.
	@OneToMany( cascade = CascadeType.ALL, mappedBy = "glamSiteTransaction" )
	private Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection;

	// Required association: optional=false lets JPA reject a transaction with no site before it
	// writes site_point_id.
	@JoinColumn( name = "site_point_id", referencedColumnName = "site_point_id" )
	@ManyToOne( optional = false )
	private GlamSite sitePointId;

	@Column( name = "user_id" )
	private String userId;

	// The only field here with an initializer: a new object starts with isSuspended false while
	// isDeleted starts null. A loaded row replaces the default with the column value.
	@Column( name = "is_suspended" )
	private Boolean isSuspended = false;

	public GlamSiteTransaction()
	{
	}

	public GlamSiteTransaction( String siteTransactionId )
	{
		this.siteTransactionId = siteTransactionId;
	}

	// Writes the same field as setSiteTransactionId; both change the entity's identity used by
	// equals and hashCode.
	public void setId( String id )
	{
		this.siteTransactionId = id;
	}

	public String getSiteTransactionId()
	{
		return siteTransactionId;
	}

	public void setSiteTransactionId( String siteTransactionId )
	{
		this.siteTransactionId = siteTransactionId;
	}

	public Integer getTransactionDateStart()
	{
		return transactionDateStart;
	}

	public void setTransactionDateStart( Integer transactionDateStart )
	{
		this.transactionDateStart = transactionDateStart;
	}

	public Integer getTransactionDateEnd()
	{
		return transactionDateEnd;
	}

	public void setTransactionDateEnd( Integer transactionDateEnd )
	{
		this.transactionDateEnd = transactionDateEnd;
	}

	public Float getTransactionGpsRadius()
	{
		return transactionGpsRadius;
	}

	public void setTransactionGpsRadius( Float transactionGpsRadius )
	{
		this.transactionGpsRadius = transactionGpsRadius;
	}

	public String getTransactionJobCard()
	{
		return transactionJobCard;
	}

	public void setTransactionJobCard( String transactionJobCard )
	{
		this.transactionJobCard = transactionJobCard;
	}

	public SiteTransaction.eOperationType getTransactionOperation()
	{
		return transactionOperation;
	}

	public void setTransactionOperation( SiteTransaction.eOperationType transactionOperation )
	{
		this.transactionOperation = transactionOperation;
	}

	public String getLastChangedBy()
	{
		return lastChangedBy;
	}

	public void setLastChangedBy( String lastChangedBy )
	{
		this.lastChangedBy = lastChangedBy;
	}

	public Date getLastChangedOn()
	{
		return lastChangedOn;
	}

	public void setLastChangedOn( Date lastChangedOn )
	{
		this.lastChangedOn = lastChangedOn;
	}

	public Boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted( Boolean isDeleted )
	{
		this.isDeleted = isDeleted;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public Boolean getIsSuspended()
	{
		return isSuspended;
	}

	public void setIsSuspended( Boolean isSuspended )
	{
		this.isSuspended = isSuspended;
	}

	// Excluded from JAXB XML and Jackson JSON output. Each child's getGlamSiteTransaction points
	// back to this entity without such an exclusion, so including the collection could send
	// serialization round in a loop.
	@XmlTransient
	@JsonIgnore
	public Collection<GlamSiteTransactionApAsset> getGlamSiteTransactionApAssetCollection()
	{
		return glamSiteTransactionApAssetCollection;
	}

	public void setGlamSiteTransactionApAssetCollection( Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection )
	{
		this.glamSiteTransactionApAssetCollection = glamSiteTransactionApAssetCollection;
	}

	public GlamSite getSitePointId()
	{
		return sitePointId;
	}

	public void setSitePointId( GlamSite sitePointId )
	{
		this.sitePointId = sitePointId;
	}

	public GlamSiteTransactionRequest getRequestId()
	{
		return requestId;
	}

	public void setRequestId( GlamSiteTransactionRequest requestId )
	{
		this.requestId = requestId;
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		// Hashes only the id, so an entity whose id is unset hashes to 0.
		hash += ( siteTransactionId != null ? siteTransactionId.hashCode() : 0 );
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are
		// not set
		if( !( object instanceof GlamSiteTransaction ) )
		{
			return false;
		}
		GlamSiteTransaction other = (GlamSiteTransaction) object;
		// Null ids match each other, so two transactions that both lack an id compare equal.
		if( ( this.siteTransactionId == null && other.siteTransactionId != null ) || ( this.siteTransactionId != null && !this.siteTransactionId.equals( other.siteTransactionId ) ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.dbo.GlamSiteTransaction[ siteTransactionId=" + siteTransactionId + " ]";
	}

}
