package com.elranix.glam.api.iot.workflow;

import com.elranix.glam.api.iot.IOT_Enums;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One node of a workflow: its current alarm state and severity, the next (staged) state and
 * severity, and the detailed alarms it raised.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowNode")
public class WorkflowNode {
	/**
	 * A primitive, so that comparing it with != against a node id compares values.
	 */
	@XmlElement(name = "id") private int id;
	/**
	 * A primitive, so it is 0 when absent from the input.
	 */
	@XmlElement(name = "sensorNumber") private int sensorNumber;
	@XmlElement(name = "sensorType") private IOT_Enums.eNodeSensorType sensorType;
	/**
	 * Holds the current state and severity. The next* fields hold the staged ones, and
	 * alarmClearing compares the two states.
	 */
	@XmlElement(name = "alarmState") private Boolean alarmState;
	@XmlElement(name = "alarmSeverity") private IOT_Enums.eAlarmSeverity alarmSeverity;
	@XmlElement(name = "nextAlarmState") private Boolean nextAlarmState;
	@XmlElement(name = "nextAlarmSeverity") private IOT_Enums.eAlarmSeverity nextAlarmSeverity;
	/**
	 * Set by scripted alarm logic to have the node alarm logged with the node's own state and
	 * severity.
	 */
	@XmlElement(name = "defaultAlarms") private Boolean defaultAlarms;
	@XmlElement(name = "alarms") private List<WorkflowAlarm> alarms;

	public WorkflowNode() {
		this.alarms = new ArrayList<WorkflowAlarm>();
	}

	public WorkflowNode(int id, int sensorNumber, IOT_Enums.eNodeSensorType sensorType) {
		// Runs the no-argument constructor first, so alarms is a list and not null.
		this();
		this.id = id;
		this.sensorNumber = sensorNumber;
		this.sensorType = sensorType;
	}

	/**
	 * Appends to the stored list. This throws NullPointerException if setAlarms left it null.
	 */
	public void addAlarm(WorkflowAlarm alarm) {
		this.alarms.add(alarm);
	}

	/**
	 * The current alarm state as a log state: ALARM when the node is in alarm, else CLEARED.
	 */
	@XmlTransient
	@JsonIgnore
	public IOT_Enums.eAlarmLogAlarmState getAlarmStateEnum() {
		// A null state counts as not in alarm and gives CLEARED. The annotations keep this derived
		// value out of both XML and JSON output.
		return Boolean.TRUE.equals(alarmState) ? IOT_Enums.eAlarmLogAlarmState.ALARM : IOT_Enums.eAlarmLogAlarmState.CLEARED;
	}

	/**
	 * True when the node goes from alarm to clear with this update.
	 */
	public boolean alarmClearing() {
		// False when either state is null: the current state must be true and the next false. For
		// example, true then false gives true, and true then null gives false.
		return Boolean.TRUE.equals(alarmState) && Boolean.FALSE.equals(nextAlarmState);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSensorNumber() {
		return sensorNumber;
	}

	public void setSensorNumber(int sensorNumber) {
		this.sensorNumber = sensorNumber;
	}

	public IOT_Enums.eNodeSensorType getSensorType() {
		return sensorType;
	}

	public void setSensorType(IOT_Enums.eNodeSensorType sensorType) {
		this.sensorType = sensorType;
	}

	public Boolean getAlarmState() {
		return alarmState;
	}

	public void setAlarmState(Boolean alarmState) {
		this.alarmState = alarmState;
	}

	public IOT_Enums.eAlarmSeverity getAlarmSeverity() {
		return alarmSeverity;
	}

	public void setAlarmSeverity(IOT_Enums.eAlarmSeverity alarmSeverity) {
		this.alarmSeverity = alarmSeverity;
	}

	public Boolean getNextAlarmState() {
		return nextAlarmState;
	}

	public void setNextAlarmState(Boolean nextAlarmState) {
		this.nextAlarmState = nextAlarmState;
	}

	public IOT_Enums.eAlarmSeverity getNextAlarmSeverity() {
		return nextAlarmSeverity;
	}

	public void setNextAlarmSeverity(IOT_Enums.eAlarmSeverity nextAlarmSeverity) {
		this.nextAlarmSeverity = nextAlarmSeverity;
	}

	public Boolean getDefaultAlarms() {
		return defaultAlarms;
	}

	public void setDefaultAlarms(Boolean defaultAlarms) {
		this.defaultAlarms = defaultAlarms;
	}

	public List<WorkflowAlarm> getAlarms() {
		return alarms;
	}

	/**
	 * Keeps the given reference, and null is accepted here.
	 */
	public void setAlarms(List<WorkflowAlarm> alarms) {
		this.alarms = alarms;
	}
}
