/*
 * Converts diagnostic sensors between the API and DBO SensorDiagnostic types, mapping the API
 * fault value to the record's faultDetected field along with the usual node fields. toDBOInstance
 * builds a new record, toAPIInstance fills a given or new API object, and updateDBOIntance merges
 * changes into a stored record. toAPIInstance here has no ConverterSharedAnalogue step, so the
 * returned object holds only the fields set in this class plus whatever baseApi already had.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorDiagnostic;

/**
 * Sensor diagnostic converter
 *
 */
public class ConverterSensorDiagnostic extends ConverterBase<SensorDiagnostic, com.elranix.glam.api.iot.sensors.SensorDiagnostic> {
    /**
    * Converts the API model to a new DBO object
    *
    * @param api The API model to convert
    */
    @Override
    public SensorDiagnostic toDBOInstance(com.elranix.glam.api.iot.sensors.SensorDiagnostic api) {
        // The fault value is the only diagnostic-specific field, and it is copied as it is,
        // including null.
        SensorDiagnostic sensorDiagnosticDbo = new SensorDiagnostic();
        sensorDiagnosticDbo.setFaultDetected(api.getFault());
        sensorDiagnosticDbo.setNodeId(api.getNodeId());
        sensorDiagnosticDbo.setNodeLabel(api.getNodeLabel());
        sensorDiagnosticDbo.setNodeUnits(api.getNodeUnits());
        sensorDiagnosticDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
        sensorDiagnosticDbo.setNodeDeviceId(api.getNodeDeviceId());
        sensorDiagnosticDbo.setNodeType(api.getNodeType());
        sensorDiagnosticDbo.setNodeSensorNumber(api.getNodeSensorNumber());
        sensorDiagnosticDbo.setNodeSensorType(api.getNodeSensorType());

        return sensorDiagnosticDbo;
    }

    /**
     * Converts the DBO object to an API model
     *
     * @param dbo DBO object to convert
     * @param baseApi API model to populate, or null to create a new one
     */
    @Override
    public com.elranix.glam.api.iot.sensors.SensorDiagnostic toAPIInstance(SensorDiagnostic dbo, com.elranix.glam.api.iot.sensors.SensorDiagnostic baseApi) {
        // Reusing baseApi means that fields not written below keep their previous values in the
        // returned object.
        com.elranix.glam.api.iot.sensors.SensorDiagnostic api = null;
        if (baseApi == null) {
            api = new com.elranix.glam.api.iot.sensors.SensorDiagnostic();
        } else {
            api = baseApi;
        }

        // Fault is read from faultDetected; this is the one mapping whose names differ between the
        // two types.
        api.setFault(dbo.getFaultDetected());
        api.setNodeId(dbo.getNodeId());
        api.setNodeLabel(dbo.getNodeLabel());
        api.setNodeUnits(dbo.getNodeUnits());
        api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
        api.setNodeDeviceId(dbo.getNodeDeviceId());
        api.setNodeType(dbo.getNodeType());
        api.setNodeSensorNumber(dbo.getNodeSensorNumber());
        api.setNodeSensorType(dbo.getNodeSensorType());

        return api;
    }

    /**
     * Updates the DBO object from the API model
     *
     * @param api API model to read from
     * @param dbo DBO object to update
     */
    @Override
    public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorDiagnostic api, SensorDiagnostic dbo) {
        // Update the DBO properties
        if((dbo.getFaultDetected() == null) && (api.getFault() != null)) {
            // The fault changes only when the API value is non-null and differs, so an update
            // without a fault leaves the stored one in place: stored F with API null keeps F.
            dbo.setFaultDetected(api.getFault());
        } else if((dbo.getFaultDetected() != null) && (api.getFault() != null) && (!dbo.getFaultDetected().equals(api.getFault()))) {
            dbo.setFaultDetected(api.getFault());
        }

        // Node id is always replaced, null included, as are device id and sensor number further
        // down.
        dbo.setNodeId(api.getNodeId());

        // The label uses the same keep-on-null merge as the fault above, and so do units, alarm
        // status, node type and sensor type.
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

        // Sensor number, like node id and device id, is copied without a null check.
        dbo.setNodeSensorNumber(api.getNodeSensorNumber());

        if((dbo.getNodeSensorType() == null) && (api.getNodeSensorType() != null)) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        } else if((dbo.getNodeSensorType() != null) && (api.getNodeSensorType() != null) && (!dbo.getNodeSensorType().equals(api.getNodeSensorType()))) {
            dbo.setNodeSensorType(api.getNodeSensorType());
        }
    }
}
