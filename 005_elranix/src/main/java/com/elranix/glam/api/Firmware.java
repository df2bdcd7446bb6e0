/*
 * Describes a key firmware image as a JAXB-bound record with no logic. It holds an id, a name, a
 * version string and a coarse family enum. It also holds the target type and PCB strings, an
 * active flag and a release time in epoch seconds.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A firmware image for keys.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Firmware")
public class Firmware {
	/**
	 * The four constant names are the XML values. Unlike the enums in ActionableLog there is no
	 * fromValue, so parsing a string means calling valueOf, which throws on any other name.
	 */
	@XmlType(name="eFirmwareType")
	@XmlEnum
	public enum eFirmwareType
	{
		KEY_2010,
		KEY_2012,
		KEY_BT_2012,
		UNKNOWN;
	}

	@XmlElement(name = "firmwareId") private Integer firmwareId;
	@XmlElement(name = "firmwareName") private String firmwareName;
	/**
	 * Kept as a String, so versions compare as text: "10.0" sorts before "9.0" unless the parts
	 * are compared as numbers.
	 */
	@XmlElement(name = "firmwareVersion") private String firmwareVersion;
	/**
	 * firmwareType is the enum family, while the type field below is free text, so the two can be
	 * filled independently.
	 */
	@XmlElement(name = "firmwareType") private eFirmwareType firmwareType;
	/**
	 * The key family and PCB the firmware is made for.
	 */
	@XmlElement(name = "type") private String type;
	@XmlElement(name = "pcb") private String pcb;
	/**
	 * Boxed, so null means the active state is not given, which is different from false.
	 */
	@XmlElement(name = "firmwareIsActive") private Boolean firmwareIsActive;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "release") private Integer release;

	public Integer getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}

	public String getFirmwareName() {
		return firmwareName;
	}

	public void setFirmwareName(String firmwareName) {
		this.firmwareName = firmwareName;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public eFirmwareType getFirmwareType() {
		return firmwareType;
	}

	public void setFirmwareType(eFirmwareType firmwareType) {
		this.firmwareType = firmwareType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPcb() {
		return pcb;
	}

	public void setPcb(String pcb) {
		this.pcb = pcb;
	}

	public Boolean getFirmwareIsActive() {
		return firmwareIsActive;
	}

	public void setFirmwareIsActive(Boolean firmwareIsActive) {
		this.firmwareIsActive = firmwareIsActive;
	}

	public Integer getRelease() {
		return release;
	}

	public void setRelease(Integer release) {
		this.release = release;
	}
}
