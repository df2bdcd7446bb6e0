/*
 * Holds one time-stamped value of an analogue node's trend, bound through its fields; it extends
 * no Node, so the node it belongs to is known only from where it sits.
 */
package com.elranix.glam.api.iot.sensors.trends;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One trended reading of an analogue node.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlamNodeSensorTrend")
public class GlamNodeSensorTrend {
	/**
	 * A primitive float: an absent value reads as 0, not null.
	 */
	@XmlElement(name = "sensorValue") private float sensorValue;
	@XmlElement(name = "sensorValueTimestamp") private Date sensorValueTimestamp;

	public float getSensorValue() {
		return sensorValue;
	}

	public void setSensorValue(float sensorValue) {
		this.sensorValue = sensorValue;
	}

	public Date getSensorValueTimestamp() {
		return sensorValueTimestamp;
	}

	public void setSensorValueTimestamp(Date sensorValueTimestamp) {
		this.sensorValueTimestamp = sensorValueTimestamp;
	}
}
