/*
 * Holds one action log entry as a JAXB-bound record with no logic of its own. It carries the
 * entry's id, type and acknowledgement state, and the ids of whatever the entry concerns. It also
 * records who last changed the entry and when, plus three tag lists. Two nested enums carry the
 * type and the state, and each has a fromValue that maps a string to a constant by its exact name.
 * The id fields are boxed, so an entry can leave every id that does not apply to it null.
 */
package com.elranix.glam.api;

import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An entry of the action log: something that happened to a key, lock, keyholder, stakeholder,
 * transaction, IoT device, node or asset and may need a user to acknowledge it, with the tags of
 * the lock, key and keyholder concerned.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionableLog")
public class ActionableLog {
	@XmlType(name="eActionLogType")
	@XmlEnum
	public enum eActionLogType
	{
		ASSET_DISCOVERED,
		BATTERY_LOW,
		DEVICE_DEGRADED,
		DEVICE_OFFLINE,
		DEVICE_OTA_ERROR,
		DISCOVERED_KEY,
		DISCOVERED_LOCK,
		FINGERPRINT_ENROLLED,
		IOT_ALARM_ACTIVITY,
		IOT_DEV_DELETED,
		IOT_DEV_DISCOVERED,
		LATCH_REPLACEMENT,
		LOCK_OUT_ZONE,
		LOCK_REPLACEMENT,
		LOCK_UNSAFE,
		PENDING_SCHEDULE,
		PENDING_SITE_REQUEST,
		PENDING_SRM,
		SHARED_LOCK,
		SITE_UNSAFE,
		SRM_INACTIVE,
		SRM_OFFLINE,
		SWOP_REQUIRED,
		UNSAFE_LOCK;
	
		/**
		 * Delegates to valueOf, so the match is exact and case-sensitive. For example,
		 * "battery_low" throws IllegalArgumentException, and null throws NullPointerException.
		 */
		public static eActionLogType fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * There are only two states, so an entry is either still waiting for acknowledgement or
	 * already acknowledged.
	 */
	@XmlType(name="eActionLogState")
	@XmlEnum
	public enum eActionLogState
	{
		UNACKNOWLEDGED,
		ACKNOWLEDGED;
	
		/**
		 * Uses the same exact-name lookup as eActionLogType.fromValue and throws in the same
		 * cases.
		 */
		public static eActionLogState fromValue(String v)
		{
			return valueOf(v);
		}
	}

	@XmlElement(name = "actionId") private String actionId;
	@XmlElement(name = "actionType") private eActionLogType actionType;
	@XmlElement(name = "actionState") private eActionLogState actionState;
	/**
	 * accessObjectId refers to the key and accessPointId to the lock, matching the order of the
	 * aoTags and apTags lists below.
	 */
	@XmlElement(name = "accessObjectId") private String accessObjectId;
	@XmlElement(name = "accessPointId") private String accessPointId;
	@XmlElement(name = "usrId") private String usrId;
	@XmlElement(name = "stakeholderId") private String stakeholderId;
	@XmlElement(name = "transactionId") private String transactionId;
	/**
	 * These ids are Integers, unlike the String ids above, so node, device and asset are keyed by
	 * number.
	 */
	@XmlElement(name = "nodeId") private Integer nodeId;
	@XmlElement(name = "deviceId") private Integer deviceId;
	@XmlElement(name = "assetId") private Integer assetId;
	/**
	 * Boxed, so null means the entry does not say whether it can be cleared.
	 */
	@XmlElement(name = "clearable") private Boolean clearable;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "timeActionLogged") private Integer timeActionLogged;
	/**
	 * changedOn is a Date, while timeActionLogged is in epoch seconds. Convert before comparing
	 * them: a logged value of 1000 matches new Date(1000 * 1000L), and the long multiply keeps
	 * large values from overflowing int.
	 */
	@XmlElement(name = "changedBy") private String changedBy;
	@XmlElement(name = "changedOn") private Date changedOn;
	/**
	 * These lists start as null, unlike those in EventLogStaticLock, so check for null before
	 * iterating.
	 */
	@XmlElement(name = "apTags") private List<Tag> apTags;
	@XmlElement(name = "aoTags") private List<Tag> aoTags;
	@XmlElement(name = "ohTags") private List<Tag> ohTags;

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public eActionLogType getActionType() {
		return actionType;
	}

	public void setActionType(eActionLogType actionType) {
		this.actionType = actionType;
	}

	public eActionLogState getActionState() {
		return actionState;
	}

	public void setActionState(eActionLogState actionState) {
		this.actionState = actionState;
	}

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public void setAccessPointId(String accessPointId) {
		this.accessPointId = accessPointId;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getStakeholderId() {
		return stakeholderId;
	}

	public void setStakeholderId(String stakeholderId) {
		this.stakeholderId = stakeholderId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public Integer getAssetId() {
		return assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	public Boolean getClearable() {
		return clearable;
	}

	public void setClearable(Boolean clearable) {
		this.clearable = clearable;
	}

	public Integer getTimeActionLogged() {
		return timeActionLogged;
	}

	public void setTimeActionLogged(Integer timeActionLogged) {
		this.timeActionLogged = timeActionLogged;
	}

	public String getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(String changedBy) {
		this.changedBy = changedBy;
	}

	public Date getChangedOn() {
		return changedOn;
	}

	public void setChangedOn(Date changedOn) {
		this.changedOn = changedOn;
	}

	public List<Tag> getApTags() {
		return apTags;
	}

	public void setApTags(List<Tag> apTags) {
		this.apTags = apTags;
	}

	public List<Tag> getAoTags() {
		return aoTags;
	}

	public void setAoTags(List<Tag> aoTags) {
		this.aoTags = aoTags;
	}

	public List<Tag> getOhTags() {
		return ohTags;
	}

	public void setOhTags(List<Tag> ohTags) {
		this.ohTags = ohTags;
	}
}
