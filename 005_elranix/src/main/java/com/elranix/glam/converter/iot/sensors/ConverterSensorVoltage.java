package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorVoltage;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * This class is responsible for converting the Sensor voltages into their
 * relative forms , either API or DBO forms. Thus it behaves as a bridge between
 * both forms.
 */

public class ConverterSensorVoltage extends ConverterBase<SensorAnalogue, SensorVoltage> {

	/*
	 * Converts the API to their relevant Sensor Voltage DBO form.
	 * 
	 * @api , the sensor voltage API which is to be converted to their DBO
	 * form. It must be the sensor voltage type.
	 * 
	 * @return , this method returns the actual converted DBO instance.
	 */

	@Override
	public SensorAnalogue toDBOInstance(SensorVoltage api) {

		SensorAnalogue sensorVoltageDbo = new SensorAnalogue();

		// The voltage reading shares the single analogue value field with temperature sensors.
		sensorVoltageDbo.setSensorValue(api.getSensorVoltageValue());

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

	/*
	 * Converts the DBO to their relevant Sensor Voltage api form.
	 * 
	 * @dbo , the sensor voltage DBO which is to be converted to their API
	 * form. It must be the sensor voltage type.
	 * 
	 * @base, an existing API instance to fill in; a new one is created when null.
	 * 
	 * @return , this method returns the actual converted aPI instance.
	 */

	@Override
	public SensorVoltage toAPIInstance(SensorAnalogue dbo, SensorVoltage base) {

		// Returns base itself when supplied, so repeated calls on one base overwrite its earlier
		// values.
		SensorVoltage api = null;

		if (base == null) {
			api = new SensorVoltage();

		} else {
			api = base;
		}

		api.setSensorVoltageValue(dbo.getSensorValue());

		api.setNodeId(dbo.getNodeId());

		api.setNodeLabel(dbo.getNodeLabel());

		api.setNodeUnits(dbo.getNodeUnits());

		api.setNodeAlarmStatus(dbo.getNodeAlarmStatus());

		api.setNodeDeviceId(dbo.getNodeDeviceId());

		api.setNodeType(dbo.getNodeType());

		api.setNodeSensorNumber(dbo.getNodeSensorNumber());

		api.setNodeSensorType(dbo.getNodeSensorType());

		// Must follow the node fields; it fills only the alarm settings and skips silently when
		// dbo or api is null.
		ConverterSharedAnalogue.updateAPISharedAnalogue(dbo , api);

		return api;

	}

	/*
	 * This methodis responsible for update the given Sensor Voltage instance. The
	 * label, units, alarm status, type and sensor type are only overwritten when
	 * the API supplies a value.
	 * 
	 * @api, the sensor voltage API which is to be used to update the dbo
	 * instance.
	 * 
	 * @dbo, the sensor voltage DBO which is to be updated with the given api
	 * format.
	 * 
	 */

	@Override
	public void updateDBOIntance(SensorVoltage api, SensorAnalogue dbo) {

		// Value and node id are replaced unconditionally, so a null reading from the API is
		// written to the DBO.
		dbo.setSensorValue(api.getSensorVoltageValue());

		dbo.setNodeId(api.getNodeId());

		// Null from the API leaves the stored label; the equals check only avoids a redundant set
		// when both match.
		if (dbo.getNodeLabel() == null && api.getNodeLabel() != null) {
			dbo.setNodeLabel(api.getNodeLabel());

		} else if (dbo.getNodeLabel() != null && api.getNodeLabel() != null) {

			if (!dbo.getNodeLabel().equals(api.getNodeLabel())) {
				dbo.setNodeLabel(api.getNodeLabel());
			}

		}

		if (dbo.getNodeUnits() == null && api.getNodeUnits() != null) {
			dbo.setNodeUnits(api.getNodeUnits());

		} else if (dbo.getNodeUnits() != null && api.getNodeUnits() != null) {

			if (!dbo.getNodeUnits().equals(api.getNodeUnits())) {
				dbo.setNodeUnits(api.getNodeUnits());
			}

		}

		if (dbo.getNodeAlarmStatus() == null && api.getNodeAlarmStatus() != null) {
			dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());

		} else if (dbo.getNodeAlarmStatus() != null && api.getNodeAlarmStatus() != null) {

			if (!dbo.getNodeAlarmStatus().equals(api.getNodeAlarmStatus())) {
				dbo.setNodeAlarmStatus(api.getNodeAlarmStatus());
			}

		}

		// Copied without a null guard, unlike label, units, alarm status, type and sensor type.
		dbo.setNodeDeviceId(api.getNodeDeviceId());

		if (dbo.getNodeType() == null && api.getNodeType() != null) {
			dbo.setNodeType(api.getNodeType());

		} else if (dbo.getNodeType() != null && api.getNodeType() != null) {

			if (!dbo.getNodeType().equals(api.getNodeType())) {
				dbo.setNodeType(api.getNodeType());
			}

		}

		dbo.setNodeSensorNumber(api.getNodeSensorNumber());

		if (dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
			dbo.setNodeSensorType(api.getNodeSensorType());

		} else if (dbo.getNodeSensorType() != null && api.getNodeSensorType() != null) {

			if (!dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
				dbo.setNodeSensorType(api.getNodeSensorType());
			}

		}

	}
}
