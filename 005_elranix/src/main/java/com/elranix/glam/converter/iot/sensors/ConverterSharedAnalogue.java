package com.elranix.glam.converter.iot.sensors;

import com.elranix.glam.api.iot.sensors.SensorSharedAnalogue;
import com.elranix.glam.dbo.iot.sensors.SensorAnalogue;

/**
 * This class is responsible for converting the shared analogue fields from the
 * DBO to the relevant API model. Shared analogue are those fields that are used
 * across the analogue sensor types, such as voltage and temperature sensors.
 */

public class ConverterSharedAnalogue {

	/*
	 * This method is responsible for converting the sensor analogue fields found in
	 * the shared superclass and serve to all the sensor types.
	 * 
	 * @dbo, the DBO representation of the SensorAnalogue shared fields.
	 * 
	 * @sharedAnalogue, the sensor represented by the API.
	 * 
	 */

	public static void updateAPISharedAnalogue(SensorAnalogue dbo , SensorSharedAnalogue sharedAnalogue) {
		
		// Either argument being null makes this a no-op, so callers get no error and the alarm
		// fields keep their old values.
		if(sharedAnalogue == null || dbo == null) {
			return;
		}
		
		// Reference and band come from differently named DBO getters; the API names add the Alarm
		// prefix.
		sharedAnalogue.setAlarmMechanism(dbo.getAlarmMechanism());
		sharedAnalogue.setAlarmThresholdHigh(dbo.getAlarmThresholdHigh());
		sharedAnalogue.setAlarmThresholdLow(dbo.getAlarmThresholdLow());
		sharedAnalogue.setAlarmThresholdReference(dbo.getThresholdReference());
		sharedAnalogue.setAlarmThresholdBand(dbo.getThresholdBand());
	}

}
