package com.elranix.glam.converter.iot.sensors.trends;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.trends.GlamNodeSensorTrend;

/**
 * This class is responsible for converting the sensor historical nodes into
 * their relative forms , either API or DBO forms. Thus it behaves as a bridge
 * between both forms.
 */

public class ConverterGlamNodeSensorTrend
		extends ConverterBase<GlamNodeSensorTrend, com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend> {

	/*
	 * Converts the API to their relevant sensor historical DBO form.
	 * 
	 * @api , the historical sensor node API which is to be
	 * converted to their DBO form.
	 * 
	 * @return , this method returns the actual converted DBO instance.
	 */

	@Override
	public GlamNodeSensorTrend toDBOInstance(com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend api) {

		// Only the value and its timestamp are carried; a trend DBO made here has no other field
		// set.
		GlamNodeSensorTrend sensorTemperatureTrendDbo = new GlamNodeSensorTrend();

		sensorTemperatureTrendDbo.setSensorValue(api.getSensorValue());

		sensorTemperatureTrendDbo.setSensorValueTimestamp(api.getSensorValueTimestamp());

		return sensorTemperatureTrendDbo;

	}

	/*
	 * Converts the DBO to their relevant historical sensor api form.
	 * 
	 * @dbo , the historical sensor node DBO which is to be
	 * converted to their API form
	 * 
	 * @return , this method returns the actual converted aPI instance.
	 */

	@Override
	public com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend toAPIInstance(GlamNodeSensorTrend dbo,
			com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend base) {

		com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend sensorTrendApi = null;

		// A supplied base is reused and returned, so its value and timestamp are overwritten in
		// place.
		if (base == null) {
			sensorTrendApi = new com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend();

		} else {
			sensorTrendApi = base;
		}

		sensorTrendApi.setSensorValue(dbo.getSensorValue());

		sensorTrendApi.setSensorValueTimestamp(dbo.getSensorValueTimestamp());

		return sensorTrendApi;

	}

	/*
	 * This method is responsible for updating the given Glam Node SensorTrend
	 * instance with the sensor value and its timestamp.
	 * 
	 * @api, the API sensor historical node to be used for the update.
	 * 
	 * @dbo, the DBO form of the API sensor historical node.
	 */

	@Override
	public void updateDBOIntance(com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend api, GlamNodeSensorTrend dbo) {

		// Both fields are replaced unconditionally, so a null timestamp from the API clears the
		// stored one.
		dbo.setSensorValue(api.getSensorValue());

		dbo.setSensorValueTimestamp(api.getSensorValueTimestamp());

	}

}
