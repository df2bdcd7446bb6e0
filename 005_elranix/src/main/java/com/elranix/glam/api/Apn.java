/*
 * Describes one APN as a JAXB-bound value holding a numeric id, a display name and the APN string
 * itself. It has no logic, and its fields are bound directly.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An APN (access point name) of the mobile network the keys and devices use.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Apn")
public class Apn {
	@XmlElement(name = "apnId") private Integer apnId;
	/**
	 * apnName and apn are separate fields, so the label shown can differ from the APN value.
	 */
	@XmlElement(name = "apnName") private String apnName;
	@XmlElement(name = "apn") private String apn;

	public Integer getApnId() {
		return apnId;
	}

	public void setApnId(Integer apnId) {
		this.apnId = apnId;
	}

	public String getApnName() {
		return apnName;
	}

	public void setApnName(String apnName) {
		this.apnName = apnName;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}
}
