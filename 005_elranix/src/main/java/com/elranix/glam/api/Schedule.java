/*
 * Describes one schedule entry for JAXB binding by field access. It combines the transaction and
 * request ids, the lock (id, description, numeric RF id, position, and lock and commission state
 * as enums of Lock), the keyholder and key, the period, and sharing data typed by IShareLockEnums.
 * Primitive fields such as lockRfId, the coordinates, the period and the owner and suspended flags
 * read as zero or false when absent, while boxed fields stay null. Lists are stored and returned
 * as the same references.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule: access of one keyholder (and key) to one lock within a transaction's period, with the
 * state of the lock, the share status and confirmation, and the options and tags that go with it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schedule")
public class Schedule {
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "requestId") private Integer requestId;
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "lockDescription") private String lockDescription;
	/**
	 * A long here, while LockInfo carries the RF id as a hex string, so moving between the two
	 * needs a conversion such as Long.parseLong(s, 16); for example, "1F" gives 31.
	 */
	@XmlElement(name = "lockRfId") private long lockRfId;
	/**
	 * Primitive doubles, so a missing position reads as 0.0.
	 */
	@XmlElement(name = "lockLatitude") private double lockLatitude;
	@XmlElement(name = "lockLongitude") private double lockLongitude;
	/**
	 * Enums here, unlike the strings in LockState, so the XML carries their constant names.
	 */
	@XmlElement(name = "lockState") private Lock.eLockState lockState;
	@XmlElement(name = "lockCommissionState") private Lock.eLockCommissionState lockCommissionState;
	@XmlElement(name = "shareStatus") private IShareLockEnums.eLockShareStatus shareStatus;
	@XmlElement(name = "objHolderId") private String objHolderId;
	@XmlElement(name = "objHolderFullName") private String objHolderFullName;
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "keySerialNo") private Integer keySerialNo;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "tranStart") private int tranStart;
	/**
	 * Named transEnd while the start is tranStart, and XML must match each spelling exactly. Both
	 * are ints, so an absent element reads as 0.
	 */
	@XmlElement(name = "transEnd") private int transEnd;
	@XmlElement(name = "jobCard") private String jobCard;
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	/**
	 * Boxed, so null when absent and distinct from any mode number.
	 */
	@XmlElement(name = "accessMode") private Integer accessMode;
	/**
	 * The operation and confirmation are both enums of IShareLockEnums, written to XML by constant
	 * name.
	 */
	@XmlElement(name = "scheduleOperation") private IShareLockEnums.eScheduleOperation scheduleOperation;
	@XmlElement(name = "scheduleConfirmation") private IShareLockEnums.eScheduleConfirmation scheduleConfirmation;
	/**
	 * Whether the lock belongs to this system rather than to a stakeholder.
	 */
	@XmlElement(name = "isOwner") private boolean isOwner;
	/**
	 * Primitive, so an absent element reads as false.
	 */
	@XmlElement(name = "isSuspended") private boolean isSuspended;
	/**
	 * Boxed, unlike the two flags above, so it may be null, and unboxing it then throws
	 * NullPointerException.
	 */
	@XmlElement(name = "legacy") private Boolean legacy;
	/**
	 * The stakeholder the lock is shared with, if any.
	 */
	@XmlElement(name = "shId") private String shId;
	@XmlElement(name = "shName") private String shName;
	/**
	 * These lists stay null when absent from the XML; this class never creates empty ones.
	 */
	@XmlElement(name = "transactionOptions") private List<TransactionOption> transactionOptions;
	/**
	 * Two separate lists of the same Tag type under different elements; one is never copied into
	 * the other.
	 */
	@XmlElement(name = "apTags") private List<Tag> apTags;
	@XmlElement(name = "ohTags") private List<Tag> ohTags;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public Integer getRequestId() {
		return requestId;
	}

	public void setRequestId(Integer requestId) {
		this.requestId = requestId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getLockDescription() {
		return lockDescription;
	}

	public void setLockDescription(String lockDescription) {
		this.lockDescription = lockDescription;
	}

	public long getLockRfId() {
		return lockRfId;
	}

	public void setLockRfId(long lockRfId) {
		this.lockRfId = lockRfId;
	}

	public double getLockLatitude() {
		return lockLatitude;
	}

	public void setLockLatitude(double lockLatitude) {
		this.lockLatitude = lockLatitude;
	}

	public double getLockLongitude() {
		return lockLongitude;
	}

	public void setLockLongitude(double lockLongitude) {
		this.lockLongitude = lockLongitude;
	}

	public Lock.eLockState getLockState() {
		return lockState;
	}

	public void setLockState(Lock.eLockState lockState) {
		this.lockState = lockState;
	}

	public Lock.eLockCommissionState getLockCommissionState() {
		return lockCommissionState;
	}

	public void setLockCommissionState(Lock.eLockCommissionState lockCommissionState) {
		this.lockCommissionState = lockCommissionState;
	}

	public IShareLockEnums.eLockShareStatus getShareStatus() {
		return shareStatus;
	}

	public void setShareStatus(IShareLockEnums.eLockShareStatus shareStatus) {
		this.shareStatus = shareStatus;
	}

	public String getObjHolderId() {
		return objHolderId;
	}

	public void setObjHolderId(String objHolderId) {
		this.objHolderId = objHolderId;
	}

	public String getObjHolderFullName() {
		return objHolderFullName;
	}

	public void setObjHolderFullName(String objHolderFullName) {
		this.objHolderFullName = objHolderFullName;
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

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}

	public int getTranStart() {
		return tranStart;
	}

	public void setTranStart(int tranStart) {
		this.tranStart = tranStart;
	}

	public int getTransEnd() {
		return transEnd;
	}

	public void setTransEnd(int transEnd) {
		this.transEnd = transEnd;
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

	public Integer getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(Integer accessMode) {
		this.accessMode = accessMode;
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

	/**
	 * Named isIsOwner after the field. JAXB binds the field itself, so the element stays isOwner
	 * whatever the accessor is called.
	 */
	public boolean isIsOwner() {
		return isOwner;
	}

	public void setIsOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}

	/**
	 * Same pattern as isIsOwner; the element name comes from the field annotation.
	 */
	public boolean isIsSuspended() {
		return isSuspended;
	}

	public void setIsSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public Boolean getLegacy() {
		return legacy;
	}

	public void setLegacy(Boolean legacy) {
		this.legacy = legacy;
	}

	public String getShId() {
		return shId;
	}

	public void setShId(String shId) {
		this.shId = shId;
	}

	public String getShName() {
		return shName;
	}

	public void setShName(String shName) {
		this.shName = shName;
	}

	public List<TransactionOption> getTransactionOptions() {
		return transactionOptions;
	}

	/**
	 * Stores the caller's list, so later changes to that list show up in this schedule.
	 */
	public void setTransactionOptions(List<TransactionOption> transactionOptions) {
		this.transactionOptions = transactionOptions;
	}

	public List<Tag> getApTags() {
		return apTags;
	}

	public void setApTags(List<Tag> apTags) {
		this.apTags = apTags;
	}

	public List<Tag> getOhTags() {
		return ohTags;
	}

	public void setOhTags(List<Tag> ohTags) {
		this.ohTags = ohTags;
	}
}
