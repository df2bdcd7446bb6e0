/*
 * Adds a float voltage reading to the inherited SensorSharedAnalogue fields, bound to XML through
 * JAXB.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A voltage sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorVoltage")
public class SensorVoltage extends SensorSharedAnalogue {
	/**
	 * JAXB marshals this field directly under this element name. If the element is missing when
	 * unmarshalling, the field stays at 0.0.
	 */
	@XmlElement(name = "sensorVoltageValue") private float sensorVoltageValue;

	public float getSensorVoltageValue() {
		return sensorVoltageValue;
	}

	public void setSensorVoltageValue(float sensorVoltageValue) {
		this.sensorVoltageValue = sensorVoltageValue;
	}
}
