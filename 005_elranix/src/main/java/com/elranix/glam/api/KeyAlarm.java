/*
 * Reports one key alarm as an XML message: which key raised it, what kind of alarm it is and when
 * it happened. JAXB reads and writes the fields directly, so the accessors serve only Java code.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An alarm raised by a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyAlarm")
public class KeyAlarm {
	/**
	 * Bound by constant name, so renaming BATTERY_LOW changes what is written and what is accepted
	 * on input.
	 */
	@XmlType(name="eAlarmType")
	@XmlEnum
	public enum eAlarmType
	{
		BATTERY_LOW;
	}

	/**
	 * The key appears only as its string id; the alarm holds no key object.
	 */
	@XmlElement(name = "accessObjectId") private String accessObjectId;
	@XmlElement(name = "alarmType") private eAlarmType alarmType;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "triggeredOn") private Integer triggeredOn;

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public eAlarmType getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(eAlarmType alarmType) {
		this.alarmType = alarmType;
	}

	public Integer getTriggeredOn() {
		return triggeredOn;
	}

	public void setTriggeredOn(Integer triggeredOn) {
		this.triggeredOn = triggeredOn;
	}
}
