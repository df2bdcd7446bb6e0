/*
 * Pairs one keyholder's String id with the keyholder's full name for a dynamic schedule. It is
 * bound by JAXB through field access.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A keyholder of a dynamic schedule.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicScheduleOh")
public class DynamicScheduleOh {
	/**
	 * ohId has the same String form as keyholderId in EventLogStaticLock.
	 */
	@XmlElement(name = "ohId") private String ohId;
	@XmlElement(name = "ohFullName") private String ohFullName;

	public String getOhId() {
		return ohId;
	}

	public void setOhId(String ohId) {
		this.ohId = ohId;
	}

	public String getOhFullName() {
		return ohFullName;
	}

	public void setOhFullName(String ohFullName) {
		this.ohFullName = ohFullName;
	}
}
