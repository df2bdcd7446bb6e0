/*
 * Adds one air pressure reading to the fields inherited from SensorSharedAnalogue. The value is a
 * primitive float, so if it is never set it reads 0.0 and is still written as
 * sensorAirPressureValue.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An air pressure sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorAirPressure")
public class SensorAirPressure extends SensorSharedAnalogue {
	@XmlElement(name = "sensorAirPressureValue") private float sensorAirPressureValue;

	public float getSensorAirPressureValue() {
		return sensorAirPressureValue;
	}

	public void setSensorAirPressureValue(float sensorAirPressureValue) {
		this.sensorAirPressureValue = sensorAirPressureValue;
	}
}
