/*
 * Adds a float temperature reading to the inherited SensorSharedAnalogue fields, so that the value
 * travels in the XML form of the sensor.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A temperature sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorTemperature")
public class SensorTemperature extends SensorSharedAnalogue {
	/**
	 * JAXB uses this field directly under the sensorTemperatureValue element. A primitive float
	 * cannot be null, so an absent element reads as 0.0.
	 */
	@XmlElement(name = "sensorTemperatureValue") private float sensorTemperatureValue;

	public float getSensorTemperatureValue() {
		return sensorTemperatureValue;
	}

	public void setSensorTemperatureValue(float sensorTemperatureValue) {
		this.sensorTemperatureValue = sensorTemperatureValue;
	}
}
