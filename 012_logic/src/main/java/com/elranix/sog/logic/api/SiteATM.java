package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound by field; implements IEndpointSerial by treating porId as the asset serial.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteATM")
public class SiteATM implements IEndpointSerial
{
	@XmlElement(name = "siteNumber")	
	private Integer siteNumber;
	@XmlElement(name = "porId")	
	private String porId;
	@XmlElement(name = "siteName")	
	private String siteName;
	@XmlElement(name = "atmName")	
	private String atmName;
	@XmlElement(name = "routeId")	
	private Integer routeId;
	@XmlElement(name = "routeDescription")	
	private String routeDescription;
	@XmlElement(name = "isDeleted")	
	private Boolean isDeleted;

	/**
	 * @return the siteNumber
	 */
	public Integer getSiteNumber()
	{
		return siteNumber;
	}
	/**
	 * @param siteNumber the siteNumber to set
	 */
	public void setSiteNumber(Integer siteNumber)
	{
		this.siteNumber = siteNumber;
	}
	/**
	 * @return the porId
	 */
	public String getPorId()
	{
		return porId;
	}
	/**
	 * @param porId the porId to set
	 */
	public void setPorId(String porId)
	{
		this.porId = porId;
	}
	/**
	 * @return the siteName
	 */
	public String getSiteName()
	{
		return siteName;
	}
	/**
	 * @param siteName the siteName to set
	 */
	public void setSiteName(String siteName)
	{
		this.siteName = siteName;
	}
	/**
	 * @return the atmName
	 */
	public String getAtmName()
	{
		return atmName;
	}
	/**
	 * @param atmName the atmName to set
	 */
	public void setAtmName(String atmName)
	{
		this.atmName = atmName;
	}
	/**
	 * @return the routeId
	 */
	public Integer getRouteId()
	{
		return routeId;
	}
	/**
	 * @param routeId the routeId to set
	 */
	public void setRouteId(Integer routeId)
	{
		this.routeId = routeId;
	}
	/**
	 * @return the routeDescription
	 */
	public String getRouteDescription()
	{
		return routeDescription;
	}
	/**
	 * @param routeDescription the routeDescription to set
	 */
	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}
	/**
	 * @return the isDeleted
	 */
	public Boolean getIsDeleted()
	{
		return isDeleted;
	}
	/**
	 * @param isDeleted the isDeleted to set
	 */
	public void setIsDeleted(Boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}
	/**
	 * Reads porId, so getAssetSerial and getPorId always return the same value.
	 */
	@Override
	public String getAssetSerial() {
		return porId;
	}
	/**
	 * Writes porId directly, so setting the serial also changes the porId XML element; there is no
	 * separate serial field.
	 */
	@Override
	public void setAssetSerial(String value) {
		porId = value;
	}
}
