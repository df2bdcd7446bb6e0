/*
 * Holds one alarm threshold of an analogue node as a JAXB bean with field access. The mechanism
 * and severity travel as enum constant names. The four bounds are nullable Floats, and nothing
 * ties them to the chosen mechanism.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.IOT_Enums;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One user-defined alarm threshold of an analogue node, raised at its own severity.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorAnalogueAlarmThreshold")
public class SensorAnalogueAlarmThreshold {
	@XmlElement(name = "alarmThresholdId") private Integer alarmThresholdId;
	/**
	 * One of DEVICE, ASYMMETRICAL or REFERENCE, or null when not set.
	 */
	@XmlElement(name = "alarmMechanism") private IOT_Enums.eAnalogueAlarmMechanism alarmMechanism;
	/**
	 * Marshalled by name. Where a severity is stored as its id, eAlarmSeverity.toValue(CRITICAL)
	 * gives 6, fromValue((short) 6) gives CRITICAL back, and fromValue((short) 5) gives null.
	 */
	@XmlElement(name = "alarmSeverity") private IOT_Enums.eAlarmSeverity alarmSeverity;
	/**
	 * High and low are set independently: nothing checks that low is below high, and either may be
	 * null.
	 */
	@XmlElement(name = "alarmThresholdHigh") private Float alarmThresholdHigh;
	@XmlElement(name = "alarmThresholdLow") private Float alarmThresholdLow;
	/**
	 * Reference and band are also nullable and are not checked against high, low or the mechanism.
	 */
	@XmlElement(name = "alarmThresholdReference") private Float alarmThresholdReference;
	@XmlElement(name = "alarmThresholdBand") private Float alarmThresholdBand;

	public Integer getAlarmThresholdId() {
		return alarmThresholdId;
	}

	public void setAlarmThresholdId(Integer alarmThresholdId) {
		this.alarmThresholdId = alarmThresholdId;
	}

	public IOT_Enums.eAnalogueAlarmMechanism getAlarmMechanism() {
		return alarmMechanism;
	}

	public void setAlarmMechanism(IOT_Enums.eAnalogueAlarmMechanism alarmMechanism) {
		this.alarmMechanism = alarmMechanism;
	}

	public IOT_Enums.eAlarmSeverity getAlarmSeverity() {
		return alarmSeverity;
	}

	public void setAlarmSeverity(IOT_Enums.eAlarmSeverity alarmSeverity) {
		this.alarmSeverity = alarmSeverity;
	}

	public Float getAlarmThresholdHigh() {
		return alarmThresholdHigh;
	}

	public void setAlarmThresholdHigh(Float alarmThresholdHigh) {
		this.alarmThresholdHigh = alarmThresholdHigh;
	}

	public Float getAlarmThresholdLow() {
		return alarmThresholdLow;
	}

	public void setAlarmThresholdLow(Float alarmThresholdLow) {
		this.alarmThresholdLow = alarmThresholdLow;
	}

	public Float getAlarmThresholdReference() {
		return alarmThresholdReference;
	}

	public void setAlarmThresholdReference(Float alarmThresholdReference) {
		this.alarmThresholdReference = alarmThresholdReference;
	}

	public Float getAlarmThresholdBand() {
		return alarmThresholdBand;
	}

	public void setAlarmThresholdBand(Float alarmThresholdBand) {
		this.alarmThresholdBand = alarmThresholdBand;
	}
}
