/*
 * Holds one site's data as a JAXB-bound bean: because access is by field, each private field maps
 * to the XML element named in its annotation, and the getters and setters only read or replace
 * that field. No method checks or converts values. An element missing from the input therefore
 * leaves its field null, except the lock list, which starts empty.
 */
package com.elranix.glam.api;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A site: a named place with an address and position, and the locks (access points) at it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Site")
public class Site {
	@XmlElement(name = "siteId") private String siteId;
	@XmlElement(name = "siteName") private String siteName;
	@XmlElement(name = "siteCode") private String siteCode;
	@XmlElement(name = "siteDescription") private String siteDescription;
	@XmlElement(name = "siteAddress") private String siteAddress;
	/**
	 * Latitude and longitude are boxed, so a site without a position carries null rather than 0.0.
	 * Unboxing them without a null check throws.
	 */
	@XmlElement(name = "siteLatitude") private Double siteLatitude;
	@XmlElement(name = "siteLongitude") private Double siteLongitude;
	@XmlElement(name = "deleted") private Boolean deleted;
	@XmlElement(name = "lastChangedBy") private SogSystemUser lastChangedBy;
	/**
	 * Kept as plain text; nothing here parses or checks its format.
	 */
	@XmlElement(name = "lastChangedOn") private String lastChangedOn;
	/**
	 * Starts as an empty list, so a new site, or one read from XML with no access points, reads as
	 * empty rather than null.
	 */
	@XmlElement(name = "accessPoints") private List<Lock> accessPoints = new ArrayList<Lock>();

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getSiteCode() {
		return siteCode;
	}

	public void setSiteCode(String siteCode) {
		this.siteCode = siteCode;
	}

	public String getSiteDescription() {
		return siteDescription;
	}

	public void setSiteDescription(String siteDescription) {
		this.siteDescription = siteDescription;
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public void setSiteAddress(String siteAddress) {
		this.siteAddress = siteAddress;
	}

	public Double getSiteLatitude() {
		return siteLatitude;
	}

	public void setSiteLatitude(Double siteLatitude) {
		this.siteLatitude = siteLatitude;
	}

	public Double getSiteLongitude() {
		return siteLongitude;
	}

	public void setSiteLongitude(Double siteLongitude) {
		this.siteLongitude = siteLongitude;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public SogSystemUser getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(SogSystemUser lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public String getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(String lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	/**
	 * Returns the live list, so adding or removing locks through it changes this site.
	 */
	public List<Lock> getAccessPoints() {
		return accessPoints;
	}

	/**
	 * Stores the given list itself, not a copy; passing null makes later calls to the getter
	 * return null.
	 */
	public void setAccessPoints(List<Lock> accessPoints) {
		this.accessPoints = accessPoints;
	}
}
