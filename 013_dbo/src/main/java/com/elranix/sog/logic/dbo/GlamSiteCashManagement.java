/*
 * Maps rows of glam_site_cash_management, each identified by an embedded key of site number and
 * por id held in GlamSiteCashManagementPK. The three constructors leave that key unset, take it
 * from the caller, or build it from its two parts. equals and hashCode depend on the key alone, so
 * set the key before putting instances in hash-based collections or comparing them. The remaining
 * columns are plain values, and last_changed_on is read from the table but JPA never writes it.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity implementation class for Entity: GlamSiteCashManagement
 */
@Entity
@Table( name = "glam_site_cash_management" )
@XmlRootElement
@NamedQueries( { @NamedQuery( name = "GlamSiteCashManagement.findAll", query = "SELECT g FROM GlamSiteCashManagement g" ) } )
public class GlamSiteCashManagement implements Serializable
{

	private static final long serialVersionUID = 1L;

	// Composite key. Its columns come from GlamSiteCashManagementPK, so this entity has no
	// separate id field.
	@EmbeddedId
	protected GlamSiteCashManagementPK glamSiteCashManagementPK;

	@Column( name = "site_name" )
	private String siteName;

	@Column( name = "endpoint_name" )
	private String endpointName;

	@Column( name = "route_id" )
	private Integer routeId;

	@Column( name = "route_description" )
	private String routeDescription;

	@Column( name = "is_deleted" )
	private Boolean isDeleted;

	@Column( name = "last_changed_by" )
	private String lastChangedBy;

	// With insertable and updatable false, JPA leaves this column out of INSERT and UPDATE
	// statements. A value passed to setLastChangedOn stays in memory only and is replaced by the
	// stored value when the row is read or refreshed.
	@Column( name = "last_changed_on" ,updatable=false,insertable=false)
	@Temporal( TemporalType.TIMESTAMP )
	private Date lastChangedOn;	
	
	

	// No-argument constructor that JPA uses when it builds instances from loaded rows.
	public GlamSiteCashManagement()
	{
	}

	public GlamSiteCashManagement( GlamSiteCashManagementPK glamSiteCashManagementPK )
	{
		this.glamSiteCashManagementPK = glamSiteCashManagementPK;
	}

	// Builds the key from its parts: new GlamSiteCashManagement(12, "X") gets a key with
	// siteNumber 12 and porId "X".
	public GlamSiteCashManagement( int siteNumber, String porId )
	{
		this.glamSiteCashManagementPK = new GlamSiteCashManagementPK( siteNumber, porId );
	}

	public GlamSiteCashManagementPK getGlamSiteCashManagementPK()
	{
		return glamSiteCashManagementPK;
	}

	public void setGlamSiteCashManagementPK( GlamSiteCashManagementPK glamSiteCashManagementPK )
	{
		this.glamSiteCashManagementPK = glamSiteCashManagementPK;
	}

	public String getSiteName()
	{
		return siteName;
	}

	public void setSiteName( String siteName )
	{
		this.siteName = siteName;
	}

	public String getEndpointName()
	{
		return endpointName;
	}

	public void setEndpointName( String endpointName )
	{
		this.endpointName = endpointName;
	}

	public Integer getRouteId()
	{
		return routeId;
	}

	public void setRouteId( Integer routeId )
	{
		this.routeId = routeId;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription( String routeDescription )
	{
		this.routeDescription = routeDescription;
	}

	public Boolean getIsDeleted()
	{
		return isDeleted;
	}

	public void setIsDeleted( Boolean isDeleted )
	{
		this.isDeleted = isDeleted;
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

	
	@Override
	public int hashCode()
	{
		// Uses the key's hash, so an entity without a key hashes to 0.
		int hash = 0;
		hash += ( glamSiteCashManagementPK != null ? glamSiteCashManagementPK.hashCode() : 0 );
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !( object instanceof GlamSiteCashManagement ) )
		{
			return false;
		}
		GlamSiteCashManagement other = (GlamSiteCashManagement) object;
		// Two entities whose keys are both null count as equal, even if every other column
		// differs.
		if( ( this.glamSiteCashManagementPK == null && other.glamSiteCashManagementPK != null ) || ( this.glamSiteCashManagementPK != null && !this.glamSiteCashManagementPK.equals( other.glamSiteCashManagementPK ) ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.bean.GlamSiteCashManagement[ glamSiteCashManagementPK=" + glamSiteCashManagementPK + " ]";
	}

}
