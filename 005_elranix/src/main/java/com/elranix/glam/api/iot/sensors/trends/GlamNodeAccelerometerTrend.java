/*
 * Holds one time-stamped three-axis sample of an accelerometer trend, bound through its fields
 * with JAXB; unlike the sensor classes it does not extend Node, so it carries no node identity of
 * its own.
 */
package com.elranix.glam.api.iot.sensors.trends;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One trended X/Y/Z reading of an accelerometer node.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlamNodeAccelerometerTrend")
public class GlamNodeAccelerometerTrend {
	/**
	 * Each axis is a primitive float, so an axis missing on input reads as 0.
	 */
	@XmlElement(name = "sensorXValue") private float sensorXValue;
	@XmlElement(name = "sensorYValue") private float sensorYValue;
	@XmlElement(name = "sensorZValue") private float sensorZValue;
	/**
	 * The one time shared by all three axes; null when unset, in which case the element is left
	 * out.
	 */
	@XmlElement(name = "accelerometerValueTimestamp") private Date accelerometerValueTimestamp;

	public float getSensorXValue() {
		return sensorXValue;
	}

	public void setSensorXValue(float sensorXValue) {
		this.sensorXValue = sensorXValue;
	}

	public float getSensorYValue() {
		return sensorYValue;
	}

	public void setSensorYValue(float sensorYValue) {
		this.sensorYValue = sensorYValue;
	}

	public float getSensorZValue() {
		return sensorZValue;
	}

	public void setSensorZValue(float sensorZValue) {
		this.sensorZValue = sensorZValue;
	}

	public Date getAccelerometerValueTimestamp() {
		return accelerometerValueTimestamp;
	}

	public void setAccelerometerValueTimestamp(Date accelerometerValueTimestamp) {
		this.accelerometerValueTimestamp = accelerometerValueTimestamp;
	}
}
