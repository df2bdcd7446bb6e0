package com.elranix.glam.mobile.api;

import com.elranix.glam.api.IShareLockEnums;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A point of a route: a located place with a radius, a grace period and the GSM coverage expected
 * there.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoutePoint")
public class RoutePoint {
	@XmlElement(name = "pointId") private String pointId;
	@XmlElement(name = "pointDescription") private String pointDescription;
	/**
	 * Null when the point has no location.
	 */
	@XmlElement(name = "latitude") private Double latitude;
	@XmlElement(name = "longitude") private Double longitude;
	@XmlElement(name = "pointRadius") private Double pointRadius;
	@XmlElement(name = "gracePeriodStart") private Integer gracePeriodStart;
	@XmlElement(name = "gracePeriodEnd") private Integer gracePeriodEnd;
	@XmlElement(name = "locationRequired") private Boolean locationRequired;
	@XmlElement(name = "gsmCoverage") private IShareLockEnums.eGSMCoverage gsmCoverage;
	@XmlElement(name = "domainId") private Integer domainId;
	/**
	 * The position of the point within its route.
	 */
	@XmlElement(name = "routeSeqNum") private Integer routeSeqNum;

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getPointDescription() {
		return pointDescription;
	}

	public void setPointDescription(String pointDescription) {
		this.pointDescription = pointDescription;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getPointRadius() {
		return pointRadius;
	}

	public void setPointRadius(Double pointRadius) {
		this.pointRadius = pointRadius;
	}

	public Integer getGracePeriodStart() {
		return gracePeriodStart;
	}

	public void setGracePeriodStart(Integer gracePeriodStart) {
		this.gracePeriodStart = gracePeriodStart;
	}

	public Integer getGracePeriodEnd() {
		return gracePeriodEnd;
	}

	public void setGracePeriodEnd(Integer gracePeriodEnd) {
		this.gracePeriodEnd = gracePeriodEnd;
	}

	public Boolean getLocationRequired() {
		return locationRequired;
	}

	public void setLocationRequired(Boolean locationRequired) {
		this.locationRequired = locationRequired;
	}

	public IShareLockEnums.eGSMCoverage getGsmCoverage() {
		return gsmCoverage;
	}

	public void setGsmCoverage(IShareLockEnums.eGSMCoverage gsmCoverage) {
		this.gsmCoverage = gsmCoverage;
	}

	public Integer getDomainId() {
		return domainId;
	}

	public void setDomainId(Integer domainId) {
		this.domainId = domainId;
	}

	public Integer getRouteSeqNum() {
		return routeSeqNum;
	}

	public void setRouteSeqNum(Integer routeSeqNum) {
		this.routeSeqNum = routeSeqNum;
	}
}
