/*
 * Reports one reason a batch of schedules failed, as a JAXB bean with a failure kind and, for a
 * discovered lock, that lock's ids. The static factories build each kind, so callers need not pair
 * a type with its fields by hand. Only lockDiscovered fills the lock fields; the other factories
 * leave them null, so JAXB omits them.
 */
package com.elranix.glam.api.batch;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Why (part of) a batch of schedules was not created.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaticScheduleFailure")
public class StaticScheduleFailure {
	/**
	 * The XML type name is qualified with the outer class, which keeps this enum's schema name
	 * apart from the other nested enums bound in the same context.
	 */
	@XmlType(name="StaticScheduleFailure.eFailureType")
	@XmlEnum
	public enum eFailureType
	{
		AP_TAG_NOT_FOUND,
		OH_TAG_NOT_FOUND,
		NO_OH_TAGGED,
		LOCK_DISCOVERED;
	}

	@XmlElement(name = "failureType") private eFailureType failureType;
	/**
	 * For LOCK_DISCOVERED: the lock that is only discovered, and its RF id.
	 */
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The RF id is a string here, while DEventLogStaticLock and DSchedule carry RF ids as long
	 * values.
	 */
	@XmlElement(name = "lockRfId") private String lockRfId;

	/**
	 * Each factory returns a new instance, so results can be added to a list without sharing
	 * state.
	 */
	public static StaticScheduleFailure apTagNotFound() {
		StaticScheduleFailure result = new StaticScheduleFailure();
		result.setFailureType(eFailureType.AP_TAG_NOT_FOUND);
		return result;
	}

	public static StaticScheduleFailure ohTagNotFound() {
		StaticScheduleFailure result = new StaticScheduleFailure();
		result.setFailureType(eFailureType.OH_TAG_NOT_FOUND);
		return result;
	}

	public static StaticScheduleFailure noOhTagged() {
		StaticScheduleFailure result = new StaticScheduleFailure();
		result.setFailureType(eFailureType.NO_OH_TAGGED);
		return result;
	}

	/**
	 * Both arguments are stored as given; a null one is kept and its element is left out of the
	 * XML.
	 */
	public static StaticScheduleFailure lockDiscovered(String lockId, String lockRfId) {
		StaticScheduleFailure result = new StaticScheduleFailure();
		result.setFailureType(eFailureType.LOCK_DISCOVERED);
		result.setLockId(lockId);
		result.setLockRfId(lockRfId);
		return result;
	}

	public eFailureType getFailureType() {
		return failureType;
	}

	public void setFailureType(eFailureType failureType) {
		this.failureType = failureType;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getLockRfId() {
		return lockRfId;
	}

	public void setLockRfId(String lockRfId) {
		this.lockRfId = lockRfId;
	}
}
