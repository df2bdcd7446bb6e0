/*
 * Carries the analogue alarm configuration of a node as a JAXB-bound Node subtype, read and
 * written through its fields. The mechanism field picks which pair of the boxed limits applies;
 * the class itself does not check that the matching pair is set or consistent.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.api.iot.Node;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Alarm settings shared by the analogue sensor kinds (temperature, humidity, voltage, current,
 * distance, air pressure, ambient light, generic analogue). Which pair of limits applies follows
 * the alarm mechanism: low/high for DEVICE and ASYMMETRICAL, reference/band for REFERENCE.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorSharedAnalogue")
public class SensorSharedAnalogue extends Node {
	/**
	 * Null when unset; nothing here derives it from the thresholds, so it has to be set together
	 * with the matching pair of limits.
	 */
	@XmlElement(name = "alarmMechanism") private IOT_Enums.eAnalogueAlarmMechanism alarmMechanism;
	/**
	 * Boxed so that an unset limit stays null and, since JAXB leaves out null elements by default,
	 * is absent from the XML instead of appearing as 0.
	 */
	@XmlElement(name = "alarmThresholdHigh") private Float alarmThresholdHigh;
	@XmlElement(name = "alarmThresholdLow") private Float alarmThresholdLow;
	@XmlElement(name = "alarmThresholdReference") private Float alarmThresholdReference;
	/**
	 * No sign or range is enforced here; a zero or negative band is stored exactly as given.
	 */
	@XmlElement(name = "alarmThresholdBand") private Float alarmThresholdBand;
	/**
	 * The user-defined thresholds of the node; null when it has none.
	 */
	@XmlElement(name = "analogueThresholds") private List<SensorAnalogueAlarmThreshold> analogueThresholds;

	public IOT_Enums.eAnalogueAlarmMechanism getAlarmMechanism() {
		return alarmMechanism;
	}

	public void setAlarmMechanism(IOT_Enums.eAnalogueAlarmMechanism alarmMechanism) {
		this.alarmMechanism = alarmMechanism;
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

	public List<SensorAnalogueAlarmThreshold> getAnalogueThresholds() {
		return analogueThresholds;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through the
	 * getter; null means the node has no user thresholds.
	 */
	public void setAnalogueThresholds(List<SensorAnalogueAlarmThreshold> analogueThresholds) {
		this.analogueThresholds = analogueThresholds;
	}
}
