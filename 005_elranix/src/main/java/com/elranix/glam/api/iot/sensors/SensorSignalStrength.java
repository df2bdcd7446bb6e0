/*
 * Holds a device's radio signal reading and its alarm limits as a JAXB-bound Node subtype,
 * serialised straight from its fields.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.Node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The signal strength of a device's radio link, with its alarm limits.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorSignalStrength")
public class SensorSignalStrength extends Node {
	/**
	 * A primitive float, so a missing reading reads as 0 and is always written, unlike the boxed
	 * limits below, which stay null and are left out when unset.
	 */
	@XmlElement(name = "sensorValue") private float sensorValue;
	@XmlElement(name = "alarmThresholdHigh") private Float alarmThresholdHigh;
	@XmlElement(name = "alarmThresholdLow") private Float alarmThresholdLow;
	/**
	 * There is no band or mechanism field here, unlike the analogue alarm settings, so nothing in
	 * this class says how the reference is compared.
	 */
	@XmlElement(name = "alarmThresholdReference") private Float alarmThresholdReference;

	public float getSensorValue() {
		return sensorValue;
	}

	public void setSensorValue(float sensorValue) {
		this.sensorValue = sensorValue;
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
}
