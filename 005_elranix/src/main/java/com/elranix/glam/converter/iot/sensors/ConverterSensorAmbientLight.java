/*
 * Maps ambient-light readings between the API model SensorAmbientLight and the generic analogue
 * DBO SensorAnalogue, so the stored record keeps the reading in its shared sensorValue field.
 * toDBOInstance builds a fresh record. toAPIInstance fills a caller-supplied or new API object and
 * then passes it to ConverterSharedAnalogue. updateDBOIntance merges an incoming API object into
 * an existing record. The methods hold no state between calls, and each one dereferences both of
 * its arguments without a null check.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorAmbientLight;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * Sensor ambient light converter
 *
 */
public class ConverterSensorAmbientLight extends ConverterBase<SensorAnalogue, SensorAmbientLight> {
    /**
    * Converts the API model to a new DBO object
    *
    * @param api The API model to convert
    */
    @Override
    public SensorAnalogue toDBOInstance(SensorAmbientLight api) {
        // Only the reading and the eight node fields are copied, and nulls are copied as they are;
        // every other field of the new record keeps whatever the SensorAnalogue constructor gives
        // it.
        SensorAnalogue sensorAmbientLightDbo = new SensorAnalogue();
        sensorAmbientLightDbo.setSensorValue(api.getSensorAmbientLightValue());
        sensorAmbientLightDbo.setNodeId(api.getNodeId());
        sensorAmbientLightDbo.setNodeLabel(api.getNodeLabel());
        sensorAmbientLightDbo.setNodeUnits(api.getNodeUnits());
        sensorAmbientLightDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorAmbientLightDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorAmbientLightDbo.setNodeType(api.getNodeType());
        sensorAmbientLightDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorAmbientLightDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorAmbientLightDbo;
    }

    /**
     * Converts the DBO object to an API model
     *
     * @param dbo DBO object to convert
     * @param base API model to populate, or null to create a new one
     */
    @Override
    public SensorAmbientLight toAPIInstance(SensorAnalogue dbo, SensorAmbientLight base) {
        // Reusing base lets a caller fill an object it already holds; its fields that are not set
        // below keep their earlier values, and the same instance is returned.
        SensorAmbientLight sensorAmbientLightApi = null;
        if (base == null) {
            sensorAmbientLightApi = new SensorAmbientLight();
        } else {
            sensorAmbientLightApi = base;
        }

        // The light-specific value comes from the generic sensorValue field, the reverse of the
        // mapping in toDBOInstance.
        sensorAmbientLightApi.setSensorAmbientLightValue(dbo.getSensorValue());
        sensorAmbientLightApi.setNodeId(dbo.getNodeId());
        sensorAmbientLightApi.setNodeLabel(dbo.getNodeLabel());
        sensorAmbientLightApi.setNodeUnits(dbo.getNodeUnits());
        sensorAmbientLightApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        sensorAmbientLightApi.setNodeDeviceId(dbo.getNodeDeviceId());
        sensorAmbientLightApi.setNodeType(dbo.getNodeType());
        sensorAmbientLightApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
        sensorAmbientLightApi.setNodeSensorType(dbo.getNodeSensorType());

        // Populate the common class
        ConverterSharedAnalogue.updateAPISharedAnalogue(dbo, sensorAmbientLightApi);

        return sensorAmbientLightApi;
    }

    /**
     * Updates the DBO object from the API model
     *
     * @param api API model to read from
     * @param dbo DBO object to update
     */
    @Override
    public void updateDBOIntance(SensorAmbientLight api, SensorAnalogue dbo) {
        // Update the DBO properties
        dbo.setSensorValue(api.getSensorAmbientLightValue());
        
        // Like the reading above, node id, device id and sensor number are always overwritten, so
        // a null in the API model clears them on the record.
        dbo.setNodeId(api.getNodeId());
        // The two tests together change the label only when the API carries a non-null value:
        // record "Hall" with API null stays "Hall", API "Lobby" makes it "Lobby", and an equal
        // value skips the setter.
        if((dbo.getNodeLabel() == null) && (api.getNodeLabel() != null)) {
            dbo.setNodeLabel(api.getNodeLabel());
        } else if((dbo.getNodeLabel() != null) && (api.getNodeLabel() != null) && (!dbo.getNodeLabel().equals(api.getNodeLabel()))) {
            dbo.setNodeLabel(api.getNodeLabel());
        }

        // Units, alarm status, node type and sensor type follow the same keep-on-null rule as the
        // label, so a partial API object cannot blank them.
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
