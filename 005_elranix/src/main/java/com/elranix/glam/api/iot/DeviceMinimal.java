/*
 * Carries only a device's id, name and EU id as a JAXB bean with field access. Its element names
 * match the ones Device uses, so both render these values under the same tags. It does not extend
 * Device, so the values are copied into it by hand.
 */
package com.elranix.glam.api.iot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The identity of a device only, as it is shown next to OTA schedule links.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceMinimal")
public class DeviceMinimal {
	@XmlElement(name = "deviceId") private Integer deviceId;
	@XmlElement(name = "deviceName") private String deviceName;
	@XmlElement(name = "deviceEuId") private String deviceEuId;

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

	public String getDeviceEuId() {
		return deviceEuId;
	}

	public void setDeviceEuId(String deviceEuId) {
		this.deviceEuId = deviceEuId;
	}
}
