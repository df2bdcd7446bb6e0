/*
 * Carries an IoT device as a JAXB bean with field access and also exposes it through IAssignable.
 * The IAssignable methods use the same fields as the bean accessors: getAssetId reads
 * deviceAssetId, getLockId reads deviceLockId and setId writes deviceId. They are marked
 * JsonIgnore so that Jackson does not emit or read them as extra properties next to the bean's
 * own. The id fields and the embedded lock, asset and node objects are set independently, and
 * nothing here keeps them consistent.
 */
package com.elranix.glam.api.iot;

import com.elranix.glam.api.Lock;
import com.elranix.glam.asset.tracking.Asset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An IoT device with its network identity, state, firmware and the nodes (sensors) it reports.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Device")
public class Device implements IAssignable {
	/**
	 * Null until set through setDeviceId or setId; setId takes a primitive int, so only
	 * setDeviceId can put null back.
	 */
	@XmlElement(name = "deviceId") private Integer deviceId;
	@XmlElement(name = "deviceName") private String deviceName;
	@XmlElement(name = "deviceType") private Integer deviceType;
	@XmlElement(name = "deviceCommunication") private Integer deviceCommunication;
	@XmlElement(name = "deviceBatteryLvl") private Integer deviceBatteryLvl;
	@XmlElement(name = "deviceEuId") private String deviceEuId;
	@XmlElement(name = "deviceAppId") private String deviceAppId;
	@XmlElement(name = "deviceAppKey") private String deviceAppKey;
	@XmlElement(name = "deviceNetId") private String deviceNetId;
	@XmlElement(name = "devicePac") private String devicePac;
	/**
	 * The lock id is a String while the asset id is an Integer, which is why getLockId and
	 * getAssetId in IAssignable return different types.
	 */
	@XmlElement(name = "deviceLockId") private String deviceLockId;
	@XmlElement(name = "deviceAssetId") private Integer deviceAssetId;
	/**
	 * Both dates are mutable Date objects returned as stored, so a caller that changes a returned
	 * Date changes this device.
	 */
	@XmlElement(name = "deviceLastUpdated") private Date deviceLastUpdated;
	@XmlElement(name = "deviceCreatedOn") private Date deviceCreatedOn;
	/**
	 * Boxed Boolean with three states (true, false, null); unboxing a null value throws
	 * NullPointerException.
	 */
	@XmlElement(name = "deviceRegistered") private Boolean deviceRegistered;
	/**
	 * Marshalled by constant name; eDeviceState.fromValue calls valueOf, so an unknown name throws
	 * IllegalArgumentException and null throws NullPointerException instead of returning null.
	 */
	@XmlElement(name = "state") private IOT_Enums.eDeviceState state;
	@XmlElement(name = "certificate") private String certificate;
	@XmlElement(name = "firmwareVersion") private String firmwareVersion;
	@XmlElement(name = "bootloaderVersion") private String bootloaderVersion;
	/**
	 * No unit or range check applies to either rate; any Integer, including null or a negative
	 * number, is stored as given.
	 */
	@XmlElement(name = "reportRate") private Integer reportRate;
	@XmlElement(name = "trendRate") private Integer trendRate;
	/**
	 * Starts empty so that nodes can be added one by one.
	 */
	@XmlElement(name = "deviceNodes") private List<Node> deviceNodes = new ArrayList<Node>();
	/**
	 * The embedded lock and asset objects are separate from deviceLockId and deviceAssetId;
	 * setting one never changes the other.
	 */
	@XmlElement(name = "lock") private Lock lock;
	@XmlElement(name = "asset") private Asset asset;

	/**
	 * The asset the device is assigned to (IAssignable); the same as getDeviceAssetId.
	 */
	@XmlTransient
	@JsonIgnore
	public Integer getAssetId() {
		// Reads the same field as getDeviceAssetId, so the two getters always agree.
		return deviceAssetId;
	}

