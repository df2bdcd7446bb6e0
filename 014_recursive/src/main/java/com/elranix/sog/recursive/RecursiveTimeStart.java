/*
 * Window start bound: a Calendar passes only when it is strictly after the start time on its own
 * day.
 */
package com.elranix.sog.recursive;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveTimeStart extends RecursiveTime {

	private static final Logger logger = LoggerFactory.getLogger(RecursiveTimeStart.class);
	
	@Override
	public boolean isValid( Calendar date) {
		
		// The seconds and milliseconds come from the date itself, so with start 8:00 any time
		// within 08:00 fails and 08:01:00 passes.
		Calendar recursiveCalendar = (Calendar)date.clone();
		recursiveCalendar.set(Calendar.HOUR_OF_DAY, hour);
		recursiveCalendar.set(Calendar.MINUTE, minute);
		
		// must be after the setDate
		System.out.println( new StringBuilder("RecursiveTimeStart - Compare ")
			.append(date.getTime().toString())
			.append(" vs ")
			.append(recursiveCalendar.getTime().toString()).toString());
		
		if ( date.getTimeInMillis() > recursiveCalendar.getTimeInMillis()) {
		
			return true;
		}
		
		return false;
		
	}

}
