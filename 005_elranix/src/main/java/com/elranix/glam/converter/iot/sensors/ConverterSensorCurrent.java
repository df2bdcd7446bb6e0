/*
 * Converts current readings between the API model SensorCurrent and the shared analogue DBO
 * SensorAnalogue. The reading is stored in the record's generic sensorValue field and restored
 * into the current-specific API field. toDBOInstance makes a new record, toAPIInstance fills a
 * given or new API object and finishes with ConverterSharedAnalogue, and updateDBOIntance merges
 * an incoming model into a stored record. No fields are kept between calls, and both arguments of
 * each method are dereferenced without checks.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorCurrent;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * Sensor current converter
 *
 */
public class ConverterSensorCurrent extends ConverterBase<SensorAnalogue, SensorCurrent> {
    /**
    * Converts the API model to a new DBO object
    *
    * @param api The API model to convert
    */
    @Override
    public SensorAnalogue toDBOInstance(SensorCurrent api) {
        // Each call builds a new record; updateDBOIntance is the path that changes an existing
        // record while keeping its stored descriptive fields when the API sends null.
        SensorAnalogue sensorCurrentDbo = new SensorAnalogue();
        sensorCurrentDbo.setSensorValue(api.getSensorCurrentValue());
        sensorCurrentDbo.setNodeId(api.getNodeId());
        sensorCurrentDbo.setNodeLabel(api.getNodeLabel());
        sensorCurrentDbo.setNodeUnits(api.getNodeUnits());
        sensorCurrentDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorCurrentDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorCurrentDbo.setNodeType(api.getNodeType());
        sensorCurrentDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorCurrentDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorCurrentDbo;
    }

    /**
     * Converts the DBO object to an API model
     *
     * @param dbo DBO object to convert
     * @param base API model to populate, or null to create a new one
     */
    @Override
    public SensorCurrent toAPIInstance(SensorAnalogue dbo, SensorCurrent base) {
        SensorCurrent api = null;
        if (base == null) {
            api = new SensorCurrent();
        } else {
            api = base;
        }

        // The reading goes from the generic field back to the current-specific setter, and the
        // node fields copy one-to-one in the same order as toDBOInstance.
        api.setSensorCurrentValue(dbo.getSensorValue());
        api.setNodeId(dbo.getNodeId());
        api.setNodeLabel(dbo.getNodeLabel());
        api.setNodeUnits(dbo.getNodeUnits());
        api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        api.setNodeDeviceId(dbo.getNodeDeviceId());
        api.setNodeType(dbo.getNodeType());
        api.setNodeSensorNumber(dbo.getNodeSensorNumber());
        api.setNodeSensorType(dbo.getNodeSensorType());

        // Populate the common class
        ConverterSharedAnalogue.updateAPISharedAnalogue(dbo, api);

        return api;
    }

    /**
     * Updates the DBO object from the API model
     *
     * @param api API model to read from
     * @param dbo DBO object to update
     */
    @Override
    public void updateDBOIntance(SensorCurrent api, SensorAnalogue dbo) {
        // Update the DBO properties
        dbo.setSensorValue(api.getSensorCurrentValue());

        // Node id is always overwritten, as is the reading above, so a null API value clears them
        // on the record.
        dbo.setNodeId(api.getNodeId());

        // A non-null API label that differs from the stored one is written. A null leaves the
        // stored label as it is, and an equal one skips the setter.
        if((dbo.getNodeLabel() == null) && (api.getNodeLabel() != null)) {
            dbo.setNodeLabel(api.getNodeLabel());
        } else if((dbo.getNodeLabel() != null) && (api.getNodeLabel() != null) && (!dbo.getNodeLabel().equals(api.getNodeLabel()))) {
            dbo.setNodeLabel(api.getNodeLabel());
        }

        if((dbo.getNodeUnits() == null) && (api.getNodeUnits() != null)) {
            dbo.setNodeUnits(api.getNodeUnits());
        } else if((dbo.getNodeUnits() != null) && (api.getNodeUnits() != null) && (!dbo.getNodeUnits().equals(api.getNodeUnits()))) {
            dbo.setNodeUnits(api.getNodeUnits());
        }

        // Alarm status follows the same rule: a stored value A with API null keeps A, and a
        // different non-null API value B replaces it.
        if((dbo.getNodeAlarmStatus() == null) && (api.getNodeAlarmStatus() != null)) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        } else if((dbo.getNodeAlarmStatus() != null) && (api.getNodeAlarmStatus() != null) && (!dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus()))) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        }

        // Device id, and sensor number below, are copied unconditionally, unlike the guarded
        // fields around them.
        dbo.setNodeDeviceId(api.getNodeDeviceId());

        if((dbo.getNodeType() == null) && (api.getNodeType() != null)) {
            dbo.setNodeType(api.getNodeType());
        } else if((dbo.getNodeType() != null) && (api.getNodeType() != null) && (!dbo.getNodeType().equals(api.getNodeType()))) {
            dbo.setNodeType(api.getNodeType());
        }

        dbo.setNodeSensorNumber(api.getNodeSensorNumber());

        if((dbo.getNodeSensorType() == null) && (api.getNodeSensorType() != null)) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        } else if((dbo.getNodeSensorType() != null) && (api.getNodeSensorType() != null) && (!dbo.getNodeSensorType().equals(api.getNodeSensorType()))) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        }
    }
}
