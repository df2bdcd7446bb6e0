/*
 * Maps one row of glam_site_cash_management_log, keyed by a string id. Each row carries an
 * operation and two status values from enums nested in SiteATMLog, two event times, and
 * identifiers such as asset, site point, access point, site number, por id, alternate por id, user
 * and access object. No relationships are mapped: these identifiers are stored as plain column
 * values, not as links to other entities. Identity rests on id alone, and id has no generator, so
 * the caller must assign it before persisting.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.SiteATMLog;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Entity implementation class for Entity: GlamSiteCashManagementLog
 */
@Entity
@Table( name = "glam_site_cash_management_log" )
@XmlRootElement
@NamedQueries( { @NamedQuery( name = "GlamSiteCashManagementLog.findAll", query = "SELECT g FROM GlamSiteCashManagementLog g" ) } )
public class GlamSiteCashManagementLog implements Serializable
{

	private static final long serialVersionUID = 1L;

	// This primary key has no @GeneratedValue, so JPA does not create it. It must be filled in,
	// for example through the String constructor, before the entity is persisted.
	@Id
	@Basic( optional = false )
	@Column( name = "id" )
	private String id;

	// Stored as the constant's name. Reordering the enum constants leaves stored data valid, but
	// renaming one leaves old rows whose text no longer maps to a constant; the same holds for the
	// two status fields below.
	@Enumerated( EnumType.STRING )
	@Column( name = "operation" )
	private SiteATMLog.eOperation operation;

	@Enumerated( EnumType.STRING )
	@Column( name = "notification_status" )
	private SiteATMLog.eNotificationStatus notificationStatus;

	@Enumerated( EnumType.STRING )
	@Column( name = "confirmation_status" )
	private SiteATMLog.eConfirmationStatus confirmationStatus;

	// Held as an Integer column, unlike the Date-typed timeEventLogged; no conversion between the
	// two happens in this class.
	@Column( name = "time_event_occured" )
	private Integer timeEventOccured;

	// Read-only for JPA: left out of INSERT and UPDATE, so setTimeEventLogged changes only the
	// in-memory object and the loaded value comes from the table.
	@Column( name = "time_event_logged" ,updatable=false,insertable=false)
	@Temporal( TemporalType.TIMESTAMP )
	private Date timeEventLogged;

	@Column( name = "asset_id" )
	private Integer assetId;

	@Column( name = "site_point_id" )
	private String sitePointId;

	@Column( name = "access_point_id" )
	private String accessPointId;

	@Column( name = "site_number" )
	private Integer siteNumber;

	@Column( name = "por_id" )
	private String porId;

	@Column( name = "por_id_alt" )
	private String porIdAlt;

	@Column( name = "usr_id" )
	private String usrId;

	@Column( name = "access_object_id" )
	private String accessObjectId;

	public GlamSiteCashManagementLog()
	{
	}

	// Creates an entry with its key already set; every other column stays null until its setter is
	// called.
	public GlamSiteCashManagementLog( String id )
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public SiteATMLog.eOperation getOperation()
	{
		return operation;
	}

	public void setOperation( SiteATMLog.eOperation operation )
	{
		this.operation = operation;
	}

	public SiteATMLog.eNotificationStatus getNotificationStatus()
	{
		return notificationStatus;
	}

	public void setNotificationStatus( SiteATMLog.eNotificationStatus notificationStatus )
	{
		this.notificationStatus = notificationStatus;
	}

	public SiteATMLog.eConfirmationStatus getConfirmationStatus()
	{
		return confirmationStatus;
	}

	public void setConfirmationStatus( SiteATMLog.eConfirmationStatus confirmationStatus )
	{
		this.confirmationStatus = confirmationStatus;
	}

	public Integer getTimeEventOccured()
	{
		return timeEventOccured;
	}

	public void setTimeEventOccured( Integer timeEventOccured )
	{
		this.timeEventOccured = timeEventOccured;
	}

	public Date getTimeEventLogged()
	{
		return timeEventLogged;
	}

	public void setTimeEventLogged( Date timeEventLogged )
	{
		this.timeEventLogged = timeEventLogged;
	}

	public Integer getAssetId()
	{
		return assetId;
	}

	public void setAssetId( Integer assetId )
	{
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

	public String getAccessPointId()
	{
		return accessPointId;
	}

	public void setAccessPointId( String accessPointId )
	{
		this.accessPointId = accessPointId;
	}

	public Integer getSiteNumber()
	{
		return siteNumber;
	}

	public void setSiteNumber( Integer siteNumber )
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

	public String getPorIdAlt()
	{
		return porIdAlt;
	}

	public void setPorIdAlt( String porIdAlt )
	{
		this.porIdAlt = porIdAlt;
	}

	public String getUsrId()
	{
		return usrId;
	}

	public void setUsrId( String usrId )
	{
		this.usrId = usrId;
	}

	public String getAccessObjectId()
	{
		return accessObjectId;
	}

	public void setAccessObjectId( String accessObjectId )
	{
		this.accessObjectId = accessObjectId;
	}

	@Override
	public int hashCode()
	{
		int hash = 0;
		// Hashes the id only, so changing any other column does not move the object within a
		// hash-based set.
		hash += ( id != null ? id.hashCode() : 0 );
		return hash;
	}

	@Override
	public boolean equals( Object object )
	{
		// TODO: Warning - this method won't work in the case the id fields are not set
		if( !( object instanceof GlamSiteCashManagementLog ) )
		{
			return false;
		}
		GlamSiteCashManagementLog other = (GlamSiteCashManagementLog) object;
		// Null ids match each other, so two entries built without ids compare equal.
		if( ( this.id == null && other.id != null ) || ( this.id != null && !this.id.equals( other.id ) ) )
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.sog.logic.dbo.GlamSiteCashManagementLog[ id=" + id + " ]";
	}

}
