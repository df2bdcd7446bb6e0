/*
 * Converts digital-input sensors between the API and DBO types that are both named SensorDInput;
 * the API type is written fully qualified. The bit state maps to the record's sensorBitState, the
 * node fields copy one-to-one, and the record's cleared state moves only toward the API. Unlike
 * the analogue converters, toAPIInstance makes no ConverterSharedAnalogue call. updateDBOIntance
 * guards the bit state with the same keep-on-null rule it uses for the label and other descriptive
 * fields.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorDInput;

/**
 * Sensor DI converter
 *
 */
public class ConverterSensorDInput extends ConverterBase<SensorDInput, com.elranix.glam.api.iot.sensors.SensorDInput> {
    /**
    * Converts the API model to a new DBO object
    *
    * @param api The API model to convert
    */
    @Override
    public SensorDInput toDBOInstance(com.elranix.glam.api.iot.sensors.SensorDInput api) {
        // Cleared state is not set here, so a new record holds whatever the SensorDInput
        // constructor leaves in that field.
        SensorDInput sensorDInputDbo = new SensorDInput();
        sensorDInputDbo.setSensorBitState(api.getSensorDInputBitState());
        sensorDInputDbo.setNodeId(api.getNodeId());
        sensorDInputDbo.setNodeLabel(api.getNodeLabel());
        sensorDInputDbo.setNodeUnits(api.getNodeUnits());
        sensorDInputDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorDInputDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorDInputDbo.setNodeType(api.getNodeType());
        sensorDInputDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorDInputDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorDInputDbo;
    }

    /**
     * Converts the DBO object to an API model
     *
     * @param dbo DBO object to convert
     * @param baseApi API model to populate, or null to create a new one
     */
    @Override
    public com.elranix.glam.api.iot.sensors.SensorDInput toAPIInstance(SensorDInput dbo, com.elranix.glam.api.iot.sensors.SensorDInput baseApi) {
        // A supplied baseApi is filled in place and returned, and it keeps its earlier values in
        // any field this method does not set.
        com.elranix.glam.api.iot.sensors.SensorDInput sensorDInputApi = null;
        if (baseApi == null) {
            sensorDInputApi = new com.elranix.glam.api.iot.sensors.SensorDInput();
        } else {
            sensorDInputApi = baseApi;
        }

        sensorDInputApi.setSensorDInputBitState(dbo.getSensorBitState());
        sensorDInputApi.setNodeId(dbo.getNodeId());
        sensorDInputApi.setNodeLabel(dbo.getNodeLabel());
        sensorDInputApi.setNodeUnits(dbo.getNodeUnits());
        sensorDInputApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        sensorDInputApi.setNodeDeviceId(dbo.getNodeDeviceId());
        sensorDInputApi.setNodeType(dbo.getNodeType());
        sensorDInputApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
        sensorDInputApi.setNodeSensorType(dbo.getNodeSensorType());
        // Cleared state flows only from record to API; neither of the other methods in this class
        // reads it from the API model.
        sensorDInputApi.setSensorDInputClearState(dbo.getClearedState());

        return sensorDInputApi;
    }

    /**
     * Updates the DBO object from the API model
     *
     * @param api API model to read from
     * @param dbo DBO object to update
     */
    @Override
    public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorDInput api, SensorDInput dbo) {
        // Update the DBO properties
        if((dbo.getSensorBitState() == null) && (api.getSensorDInputBitState() != null)) {
            // Bit state changes only for a non-null API value: a stored state S with API null
            // keeps S, a different non-null API state replaces it, and an equal one skips the
            // setter.
            dbo.setSensorBitState(api.getSensorDInputBitState());
        } else if((dbo.getSensorBitState() != null) && (api.getSensorDInputBitState() != null) && (!dbo.getSensorBitState().equals(api.getSensorDInputBitState()))) {
            dbo.setSensorBitState(api.getSensorDInputBitState());
        }

        // Node id, device id and sensor number are overwritten even with null, so an update that
        // omits them clears them on the record.
        dbo.setNodeId(api.getNodeId());

        // Label, units, alarm status, node type and sensor type keep their stored values when the
        // API sends null, using the same two-branch test as the bit state.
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

        if((dbo.getNodeAlarmStatus() == null) && (api.getNodeAlarmStatus() != null)) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        } else if((dbo.getNodeAlarmStatus() != null) && (api.getNodeAlarmStatus() != null) && (!dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus()))) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        }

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
