/*
 * Pairs a key id with a schedule id as the shared part of an update request. The certificate and
 * firmware subclasses add the id of what is to be installed, and JAXB binds the fields directly.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An over-the-air update to schedule for a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleBase")
public class OtaScheduleBase {
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "scheduleId") private Integer scheduleId;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public Integer getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}
}
