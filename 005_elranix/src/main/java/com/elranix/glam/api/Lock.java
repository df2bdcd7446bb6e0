/*
 * Describes one lock as it is sent to and received from clients, with JAXB binding every field
 * directly under its own name, so the getters and setters serve only Java callers. Three nested
 * enums carry the open, safe and commissioning states; each adds value() and fromValue(), which
 * turn a constant into its exact name and back. Position comes in two pairs of doubles, the lock's
 * own and the reference point of the out-of-zone alarm, with the radius beside them. Related
 * objects travel inside the lock itself: hardware family and variant, a route point, a device, and
 * lists of domains, tags and stakeholder shares.
 */
package com.elranix.glam.api;

import com.elranix.glam.api.iot.Device;
import com.elranix.glam.mobile.api.RoutePoint;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock (access point): its identity, RF tag and serial, states, position, movement (out of zone)
 * alarm, hardware family and variant, and the domains, tags and stakeholders it is shared with. It
 * implements IShareLockEnums so that the shared lock enums can be named through Lock as well.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lock")
public class Lock implements IShareLockEnums {
	/**
	 * UNKNOWN lets the field hold a definite value when neither OPEN nor CLOSED applies, so null
	 * is not needed for that case.
	 */
	@XmlType(name="eLockState")
	@XmlEnum
	public enum eLockState
	{
		OPEN,
		CLOSED,
		UNKNOWN;
		
		/**
		 * Returns the constant's name, which is the same text JAXB writes for it; CLOSED gives
		 * "CLOSED".
		 */
		public String value()
		{
			return name();
		}
	
		/**
		 * A plain valueOf call, so the match is exact and case-sensitive: "closed" or any unknown
		 * name throws IllegalArgumentException, and null throws NullPointerException.
		 */
		public static eLockState fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * Kept apart from eLockState, so a lock can be CLOSED and UNSAFE at the same time; it has the
	 * same name-based value() and fromValue() pair.
	 */
	@XmlType(name="eLockSafeState")
	@XmlEnum
	public enum eLockSafeState
	{
		SAFE,
		UNSAFE,
		BUSY;
		
		public String value()
		{
			return name();
		}
	
		public static eLockSafeState fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * fromValue matches stored or sent names exactly, so renaming any of these three constants
	 * makes old values fail to parse.
	 */
	@XmlType(name="eLockCommissionState")
	@XmlEnum
	public enum eLockCommissionState
	{
		DISCOVERED,
		UNCOMMISSIONED,
		COMMISSIONED;
		
		public String value()
		{
			return name();
		}
	
		public static eLockCommissionState fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * The string identifier of the lock, separate from the numeric RF tag id and the serial
	 * number.
	 */
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "lockDescription") private String lockDescription;
	@XmlElement(name = "lockComment") private String lockComment;
	/**
	 * The RF tag id of the lock.
	 */
	@XmlElement(name = "lockTagId") private long lockTagId;
	/**
	 * Boxed, unlike lockTagId, so a missing serial number stays null while a missing tag id reads
	 * as 0.
	 */
	@XmlElement(name = "lockSerialNo") private Integer lockSerialNo;
	/**
	 * type and accessMode are bare numeric codes; this class gives no meaning to their values and
	 * does not check them.
	 */
	@XmlElement(name = "type") private Integer type;
	@XmlElement(name = "accessMode") private Integer accessMode;
	@XmlElement(name = "lockState") private eLockState lockState;
	@XmlElement(name = "lockSafeState") private eLockSafeState lockSafeState;
	@XmlElement(name = "lockCommissionState") private eLockCommissionState lockCommissionState;
	/**
	 * Both types come from IShareLockEnums; the qualifier is optional because Lock implements that
	 * interface.
	 */
	@XmlElement(name = "commsInterface") private IShareLockEnums.eLockCommsInterface commsInterface;
	@XmlElement(name = "shareStatus") private IShareLockEnums.eLockShareStatus shareStatus;
	/**
	 * Seconds since the epoch of the last status change.
	 */
	@XmlElement(name = "lastStatusChange") private Integer lastStatusChange;
	/**
	 * Primitive doubles default to 0.0, so a lock never given a position reports 0,0, and that
	 * cannot be told apart from a real point there.
	 */
	@XmlElement(name = "lockLatitude") private double lockLatitude;
	@XmlElement(name = "lockLongitude") private double lockLongitude;
	/**
	 * Boolean, so null (not sent) is kept apart from false. It travels with outZoneRadius and the
	 * outZoneLat/outZoneLon point.
	 */
	@XmlElement(name = "outZoneAlarmEnabled") private Boolean outZoneAlarmEnabled;
	/**
	 * In metres.
	 */
	@XmlElement(name = "outZoneRadius") private Double outZoneRadius;
	/**
	 * The last position the movement alarm measures against.
	 */
	@XmlElement(name = "outZoneLat") private double outZoneLat;
	/**
	 * Pairs with outZoneLat; like the lock's own coordinates, it reads 0.0 when never set.
	 */
	@XmlElement(name = "outZoneLon") private double outZoneLon;
	/**
	 * inLockdown and isDeleted are boxed, so each can be true, false or null, and unboxing a null
	 * one throws NullPointerException.
	 */
	@XmlElement(name = "inLockdown") private Boolean inLockdown;
	@XmlElement(name = "isDeleted") private Boolean isDeleted;
	/**
	 * Boxed, so a lock with no replacement keeps null here, unlike lockTagId, which cannot be
	 * null.
	 */
	@XmlElement(name = "replacementRfId") private Long replacementRfId;
	@XmlElement(name = "replacementSerialNo") private Integer replacementSerialNo;
	/**
	 * Free-text fields passed through with no format check.
	 */
	@XmlElement(name = "atmName") private String atmName;
	@XmlElement(name = "atmSerial") private String atmSerial;
	/**
	 * family and variant are held as whole objects, not ids, so each lock message carries them in
	 * full.
	 */
	@XmlElement(name = "family") private PCBLockType family;
	@XmlElement(name = "variant") private AuxilaryLockType variant;
	/**
	 * The type comes from the mobile API package, so a change to it also changes this lock's
	 * message.
	 */
	@XmlElement(name = "point") private RoutePoint point;
	@XmlElement(name = "device") private Device device;
	/**
	 * All three lists stay null until set, so a null list and an empty list both occur. Each
	 * setter stores the given list itself, not a copy.
	 */
	@XmlElement(name = "domains") private List<Domain> domains;
	@XmlElement(name = "tags") private List<Tag> tags;
	@XmlElement(name = "stakeholders") private List<StakeholderShare> stakeholders;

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

