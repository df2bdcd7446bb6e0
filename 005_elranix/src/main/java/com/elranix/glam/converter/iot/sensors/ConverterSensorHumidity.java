/*
 * Converts a humidity sensor between its API form and the shared SensorAnalogue database row,
 * storing the humidity reading in the row's generic sensor value. Create builds a new row, read
 * fills a new or caller-supplied API object, and update merges into an existing row. Unlike the
 * distance converter, the read path does not copy alarm thresholds itself and leaves the rest to
 * ConverterSharedAnalogue.updateAPISharedAnalogue.
 */
package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorHumidity;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

public class ConverterSensorHumidity extends ConverterBase<SensorAnalogue, SensorHumidity> {

	@Override
	public SensorAnalogue toDBOInstance(SensorHumidity api) {
		// No alarm thresholds are set, so a new row keeps whatever SensorAnalogue starts with for
		// them.
		SensorAnalogue sensorHumidityDbo = new  SensorAnalogue();

		sensorHumidityDbo.setSensorValue(api.getSensorHumidityValue());
		
		sensorHumidityDbo.setNodeId(api.getNodeId());
		sensorHumidityDbo.setNodeLabel(api.getNodeLabel());
		sensorHumidityDbo.setNodeUnits(api.getNodeUnits());
		sensorHumidityDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
		sensorHumidityDbo.setNodeDeviceId(api.getNodeDeviceId());
		sensorHumidityDbo.setNodeType(api.getNodeType());
		sensorHumidityDbo.setNodeSensorNumber(api.getNodeSensorNumber());
		sensorHumidityDbo.setNodeSensorType(api.getNodeSensorType());
		
		return sensorHumidityDbo;
	}

	@Override
	public SensorHumidity toAPIInstance(SensorAnalogue dbo, SensorHumidity base) {
		SensorHumidity sensorHumidityApi = null;
		
		// A non-null base is filled in place and returned, so the caller's object is changed, and
		// any field not set below keeps its earlier value.
		if(base == null) {
			sensorHumidityApi = new SensorHumidity();
		}
		else {
			sensorHumidityApi = base;
		}
		
		sensorHumidityApi.setSensorHumidityValue(dbo.getSensorValue());
		
		sensorHumidityApi.setNodeId(dbo.getNodeId());
		sensorHumidityApi.setNodeLabel(dbo.getNodeLabel());
		sensorHumidityApi.setNodeUnits(dbo.getNodeUnits());
		sensorHumidityApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());
		sensorHumidityApi.setNodeDeviceId(dbo.getNodeDeviceId());
		sensorHumidityApi.setNodeType(dbo.getNodeType());
		sensorHumidityApi.setNodeSensorNumber(dbo.getNodeSensorNumber());
		sensorHumidityApi.setNodeSensorType(dbo.getNodeSensorType());
				
		// Runs after every explicit copy, so any field the helper writes overrides the value set
		// above.
		ConverterSharedAnalogue.updateAPISharedAnalogue(dbo, sensorHumidityApi);
		
		return sensorHumidityApi;
	}

	@Override
	public void updateDBOIntance(SensorHumidity api, SensorAnalogue dbo) {
		// The reading, node id, device id and sensor number are always overwritten, even with
		// null, while label, units, alarm status, type and sensor type change only when the API
		// value is non-null.
		dbo.setSensorValue(api.getSensorHumidityValue());
		
		dbo.setNodeId(api.getNodeId());
		// The two branches amount to "set when the API value is non-null", and the equals test
		// only skips rewriting an identical value. For example, stored units "%" with API units of
		// null stay "%".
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
