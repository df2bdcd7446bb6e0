/*
 * Holds one lock state report for JAXB binding by field access, so each field maps to the element
 * named beside it. Lock and commission states arrive as plain strings rather than enums, so the
 * reader has to compare or parse them. Primitive fields read as zero when their element is absent,
 * while the Integer fields stay null.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A state report of a lock from a daemon: its lock and commission state (case-insensitive names),
 * who last used it (key, serial, user, reference), its position and feature version, and when.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockState")
public class LockState {
	@XmlElement(name = "lockState") private String lockState;
	@XmlElement(name = "commissionState") private String commissionState;
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * Boxed, unlike the primitive fields below, so a missing serial number (null) can be told
	 * apart from serial 0.
	 */
	@XmlElement(name = "keySerialNo") private Integer keySerialNo;
	@XmlElement(name = "userId") private String userId;
	/**
	 * A hexadecimal reference of the event.
	 */
	@XmlElement(name = "refId") private String refId;
	/**
	 * Primitive doubles, so a report without a position gives 0.0 for both coordinates, which
	 * looks the same as a real zero coordinate.
	 */
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;
	@XmlElement(name = "featureVersion") private Integer featureVersion;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "timeUpdated") private int timeUpdated;

	/**
	 * True when the report carries a feature version.
	 */
	public boolean validFeatureVersion() {
		// Tests the Integer against null only, so a version of 0 still counts as valid.
		return featureVersion != null;
	}

	public String getLockState() {
		return lockState;
	}

	public void setLockState(String lockState) {
		this.lockState = lockState;
	}

	public String getCommissionState() {
		return commissionState;
	}

	public void setCommissionState(String commissionState) {
		this.commissionState = commissionState;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public Integer getKeySerialNo() {
		return keySerialNo;
	}

	public void setKeySerialNo(Integer keySerialNo) {
		this.keySerialNo = keySerialNo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Integer getFeatureVersion() {
		return featureVersion;
	}

	public void setFeatureVersion(Integer featureVersion) {
		this.featureVersion = featureVersion;
	}

	/**
	 * An int of seconds, so it can hold values only up to 2147483647. An absent element reads as
	 * 0.
	 */
	public int getTimeUpdated() {
		return timeUpdated;
	}

	public void setTimeUpdated(int timeUpdated) {
		this.timeUpdated = timeUpdated;
	}
}
