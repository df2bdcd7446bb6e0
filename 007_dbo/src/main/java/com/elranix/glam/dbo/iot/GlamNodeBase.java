/*
 * Maps a row of glam_node as an implementation of IGlamNode. It holds a sensor node's label,
 * units, device link, sensor number and type, and lifecycle state. It keeps two sets of alarm
 * fields: the current status, severity and trigger and clear times, and a separate next status,
 * severity and trigger time. Four lazy many-to-one links join node_id to glam_node_id in the
 * analogue, accelerometer, digital input and signal strength tables, and a lazy one-to-many list
 * holds diagnostic links. Two transient flags carry in-memory state that is never stored, and
 * equality rests on nodeId alone.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.iot.sensors.GlamSensorAccelerometerBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorAnalogueBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDInputBase;
import com.elranix.glam.dbo.iot.sensors.GlamSensorDiagnosticLink;
import com.elranix.glam.dbo.iot.sensors.GlamSensorSignalStrengthBase;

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
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * The persistent class for the glam_node database table.
 */
@Entity
@Table(name = "glam_node")
public class GlamNodeBase implements Serializable, IGlamNode {

	private static final long serialVersionUID = 20180211L;

	@Id
	@Basic(optional = false)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "node_id")
	protected int nodeId;

	@Basic(optional = true)
	@Column(name = "node_label")
	private String nodeLabel;

	@Basic(optional = true)
	@Column(name = "node_units")
	private String nodeUnits;

	/**
	 * This is a tri-state value: null is distinct from false, and a new object starts as null.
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

	/**
	 * A primitive int, so a node whose number was never set holds 0.
	 */
	@Basic(optional = true)
	@Column(name = "node_sensor_number")
	private int nodeSensorNumber;

	/**
	 * Stored by constant name, so renaming a constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "node_sensor_type")
	private IOT_Enums.eNodeSensorType nodeSensorType;

	/**
	 * New nodes start as DISCOVERED.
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
	private Date    alarmTriggeredOn;
	
	@Column(name = "node_alarm_cleared_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date    alarmClearedOn;
	
	@Column(name = "node_eval_lock_on_alarm")
	private Boolean evaluateLockOnAlarm;

	/**
	 * Current severity and critical severity are kept as raw Short ids, not as relations to a
	 * severity entity.
	 */
	@Column(name = "node_alarm_severity_id")
	private Short nodeAlarmSeverity;

	@Column(name = "node_critical_alarm_severity_id")
	private Short nodeCriticalAlarmSevertiy;

	/**
	 * The next-alarm status, severity and trigger time are stored apart from the current alarm
	 * fields. Nothing in this class copies values from one set to the other; callers move them.
	 */
	@Column(name = "node_next_alarm_status")
	private Boolean nodeNextAlarmStatus;

	@Column(name = "node_next_alarm_severity_id")
	private Short nodeNextAlarmSeverity;

	@Column(name = "node_next_triggered_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date nodeNextTriggeredOn;

	/**
	 * This field is never written to or read from the table. It is false on every freshly loaded
	 * node and must be set again after a reload.
	 */
	@Transient
	private boolean changed;

	/**
	 * Also not stored, so it starts false on a new or reloaded node.
	 */
	@Transient
	private boolean linkedToLock = false;

	/**
	 * This link shares the node_id column with the primary key, so it is neither inserted nor
	 * updated. Assigning a different sensor object changes no column. With NotFound IGNORE, a node
	 * that has no matching sensor row yields null instead of an exception. The next three links
	 * follow the same pattern.
	 */
	@JoinColumn(name = "node_id", referencedColumnName = "glam_node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamSensorAnalogueBase analogue;

	@JoinColumn(name = "node_id", referencedColumnName = "glam_node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamSensorAccelerometerBase accelerometer;

	@JoinColumn(name = "node_id", referencedColumnName = "glam_node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamSensorDInputBase digtalInput;

	@JoinColumn(name = "node_id", referencedColumnName = "glam_node_id", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private GlamSensorSignalStrengthBase signalStrength;

	/**
	 * The glamNode field of GlamSensorDiagnosticLink owns this relation, so only changes made on
	 * that side are stored. On a new object the list is null until set.
	 */
	@OneToMany(mappedBy = "glamNode", fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	private List<GlamSensorDiagnosticLink> diagnosticLinks;


	@Override
	public Boolean getNodeAlarmStatus() {
		return nodeAlarmStatus;
	}

	@Override
	public void setNodeAlarmStatus(Boolean nodeAlarmStatus) {
		this.nodeAlarmStatus = nodeAlarmStatus;
	}

	@Override
	public int getNodeDeviceId() {
		// A node with no device reads as 0, so this getter cannot tell a missing device apart from
		// device id 0. Loading uses the field directly, so a null column stays null here.
		return nodeDeviceId == null ? 0 : nodeDeviceId;
	}

	@Override
	public void setNodeDeviceId(int nodeDeviceId) {
		// This always stores a boxed value, so after a call here the field is never null again.
		this.nodeDeviceId = nodeDeviceId;
	}

	@Override
	public int getNodeId() {
		return nodeId;
	}

	@Override
	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	public String getNodeLabel() {
		return nodeLabel;
	}

	@Override
	public void setNodeLabel(String nodeLabel) {
		this.nodeLabel = nodeLabel;
	}

	@Override
	public String getNodeUnits() {
		return nodeUnits;
	}

	@Override
	public void setNodeUnits(String nodeUnits) {
		this.nodeUnits = nodeUnits;
	}

	@Override
	public int getNodeSensorNumber() {
		return nodeSensorNumber;
	}

	@Override
	public void setNodeSensorNumber(int nodeSensorNumber) {
		this.nodeSensorNumber = nodeSensorNumber;
	}

	@Override
	public IOT_Enums.eNodeSensorType getNodeSensorType() {
		return nodeSensorType;
	}

	@Override
	public void setNodeSensorType(IOT_Enums.eNodeSensorType nodeSensorType) {
		this.nodeSensorType = nodeSensorType;
	}

	@Override
	public String getNodeType() {
		return nodeType;
	}

	@Override
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	@Override
	public IOT_Enums.eNodeState getNodeState() {
		return nodeState;
	}

	@Override
	public void setNodeState(IOT_Enums.eNodeState nodeState) {
		// Null falls back to DISCOVERED, so nothing set through here leaves the state null. A null
		// read from the column is still kept, because loading bypasses this setter.
		this.nodeState = nodeState == null ? IOT_Enums.eNodeState.DISCOVERED : nodeState;
	}

	public List<GlamSensorDiagnosticLink> getDiagnosticLinks() {
		return diagnosticLinks;
	}

	public void setDiagnosticLinks(List<GlamSensorDiagnosticLink> diagnosticLinks) {
		this.diagnosticLinks = diagnosticLinks;
	}

	public String getLastEditedBy() {
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy) {
		this.lastEditedBy = lastEditedBy;
	}

	public Date getLastEditedOn() {
		return lastEditedOn;
	}

	public void setLastEditedOn(Date lastEditedOn) {
		this.lastEditedOn = lastEditedOn;
	}

	@Override
	public Date getAlarmTriggeredOn()            { return alarmTriggeredOn; }

	@Override
	public void setAlarmTriggeredOn(Date alarmTriggeredOn) { this.alarmTriggeredOn = alarmTriggeredOn; }

	@Override
	public Date getAlarmClearedOn()            { return alarmClearedOn; }

	@Override
	public void setAlarmClearedOn(Date alarmClearedOn) { this.alarmClearedOn = alarmClearedOn; }
	
	@Override
	public Boolean getEvaluateLockOnAlarm()            { return evaluateLockOnAlarm; }

	@Override
	public void setEvaluateLockOnAlarm(Boolean evaluateLockOnAlarm) { this.evaluateLockOnAlarm = evaluateLockOnAlarm; }

	@Override
	public Short getNodeAlarmSeverity() { return nodeAlarmSeverity; }

	@Override
	public void setNodeAlarmSeverity(Short nodeAlarmSeverity) { this.nodeAlarmSeverity = nodeAlarmSeverity; }

	@Override
	public Short getNodeCriticalAlarmSevertiy() { return nodeCriticalAlarmSevertiy; }

	@Override
	public void setNodeCriticalAlarmSevertiy(Short nodeCriticalAlarmSevertiy) { this.nodeCriticalAlarmSevertiy = nodeCriticalAlarmSevertiy; }

	@Override
	public Boolean getNodeNextAlarmStatus() { return nodeNextAlarmStatus; }

	@Override
	public void setNodeNextAlarmStatus(Boolean nodeNextAlarmStatus) { this.nodeNextAlarmStatus = nodeNextAlarmStatus; }

	@Override
	public Short getNodeNextAlarmSeverity() { return nodeNextAlarmSeverity; }

	@Override
	public void setNodeNextAlarmSeverity(Short nodeNextAlarmSeverity) { this.nodeNextAlarmSeverity = nodeNextAlarmSeverity; }

	@Override
	public Date getNodeNextTriggeredOn() { return nodeNextTriggeredOn; }

	@Override
	public void setNodeNextTriggeredOn(Date nodeNextTriggeredOn) { this.nodeNextTriggeredOn = nodeNextTriggeredOn; }

	public GlamSensorAnalogueBase getAnalogue() {
		return analogue;
	}

	public void setAnalogue(GlamSensorAnalogueBase analogue) {
		this.analogue = analogue;
	}

	public GlamSensorAccelerometerBase getAccelerometer() {
		return accelerometer;
	}

	public void setAccelerometer(GlamSensorAccelerometerBase accelerometer) {
		this.accelerometer = accelerometer;
	}

	public GlamSensorDInputBase getDigtalInput() {
		return digtalInput;
	}

	public void setDigtalInput(GlamSensorDInputBase digtalInput) {
		this.digtalInput = digtalInput;
	}

    public GlamSensorSignalStrengthBase getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(GlamSensorSignalStrengthBase signalStrength) {
        this.signalStrength = signalStrength;
    }

	@Override
	@Transient
	public boolean isChanged() {
		return changed;
	}

	@Override
	@Transient
	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	@Override
	@Transient
	public boolean isLinkedToLock() {
		return linkedToLock;
	}

	@Override
	@Transient
	public void setLinkedToLock(boolean linkedToLock) {
		this.linkedToLock = linkedToLock;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Hibernate lazy proxies are generated subclasses. Because of the getClass check, a proxy
		// and a loaded instance of the same node compare unequal.
		if (o == null || getClass() != o.getClass()) return false;
		GlamNodeBase glamNodeBase = (GlamNodeBase) o;
		return nodeId == glamNodeBase.nodeId;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps the hash consistent with equals because both use only
		// nodeId.
		return nodeId;
	}
}
