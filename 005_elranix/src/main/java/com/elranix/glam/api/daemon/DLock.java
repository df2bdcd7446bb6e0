/*
 * Carries a lock between the daemons and the server as a Serializable JAXB bean: its id and text,
 * RF tag and serial, lock and commissioning states, time of last change, position and out-of-zone
 * settings, replacement tag and serial, hardware ids and share policy. JAXB binds the fields
 * directly, and default Java serialization writes the same non-transient fields, so adding or
 * renaming a field changes both the XML and the serialized form.
 */
package com.elranix.glam.api.daemon;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock as the daemons (and SRM stakeholders) exchange it with the server: identity, RF tag and
 * serial, states, position, hardware details and the share policy.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DLock")
public class DLock implements Serializable {
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "lockDescription") private String lockDescription;
	/**
	 * Description and comment are free strings with no length or content rule in this class.
	 */
	@XmlElement(name = "lockComment") private String lockComment;
	/**
	 * The RF tag id of the lock.
	 */
	@XmlElement(name = "lockTagId") private long lockTagId;
	/**
	 * The serial is a primitive int, so an absent element reads 0, while replacementSerialNo is
	 * boxed and can be null.
	 */
	@XmlElement(name = "lockSerialNo") private int lockSerialNo;
	/**
	 * The type is a bare Integer; this class gives it no meaning or range.
	 */
	@XmlElement(name = "type") private Integer type;
	/**
	 * Both states use the nested enums of Lock and are written by constant name; a null state
	 * leaves its element out.
	 */
	@XmlElement(name = "lockState") private Lock.eLockState lockState;
	@XmlElement(name = "lockCommissionState") private Lock.eLockCommissionState lockCommissionState;
	/**
	 * Seconds since the epoch of the last status change.
	 */
	@XmlElement(name = "lastStatusChange") private int lastStatusChange;
	/**
	 * The position is held in primitive doubles, so a lock sent without one reads 0.0, 0.0 after
	 * unmarshalling.
	 */
	@XmlElement(name = "lockLatitude") private double lockLatitude;
	@XmlElement(name = "lockLongitude") private double lockLongitude;
	/**
	 * The out-of-zone settings are boxed, so a null alarm flag or radius means the element was not
	 * sent, which is distinct from false or 0.0. The radius unit is not fixed by this class.
	 */
	@XmlElement(name = "outZoneAlarmEnabled") private Boolean outZoneAlarmEnabled;
	@XmlElement(name = "outZoneRadius") private Double outZoneRadius;
	/**
	 * Set when the lock (or its latch) was replaced: the RF tag of the new one.
	 */
	@XmlElement(name = "replacementRfId") private Long replacementRfId;
	/**
	 * Boxed like replacementRfId, so both can be null together; the primitive lockSerialNo cannot.
	 */
	@XmlElement(name = "replacementSerialNo") private Integer replacementSerialNo;
	/**
	 * Family, variant, crypt type and firmware version are bare Integers with no meaning or range
	 * set in this class, and each may be null.
	 */
	@XmlElement(name = "familyId") private Integer familyId;
	@XmlElement(name = "variantId") private Integer variantId;
	@XmlElement(name = "cryptType") private Integer cryptType;
	@XmlElement(name = "firmwareVersion") private Integer firmwareVersion;
	/**
	 * The share policy is an IShareLockEnums constant written by name; when it is null the element
	 * is left out.
	 */
	@XmlElement(name = "policy") private IShareLockEnums.eSharePolicy policy;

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

	public long getLockTagId() {
		return lockTagId;
	}

	public void setLockTagId(long lockTagId) {
		this.lockTagId = lockTagId;
	}

	public int getLockSerialNo() {
		return lockSerialNo;
	}

	public void setLockSerialNo(int lockSerialNo) {
		this.lockSerialNo = lockSerialNo;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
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

	public int getLastStatusChange() {
		return lastStatusChange;
	}

	public void setLastStatusChange(int lastStatusChange) {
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

	public Double getOutZoneRadius() {
		return outZoneRadius;
	}

	public void setOutZoneRadius(Double outZoneRadius) {
		this.outZoneRadius = outZoneRadius;
	}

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

	public Integer getFamilyId() {
		return familyId;
	}

	public void setFamilyId(Integer familyId) {
		this.familyId = familyId;
	}

	public Integer getVariantId() {
		return variantId;
	}

	public void setVariantId(Integer variantId) {
		this.variantId = variantId;
	}

	public Integer getCryptType() {
		return cryptType;
	}

	public void setCryptType(Integer cryptType) {
		this.cryptType = cryptType;
	}

	public Integer getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(Integer firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public IShareLockEnums.eSharePolicy getPolicy() {
		return policy;
	}

	public void setPolicy(IShareLockEnums.eSharePolicy policy) {
		this.policy = policy;
	}
}