	/**
	 * The lock the device is assigned to (IAssignable); the same as getDeviceLockId.
	 */
	@XmlTransient
	@JsonIgnore
	public String getLockId() {
		// Reads the same field as getDeviceLockId; a null lock id comes back as null.
		return deviceLockId;
	}

	/**
	 * Sets the device id (IAssignable); the same as setDeviceId.
	 */
	@JsonIgnore
	public void setId(int id) {
		// Autoboxes the int into deviceId, the same field that setDeviceId writes.
		this.deviceId = id;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Integer deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public Integer getDeviceCommunication() {
		return deviceCommunication;
	}

	public void setDeviceCommunication(Integer deviceCommunication) {
		this.deviceCommunication = deviceCommunication;
	}

	public Integer getDeviceBatteryLvl() {
		return deviceBatteryLvl;
	}

	public void setDeviceBatteryLvl(Integer deviceBatteryLvl) {
		this.deviceBatteryLvl = deviceBatteryLvl;
	}

	public String getDeviceEuId() {
		return deviceEuId;
	}

	public void setDeviceEuId(String deviceEuId) {
		this.deviceEuId = deviceEuId;
	}

	public String getDeviceAppId() {
		return deviceAppId;
	}

	public void setDeviceAppId(String deviceAppId) {
		this.deviceAppId = deviceAppId;
	}

	public String getDeviceAppKey() {
		return deviceAppKey;
	}

	public void setDeviceAppKey(String deviceAppKey) {
		this.deviceAppKey = deviceAppKey;
	}

	public String getDeviceNetId() {
		return deviceNetId;
	}

	public void setDeviceNetId(String deviceNetId) {
		this.deviceNetId = deviceNetId;
	}

	public String getDevicePac() {
		return devicePac;
	}

	public void setDevicePac(String devicePac) {
		this.devicePac = devicePac;
	}

	public String getDeviceLockId() {
		return deviceLockId;
	}

	public void setDeviceLockId(String deviceLockId) {
		this.deviceLockId = deviceLockId;
	}

	public Integer getDeviceAssetId() {
		return deviceAssetId;
	}

	public void setDeviceAssetId(Integer deviceAssetId) {
		this.deviceAssetId = deviceAssetId;
	}

	public Date getDeviceLastUpdated() {
		return deviceLastUpdated;
	}

	public void setDeviceLastUpdated(Date deviceLastUpdated) {
		this.deviceLastUpdated = deviceLastUpdated;
	}

	public Date getDeviceCreatedOn() {
		return deviceCreatedOn;
	}

	public void setDeviceCreatedOn(Date deviceCreatedOn) {
		this.deviceCreatedOn = deviceCreatedOn;
	}

	public Boolean getDeviceRegistered() {
		return deviceRegistered;
	}

	public void setDeviceRegistered(Boolean deviceRegistered) {
		this.deviceRegistered = deviceRegistered;
	}

	public IOT_Enums.eDeviceState getState() {
		return state;
	}

	public void setState(IOT_Enums.eDeviceState state) {
		this.state = state;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	public void setBootloaderVersion(String bootloaderVersion) {
		this.bootloaderVersion = bootloaderVersion;
	}

	public Integer getReportRate() {
		return reportRate;
	}

	public void setReportRate(Integer reportRate) {
		this.reportRate = reportRate;
	}

	public Integer getTrendRate() {
		return trendRate;
	}

	public void setTrendRate(Integer trendRate) {
		this.trendRate = trendRate;
	}

	/**
	 * Returns the live list, not a copy, so adding to it or removing from it changes this device's
	 * nodes.
	 */
	public List<Node> getDeviceNodes() {
		return deviceNodes;
	}

	/**
	 * Replaces the list reference outright; after setDeviceNodes(null), getDeviceNodes returns
	 * null, so code that iterates it must check first.
	 */
	public void setDeviceNodes(List<Node> deviceNodes) {
		this.deviceNodes = deviceNodes;
	}

	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) {
		this.lock = lock;
	}

	public Asset getAsset() {
		return asset;
	}

	public void setAsset(Asset asset) {
		this.asset = asset;
	}
}
