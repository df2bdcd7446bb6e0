/*
 * Converts a signal-strength sensor between its API form and the database SensorSignalStrength.
 * Both types carry a generic sensor value plus high, low and reference alarm thresholds. Create
 * and read copy all three thresholds directly, and read does not call the shared analogue helper
 * the analogue converters use. Update always overwrites the reading, but it writes a threshold
 * only when the API supplies one, so no threshold can be cleared to null through that path.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorSignalStrength;

public class ConverterSensorSignalStrength extends ConverterBase<SensorSignalStrength, com.elranix.glam.api.iot.sensors.SensorSignalStrength> {

	@Override
	public SensorSignalStrength toDBOInstance(com.elranix.glam.api.iot.sensors.SensorSignalStrength api) {
		// All three thresholds are copied as given, nulls included, so a new row can start with no
		// thresholds.
		SensorSignalStrength sensorVoltageDbo = new  SensorSignalStrength();
		
		sensorVoltageDbo.setSensorValue(api.getSensorValue());
		sensorVoltageDbo.setAlarmThresholdHigh(api.getAlarmThresholdHigh());
		sensorVoltageDbo.setAlarmThresholdLow(api.getAlarmThresholdLow());
		sensorVoltageDbo.setAlarmThresholdReference(api.getAlarmThresholdReference());
		
		sensorVoltageDbo.setNodeId(api.getNodeId());
		sensorVoltageDbo.setNodeLabel(api.getNodeLabel());
		sensorVoltageDbo.setNodeUnits(api.getNodeUnits());
		sensorVoltageDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		sensorVoltageDbo.setNodeDeviceId(api.getNodeDeviceId());
		sensorVoltageDbo.setNodeType(api.getNodeType());
		sensorVoltageDbo.setNodeSensorNumber(api.getNodeSensorNumber());
		sensorVoltageDbo.setNodeSensorType(api.getNodeSensorType());
		
		return sensorVoltageDbo;
	}

	@Override
	public com.elranix.glam.api.iot.sensors.SensorSignalStrength toAPIInstance(SensorSignalStrength dbo, com.elranix.glam.api.iot.sensors.SensorSignalStrength base) {
		com.elranix.glam.api.iot.sensors.SensorSignalStrength api = null;
		
		// A non-null base is filled in place and returned; the caller's object is changed rather
		// than copied.
		if(base == null) {
			api = new com.elranix.glam.api.iot.sensors.SensorSignalStrength();
		}
		else {
			api = base;
		}
		
		api.setSensorValue(dbo.getSensorValue());
		api.setAlarmThresholdHigh(dbo.getAlarmThresholdHigh());
		api.setAlarmThresholdLow(dbo.getAlarmThresholdLow());
		api.setAlarmThresholdReference(dbo.getAlarmThresholdReference());
		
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

	@Override
	public void updateDBOIntance(com.elranix.glam.api.iot.sensors.SensorSignalStrength api, SensorSignalStrength dbo) {
		
		// The reading is written unconditionally, unlike the thresholds that follow.
		dbo.setSensorValue(api.getSensorValue());
		
		// A null threshold means "no change". For example, a stored high threshold of 80 stays 80
		// when the API sends null, and becomes 75 when the API sends 75.
		if(api.getAlarmThresholdHigh() != null) {
			dbo.setAlarmThresholdHigh(api.getAlarmThresholdHigh());
		}
		
		if(api.getAlarmThresholdLow() != null) {
			dbo.setAlarmThresholdLow(api.getAlarmThresholdLow());
		}
		
		if(api.getAlarmThresholdReference() != null) {
			dbo.setAlarmThresholdReference(api.getAlarmThresholdReference());
		}
		
		// Node id, device id and sensor number are overwritten even with null, while the guarded
		// fields below change only when the API value is non-null.
		dbo.setNodeId(api.getNodeId());
		// The two branches amount to "set when the API value is non-null", and the equals test
		// only skips rewriting an identical value.
		if(dbo.getNodeLabel() == null && api.getNodeLabel() != null) {
			dbo.setNodeLabel(api.getNodeLabel());
		}
		else if(dbo.getNodeLabel() != null && api.getNodeLabel() != null  && !dbo.getNodeLabel().equals(api.getNodeLabel())) {
			dbo.setNodeLabel(api.getNodeLabel());
		}
		
		if(dbo.getNodeUnits() == null && api.getNodeUnits() != null) {
			dbo.setNodeUnits(api.getNodeUnits());
		}
		else if(dbo.getNodeUnits() != null && api.getNodeUnits() != null  && !dbo.getNodeUnits().equals(api.getNodeUnits())) {
			dbo.setNodeUnits(api.getNodeUnits());
		}
		
		if(dbo.getNodeAlarmStatus() == null && api.getNodeAlarmStatus() != null) {
			dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		}
		else if(dbo.getNodeAlarmStatus() != null && api.getNodeAlarmStatus() != null  && !dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus())) {
			dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		}
		
		dbo.setNodeDeviceId(api.getNodeDeviceId());
		if(dbo.getNodeType() == null && api.getNodeType() != null) {
			dbo.setNodeType(api.getNodeType());
		}
		else if(dbo.getNodeType() != null && api.getNodeType() != null  && !dbo.getNodeType().equals(api.getNodeType())) {
			dbo.setNodeType(api.getNodeType());
		}
		
		dbo.setNodeSensorNumber(api.getNodeSensorNumber());
		// The same non-null rule applies to sensor type, so a null from the API leaves the stored
		// type in place.
		if(dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
		else if(dbo.getNodeSensorType() != null && api.getNodeSensorType() != null  && !dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
	}
	
}
