/*
 * Extends Node with one fault flag for a diagnostic input. The flag is a Boolean with three
 * states, true, false and null, and it is separate from the hardwareFault field inherited from
 * Node.
 */
package com.elranix.glam.api.iot.sensors;

import com.elranix.glam.api.iot.Node;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A diagnostic input of a device, reporting whether a fault was detected.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SensorDiagnostic")
public class SensorDiagnostic extends Node {
	@XmlElement(name = "fault") private Boolean fault;

	public Boolean getFault() {
		return fault;
	}

	public void setFault(Boolean fault) {
		this.fault = fault;
	}
}
