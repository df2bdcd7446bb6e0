/*
 * Maps a BatteryTrend reading to a new telemetry database object, copying id, level and type, and
 * turning createdOn, read as seconds since the epoch, into a Date.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.dbo.GlamAccessObjectTelemetry;

import java.util.Date;

public class BatteryTrendConverter {

	public static GlamAccessObjectTelemetry toDbo(BatteryTrend batteryTrend) {
		final GlamAccessObjectTelemetry glamAccessObjectTelemetry = new GlamAccessObjectTelemetry();

		glamAccessObjectTelemetry.setAccessObjectId(batteryTrend.getAccessObjectId());
		glamAccessObjectTelemetry.setBatteryLevel(batteryTrend.getValue());
		glamAccessObjectTelemetry.setTelemetryType(batteryTrend.getType());
		// The 1000L factor makes the product long milliseconds, e.g. 1,600,000,000 s becomes
		// 1,600,000,000,000 ms.
		glamAccessObjectTelemetry.setLastChangedOn(new Date(batteryTrend.getCreatedOn().intValue() * 1000L));

		return glamAccessObjectTelemetry;
	}
}
