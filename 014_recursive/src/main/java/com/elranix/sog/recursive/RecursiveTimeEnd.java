/*
 * Window end bound: a Calendar passes only when it is strictly before the end time on its own day.
 */
package com.elranix.sog.recursive;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveTimeEnd extends RecursiveTime {

	private static final Logger logger = LoggerFactory.getLogger(RecursiveTimeEnd.class);
	
	@Override
	public boolean isValid( Calendar date) {
		
		// The copy keeps the date's seconds and milliseconds, so with end 17:00, 16:59:30 passes
		// but 17:00:10 does not.
		Calendar recursiveCalendar = (Calendar)date.clone();
		recursiveCalendar.set(Calendar.HOUR_OF_DAY, hour);
		recursiveCalendar.set(Calendar.MINUTE, minute);
		
		// must be before the setDate
		System.out.println( new StringBuilder("RecursiveTimeEnd - Compare ")
			.append(date.getTime().toString())
			.append(" vs ")
			.append(recursiveCalendar.getTime().toString()).toString());
		
		if ( date.getTimeInMillis() < recursiveCalendar.getTimeInMillis()) {		
			return true;
		}
		
		return false;
		
	}

}
