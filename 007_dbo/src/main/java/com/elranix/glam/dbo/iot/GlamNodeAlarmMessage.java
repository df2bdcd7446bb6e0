/*
 * Maps one row of glam_node_alarm_message, linking a node id to an alarm severity id and a message
 * type plus message id, with the last editor recorded. Every link is a plain id column rather than
 * an entity relation, so callers resolve the node, severity and message themselves.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_node_alarm_message")
public class GlamNodeAlarmMessage {

	/**
	 * This is an identity column: the database fills it on insert. Leave it at 0 on a new row.
	 */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "nam_id")
	protected int namId;

	@Column(name = "nam_node_id")
	private Integer nodeId;

	@Column(name = "gat_alarm_severity_id")
	private Short severityId;

	@Column(name = "nam_message_type")
	private IOT_Enums.eMessageType messageType;

	@Column(name = "nam_message_id")
	private Short messageId;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	public int getNamId() {
		return namId;
	}

	public void setNamId(int namId) {
		this.namId = namId;
	}

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public Short getSeverityId() {
		return severityId;
	}

	public void setSeverityId(Short severityId) {
		this.severityId = severityId;
	}

	public IOT_Enums.eMessageType getMessageType() {
		return messageType;
	}

	public void setMessageType(IOT_Enums.eMessageType messageType) {
		this.messageType = messageType;
	}

	public Short getMessageId() {
		return messageId;
	}

	public void setMessageId(Short messageId) {
		this.messageId = messageId;
	}

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

}
