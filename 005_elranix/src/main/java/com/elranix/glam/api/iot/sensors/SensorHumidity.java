/*
 * Adds a float humidity reading to the inherited SensorSharedAnalogue fields, bound to XML through
 * JAXB field access.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A humidity sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorHumidity")
public class SensorHumidity extends SensorSharedAnalogue {
	/**
	 * Field access means JAXB reads and writes this field directly, not through the accessors. An
	 * absent element leaves the value at 0.0.
	 */
	@XmlElement(name = "sensorHumidityValue") private float sensorHumidityValue;

	public float getSensorHumidityValue() {
		return sensorHumidityValue;
	}

	public void setSensorHumidityValue(float sensorHumidityValue) {
		this.sensorHumidityValue = sensorHumidityValue;
	}
}
