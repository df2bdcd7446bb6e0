/*
 * Records one shared-lock event as exchanged with a stakeholder system: which lock, key and
 * keyholder were involved, when and where. Most fields are primitives, so unset ones read as 0 and
 * are always written; the string ids and the event type are objects and may be null.
 */
package com.elranix.glam.api.srm;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An event log of a shared lock as it is exchanged with an SRM stakeholder system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmLog")
public class SrmLog implements Serializable {
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * A long, kept beside the string lockId, so a lock is named here both ways.
	 */
	@XmlElement(name = "lockRfId") private long lockRfId;
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * A primitive int, so an unknown serial reads as 0, unlike the boxed serial in SrmKey.
	 */
	@XmlElement(name = "keySerialNo") private int keySerialNo;
	@XmlElement(name = "keyholderId") private String keyholderId;
	/**
	 * The notification id of the event.
	 */
	@XmlElement(name = "evtType") private Integer evtType;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "evtTime") private int evtTime;
	/**
	 * A primitive, so a log with no position reads as latitude 0.0 and longitude 0.0 rather than
	 * null.
	 */
	@XmlElement(name = "evtLatitude") private double evtLatitude;
	@XmlElement(name = "evtLongitude") private double evtLongitude;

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

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getKeySerialNo() {
		return keySerialNo;
	}

	public void setKeySerialNo(int keySerialNo) {
		this.keySerialNo = keySerialNo;
	}

	public String getKeyholderId() {
		return keyholderId;
	}

	public void setKeyholderId(String keyholderId) {
		this.keyholderId = keyholderId;
	}

	public Integer getEvtType() {
		return evtType;
	}

	public void setEvtType(Integer evtType) {
		this.evtType = evtType;
	}

	/**
	 * Returns whole seconds: widen before scaling, as new Date(getEvtTime() * 1000L), since
	 * multiplying by 1000 in int arithmetic overflows for any time past 2147483 seconds.
	 */
	public int getEvtTime() {
		return evtTime;
	}

	public void setEvtTime(int evtTime) {
		this.evtTime = evtTime;
	}

	public double getEvtLatitude() {
		return evtLatitude;
	}

	public void setEvtLatitude(double evtLatitude) {
		this.evtLatitude = evtLatitude;
	}

	public double getEvtLongitude() {
		return evtLongitude;
	}

	public void setEvtLongitude(double evtLongitude) {
		this.evtLongitude = evtLongitude;
	}
}
