/*
 * Carries one refused part of an access request as a JAXB-bound value: a failure type plus the
 * lock id or the schedule option id it concerns. Each static factory builds a new instance, sets
 * the type and fills exactly one of the two ids, leaving the other null. A reader should therefore
 * check failureType before deciding whether lockId or optionId holds the answer. Fields are bound
 * directly through field access, so the getters and setters serve Java callers only.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Why one part of an access request was refused.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessRequestFailure")
public class AccessRequestFailure {
	@XmlType(name="AccessRequestFailure.eFailureType")
	@XmlEnum
	public enum eFailureType
	{
		UNKNOWN_LOCK,
		UNKNOWN_OPTION,
		UNKNOWN_DEPENDENT,
		DOMAIN_DIFFER,
		NO_SUPERVISOR;
	}

	/**
	 * The value here decides which of the two id fields below is filled in.
	 */
	@XmlElement(name = "failureType") private eFailureType failureType;
	/**
	 * The lock concerned, for UNKNOWN_LOCK, DOMAIN_DIFFER and NO_SUPERVISOR.
	 */
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The schedule option concerned, for UNKNOWN_OPTION and UNKNOWN_DEPENDENT.
	 */
	@XmlElement(name = "optionId") private Integer optionId;

	/**
	 * Builds an UNKNOWN_LOCK failure; optionId stays null.
	 */
	public static AccessRequestFailure unkownLock(String lockId) {
		AccessRequestFailure result = new AccessRequestFailure();
		result.setFailureType(eFailureType.UNKNOWN_LOCK);
		result.setLockId(lockId);
		return result;
	}

	/**
	 * Builds an UNKNOWN_OPTION failure; lockId stays null.
	 */
	public static AccessRequestFailure unkownOption(Integer optionId) {
		AccessRequestFailure result = new AccessRequestFailure();
		result.setFailureType(eFailureType.UNKNOWN_OPTION);
		result.setOptionId(optionId);
		return result;
	}

	/**
	 * Same shape as unkownOption, but typed UNKNOWN_DEPENDENT.
	 */
	public static AccessRequestFailure unknownDependent(Integer optionId) {
		AccessRequestFailure result = new AccessRequestFailure();
		result.setFailureType(eFailureType.UNKNOWN_DEPENDENT);
		result.setOptionId(optionId);
		return result;
	}

	/**
	 * Builds a DOMAIN_DIFFER failure; optionId stays null.
	 */
	public static AccessRequestFailure domainDiffer(String lockId) {
		AccessRequestFailure result = new AccessRequestFailure();
		result.setFailureType(eFailureType.DOMAIN_DIFFER);
		result.setLockId(lockId);
		return result;
	}

	/**
	 * Builds a NO_SUPERVISOR failure; optionId stays null.
	 */
	public static AccessRequestFailure noSupervisor(String lockId) {
		AccessRequestFailure result = new AccessRequestFailure();
		result.setFailureType(eFailureType.NO_SUPERVISOR);
		result.setLockId(lockId);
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

	public Integer getOptionId() {
		return optionId;
	}

	public void setOptionId(Integer optionId) {
		this.optionId = optionId;
	}
}
