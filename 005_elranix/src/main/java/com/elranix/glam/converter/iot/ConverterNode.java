package com.elranix.glam.converter.iot;

import com.elranix.glam.api.iot.Node;
import com.elranix.glam.converter.ConverterBase;

/**
 * Maps a device node (sensor) record to its API form. Nodes are created from the sensor
 * converters, so toDBOInstance builds nothing and returns null; an update copies only the fields a
 * user edits: label, units and whether an alarm evaluates the lock.
 */
public class ConverterNode extends ConverterBase<com.elranix.glam.dbo.iot.Node, Node> {

    @Override
    public com.elranix.glam.dbo.iot.Node toDBOInstance(Node api) {
        return null;
    }

    @Override
    public Node toAPIInstance(com.elranix.glam.dbo.iot.Node dbo, Node base) {
        Node api = base == null ? new Node() : base;

        api.setNodeId(dbo.getNodeId());
        api.setNodeLabel(dbo.getNodeLabel());
        api.setNodeUnits(dbo.getNodeUnits());
        api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        api.setNodeDeviceId(dbo.getNodeDeviceId());
        api.setNodeType(dbo.getNodeType());
        api.setNodeSensorNumber(dbo.getNodeSensorNumber());
        api.setNodeSensorType(dbo.getNodeSensorType());
        api.setState(dbo.getNodeState());
        api.setEvaluateLockOnAlarm(dbo.getEvaluateLockOnAlarm());
        // Seconds since the epoch, set only while an alarm is on record.
        if (dbo.getAlarmTriggeredOn() != null) {
            api.setNodeAlarmSince((int) (dbo.getAlarmTriggeredOn().getTime() / 1000));
        }

        return api;
    }

    @Override
    public void updateDBOIntance(Node api, com.elranix.glam.dbo.iot.Node dbo) {
        // A null from the API leaves the stored value as it is.
        if (api.getNodeLabel() != null) {
            dbo.setNodeLabel(api.getNodeLabel());
        }
        if (api.getNodeUnits() != null) {
            dbo.setNodeUnits(api.getNodeUnits());
        }
        if (api.getEvaluateLockOnAlarm() != null) {
            dbo.setEvaluateLockOnAlarm(api.getEvaluateLockOnAlarm());
        }
    }
}
