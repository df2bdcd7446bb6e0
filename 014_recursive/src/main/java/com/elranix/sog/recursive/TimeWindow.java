/*
 * Holds a start and an end clock time and decides whether a Calendar's time of day falls between
 * them, handling windows that run past midnight.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;

public class TimeWindow {

	protected RecursiveTime start = new RecursiveTimeStart();
	protected RecursiveTime end = new RecursiveTimeEnd();

	protected boolean valid( Calendar datetime) {
		
		// overnight shift, inclusive of start and end
		if ( start.timespan() > end.timespan()) {
	
			// Example for 22:00–06:00: 23:30 gives 23.5, inside the first range; 05:00 gives 5,
			// inside the second; 12:00 fails both.
			float ts = start.timespan(datetime.get(Calendar.HOUR_OF_DAY), datetime.get(Calendar.MINUTE));		
						
			if ( ( ts >= start.timespan() && ts <= start.timespan(23,59))
				|| ( ts >= 0 && ts <= end.timespan() )) {
				return true;
			}
				
			return false;
		}
		else {
		
			// Both bounds are exclusive here, so equal start and end times never match.
			if ( ! start.isValid(datetime)) {
				return false;
			}
			
			if ( ! end.isValid(datetime)) {
				return false;
			}
		
		}
		
		return true;
		
	}
	
	protected boolean parse( String cronStart, String cronEnd) throws RecursiveParseException {
	
		// RecursiveTime throws on malformed times
		
		start.parse(cronStart);
		end.parse(cronEnd);
		
		return true;
		
	}
	
	public boolean isValid( Calendar date) {
	
		return valid( date);
	}
	
	
}
