/*
 * Describes one alarm raised on a workflow node, added to the node through its addAlarm method or
 * alarm list. Each field is boxed or an enum, so every one may be null and is then left out of the
 * XML; nothing here checks that category, state and severity fit together.
 */
package com.elranix.glam.api.iot.workflow;

import com.elranix.glam.api.iot.IOT_Enums;

import java.util.Date;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One detailed alarm of a workflow node.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkflowAlarm")
public class WorkflowAlarm {
	@XmlElement(name = "category") private IOT_Enums.eAlarmLogAlarmCategory category;
	@XmlElement(name = "state") private IOT_Enums.eAlarmLogAlarmState state;
	@XmlElement(name = "severity") private IOT_Enums.eAlarmSeverity severity;
	/**
	 * When this alarm happened; separate from the workflow's trigger time, and nothing here ties
	 * the two.
	 */
	@XmlElement(name = "time") private Date time;
	/**
	 * A Short, so ids outside -32768 to 32767 cannot be held; null when unset.
	 */
	@XmlElement(name = "messageId") private Short messageId;
	@XmlElement(name = "messageType") private IOT_Enums.eMessageType messageType;

	public IOT_Enums.eAlarmLogAlarmCategory getCategory() {
		return category;
	}

	public void setCategory(IOT_Enums.eAlarmLogAlarmCategory category) {
		this.category = category;
	}

	public IOT_Enums.eAlarmLogAlarmState getState() {
		return state;
	}

	public void setState(IOT_Enums.eAlarmLogAlarmState state) {
		this.state = state;
	}

	public IOT_Enums.eAlarmSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(IOT_Enums.eAlarmSeverity severity) {
		this.severity = severity;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Short getMessageId() {
		return messageId;
	}

	public void setMessageId(Short messageId) {
		this.messageId = messageId;
	}

	public IOT_Enums.eMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(IOT_Enums.eMessageType messageType) {
		this.messageType = messageType;
	}
}
