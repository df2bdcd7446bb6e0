/*
 * Converts air-pressure readings between the API object and the shared analogue sensor record
 * through the ConverterBase hooks. The single pressure reading lives in the record's generic
 * sensor value field. toAPIInstance copies nine fields and then passes the record to
 * ConverterSharedAnalogue.updateAPISharedAnalogue for the shared analogue data. updateDBOIntance
 * overwrites the value and ids and changes the descriptive node fields only when the API supplies
 * a different non-null value.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorAirPressure;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

public class ConverterSensorAirPressure extends ConverterBase<SensorAnalogue, SensorAirPressure> {

    @Override
    public SensorAnalogue toDBOInstance(SensorAirPressure api) {
        // The pressure value and eight node fields are copied as they are, nulls included. No
        // shared analogue data is written from the API side.
        SensorAnalogue sensorAirPressureDbo = new SensorAnalogue();

        sensorAirPressureDbo.setSensorValue(api.getSensorAirPressureValue());
        sensorAirPressureDbo.setNodeId(api.getNodeId());
        sensorAirPressureDbo.setNodeLabel(api.getNodeLabel());
        sensorAirPressureDbo.setNodeUnits(api.getNodeUnits());
        sensorAirPressureDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorAirPressureDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorAirPressureDbo.setNodeType(api.getNodeType());
        sensorAirPressureDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorAirPressureDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorAirPressureDbo;
    }

    @Override
    public SensorAirPressure toAPIInstance(SensorAnalogue dbo, SensorAirPressure base) {
        SensorAirPressure sensorAirPressureApi = null;
        // A supplied base object is filled in place and returned. Otherwise a new one is created.
        if(base == null) {
            sensorAirPressureApi = new SensorAirPressure();
        } else {
            sensorAirPressureApi = base;
        }

        sensorAirPressureApi.setSensorAirPressureValue(dbo.getSensorValue());
        sensorAirPressureApi.setNodeId(dbo.getNodeId());
        sensorAirPressureApi.setNodeLabel(dbo.getNodeLabel());
        sensorAirPressureApi.setNodeUnits(dbo.getNodeUnits());
        sensorAirPressureApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        sensorAirPressureApi.setNodeDeviceId(dbo.getNodeDeviceId());
        sensorAirPressureApi.setNodeType(dbo.getNodeType());
        sensorAirPressureApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
        sensorAirPressureApi.setNodeSensorType(dbo.getNodeSensorType());

        // This runs after the direct copies. If it writes any of the same fields, its values
        // replace the ones set above.
        ConverterSharedAnalogue.updateAPISharedAnalogue(dbo, sensorAirPressureApi);

        return sensorAirPressureApi;
    }

    @Override
    public void updateDBOIntance(SensorAirPressure api, SensorAnalogue dbo){
        // The sensor value and node id are written outright, so a null from the API clears them.
        dbo.setSensorValue(api.getSensorAirPressureValue());
        dbo.setNodeId(api.getNodeId());

        // Label, units, alarm status, type and sensor type are written only when the API value is
        // non-null and differs from the stored one. A stored null takes any non-null API value,
        // and a null API value never clears a stored one.
        if (dbo.getNodeLabel() == null && api.getNodeLabel() != null) {
            dbo.setNodeLabel(api.getNodeLabel());
        } else if (dbo.getNodeLabel() != null && api.getNodeLabel() != null
            && !dbo.getNodeLabel().equals(api.getNodeLabel())) {
            dbo.setNodeLabel(api.getNodeLabel());
        }

        if (dbo.getNodeUnits() == null && api.getNodeUnits() != null) {
            dbo.setNodeUnits(api.getNodeUnits());
        } else if (dbo.getNodeUnits() != null && api.getNodeUnits() != null
            && !dbo.getNodeUnits().equals(api.getNodeUnits())) {
            dbo.setNodeUnits(api.getNodeUnits());
        }

        if (dbo.getNodeAlarmStatus() == null && api.getNodeAlarmStatus() != null) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        } else if (dbo.getNodeAlarmStatus() != null && api.getNodeAlarmStatus() != null
            && !dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus())) {
            dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        }

        // The device id is written outright, like the node id.
        dbo.setNodeDeviceId(api.getNodeDeviceId());

        if (dbo.getNodeType() == null && api.getNodeType() != null) {
            dbo.setNodeType(api.getNodeType());
        } else if (dbo.getNodeType() != null && api.getNodeType() != null
            && !dbo.getNodeType().equals(api.getNodeType())) {
            dbo.setNodeType(api.getNodeType());
        }

        // The sensor number is written outright, so it follows the API even when null.
        dbo.setNodeSensorNumber(api.getNodeSensorNumber());

        // The sensor type follows the same non-null, differs rule as the label.
        if (dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        } else if (dbo.getNodeSensorType() != null && api.getNodeSensorType() != null
            && !dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        }

        return;
    }
}
