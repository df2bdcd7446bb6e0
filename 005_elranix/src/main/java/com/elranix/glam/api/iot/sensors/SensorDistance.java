/*
 * Adds a float distance reading to the fields inherited from SensorSharedAnalogue, so that JAXB
 * can marshal it to XML and unmarshal it back.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A distance sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorDistance")
public class SensorDistance extends SensorSharedAnalogue {
	/**
	 * JAXB binds this field directly under this element name. If the element is missing on
	 * unmarshalling, the field stays at 0.0.
	 */
	@XmlElement(name = "sensorDistanceValue") private float sensorDistanceValue;

	public float getSensorDistanceValue() {
		return sensorDistanceValue;
	}

	public void setSensorDistanceValue(float sensorDistanceValue) {
		this.sensorDistanceValue = sensorDistanceValue;
	}
}
