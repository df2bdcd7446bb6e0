/*
 * Extends Node with an accelerometer's current and flat readings on three axes plus a threshold.
 * The six readings are primitive floats, so an unset one reads as 0.0 and is still written to XML.
 * thresholdValue is a Float that can be null, and it is then left out.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.Node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An accelerometer: the current X/Y/Z reading and the X/Y/Z values of the device lying flat.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorAccelerometer")
public class SensorAccelerometer extends Node {
	/**
	 * An unset reading and a real zero both give 0.0f; nothing in this class records which
	 * readings were actually received.
	 */
	@XmlElement(name = "sensorAccelerometerXValue") private float sensorAccelerometerXValue;
	@XmlElement(name = "sensorAccelerometerYValue") private float sensorAccelerometerYValue;
	@XmlElement(name = "sensorAccelerometerZValue") private float sensorAccelerometerZValue;
	/**
	 * The flat values are stored next to the current ones, but this class never compares them; any
	 * such comparison happens elsewhere.
	 */
	@XmlElement(name = "sensorAccelerometerXFlatValue") private float sensorAccelerometerXFlatValue;
	@XmlElement(name = "sensorAccelerometerYFlatValue") private float sensorAccelerometerYFlatValue;
	@XmlElement(name = "sensorAccelerometerZFlatValue") private float sensorAccelerometerZFlatValue;
	/**
	 * The movement threshold configured for accelerometers.
	 */
	@XmlElement(name = "thresholdValue") private Float thresholdValue;

	public float getSensorAccelerometerXValue() {
		return sensorAccelerometerXValue;
	}

	public void setSensorAccelerometerXValue(float sensorAccelerometerXValue) {
		this.sensorAccelerometerXValue = sensorAccelerometerXValue;
	}

	public float getSensorAccelerometerYValue() {
		return sensorAccelerometerYValue;
	}

	public void setSensorAccelerometerYValue(float sensorAccelerometerYValue) {
		this.sensorAccelerometerYValue = sensorAccelerometerYValue;
	}

	public float getSensorAccelerometerZValue() {
		return sensorAccelerometerZValue;
	}

	public void setSensorAccelerometerZValue(float sensorAccelerometerZValue) {
		this.sensorAccelerometerZValue = sensorAccelerometerZValue;
	}

	public float getSensorAccelerometerXFlatValue() {
		return sensorAccelerometerXFlatValue;
	}

	public void setSensorAccelerometerXFlatValue(float sensorAccelerometerXFlatValue) {
		this.sensorAccelerometerXFlatValue = sensorAccelerometerXFlatValue;
	}

	public float getSensorAccelerometerYFlatValue() {
		return sensorAccelerometerYFlatValue;
	}

	public void setSensorAccelerometerYFlatValue(float sensorAccelerometerYFlatValue) {
		this.sensorAccelerometerYFlatValue = sensorAccelerometerYFlatValue;
	}

	public float getSensorAccelerometerZFlatValue() {
		return sensorAccelerometerZFlatValue;
	}

	public void setSensorAccelerometerZFlatValue(float sensorAccelerometerZFlatValue) {
		this.sensorAccelerometerZFlatValue = sensorAccelerometerZFlatValue;
	}

	/**
	 * May return null; assigning it to a float without a check unboxes it and throws
	 * NullPointerException.
	 */
	public Float getThresholdValue() {
		return thresholdValue;
	}

	public void setThresholdValue(Float thresholdValue) {
		this.thresholdValue = thresholdValue;
	}
}
