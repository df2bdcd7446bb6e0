/*
 * Adds one ambient light reading to the fields inherited from SensorSharedAnalogue. As a primitive
 * float it cannot be null: if it is never set it reads 0.0 and is still marshalled as
 * sensorAmbientLightValue.
 */
package com.elranix.glam.api.iot.sensors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An ambient light sensor.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorAmbientLight")
public class SensorAmbientLight extends SensorSharedAnalogue {
	@XmlElement(name = "sensorAmbientLightValue") private float sensorAmbientLightValue;

	public float getSensorAmbientLightValue() {
		return sensorAmbientLightValue;
	}

	public void setSensorAmbientLightValue(float sensorAmbientLightValue) {
		this.sensorAmbientLightValue = sensorAmbientLightValue;
	}
}
