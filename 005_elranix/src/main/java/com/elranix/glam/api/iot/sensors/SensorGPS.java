/*
 * Holds a device's GPS position as a JAXB-bound Node subtype; with field access the two
 * coordinates are read and written straight from the fields, so the accessors below serve only
 * Java callers.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.Node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The GPS position of a device.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorGPS")
public class SensorGPS extends Node {
	/**
	 * A primitive double, so an unset latitude reads as 0.0 and is still written out rather than
	 * omitted.
	 */
	@XmlElement(name = "sensorGPSLatitude") private double sensorGPSLatitude;
	@XmlElement(name = "sensorGPSLongitude") private double sensorGPSLongitude;

	public double getSensorGPSLatitude() {
		return sensorGPSLatitude;
	}

	public void setSensorGPSLatitude(double sensorGPSLatitude) {
		this.sensorGPSLatitude = sensorGPSLatitude;
	}

	public double getSensorGPSLongitude() {
		return sensorGPSLongitude;
	}

	public void setSensorGPSLongitude(double sensorGPSLongitude) {
		this.sensorGPSLongitude = sensorGPSLongitude;
	}
}
