/*
 * Maps each glam_node row to a read view joined to its device. The node_device_id column is mapped
 * twice: once as a plain nullable number and once as the many-to-one link, and only the number can
 * be written. Readers get 0 for a node with no device. A node whose device row is missing loads
 * with a null device instead of failing.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Read view of a node (glam_node) together with its device, for the full node list; the device
 * in turn gives the lock or asset it is fitted to.
 */
@Entity
@Table(name = "glam_node")
public class FullNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * node_id is the primary key, and no generator is declared, so Hibernate only sets it on load.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "node_id")
    private int nodeId;
    @Column(name = "node_label")
    private String nodeLabel;
    @Column(name = "node_units")
    private String nodeUnits;
    /**
     * A Boolean wrapper, so a row with no alarm status loads as null rather than false.
     */
    @Column(name = "node_alarm_status")
    private Boolean nodeAlarmStatus;
    /**
     * Kept as Integer so that a null node_device_id column can load; getNodeDeviceId turns that
     * null into 0.
     */
    @Column(name = "node_device_id")
    private Integer nodeDeviceId;
    @Column(name = "node_type")
    private String nodeType;
    /**
     * A primitive int, so the column must hold a number for the row to load.
     */
    @Column(name = "node_sensor_number")
    private int nodeSensorNumber;
    /**
     * Stored as the enum constant's name, so a renamed constant no longer matches existing rows.
     */
    @Column(name = "node_sensor_type")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eNodeSensorType nodeSensorType;
    @Column(name = "node_state")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eNodeState nodeState;
    @Column(name = "node_alarm_triggered_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alarmTriggeredOn;
    /**
     * Shares node_device_id with nodeDeviceId. Because insertable and updatable are false, writes
     * go through the number only. NotFound IGNORE gives a null device when the id names no row.
     */
    @JoinColumn(name = "node_device_id", referencedColumnName = "device_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private Device nodeDevice;

    public FullNode() {
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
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
     * A null column reads as 0; for example, a node inserted without node_device_id reports device
     * 0.
     */
    public int getNodeDeviceId() {
        return nodeDeviceId == null ? 0 : nodeDeviceId;
    }

    /**
     * Takes an int, so through this setter the column always receives a number, 0 included.
     */
    public void setNodeDeviceId(int nodeDeviceId) {
        this.nodeDeviceId = nodeDeviceId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeSensorNumber() {
        return nodeSensorNumber;
    }

    public void setNodeSensorNumber(int nodeSensorNumber) {
        this.nodeSensorNumber = nodeSensorNumber;
    }

    public IOT_Enums.eNodeSensorType getNodeSensorType() {
        return nodeSensorType;
    }

    public void setNodeSensorType(IOT_Enums.eNodeSensorType nodeSensorType) {
        this.nodeSensorType = nodeSensorType;
    }

    public IOT_Enums.eNodeState getNodeState() {
        return nodeState;
    }

    public void setNodeState(IOT_Enums.eNodeState nodeState) {
        this.nodeState = nodeState;
    }

    public Date getAlarmTriggeredOn() {
        return alarmTriggeredOn;
    }

    public void setAlarmTriggeredOn(Date alarmTriggeredOn) {
        this.alarmTriggeredOn = alarmTriggeredOn;
    }

    public Device getNodeDevice() {
        return nodeDevice;
    }

    /**
     * The link is read-only in the mapping, so setting a device here does not change
     * node_device_id on save; use setNodeDeviceId for that.
     */
    public void setNodeDevice(Device nodeDevice) {
        this.nodeDevice = nodeDevice;
    }

}
