/*
 * Carries one logged event of a static lock from a daemon to the server as a JAXB bean. The lock
 * is named by lockId or by its RF id and serial number, and the key by keyId or serial number.
 * Primitive fields (RF id, lock serial, notification, logged time, coordinates) read 0 when absent
 * from the XML, while strings and boxed fields stay null, so a 0 in them cannot be told from a
 * missing value.
 */
package com.elranix.glam.api.daemon;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An event of a static lock as a daemon reports it: which lock (by id, or by RF tag and serial),
 * which key and keyholder, the notification and when it was logged.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DEventLogStaticLock")
public class DEventLogStaticLock {
	/**
	 * The enum has a single constant, written under its own name; a null logaction is left out of
	 * the XML.
	 */
	@XmlType(name="eLogAction")
	@XmlEnum
	public enum eLogAction
	{
		USE_LOCK_SERIAL;
	}

	@XmlElement(name = "logId") private String logId;
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The RF id is a 64-bit long and the serial an int; both are primitives, so an event sent
	 * without them unmarshals as 0, not null.
	 */
	@XmlElement(name = "lockRfId") private long lockRfId;
	@XmlElement(name = "lockSerialNo") private int lockSerialNo;
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * The key serial is boxed, unlike the lock serial, so it can be null while the key is named
	 * only by keyId.
	 */
	@XmlElement(name = "keySerialNo") private Integer keySerialNo;
	@XmlElement(name = "keyholderId") private String keyholderId;
	@XmlElement(name = "notificationId") private int notificationId;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "loggedTime") private int loggedTime;
	/**
	 * Coordinates are primitive doubles, so an event without a position carries 0.0, 0.0 rather
	 * than null or the NaN that DTransaction uses.
	 */
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;
	@XmlElement(name = "referenceId") private String referenceId;
	/**
	 * How the lock is to be found; USE_LOCK_SERIAL looks it up by serial number.
	 */
	@XmlElement(name = "logaction") private eLogAction logaction;

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public long getLockRfId() {
		return lockRfId;
	}

	public void setLockRfId(long lockRfId) {
		this.lockRfId = lockRfId;
	}

	public int getLockSerialNo() {
		return lockSerialNo;
	}

	public void setLockSerialNo(int lockSerialNo) {
		this.lockSerialNo = lockSerialNo;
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

	public String getKeyholderId() {
		return keyholderId;
	}

	public void setKeyholderId(String keyholderId) {
		this.keyholderId = keyholderId;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public int getLoggedTime() {
		return loggedTime;
	}

	public void setLoggedTime(int loggedTime) {
		this.loggedTime = loggedTime;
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

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	public eLogAction getLogaction() {
		return logaction;
	}

	public void setLogaction(eLogAction logaction) {
		this.logaction = logaction;
	}
}
