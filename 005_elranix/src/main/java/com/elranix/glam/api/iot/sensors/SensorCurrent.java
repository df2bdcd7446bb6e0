/*
 * Adds one current reading to the fields inherited from SensorSharedAnalogue. The primitive float
 * reads 0.0 when never set and is always written as sensorCurrentValue.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A current sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorCurrent")
public class SensorCurrent extends SensorSharedAnalogue {
	@XmlElement(name = "sensorCurrentValue") private float sensorCurrentValue;

	public float getSensorCurrentValue() {
		return sensorCurrentValue;
	}

	public void setSensorCurrentValue(float sensorCurrentValue) {
		this.sensorCurrentValue = sensorCurrentValue;
	}
}
