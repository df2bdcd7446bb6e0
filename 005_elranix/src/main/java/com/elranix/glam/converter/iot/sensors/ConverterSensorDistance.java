/*
 * Converts a distance sensor between its API form and the shared SensorAnalogue database row,
 * storing the distance reading in the row's generic sensor value. It offers three paths: build a
 * fresh row, fill an API object that is either new or supplied by the caller, and merge API values
 * into an existing row. The read path also copies the low and high alarm thresholds and then calls
 * ConverterSharedAnalogue, but the create and update paths never write thresholds.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorDistance;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

public class ConverterSensorDistance extends ConverterBase<SensorAnalogue, SensorDistance> {

	@Override
	public SensorAnalogue toDBOInstance(SensorDistance api) {
		// Alarm thresholds are not copied, so a new row keeps whatever SensorAnalogue starts with
		// for them.
		SensorAnalogue sensorAnalogueDbo = new SensorAnalogue();

		sensorAnalogueDbo.setSensorValue(api.getSensorDistanceValue());
		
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

	@Override
	public SensorDistance toAPIInstance(SensorAnalogue dbo, SensorDistance base) {
		SensorDistance api = null;
		
		// A non-null base is filled in place and returned, so the caller's object is changed
		// rather than copied, and any field not set below keeps its earlier value.
		if(base == null) {
			api = new SensorDistance();
		}
		else {
			api = base;
		}
		
		api.setSensorDistanceValue(dbo.getSensorValue());
		
		api.setNodeId(dbo.getNodeId());
		api.setNodeLabel(dbo.getNodeLabel());
		api.setNodeUnits(dbo.getNodeUnits());
		api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
		api.setNodeDeviceId(dbo.getNodeDeviceId());
		api.setNodeType(dbo.getNodeType());
		api.setNodeSensorNumber(dbo.getNodeSensorNumber());
		api.setNodeSensorType(dbo.getNodeSensorType());
		
		api.setAlarmThresholdLow(dbo.getAlarmThresholdLow());
		api.setAlarmThresholdHigh(dbo.getAlarmThresholdHigh());
		// Called last, after every field above is copied, so any field the helper writes overrides
		// the value set here.
		ConverterSharedAnalogue.updateAPISharedAnalogue(dbo, api);
		
		return api;
	}

	@Override
	public void updateDBOIntance(SensorDistance api, SensorAnalogue dbo) {
		// The reading, node id, device id and sensor number are always overwritten, even with
		// null, while label, units, alarm status, type and sensor type change only when the API
		// value is non-null.
		dbo.setSensorValue(api.getSensorDistanceValue());
		
		dbo.setNodeId(api.getNodeId());
		// Taken together, the two branches mean "set when the API value is non-null", and the
		// equals test only skips rewriting an identical value. For example, a stored label "tank"
		// with an API label of null stays "tank", while an API label of "well" replaces it.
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
		if(dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
		else if(dbo.getNodeSensorType() != null && api.getNodeSensorType() != null  && !dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
			dbo.setNodeSensorType(api.getNodeSensorType());
		}
		
	}

}
