package com.elranix.glam.converter.iot.sensors.trends;

import com.elranix.glam.converter.ConverterBase;
import com.elranix.glam.dbo.iot.sensors.trends.GlamNodeAccelerometerTrend;

/**
 * This class is responsible for converting the accelerometer sensor historical nodes into their 
 * relative forms , either API or DBO forms. Thus it behaves as a bridge between both forms.
 */

public class ConvterGlamNodeAcceleromterTrend extends ConverterBase<GlamNodeAccelerometerTrend , com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend> {

	
	/*
	 * Converts the API to their relevant accelerometer historical DBO 
	 * form.
	 * 
	 * @api , the historical sensor node accelerometer API which 
	 * is to be converted  to their DBO form.
	 *  
	 * @return , this method returns the actual converted DBO instance.
	 */
	
	
	@Override
	public GlamNodeAccelerometerTrend toDBOInstance(com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend api) {
		
		// Only the three axis readings and their shared timestamp are carried over; any other DBO
		// field stays at its default.
		GlamNodeAccelerometerTrend accelerometerTrendDbo = new GlamNodeAccelerometerTrend();
		
		accelerometerTrendDbo.setSensorXValue(api.getSensorXValue());
		
		accelerometerTrendDbo.setSensorYValue(api.getSensorYValue());
		
		accelerometerTrendDbo.setSensorZValue(api.getSensorZValue());
		
		accelerometerTrendDbo.setAccelerometerValueTimestamp(api.getAccelerometerValueTimestamp());
		
		return accelerometerTrendDbo;
	}
	
	
	/*
	 * Converts the DBO to their relevant historical accelerometer api form.
	 * 
	 * @dbo , the historical sensor node accelerometer DBO which is to be 
	 * converted  to their API form 
	 * 
	 * @return , this method returns the actual converted aPI instance.
	 */
	
	
	@Override
	public com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend toAPIInstance(GlamNodeAccelerometerTrend dbo, com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend base) {

		// With a non-null base, that same object is filled and returned instead of a new one.
		com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend accelerometerTrendApi = null;

		if (base == null) {
			accelerometerTrendApi = new com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend();

		} else {
			accelerometerTrendApi = base;
		}

		accelerometerTrendApi.setSensorXValue(dbo.getSensorXValue());

		accelerometerTrendApi.setSensorYValue(dbo.getSensorYValue());

		accelerometerTrendApi.setSensorZValue(dbo.getSensorZValue());

		accelerometerTrendApi.setAccelerometerValueTimestamp(dbo.getAccelerometerValueTimestamp());

		return accelerometerTrendApi;

	}
	
	
	/*
	 * This method is responsible for updating the given Glam Node AccelerometerTrend
	 * instance with the X, Y and Z values and their timestamp.
	 * 
	 * @api, the API accelerometer historical node to be used for the update.
	 * 
	 * @dbo, the DBO form of the API accelerometer historical node.
	 */
	
	
	@Override
	public void updateDBOIntance(com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend api,GlamNodeAccelerometerTrend dbo) {
		
		// All four fields are overwritten without null checks, so the stored trend always mirrors
		// the API, nulls included.
		dbo.setSensorXValue(api.getSensorXValue());
		
		dbo.setSensorYValue(api.getSensorYValue());
		
		dbo.setSensorZValue(api.getSensorZValue());
		
		// One timestamp covers all three axes, so the X, Y and Z values are treated as a single
		// sample.
		dbo.setAccelerometerValueTimestamp(api.getAccelerometerValueTimestamp());
	}
	
	
	
}
