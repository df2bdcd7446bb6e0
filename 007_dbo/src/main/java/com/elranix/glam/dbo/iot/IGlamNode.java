/*
 * Defines the accessor contract for a sensor node: its id and device link, label and units, sensor
 * number and type, lifecycle state, and current and next alarm fields. It also declares two flags
 * that are kept only in memory. GlamNodeBase implements it and maps most of these properties to
 * columns of glam_node.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.util.Date;

import javax.persistence.Transient;

public interface IGlamNode {

    Boolean getNodeAlarmStatus();

    void setNodeAlarmStatus(Boolean nodeAlarmStatus);

    /**
     * Returns a primitive int, so an implementation must pick a value for a node without a device;
     * GlamNodeBase returns 0.
     */
    int getNodeDeviceId();

    void setNodeDeviceId(int nodeDeviceId);

    int getNodeId();

    void setNodeId(int nodeId);

    String getNodeLabel();

    void setNodeLabel(String nodeLabel);

    String getNodeUnits();

    void setNodeUnits(String nodeUnits);

    int getNodeSensorNumber();

    void setNodeSensorNumber(int nodeSensorNumber);

    IOT_Enums.eNodeSensorType getNodeSensorType();

    void setNodeSensorType(IOT_Enums.eNodeSensorType nodeSensorType);

    String getNodeType();

    void setNodeType(String nodeType);

    IOT_Enums.eNodeState getNodeState();

    /**
     * GlamNodeBase replaces a null argument with DISCOVERED.
     */
    void setNodeState(IOT_Enums.eNodeState nodeState);

    Date getAlarmTriggeredOn();

    void setAlarmTriggeredOn(Date alarmTriggeredOn);

    Date getAlarmClearedOn();

    void setAlarmClearedOn(Date alarmClearedOn);

    Boolean getEvaluateLockOnAlarm();

    void setEvaluateLockOnAlarm(Boolean evaluateLockOnAlarm);

    Short getNodeAlarmSeverity();

    void setNodeAlarmSeverity(Short nodeAlarmSeverity);

    Short getNodeCriticalAlarmSevertiy();

    void setNodeCriticalAlarmSevertiy(Short nodeCriticalAlarmSevertiy);

    Boolean getNodeNextAlarmStatus();

    void setNodeNextAlarmStatus(Boolean nodeNextAlarmStatus);

    Short getNodeNextAlarmSeverity();

    void setNodeNextAlarmSeverity(Short nodeNextAlarmSeverity);

    Date getNodeNextTriggeredOn();

    void setNodeNextTriggeredOn(Date nodeNextTriggeredOn);

    /**
     * Neither this flag nor linkedToLock is stored. In GlamNodeBase both live in transient fields,
     * which reset to false whenever a node is reloaded.
     */
    @Transient
    boolean isChanged() ;

    @Transient
    void setChanged(boolean changed) ;

    @Transient
    boolean isLinkedToLock() ;

    @Transient
    void setLinkedToLock(boolean linkedToLock);

}
