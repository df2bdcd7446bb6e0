package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorTemperature;
import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * This class is responsible for converting the Sensor temperatures into their
 * relative forms , either API or DBO forms. Thus it behaves as a bridge between
 * both forms.
 */

public class ConverterSensorTemperature extends ConverterBase<SensorAnalogue, SensorTemperature> {

	/*
	 * Converts the API to their relevant Sensor temperature DBO form.
	 * 
	 * @api , the sensor temperature API which is to be converted to their
	 * DBO form. It must be the sensor temperature type.
	 * 
	 * @return , this method returns the actual converted DBO instance.
	 */

	@Override
	public SensorAnalogue toDBOInstance(SensorTemperature api) {

		// The shared alarm fields (mechanism, thresholds, reference, band) are not copied here, so
		// a DBO built from the API carries none of them.
		SensorAnalogue sensorTemperatureDbo = new SensorAnalogue();

		// The temperature reading is stored in the generic analogue value column, so the DBO alone
		// does not say which sensor kind it came from.
		sensorTemperatureDbo.setSensorValue(api.getSensorTemperatureValue());

		sensorTemperatureDbo.setNodeId(api.getNodeId());

		sensorTemperatureDbo.setNodeLabel(api.getNodeLabel());

		sensorTemperatureDbo.setNodeUnits(api.getNodeUnits());

		sensorTemperatureDbo.setNodeAlarmStatus(api.getNodeAlarmStatus());

		sensorTemperatureDbo.setNodeDeviceId(api.getNodeDeviceId());

		sensorTemperatureDbo.setNodeType(api.getNodeType());

		sensorTemperatureDbo.setNodeSensorNumber(api.getNodeSensorNumber());

		sensorTemperatureDbo.setNodeSensorType(api.getNodeSensorType());

		return sensorTemperatureDbo;

	}


	/*
	 * Converts the DBO to their relevant Sensor temperature api form.
	 * 
	 * @dbo , the sensor temperature DBO which is to be converted to their
	 * API form. It must be the sensor temperature type.
	 * 
	 * @base, an existing API instance to fill in; a new one is created when null.
	 * 
	 * @return , this method returns the actual converted aPI instance.
	 */

	@Override
	public SensorTemperature toAPIInstance(SensorAnalogue dbo, SensorTemperature base) {

		// When base is given it is filled in place and returned, so the caller's object is changed
		// rather than copied.
		SensorTemperature sensorTemperatureApi = null;

		if (base == null) {
			sensorTemperatureApi = new SensorTemperature();

		} else {
			sensorTemperatureApi = base;
		}

		sensorTemperatureApi.setSensorTemperatureValue(dbo.getSensorValue());

		sensorTemperatureApi.setNodeId(dbo.getNodeId());

		sensorTemperatureApi.setNodeLabel(dbo.getNodeLabel());

		sensorTemperatureApi.setNodeUnits(dbo.getNodeUnits());

		sensorTemperatureApi.setNodeAlarmStatus(dbo.getNodeAlarmStatus());

		sensorTemperatureApi.setNodeDeviceId(dbo.getNodeDeviceId());

		sensorTemperatureApi.setNodeType(dbo.getNodeType());

		sensorTemperatureApi.setNodeSensorNumber(dbo.getNodeSensorNumber());

		sensorTemperatureApi.setNodeSensorType(dbo.getNodeSensorType());

		// Runs after the node fields so the shared alarm settings are added on top; it returns
		// early and changes nothing if either argument is null.
		ConverterSharedAnalogue.updateAPISharedAnalogue(dbo , sensorTemperatureApi);

		return sensorTemperatureApi;

	}



	/*
	 * This methodis responsible for update the given Sensor temperatures instance.
	 * The label, units, alarm status, type and sensor type are only overwritten
	 * when the API supplies a value.
	 * 
	 * @api, the sensor temperature API which is to be used to update the
	 * dbo instance.
	 * 
	 * @dbo, the sensor temperature DBO which is to be updated with the
	 * given api format.
	 * 
	 */

	@Override
	public void updateDBOIntance(SensorTemperature api, SensorAnalogue dbo) {

		// The reading and node id are always overwritten, even with null, unlike the guarded
		// fields below.
		dbo.setSensorValue(api.getSensorTemperatureValue());

		dbo.setNodeId(api.getNodeId());

		// A null from the API never clears the stored label; only a non-null, different value
		// replaces it.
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

		// Device id and sensor number are copied unconditionally, so a null or default from the
		// API replaces the stored value.
		dbo.setNodeDeviceId(api.getNodeDeviceId());

		if (dbo.getNodeType() == null && api.getNodeType() != null) {
			dbo.setNodeType(api.getNodeType());

		} else if (dbo.getNodeType() != null && api.getNodeType() != null) {

			if (!dbo.getNodeType().equals(api.getNodeType())) {
				dbo.setNodeType(api.getNodeType());
			}

		}

		dbo.setNodeSensorNumber(api.getNodeSensorNumber());

		// Same rule as the label: an absent sensor type in the API keeps the existing one.
		if (dbo.getNodeSensorType() == null && api.getNodeSensorType() != null) {
			dbo.setNodeSensorType(api.getNodeSensorType());

		} else if (dbo.getNodeSensorType() != null && api.getNodeSensorType() != null) {

			if (!dbo.getNodeSensorType().equals(api.getNodeSensorType())) {
				dbo.setNodeSensorType(api.getNodeSensorType());
			}

		}

	}

}
