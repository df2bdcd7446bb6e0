/*
 * Carries one schedule request through supervisor approval. It holds who approves and who holds
 * the object, the lock and descriptions, the time window, a job card and two schedule fields, a
 * key box number, a position, the operation and how the request came in, the chosen transaction
 * options, and two outcome flags. Every field is bound to XML directly, so the accessor names,
 * some of which differ from the element names, have no effect on the wire format. Primitive fields
 * always appear in the output; boxed and object fields are left out when null.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule requested by (or for) a keyholder that a supervisor approves: the lock, the period,
 * its fields and options, and how it was requested.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SupervisorSchedule")
public class SupervisorSchedule {
	/**
	 * requestId is a primitive int, so an input without it reads as 0. In the same way latitude,
	 * longitude and declined default to 0.0, 0.0 and false when their elements are missing.
	 */
	@XmlElement(name = "requestId") private int requestId;
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "supervisorId") private String supervisorId;
	@XmlElement(name = "objHolderId") private String objHolderId;
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "lockDescription") private String lockDescription;
	@XmlElement(name = "description") private String description;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "tranStart") private Integer tranStart;
	/**
	 * The start element is spelled tranStart and the end transEnd, and clients must send exactly
	 * these names. For a window from 1000 to 4600 the length is transEnd minus tranStart, 3600
	 * seconds, one hour. Both are Integer, so either may be null and must be checked before this
	 * subtraction unboxes it.
	 */
	@XmlElement(name = "transEnd") private Integer transEnd;
	@XmlElement(name = "jobCard") private String jobCard;
	/**
	 * schedFieldA and schedFieldB use the same element names as the schedule field settings in
	 * SystemDetails, and here hold this request's values for them.
	 */
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * An absent latitude and longitude read as 0.0 and 0.0, so a real position at that point
	 * cannot be told apart from no position.
	 */
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;
	/**
	 * scheduleOperation comes from IShareLockEnums and requestMethod from
	 * ISharedAccessRequestEnums, two separate holders of nested enums. Either may be null, and a
	 * null one is left out.
	 */
	@XmlElement(name = "scheduleOperation") private IShareLockEnums.eScheduleOperation scheduleOperation;
	@XmlElement(name = "requestMethod") private ISharedAccessRequestEnums.eRequestMethod requestMethod;
	/**
	 * Each TransactionOption is written as its own transOptions element. The setter keeps the
	 * caller's list instance, and a null list writes nothing.
	 */
	@XmlElement(name = "transOptions") private List<TransactionOption> transOptions;
	/**
	 * declined and isActive are independent fields, so a declined request can still report its
	 * period as active. Whoever fills them must decide how the two are read together.
	 */
	@XmlElement(name = "declined") private boolean declined;
	/**
	 * Whether the period of the schedule has started and not ended.
	 */
	@XmlElement(name = "isActive") private Boolean isActive;

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getSupervisorId() {
		return supervisorId;
	}

	public void setSupervisorId(String supervisorId) {
		this.supervisorId = supervisorId;
	}

	public String getObjHolderId() {
		return objHolderId;
	}

	public void setObjHolderId(String objHolderId) {
		this.objHolderId = objHolderId;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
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

	public IShareLockEnums.eScheduleOperation getScheduleOperation() {
		return scheduleOperation;
	}

	public void setScheduleOperation(IShareLockEnums.eScheduleOperation scheduleOperation) {
		this.scheduleOperation = scheduleOperation;
	}

	public ISharedAccessRequestEnums.eRequestMethod getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(ISharedAccessRequestEnums.eRequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	public List<TransactionOption> getTransOptions() {
		return transOptions;
	}

	public void setTransOptions(List<TransactionOption> transOptions) {
		this.transOptions = transOptions;
	}

	public boolean isDeclined() {
		return declined;
	}

	public void setDeclined(boolean declined) {
		this.declined = declined;
	}

	/**
	 * The getter is isIsActive and the setter setActive, while the field and element are isActive.
	 * JAXB reads the field directly, so these method names do not change the XML, and a null value
	 * means the flag was not filled in.
	 */
	public Boolean isIsActive() {
		return isActive;
	}

	public void setActive(Boolean isActive) {
		this.isActive = isActive;
	}
}
