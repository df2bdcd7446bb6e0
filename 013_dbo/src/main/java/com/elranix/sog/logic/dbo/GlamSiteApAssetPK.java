/*
 * Embeddable two-column key of site_point_id and asset_id, both mapped as non-optional; it serves
 * as the identity value of whatever entity embeds it, so equality and hashing follow those two
 * values and nothing else.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSiteApAssetPK implements Serializable
{

	/**
	 * JPA treats this column as required, but Java still lets the field hold null, and equals and
	 * hashCode accept null as a legal value.
	 */
	@Basic( optional = false )
	@Column( name = "site_point_id" )
	private String sitePointId;

	@Basic( optional = false )
	@Column( name = "asset_id" )
	private int assetId;

	public GlamSiteApAssetPK()
	{
	}

	public GlamSiteApAssetPK( String sitePointId, int assetId )
	{
		this.sitePointId = sitePointId;
		this.assetId = assetId;
	}

	public String getSitePointId()
	{
		return sitePointId;
	}

	public void setSitePointId( String sitePointId )
	{
		this.sitePointId = sitePointId;
	}

	public int getAssetId()
	{
		return assetId;
	}

	public void setAssetId( int assetId )
	{
		this.assetId = assetId;
	}

	@Override
	public int hashCode()
	{
		// Adds the string hash to the asset number: sitePointId "A" (hash 65) with assetId 7 gives
		// 72. Keys that are equal always give the same sum, as equals requires.
		int hash = 0;
		hash += ( sitePointId != null ? sitePointId.hashCode() : 0 );
		hash += assetId;
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !( object instanceof GlamSiteApAssetPK ) )
		{
			return false;
		}
		GlamSiteApAssetPK other = (GlamSiteApAssetPK) object;
		// Null matches only null, so two keys that both have a null site point and the same asset
		// id are equal.
		if( ( this.sitePointId == null && other.sitePointId != null ) || ( this.sitePointId != null && !this.sitePointId.equals( other.sitePointId ) ) )
		{
			return false;
		}
		if( this.assetId != other.assetId )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.dbo.GlamSiteApAssetPK[ sitePointId=" + sitePointId + ", assetId=" + assetId + " ]";
	}

}
