/*
 * Maps the API SensorAnalogue model to and from the DBO of the same simple name; the code tells
 * the two apart by writing the API type fully qualified. It builds a new record from an API
 * object, fills an API object from a record and passes it to ConverterSharedAnalogue, and merges
 * API changes into a stored record. Unlike the light and current converters, it also carries the
 * low and high alarm thresholds, but only from record to API.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * Sensor analogue converter
 *
 */
public class ConverterSensorAnalogue extends ConverterBase<SensorAnalogue, com.elranix.glam.api.iot.sensors.SensorAnalogue> {
    /**
    * Converts the API model to a new DBO object
    *
    * @param api The API model to convert
    */
    @Override
    public SensorAnalogue toDBOInstance(com.elranix.glam.api.iot.sensors.SensorAnalogue api) {
        // The DBO here is the imported dbo type, and the API reading goes into its generic
        // sensorValue field; thresholds are left as the constructor sets them.
        SensorAnalogue sensorAnalogueDbo = new SensorAnalogue();
        sensorAnalogueDbo.setSensorValue(api.getSensorAnalogueValue());
        sensorAnalogueDbo.setNodeId(api.getNodeId());
        sensorAnalogueDbo.setNodeLabel(api.getNodeLabel());
        sensorAnalogueDbo.setNodeUnits(api.getNodeUnits());
        sensorAnalogueDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorAnalogueDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorAnalogueDbo.setNodeType(api.getNodeType());
        sensorAnalogueDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorAnalogueDbo.setNodeSensorType(api.getNodeSensorType());
        return sensorAnalogueDbo;
    }

    /**
     * Converts the DBO object to an API model
     *
     * @param dbo DBO object to convert
     * @param baseApi API model to populate, or null to create a new one
     */
    @Override
    public com.elranix.glam.api.iot.sensors.SensorAnalogue toAPIInstance(SensorAnalogue dbo, com.elranix.glam.api.iot.sensors.SensorAnalogue baseApi) {
        // When baseApi is given, it is filled in place and returned, so its fields that are not
        // set below keep their earlier values.
        com.elranix.glam.api.iot.sensors.SensorAnalogue api = null;
        if (baseApi == null) {
            api = new com.elranix.glam.api.iot.sensors.SensorAnalogue();
        } else {
            api = baseApi;
        }
        api.setSensorAnalogueValue(dbo.getSensorValue());
        api.setNodeId(dbo.getNodeId());
        api.setNodeLabel(dbo.getNodeLabel());
        api.setNodeUnits(dbo.getNodeUnits());
        api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        api.setNodeDeviceId(dbo.getNodeDeviceId());
        api.setNodeType(dbo.getNodeType());
        api.setNodeSensorNumber(dbo.getNodeSensorNumber());
        api.setNodeSensorType(dbo.getNodeSensorType());
        // Thresholds are read from the record here, but neither toDBOInstance nor updateDBOIntance
        // writes them, so in this class they only move from DBO to API.
        api.setAlarmThresholdLow(dbo.getAlarmThresholdLow());
        api.setAlarmThresholdHigh(dbo.getAlarmThresholdHigh());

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
    public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorAnalogue api, SensorAnalogue dbo) {
        // Update the DBO properties
        dbo.setSensorValue(api.getSensorAnalogueValue());
        
        // Reading, node id, device id and sensor number are copied even when null. The guarded
        // fields below change only for a non-null API value.
        dbo.setNodeId(api.getNodeId());

        // The setter is skipped when the API label is null or equal to the stored one, so a
        // partial API object leaves the existing label in place.
        if((dbo.getNodeLabel() == null) && (api.getNodeLabel() != null)) {
            dbo.setNodeLabel(api.getNodeLabel());
        } else if((dbo.getNodeLabel() != null) && (api.getNodeLabel() != null) && (!dbo.getNodeLabel().equals(api.getNodeLabel()))) {
            dbo.setNodeLabel(api.getNodeLabel());
        }

        // For example, stored units "V" with API units null keep "V", API "mV" replaces them, and
        // API "V" matches, so no setter runs.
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

        // Sensor type uses the same rule, so this method never sets it to null.
        if((dbo.getNodeSensorType() == null) && (api.getNodeSensorType() != null)) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        } else if((dbo.getNodeSensorType() != null) && (api.getNodeSensorType() != null) && (!dbo.getNodeSensorType().equals(api.getNodeSensorType()))) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        }
    }
}
