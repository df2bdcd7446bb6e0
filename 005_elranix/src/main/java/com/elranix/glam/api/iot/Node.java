/*
 * Describes one device node as a JAXB bean with field access and serves as the base for the sensor
 * classes, which add their readings as further fields. Every field is boxed, so each can be null
 * and is then left out of the XML. Unboxing a null Boolean such as nodeAlarmStatus or
 * hardwareFault throws NullPointerException.
 */
package com.elranix.glam.api.iot;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device node (one sensor input) with its label, units, type and alarm state.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Node")
public class Node {
	/**
	 * Null until assigned; the sensor subclasses inherit this id rather than holding their own.
	 */
	@XmlElement(name = "nodeId") private Integer nodeId;
	@XmlElement(name = "nodeLabel") private String nodeLabel;
	@XmlElement(name = "nodeUnits") private String nodeUnits;
	@XmlElement(name = "nodeAlarmStatus") private Boolean nodeAlarmStatus;
	/**
	 * Seconds since the epoch at which the current alarm was raised.
	 */
	@XmlElement(name = "nodeAlarmSince") private Integer nodeAlarmSince;
	@XmlElement(name = "nodeDeviceId") private Integer nodeDeviceId;
	/**
	 * A free-form String kept apart from nodeSensorType; no code here derives one from the other.
	 */
	@XmlElement(name = "nodeType") private String nodeType;
	@XmlElement(name = "nodeSensorNumber") private Integer nodeSensorNumber;
	@XmlElement(name = "nodeSensorType") private IOT_Enums.eNodeSensorType nodeSensorType;
	/**
	 * eNodeState.fromValue calls valueOf, so an unknown name throws IllegalArgumentException and
	 * null throws NullPointerException.
	 */
	@XmlElement(name = "state") private IOT_Enums.eNodeState state;
	@XmlElement(name = "evaluateLockOnAlarm") private Boolean evaluateLockOnAlarm;
	/**
	 * Separate from the fault flag that SensorDiagnostic adds; the two are not linked in these
	 * classes.
	 */
	@XmlElement(name = "hardwareFault") private Boolean hardwareFault;

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeLabel() {
		return nodeLabel;
	}

	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}

	public String getNodeUnits() {
		return nodeUnits;
	}

	public void setNodeUnits(String nodeUnits) {
		this.nodeUnits = nodeUnits;
	}

	public Boolean getNodeAlarmStatus() {
		return nodeAlarmStatus;
	}

	public void setNodeAlarmStatus(Boolean nodeAlarmStatus) {
		this.nodeAlarmStatus = nodeAlarmStatus;
	}

	/**
	 * Stored as an Integer, so build a Date in long arithmetic, as in new Date(since * 1000L). For
	 * since = 3,000,000, the int product 3,000,000 * 1000 overflows, while using 1000L gives
	 * 3,000,000,000 ms.
	 */
	public Integer getNodeAlarmSince() {
		return nodeAlarmSince;
	}

	public void setNodeAlarmSince(Integer nodeAlarmSince) {
		this.nodeAlarmSince = nodeAlarmSince;
	}

	public Integer getNodeDeviceId() {
		return nodeDeviceId;
	}

	public void setNodeDeviceId(Integer nodeDeviceId) {
		this.nodeDeviceId = nodeDeviceId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public Integer getNodeSensorNumber() {
		return nodeSensorNumber;
	}

	public void setNodeSensorNumber(Integer nodeSensorNumber) {
		this.nodeSensorNumber = nodeSensorNumber;
	}

	public IOT_Enums.eNodeSensorType getNodeSensorType() {
		return nodeSensorType;
	}

	public void setNodeSensorType(IOT_Enums.eNodeSensorType nodeSensorType) {
		this.nodeSensorType = nodeSensorType;
	}

	public IOT_Enums.eNodeState getState() {
		return state;
	}

	public void setState(IOT_Enums.eNodeState state) {
		this.state = state;
	}

	public Boolean getEvaluateLockOnAlarm() {
		return evaluateLockOnAlarm;
	}

	public void setEvaluateLockOnAlarm(Boolean evaluateLockOnAlarm) {
		this.evaluateLockOnAlarm = evaluateLockOnAlarm;
	}

	public Boolean getHardwareFault() {
		return hardwareFault;
	}

	public void setHardwareFault(Boolean hardwareFault) {
		this.hardwareFault = hardwareFault;
	}
}
