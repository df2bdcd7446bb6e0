/*
 * Adds one generic analogue reading to the fields inherited from SensorSharedAnalogue. The
 * primitive float defaults to 0.0 when unset and is always written as sensorAnalogueValue.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A generic analogue input.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorAnalogue")
public class SensorAnalogue extends SensorSharedAnalogue {
	@XmlElement(name = "sensorAnalogueValue") private float sensorAnalogueValue;

	public float getSensorAnalogueValue() {
		return sensorAnalogueValue;
	}

	public void setSensorAnalogueValue(float sensorAnalogueValue) {
		this.sensorAnalogueValue = sensorAnalogueValue;
	}
}
