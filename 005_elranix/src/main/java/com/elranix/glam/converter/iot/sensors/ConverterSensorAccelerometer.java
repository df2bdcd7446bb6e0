/*
 * Converts accelerometer readings between the stored record and the API object through the
 * ConverterBase hooks. toDBOInstance and toAPIInstance copy the same fourteen fields in opposite
 * directions: three axis values, three flat values and eight node fields. updateDBOIntance writes
 * onto an existing record. It overwrites some fields outright and changes the descriptive node
 * fields only when the API supplies a different non-null value.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAccelerometer;

public class ConverterSensorAccelerometer extends ConverterBase<SensorAccelerometer, com.elranix.glam.api.iot.sensors.SensorAccelerometer> {

    @Override
    public SensorAccelerometer toDBOInstance(com.elranix.glam.api.iot.sensors.SensorAccelerometer api) {
        // Fields map one to one, with the API getters' accelerometer prefix dropped on the record
        // side, as in getSensorAccelerometerXValue to setSensorXValue. Nulls are copied as they
        // are.
        SensorAccelerometer sensorAccelerometerDbo = new SensorAccelerometer();

        sensorAccelerometerDbo.setSensorXValue(api.getSensorAccelerometerXValue());
        sensorAccelerometerDbo.setSensorYValue(api.getSensorAccelerometerYValue());
        sensorAccelerometerDbo.setSensorZValue(api.getSensorAccelerometerZValue());
        sensorAccelerometerDbo.setSensorXFlatValue(api.getSensorAccelerometerXFlatValue());
        sensorAccelerometerDbo.setSensorYFlatValue(api.getSensorAccelerometerYFlatValue());
        sensorAccelerometerDbo.setSensorZFlatValue(api.getSensorAccelerometerZFlatValue());
        sensorAccelerometerDbo.setNodeId(api.getNodeId());
        sensorAccelerometerDbo.setNodeLabel(api.getNodeLabel());
        sensorAccelerometerDbo.setNodeUnits(api.getNodeUnits());
        sensorAccelerometerDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorAccelerometerDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorAccelerometerDbo.setNodeType(api.getNodeType());
        sensorAccelerometerDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorAccelerometerDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorAccelerometerDbo;
    }

    @Override
    public com.elranix.glam.api.iot.sensors.SensorAccelerometer toAPIInstance(SensorAccelerometer dbo, com.elranix.glam.api.iot.sensors.SensorAccelerometer base) {
        com.elranix.glam.api.iot.sensors.SensorAccelerometer sensorAccelerometerApi = null;
        // A supplied base object is filled in place and returned. Otherwise a new API object is
        // created.
        if(base == null) {
            sensorAccelerometerApi = new com.elranix.glam.api.iot.sensors.SensorAccelerometer();
        } else {
            sensorAccelerometerApi = base;
        }
        
        sensorAccelerometerApi.setSensorAccelerometerXValue(dbo.getSensorXValue());
        sensorAccelerometerApi.setSensorAccelerometerYValue(dbo.getSensorYValue());
        sensorAccelerometerApi.setSensorAccelerometerZValue(dbo.getSensorZValue());
        sensorAccelerometerApi.setSensorAccelerometerXFlatValue(dbo.getSensorXFlatValue());
        sensorAccelerometerApi.setSensorAccelerometerYFlatValue(dbo.getSensorYFlatValue());
        sensorAccelerometerApi.setSensorAccelerometerZFlatValue(dbo.getSensorZFlatValue());
        // The eight node fields follow the axis values. Every one is copied even when null, so a
        // reused base loses its earlier values.
        sensorAccelerometerApi.setNodeId(dbo.getNodeId());
        sensorAccelerometerApi.setNodeLabel(dbo.getNodeLabel());
        sensorAccelerometerApi.setNodeUnits(dbo.getNodeUnits());
        sensorAccelerometerApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        sensorAccelerometerApi.setNodeDeviceId(dbo.getNodeDeviceId());
        sensorAccelerometerApi.setNodeType(dbo.getNodeType());
        sensorAccelerometerApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
        sensorAccelerometerApi.setNodeSensorType(dbo.getNodeSensorType());

        return sensorAccelerometerApi;
    }

    @Override
    public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorAccelerometer api, SensorAccelerometer dbo) {
        // The axis values, node id, node device id and sensor number are written outright, so a
        // null from the API clears them. The three flat values are not written here, so the record
        // keeps the flat values it already had.
        dbo.setSensorXValue(api.getSensorAccelerometerXValue());
        dbo.setSensorYValue(api.getSensorAccelerometerYValue());
        dbo.setSensorZValue(api.getSensorAccelerometerZValue());
        dbo.setNodeId(api.getNodeId());
        
        // Label, units, alarm status, type and sensor type share one pattern. A stored null is
        // replaced by any non-null API value. A stored value is replaced only by a non-null API
        // value that is not equal to it. For example, a stored label X with API label Y becomes Y,
        // but with API label null it stays X. The equals call is reached only when the stored
        // value is non-null.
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

        // The device id is written outright between the guarded fields, like the node id.
        dbo.setNodeDeviceId(api.getNodeDeviceId());
        
        if (dbo.getNodeType() == null && api.getNodeType() != null) {
            dbo.setNodeType(api.getNodeType());
        } else if (dbo.getNodeType() != null && api.getNodeType() != null
            && !dbo.getNodeType().equals(api.getNodeType())) {
            dbo.setNodeType(api.getNodeType());
        }

        // The sensor number is also written outright, so it follows the API even when null.
        dbo.setNodeSensorNumber(api.getNodeSensorNumber());

        // The sensor type is the last guarded field and follows the same non-null, differs rule as
        // the label.
        if (dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        } else if (dbo.getNodeSensorType() != null && api.getNodeSensorType() != null
            && !dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        }

        return;
    }

}
