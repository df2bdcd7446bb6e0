/*
 * Describes one schedule of a shared-lock transaction as exchanged with a stakeholder system: the
 * lock and object holder it covers, a job card, two free fields, the requested operation, its
 * confirmation and the keys it applies to. It is Serializable and XML-bound through its fields,
 * and it nests SrmKey entries, while SrmTransaction holds these schedules in its own list.
 */
package com.elranix.glam.api.srm;

import com.elranix.glam.api.IShareLockEnums;

import java.io.Serializable;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule as it is exchanged with an SRM stakeholder system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmSchedule")
public class SrmSchedule implements Serializable {
	/**
	 * Repeats the transaction id; nothing here checks that it matches the SrmTransaction holding
	 * this schedule.
	 */
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The holder id and both name parts are separate strings; nothing here keeps them consistent
	 * with any user record.
	 */
	@XmlElement(name = "objHolderId") private String objHolderId;
	@XmlElement(name = "objHolderFirstName") private String objHolderFirstName;
	@XmlElement(name = "objHolderLastName") private String objHolderLastName;
	@XmlElement(name = "jobCard") private String jobCard;
	/**
	 * Free-form text; this class gives the two free fields no set meaning.
	 */
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	@XmlElement(name = "scheduleOperation") private IShareLockEnums.eScheduleOperation scheduleOperation;
	/**
	 * Kept beside the operation rather than replacing it, so a schedule carries both the request
	 * and its answer; null until set.
	 */
	@XmlElement(name = "scheduleConfirmation") private IShareLockEnums.eScheduleConfirmation scheduleConfirmation;
	@XmlElement(name = "keys") private List<SrmKey> keys;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getObjHolderId() {
		return objHolderId;
	}

	public void setObjHolderId(String objHolderId) {
		this.objHolderId = objHolderId;
	}

	public String getObjHolderFirstName() {
		return objHolderFirstName;
	}

	public void setObjHolderFirstName(String objHolderFirstName) {
		this.objHolderFirstName = objHolderFirstName;
	}

	public String getObjHolderLastName() {
		return objHolderLastName;
	}

	public void setObjHolderLastName(String objHolderLastName) {
		this.objHolderLastName = objHolderLastName;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getSchedFieldA() {
		return schedFieldA;
	}

	public void setSchedFieldA(String schedFieldA) {
		this.schedFieldA = schedFieldA;
	}

	public String getSchedFieldB() {
		return schedFieldB;
	}

	public void setSchedFieldB(String schedFieldB) {
		this.schedFieldB = schedFieldB;
	}

	public IShareLockEnums.eScheduleOperation getScheduleOperation() {
		return scheduleOperation;
	}

	public void setScheduleOperation(IShareLockEnums.eScheduleOperation scheduleOperation) {
		this.scheduleOperation = scheduleOperation;
	}

	public IShareLockEnums.eScheduleConfirmation getScheduleConfirmation() {
		return scheduleConfirmation;
	}

	public void setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation scheduleConfirmation) {
		this.scheduleConfirmation = scheduleConfirmation;
	}

	public List<SrmKey> getKeys() {
		return keys;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show in this
	 * schedule; null means no keys element is written.
	 */
	public void setKeys(List<SrmKey> keys) {
		this.keys = keys;
	}
}
