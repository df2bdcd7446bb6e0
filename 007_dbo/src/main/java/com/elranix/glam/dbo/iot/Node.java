/*
 * JPA entity for the glam_node table and root of a JOINED inheritance hierarchy, so each subclass
 * keeps its extra columns in its own table joined on node_id. It holds a node's identity, its
 * device link, its sensor number and type, its lifecycle state, its current alarm status and
 * severities, a separate next alarm status, severity and time, and audit columns. The changed and
 * linkedToLock flags exist only in memory. The diagnostic links are loaded lazily from the
 * GlamSensorDiagnosticLink side. Equality and hash code depend on nodeId alone.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDiagnosticLink;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_node")
@Inheritance(strategy = InheritanceType.JOINED)
public class Node implements Serializable, IGlamNode
{
	private static final long serialVersionUID = 20180211L;

	/**
	 * Assigned by the database on insert, so it is 0 on a new instance until it is persisted;
	 * equals and hashCode read this field.
	 */
	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "node_id")
	protected int nodeId;

	/**
	 * Neither inserted nor updated, so setNodeLabel changes only the in-memory object and the
	 * stored label comes only from the database.
	 */
	@Basic(optional = true)
	@Column(name = "node_label", insertable = false, updatable = false)
	private String nodeLabel;

	@Basic(optional = true)
	@Column(name = "node_units")
	private String nodeUnits;

	/**
	 * Boxed so that a NULL column stays distinct from false.
	 */
	@Basic(optional = true)
	@Column(name = "node_alarm_status")
	private Boolean nodeAlarmStatus = null;

	/**
	 * Optional: a null column (no device) is kept as null and reads as 0 through the getter.
	 */
	@Basic(optional = true)
	@Column(name = "node_device_id")
	protected Integer nodeDeviceId;

	@Basic(optional = true)
	@Column(name = "node_type")
	private String nodeType;

	@Basic(optional = true)
	@Column(name = "node_sensor_number")
	private int nodeSensorNumber;

	/**
	 * Stored as the enum constant's name, so renaming a constant makes existing rows that hold the
	 * old name unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "node_sensor_type")
	private IOT_Enums.eNodeSensorType nodeSensorType;

	/**
	 * DISCOVERED is the default only for instances built in code; because the mapping is on
	 * fields, loading bypasses setNodeState, and a NULL column still leaves this field null.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "node_state")
	private IOT_Enums.eNodeState nodeState = IOT_Enums.eNodeState.DISCOVERED;

	@Column(name = "last_edited_by")
	private String lastEditedBy;

	@Column(name = "last_edited_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastEditedOn;

	@Column(name = "node_alarm_triggered_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date alarmTriggeredOn;

	@Column(name = "node_alarm_cleared_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date alarmClearedOn;

	@Column(name = "node_eval_lock_on_alarm")
	private Boolean evaluateLockOnAlarm;

	/**
	 * Boxed severity ids; a NULL column stays null rather than reading as 0.
	 */
	@Column(name = "node_alarm_severity_id")
	private Short nodeAlarmSeverity;

	@Column(name = "node_critical_alarm_severity_id")
	private Short nodeCriticalAlarmSevertiy;

	/**
	 * The next alarm status, severity and trigger time are kept in columns of their own, apart
	 * from the current alarm status, severity and trigger time.
	 */
	@Column(name = "node_next_alarm_status")
	private Boolean nodeNextAlarmStatus;

	@Column(name = "node_next_alarm_severity_id")
	private Short nodeNextAlarmSeverity;

	@Column(name = "node_next_triggered_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date nodeNextTriggeredOn;

	/**
	 * Not persisted, so it is false on every freshly loaded node and lasts only as long as this
	 * object.
	 */
	@Transient
	private boolean changed;

	@Transient
	private boolean linkedToLock;

	/**
	 * Inverse side of the relation, owned by the glamNode field of GlamSensorDiagnosticLink;
	 * because it is lazy, the list can only be read while the persistence session is open, and
	 * link rows whose node is missing are ignored rather than raising an error.
	 */
	@OneToMany(mappedBy = "glamNode", fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private List<GlamSensorDiagnosticLink> diagnosticLinks;

	@Override
	public Boolean getNodeAlarmStatus()
	{
		return nodeAlarmStatus;
	}

	@Override
	public void setNodeAlarmStatus(Boolean nodeAlarmStatus)
	{
		this.nodeAlarmStatus = nodeAlarmStatus;
	}

	/**
	 * Maps a NULL column to 0, so callers can't tell "no device" from a device whose id is 0.
	 */
	@Override
	public int getNodeDeviceId()
	{
		return nodeDeviceId == null ? 0 : nodeDeviceId;
	}

	/**
	 * Takes a primitive int, so once this is called the field can't go back to null, and 0 is
	 * stored as 0 rather than as NULL.
	 */
	@Override
	public void setNodeDeviceId(int nodeDeviceId)
	{
		this.nodeDeviceId = nodeDeviceId;
	}

	@Override
	public int getNodeId()
	{
		return nodeId;
	}

	@Override
	public void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}

	@Override
	public String getNodeLabel()
	{
		return nodeLabel;
	}

	@Override
	public void setNodeLabel(String nodeLabel)
	{
		this.nodeLabel = nodeLabel;
	}

	@Override
	public String getNodeUnits()
	{
		return nodeUnits;
	}

	@Override
	public void setNodeUnits(String nodeUnits)
	{
		this.nodeUnits = nodeUnits;
	}

	@Override
	public int getNodeSensorNumber()
	{
		return nodeSensorNumber;
	}

	@Override
	public void setNodeSensorNumber(int nodeSensorNumber)
	{
		this.nodeSensorNumber = nodeSensorNumber;
	}

	@Override
	public IOT_Enums.eNodeSensorType getNodeSensorType()
	{
		return nodeSensorType;
	}

	@Override
	public void setNodeSensorType(IOT_Enums.eNodeSensorType nodeSensorType)
	{
		this.nodeSensorType = nodeSensorType;
	}

	@Override
	public String getNodeType()
	{
		return nodeType;
	}

	@Override
	public void setNodeType(String nodeType)
	{
		this.nodeType = nodeType;
	}

	@Override
	public IOT_Enums.eNodeState getNodeState()
	{
		return nodeState;
	}

	/**
	 * Replaces null with DISCOVERED, so the field is never null after this setter runs.
	 */
	@Override
	public void setNodeState(IOT_Enums.eNodeState nodeState)
	{
		this.nodeState = (nodeState == null) ? IOT_Enums.eNodeState.DISCOVERED : nodeState;
	}

	public List<GlamSensorDiagnosticLink> getDiagnosticLinks()
	{
		return diagnosticLinks;
	}

	public void setDiagnosticLinks(List<GlamSensorDiagnosticLink> diagnosticLinks)
	{
		this.diagnosticLinks = diagnosticLinks;
	}

	public String getLastEditedBy()
	{
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy)
	{
		this.lastEditedBy = lastEditedBy;
	}

	public Date getLastEditedOn()
	{
		return lastEditedOn;
	}

	public void setLastEditedOn(Date lastEditedOn)
	{
		this.lastEditedOn = lastEditedOn;
	}

	@Override
	public Date getAlarmTriggeredOn()
	{
		return alarmTriggeredOn;
	}

	@Override
	public void setAlarmTriggeredOn(Date alarmTriggeredOn)
	{
		this.alarmTriggeredOn = alarmTriggeredOn;
	}

	@Override
	public Date getAlarmClearedOn()
	{
		return alarmClearedOn;
	}

	@Override
	public void setAlarmClearedOn(Date alarmClearedOn)
	{
		this.alarmClearedOn = alarmClearedOn;
	}

	@Override
	public Boolean getEvaluateLockOnAlarm()
	{
		return evaluateLockOnAlarm;
	}

	@Override
	public void setEvaluateLockOnAlarm(Boolean evaluateLockOnAlarm)
	{
		this.evaluateLockOnAlarm = evaluateLockOnAlarm;
	}

	@Override
	public Short getNodeAlarmSeverity()
	{
		return nodeAlarmSeverity;
	}

	@Override
	public void setNodeAlarmSeverity(Short nodeAlarmSeverity)
	{
		this.nodeAlarmSeverity = nodeAlarmSeverity;
	}

	@Override
	public Short getNodeCriticalAlarmSevertiy()
	{
		return nodeCriticalAlarmSevertiy;
	}

	@Override
	public void setNodeCriticalAlarmSevertiy(Short nodeCriticalAlarmSevertiy)
	{
		this.nodeCriticalAlarmSevertiy = nodeCriticalAlarmSevertiy;
	}

	@Override
	public Boolean getNodeNextAlarmStatus()
	{
		return nodeNextAlarmStatus;
	}

	@Override
	public void setNodeNextAlarmStatus(Boolean nodeNextAlarmStatus)
	{
		this.nodeNextAlarmStatus = nodeNextAlarmStatus;
	}

	@Override
	public Short getNodeNextAlarmSeverity()
	{
		return nodeNextAlarmSeverity;
	}

	@Override
	public void setNodeNextAlarmSeverity(Short nodeNextAlarmSeverity)
	{
		this.nodeNextAlarmSeverity = nodeNextAlarmSeverity;
	}

	@Override
	public Date getNodeNextTriggeredOn()
	{
		return nodeNextTriggeredOn;
	}

	@Override
	public void setNodeNextTriggeredOn(Date nodeNextTriggeredOn)
	{
		this.nodeNextTriggeredOn = nodeNextTriggeredOn;
	}

	/**
	 * The flag is in-memory only and is not written to any column.
	 */
	@Override
	@Transient
	public boolean isChanged()
	{
		return changed;
	}

	@Override
	@Transient
	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	@Override
	@Transient
	public boolean isLinkedToLock()
	{
		return linkedToLock;
	}

	@Override
	@Transient
	public void setLinkedToLock(boolean linkedToLock)
	{
		this.linkedToLock = linkedToLock;
	}

	/**
	 * Two objects are equal only when they are of the same concrete class and have the same
	 * nodeId. A Node and an instance of a subclass with the same id are therefore unequal, and two
	 * unsaved nodes that both have id 0 are equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}

		final Node node = (Node) o;

		return nodeId == node.nodeId;
	}

	/**
	 * Returns the id itself, which matches equals. Because the hash changes from 0 to the
	 * generated id when the node is persisted, an unsaved node placed in a hash-based set or map
	 * becomes unreachable after it is saved.
	 */
	@Override
	public int hashCode()
	{
		return nodeId;
	}
}
