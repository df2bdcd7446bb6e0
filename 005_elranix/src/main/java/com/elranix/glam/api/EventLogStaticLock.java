/*
 * Describes one event at a static lock as a flat, JAXB-bound row built from several sources. It
 * holds event and lock fields, the key and keyholder, a RoutePoint, a TransactionInfo, an Asset
 * and three tag lists. The event, lock and flag fields are primitives, so unset values read as 0,
 * 0.0 or false instead of null. The reference fields (ids, names, point, transaction and asset)
 * can be null. The tag lists start empty, and each setter replaces the whole list.
 */
package com.elranix.glam.api;

import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.mobile.api.RoutePoint;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An event of a static lock as the user interface lists it: the event, the lock, the key and
 * keyholder (with their tags), where and when it happened and the transaction it belongs to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventLogStaticLock")
public class EventLogStaticLock {
	/**
	 * The log id is a String, unlike the numeric evtType.
	 */
	@XmlElement(name = "logId") private String logId;
	/**
	 * The notification id of the event; -1 when it has none.
	 */
	@XmlElement(name = "evtType") private int evtType;
	/**
	 * Text of the event, kept apart from evtType so that a row whose evtType is -1 still has a
	 * message.
	 */
	@XmlElement(name = "evtMessage") private String evtMessage;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "evtTime") private int evtTime;
	/**
	 * These are primitive doubles, so an unset position reads as 0.0, 0.0, which looks the same as
	 * a real coordinate of zero.
	 */
	@XmlElement(name = "evtLatitude") private double evtLatitude;
	@XmlElement(name = "evtLongitude") private double evtLongitude;
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "lockDesc") private String lockDesc;
	/**
	 * This is a primitive long, so it reads as 0 when unset.
	 */
	@XmlElement(name = "lockRfId") private long lockRfId;
	@XmlElement(name = "atmName") private String atmName;
	@XmlElement(name = "atmSerial") private String atmSerial;
	/**
	 * The field and the element are both named isApDeleted, so with field access JAXB writes the
	 * element under that name, whatever the getter is called.
	 */
	@XmlElement(name = "isApDeleted") private boolean isApDeleted;
	/**
	 * This is a RoutePoint object, separate from the evtLatitude and evtLongitude primitives
	 * above, and it can be null.
	 */
	@XmlElement(name = "point") private RoutePoint point;
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * keyholderId is a String, matching ohId in DynamicScheduleOh.
	 */
	@XmlElement(name = "keyholderId") private String keyholderId;
	@XmlElement(name = "keyholderFullName") private String keyholderFullName;
	/**
	 * Whether the keyholder is active.
	 */
	@XmlElement(name = "isActive") private boolean isActive;
	/**
	 * Whether the keyholder belongs to this system rather than to a stakeholder.
	 */
	@XmlElement(name = "ohIsOwner") private boolean ohIsOwner;
	/**
	 * Null when the event belongs to no transaction.
	 */
	@XmlElement(name = "transaction") private TransactionInfo transaction;
	/**
	 * The asset the event concerns, when it concerns one.
	 */
	@XmlElement(name = "asset") private Asset asset;
	/**
	 * Starting with empty lists means a newly built row marshals with no tags instead of null, and
	 * callers can add tags without a null check.
	 */
	@XmlElement(name = "apTags") private List<Tag> apTags = new ArrayList<Tag>();
	@XmlElement(name = "aoTags") private List<Tag> aoTags = new ArrayList<Tag>();
	@XmlElement(name = "objHolderTags") private List<Tag> objHolderTags = new ArrayList<Tag>();

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public int getEvtType() {
		return evtType;
	}

	public void setEvtType(int evtType) {
		this.evtType = evtType;
	}

	public String getEvtMessage() {
		return evtMessage;
	}

	public void setEvtMessage(String evtMessage) {
		this.evtMessage = evtMessage;
	}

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

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getLockDesc() {
		return lockDesc;
	}

	public void setLockDesc(String lockDesc) {
		this.lockDesc = lockDesc;
	}

	public long getLockRfId() {
		return lockRfId;
	}

	public void setLockRfId(long lockRfId) {
		this.lockRfId = lockRfId;
	}

	public String getAtmName() {
		return atmName;
	}

	public void setAtmName(String atmName) {
		this.atmName = atmName;
	}

	public String getAtmSerial() {
		return atmSerial;
	}

	public void setAtmSerial(String atmSerial) {
		this.atmSerial = atmSerial;
	}

	/**
	 * The getter is named getIsApDeleted, not isIsApDeleted, which keeps its name aligned with the
	 * field.
	 */
	public boolean getIsApDeleted() {
		return isApDeleted;
	}

	public void setIsApDeleted(boolean isApDeleted) {
		this.isApDeleted = isApDeleted;
	}

	public RoutePoint getPoint() {
		return point;
	}

	public void setPoint(RoutePoint point) {
		this.point = point;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}

	public String getKeyholderId() {
		return keyholderId;
	}

	public void setKeyholderId(String keyholderId) {
		this.keyholderId = keyholderId;
	}

	public String getKeyholderFullName() {
		return keyholderFullName;
	}

	public void setKeyholderFullName(String keyholderFullName) {
		this.keyholderFullName = keyholderFullName;
	}

	public boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean getOhIsOwner() {
		return ohIsOwner;
	}

	public void setOhIsOwner(boolean ohIsOwner) {
		this.ohIsOwner = ohIsOwner;
	}

	public TransactionInfo getTransaction() {
		return transaction;
	}

	public void setTransaction(TransactionInfo transaction) {
		this.transaction = transaction;
	}

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}

	/**
	 * Returns the list this object holds, not a copy, so adding to it changes this row.
	 */
	public List<Tag> getApTags() {
		return apTags;
	}

	/**
	 * Stores the given reference, and a null argument replaces the empty default with null.
	 */
	public void setApTags(List<Tag> apTags) {
		this.apTags = apTags;
	}

	public List<Tag> getAoTags() {
		return aoTags;
	}

	public void setAoTags(List<Tag> aoTags) {
		this.aoTags = aoTags;
	}

	public List<Tag> getObjHolderTags() {
		return objHolderTags;
	}

	public void setObjHolderTags(List<Tag> objHolderTags) {
		this.objHolderTags = objHolderTags;
	}
}
