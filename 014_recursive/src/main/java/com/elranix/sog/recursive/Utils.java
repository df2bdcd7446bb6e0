/*
 * Converts an hour and minute, or a Calendar's time of day, into decimal hours; 9:45 gives 9.75.
 */
package com.elranix.sog.recursive;

import java.util.Calendar;

public class Utils {

	public static float timespan( int h, int m) {
		return h + (m / Float.valueOf(60));
	}
	
	public static float timespan( Calendar calendar) {
		return timespan( calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
	}
	
}