	public String getLockComment() {
		return lockComment;
	}

	public void setLockComment(String lockComment) {
		this.lockComment = lockComment;
	}

	/**
	 * Returns a primitive long, so an unset tag id reads as 0.
	 */
	public long getLockTagId() {
		return lockTagId;
	}

	public void setLockTagId(long lockTagId) {
		this.lockTagId = lockTagId;
	}

	public Integer getLockSerialNo() {
		return lockSerialNo;
	}

	public void setLockSerialNo(Integer lockSerialNo) {
		this.lockSerialNo = lockSerialNo;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(Integer accessMode) {
		this.accessMode = accessMode;
	}

	public eLockState getLockState() {
		return lockState;
	}

	public void setLockState(eLockState lockState) {
		this.lockState = lockState;
	}

	public eLockSafeState getLockSafeState() {
		return lockSafeState;
	}

	public void setLockSafeState(eLockSafeState lockSafeState) {
		this.lockSafeState = lockSafeState;
	}

	public eLockCommissionState getLockCommissionState() {
		return lockCommissionState;
	}

	public void setLockCommissionState(eLockCommissionState lockCommissionState) {
		this.lockCommissionState = lockCommissionState;
	}

	public IShareLockEnums.eLockCommsInterface getCommsInterface() {
		return commsInterface;
	}

	public void setCommsInterface(IShareLockEnums.eLockCommsInterface commsInterface) {
		this.commsInterface = commsInterface;
	}

	public IShareLockEnums.eLockShareStatus getShareStatus() {
		return shareStatus;
	}

	public void setShareStatus(IShareLockEnums.eLockShareStatus shareStatus) {
		this.shareStatus = shareStatus;
	}

	public Integer getLastStatusChange() {
		return lastStatusChange;
	}

	public void setLastStatusChange(Integer lastStatusChange) {
		this.lastStatusChange = lastStatusChange;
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

	public Boolean getOutZoneAlarmEnabled() {
		return outZoneAlarmEnabled;
	}

	public void setOutZoneAlarmEnabled(Boolean outZoneAlarmEnabled) {
		this.outZoneAlarmEnabled = outZoneAlarmEnabled;
	}

	/**
	 * May be null, unlike outZoneLat/outZoneLon; assigning it to a double when it is null throws
	 * NullPointerException.
	 */
	public Double getOutZoneRadius() {
		return outZoneRadius;
	}

	public void setOutZoneRadius(Double outZoneRadius) {
		this.outZoneRadius = outZoneRadius;
	}

	public double getOutZoneLat() {
		return outZoneLat;
	}

	public void setOutZoneLat(double outZoneLat) {
		this.outZoneLat = outZoneLat;
	}

	public double getOutZoneLon() {
		return outZoneLon;
	}

	public void setOutZoneLon(double outZoneLon) {
		this.outZoneLon = outZoneLon;
	}

	public Boolean getInLockdown() {
		return inLockdown;
	}

	public void setInLockdown(Boolean inLockdown) {
		this.inLockdown = inLockdown;
	}

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * Returns null when no replacement RF id has been set.
	 */
	public Long getReplacementRfId() {
		return replacementRfId;
	}

	public void setReplacementRfId(Long replacementRfId) {
		this.replacementRfId = replacementRfId;
	}

	public Integer getReplacementSerialNo() {
		return replacementSerialNo;
	}

	public void setReplacementSerialNo(Integer replacementSerialNo) {
		this.replacementSerialNo = replacementSerialNo;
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

	public PCBLockType getFamily() {
		return family;
	}

	public void setFamily(PCBLockType family) {
		this.family = family;
	}

	public AuxilaryLockType getVariant() {
		return variant;
	}

	public void setVariant(AuxilaryLockType variant) {
		this.variant = variant;
	}

	public RoutePoint getPoint() {
		return point;
	}

	public void setPoint(RoutePoint point) {
		this.point = point;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public List<Domain> getDomains() {
		return domains;
	}

	public void setDomains(List<Domain> domains) {
		this.domains = domains;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	/**
	 * Returns the held list itself, so changes the caller makes to it change this lock.
	 */
	public List<StakeholderShare> getStakeholders() {
		return stakeholders;
	}

	public void setStakeholders(List<StakeholderShare> stakeholders) {
		this.stakeholders = stakeholders;
	}
}
