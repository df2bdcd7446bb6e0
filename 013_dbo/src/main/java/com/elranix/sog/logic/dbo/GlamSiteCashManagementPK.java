/*
 * Embeddable two-column key of site_number and por_id, used as the embedded id of
 * GlamSiteCashManagement; equality and hashing depend on those two values only.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSiteCashManagementPK implements Serializable
{

	/**
	 * A primitive int, so a key built with the no-argument constructor has site number 0, not
	 * null.
	 */
	@Basic( optional = false )
	@Column( name = "site_number" )
	private int siteNumber;

	@Basic( optional = false )
	@Column( name = "por_id" )
	private String porId;

	public GlamSiteCashManagementPK()
	{
	}

	public GlamSiteCashManagementPK( int siteNumber, String porId )
	{
		this.siteNumber = siteNumber;
		this.porId = porId;
	}

	public int getSiteNumber()
	{
		return siteNumber;
	}

	public void setSiteNumber( int siteNumber )
	{
		this.siteNumber = siteNumber;
	}

	public String getPorId()
	{
		return porId;
	}

	public void setPorId( String porId )
	{
		this.porId = porId;
	}

	@Override
	public int hashCode()
	{
		// Adds the site number to the por id hash: siteNumber 3 with porId "A" (hash 65) gives 68.
		// siteNumber 4 with porId "@" (hash 64) also gives 68, and equals still tells the two keys
		// apart.
		int hash = 0;
		hash += siteNumber;
		hash += ( porId != null ? porId.hashCode() : 0 );
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !( object instanceof GlamSiteCashManagementPK ) )
		{
			return false;
		}
		GlamSiteCashManagementPK other = (GlamSiteCashManagementPK) object;
		// Checks the int before the string, so keys from different sites are rejected without a
		// string comparison.
		if( this.siteNumber != other.siteNumber )
		{
			return false;
		}
		if( ( this.porId == null && other.porId != null ) || ( this.porId != null && !this.porId.equals( other.porId ) ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.bean.GlamSiteCashManagementPK[ siteNumber=" + siteNumber + ", porId=" + porId + " ]";
	}

}
