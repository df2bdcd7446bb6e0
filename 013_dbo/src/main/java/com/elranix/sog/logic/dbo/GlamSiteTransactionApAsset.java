/*
 * Maps glam_site_transaction_ap_asset, a link row keyed by an embedded key built from a site
 * transaction id, an access point id and an asset id. Two many-to-one relations, to
 * GlamSchemaAsset and GlamSiteTransaction, read the same asset_id and site_transaction_id columns
 * as the key but are marked non-writable. The key alone decides what is stored, and the related
 * objects only reflect it when loaded. Equality and hashing follow the key.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity implementation class for Entity: GlamSiteTransactionApAsset
 * 
 */
@Entity
@Table( name = "glam_site_transaction_ap_asset" )
@XmlRootElement
@NamedQueries( { @NamedQuery( name = "GlamSiteTransactionApAsset.findAll", query = "SELECT g FROM GlamSiteTransactionApAsset g" ) } )
public class GlamSiteTransactionApAsset implements Serializable
{

	private static final long serialVersionUID = 1L;

	// Composite key. Its site transaction id and asset id are the values JPA writes into the
	// columns that the two relations below also read.
	@EmbeddedId
	protected GlamSiteTransactionApAssetPK glamSiteTransactionApAssetPK;

	@Column( name = "last_changed_by" )
	private String lastChangedBy;

	// JPA leaves this column out of INSERT and UPDATE, so setLastChangedOn changes only the
	// in-memory value.
	@Column( name = "last_changed_on", updatable = false, insertable = false  )
	@Temporal( TemporalType.TIMESTAMP )
	private Date lastChangedOn;

	@Column( name = "is_deleted" )
	private Boolean isDeleted;

	// Not writable because the key already maps asset_id and only one mapping writes each column.
	// Pointing glamSchemaAsset at another asset leaves the stored asset_id unchanged, so the key
	// must be changed to match.
	@JoinColumn( name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false )
	@ManyToOne( optional = false )
	private GlamSchemaAsset glamSchemaAsset;

	// Same arrangement for site_transaction_id. GlamSiteTransaction's collection names this field
	// in mappedBy, so a parent finds the rows whose key holds its transaction id.
	@JoinColumn( name = "site_transaction_id", referencedColumnName = "site_transaction_id", insertable = false, updatable = false )
	@ManyToOne( optional = false )
	private GlamSiteTransaction glamSiteTransaction;

	// No default here, unlike GlamSiteTransaction.isSuspended, so a new instance starts with null.
	@Column( name = "is_suspended" )
	private Boolean isSuspended;

	public GlamSiteTransactionApAsset()
	{
	}

	public GlamSiteTransactionApAsset( GlamSiteTransactionApAssetPK glamSiteTransactionApAssetPK )
	{
		this.glamSiteTransactionApAssetPK = glamSiteTransactionApAssetPK;
	}

	// Builds only the key: ("T1", "AP2", 5) sets the three key values, and glamSchemaAsset and
	// glamSiteTransaction stay null until they are set or loaded.
	public GlamSiteTransactionApAsset( String siteTransactionId, String accessPointId, int assetId )
	{
		this.glamSiteTransactionApAssetPK = new GlamSiteTransactionApAssetPK( siteTransactionId, accessPointId, assetId );
	}

	public GlamSiteTransactionApAssetPK getGlamSiteTransactionApAssetPK()
	{
		return glamSiteTransactionApAssetPK;
	}

	public void setGlamSiteTransactionApAssetPK( GlamSiteTransactionApAssetPK glamSiteTransactionApAssetPK )
	{
		this.glamSiteTransactionApAssetPK = glamSiteTransactionApAssetPK;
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

	public GlamSchemaAsset getGlamSchemaAsset()
	{
		return glamSchemaAsset;
	}

	public void setGlamSchemaAsset( GlamSchemaAsset glamSchemaAsset )
	{
		this.glamSchemaAsset = glamSchemaAsset;
	}

	public GlamSiteTransaction getGlamSiteTransaction()
	{
		return glamSiteTransaction;
	}

	public void setGlamSiteTransaction( GlamSiteTransaction glamSiteTransaction )
	{
		this.glamSiteTransaction = glamSiteTransaction;
	}

	public Boolean getIsSuspended()
	{
		return isSuspended;
	}

	public void setIsSuspended( Boolean isSuspended )
	{
		this.isSuspended = isSuspended;
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		// Uses the key's hash, so an entity without a key hashes to 0.
		hash += ( glamSiteTransactionApAssetPK != null ? glamSiteTransactionApAssetPK.hashCode() : 0 );
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !( object instanceof GlamSiteTransactionApAsset ) )
		{
			return false;
		}
		GlamSiteTransactionApAsset other = (GlamSiteTransactionApAsset) object;
		// Two entities whose keys are both null compare equal, whatever their other fields hold.
		if( ( this.glamSiteTransactionApAssetPK == null && other.glamSiteTransactionApAssetPK != null ) || ( this.glamSiteTransactionApAssetPK != null && !this.glamSiteTransactionApAssetPK.equals( other.glamSiteTransactionApAssetPK ) ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.dbo.GlamSiteTransactionApAsset[ glamSiteTransactionApAssetPK=" + glamSiteTransactionApAssetPK + " ]";
	}

}
