/*
 * Extends Node with a digital input's current bit and the bit value that counts as cleared. Both
 * are Boolean and may be null, so compare them with Objects.equals rather than unboxing. For
 * example, bit true with clear true match, while bit false with clear true do not.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.Node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A digital input: its current bit state and the state that counts as cleared.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorDInput")
public class SensorDInput extends Node {
	@XmlElement(name = "sensorDInputBitState") private Boolean sensorDInputBitState;
	@XmlElement(name = "sensorDInputClearState") private Boolean sensorDInputClearState;

	public Boolean getSensorDInputBitState() {
		return sensorDInputBitState;
	}

	public void setSensorDInputBitState(Boolean sensorDInputBitState) {
		this.sensorDInputBitState = sensorDInputBitState;
	}

	public Boolean getSensorDInputClearState() {
		return sensorDInputClearState;
	}

	public void setSensorDInputClearState(Boolean sensorDInputClearState) {
		this.sensorDInputClearState = sensorDInputClearState;
	}
}
