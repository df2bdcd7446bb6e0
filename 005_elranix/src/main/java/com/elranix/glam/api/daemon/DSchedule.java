/*
 * Carries one schedule of a transaction down to a key as a flat JAXB bean. It copies in the lock
 * (id, RF id, serial, description, position), the key (id, serial, box number), the keyholder (id
 * and names), the transaction window and job card, two free fields, an access mode, a location
 * with radius, a sequence number, an unsafe flag, and the operation with its confirmation. JAXB
 * binds every field directly by its element name.
 */
package com.elranix.glam.api.daemon;

import com.elranix.glam.api.IShareLockEnums;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One schedule of a transaction as it is sent down to a key: the lock, the key and keyholder, the
 * period and location of the transaction, and its operation and confirmation.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DSchedule")
public class DSchedule {
	/**
	 * Holds the owning transaction's id under the same element name, transId, that DTransaction
	 * uses.
	 */
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The RF id is a boxed Long here, unlike the primitive long in DEventLogStaticLock, so a
	 * schedule may leave it null.
	 */
	@XmlElement(name = "lockRfId") private Long lockRfId;
	/**
	 * The lock serial is a primitive int, so a missing element unmarshals as 0.
	 */
	@XmlElement(name = "lockSerialNo") private int lockSerialNo;
	@XmlElement(name = "lockDescription") private String lockDescription;
	/**
	 * The lock position and the schedule location further down are separate pairs of primitive
	 * doubles; neither pair can be null, and an unset pair reads 0.0, 0.0.
	 */
	@XmlElement(name = "lockLatitude") private double lockLatitude;
	@XmlElement(name = "lockLongitude") private double lockLongitude;
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * The key serial is boxed and may be null even when keyId is set.
	 */
	@XmlElement(name = "keySerialNo") private Integer keySerialNo;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * The keyholder's names are copied in as plain strings next to its id; nothing here keeps them
	 * matched to the id.
	 */
	@XmlElement(name = "objHolderId") private String objHolderId;
	@XmlElement(name = "objHolderFirstName") private String objHolderFirstName;
	@XmlElement(name = "objHolderLastName") private String objHolderLastName;
	/**
	 * Start and end are boxed Integers, whereas DTransaction holds its period as Date values; the
	 * element names keep their differing prefixes.
	 */
	@XmlElement(name = "tranStart") private Integer tranStart;
	@XmlElement(name = "transEnd") private Integer transEnd;
	@XmlElement(name = "jobCard") private String jobCard;
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	/**
	 * The access mode is a bare Integer with no meaning given in this class.
	 */
	@XmlElement(name = "accessMode") private Integer accessMode;
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;
	/**
	 * The radius is boxed but has only the primitive setter below, so it is null until setRadius
	 * is called and cannot be set back to null through the setters.
	 */
	@XmlElement(name = "radius") private Double radius;
	/**
	 * The sequence is a boxed Integer; nothing here checks its order or uniqueness across
	 * schedules.
	 */
	@XmlElement(name = "sequence") private Integer sequence;
	/**
	 * The unsafe flag is a Boolean, so it has three states: true, false, or null when not sent.
	 */
	@XmlElement(name = "unsafeSchedule") private Boolean unsafeSchedule;
	/**
	 * The operation and confirmation are IShareLockEnums constants written by name; a null one
	 * leaves its element out.
	 */
	@XmlElement(name = "scheduleOperation") private IShareLockEnums.eScheduleOperation scheduleOperation;
	@XmlElement(name = "scheduleConfirmation") private IShareLockEnums.eScheduleConfirmation scheduleConfirmation;

	/**
	 * Takes a primitive double and boxes it into radius; a null Double passed here is unboxed
	 * first and throws NullPointerException.
	 */
	public void setRadius(double radius) {
		this.radius = radius;
	}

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

	public Long getLockRfId() {
		return lockRfId;
	}

	public void setLockRfId(Long lockRfId) {
		this.lockRfId = lockRfId;
	}

	public int getLockSerialNo() {
		return lockSerialNo;
	}

	public void setLockSerialNo(int lockSerialNo) {
		this.lockSerialNo = lockSerialNo;
	}

	public String getLockDescription() {
		return lockDescription;
	}

	public void setLockDescription(String lockDescription) {
		this.lockDescription = lockDescription;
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

	public Integer getTranStart() {
		return tranStart;
	}

	public void setTranStart(Integer tranStart) {
		this.tranStart = tranStart;
	}

	public Integer getTransEnd() {
		return transEnd;
	}

	public void setTransEnd(Integer transEnd) {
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

	/**
	 * Returns null when the radius was never set, so callers must check before unboxing.
	 */
	public Double getRadius() {
		return radius;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Boolean getUnsafeSchedule() {
		return unsafeSchedule;
	}

	public void setUnsafeSchedule(Boolean unsafeSchedule) {
		this.unsafeSchedule = unsafeSchedule;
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
}
