/*
 * Pairs one lock's String id with its description text for a dynamic schedule. It is bound by JAXB
 * through field access.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock of a dynamic schedule.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicScheduleAp")
public class DynamicScheduleAp {
	/**
	 * apId has the same String form as the lock ids used elsewhere, for example lockId in
	 * EventLogStaticLock.
	 */
	@XmlElement(name = "apId") private String apId;
	@XmlElement(name = "apDescription") private String apDescription;

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getApDescription() {
		return apDescription;
	}

	public void setApDescription(String apDescription) {
		this.apDescription = apDescription;
	}
}
