/*
 * Adds the descriptive and service details of a piece of equipment to the common asset fields.
 * JAXB binds them directly by field access and, through Asset's @XmlSeeAlso, marshals an instance
 * wherever an Asset is expected.
 */
package com.elranix.glam.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A piece of equipment at a site; lastServiced is in seconds since the epoch.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EquipmentAsset")
public class EquipmentAsset extends Asset {
	@XmlElement(name = "make") private String make;
	@XmlElement(name = "model") private String model;
	@XmlElement(name = "type") private String type;
	@XmlElement(name = "serial") private String serial;
	@XmlElement(name = "serviceCode") private String serviceCode;
	/**
	 * A primitive int, so a missing element reads as 0, the epoch itself. To build a Date,
	 * multiply by 1000L. In int arithmetic, lastServiced * 1000 overflows for any value above
	 * 2147483, while 1700000000 * 1000L gives 1700000000000 ms.
	 */
	@XmlElement(name = "lastServiced") private int lastServiced;

	public String getMake() {
		return make;
	}

	public void setMake(String make) {
		this.make = make;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public int getLastServiced() {
		return lastServiced;
	}

	public void setLastServiced(int lastServiced) {
		this.lastServiced = lastServiced;
	}
}
