/*
 * Parses a schedule "start end day [week]" into shared window, day and week components, then tests
 * a Calendar against all three. A lone "*" sets anytime mode, where every instant matches. Each
 * parse overwrites the previous schedule, so parse must come before valid.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class RecursiveBase {

	protected boolean anytime = false;
	
	protected static final int RECURSIVE_MIN_LENGTH = 3;
	
	protected static final int IDX_START_TIME = 0;
	protected static final int IDX_END_TIME = 1;
	protected static final int IDX_DAY = 2;
	protected static final int IDX_WEEK = 3;
	
	protected TimeWindow window = new TimeWindow();
	protected RecursiveDay day = new RecursiveDay();
	protected RecursiveWeek week = new RecursiveWeek(day);
	protected RecursiveMonth month;	
	
	protected Date getUTC() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();		
	}
	
	protected boolean valid( Calendar datetime) {
		
		if ( anytime ) {
			return true;
		}
		
		boolean valid =  window.isValid(datetime) && day.isValid(datetime);
		if ( ! valid) {
			return false;
		}
		
		return week.isValid(datetime);	
	}
	
	/**
	 * Returns false for null, empty or fewer than three fields. Malformed fields throw from the
	 * component parsers, and fields past the fourth are ignored.
	 */
	protected boolean parse( String recursion) throws RecursiveParseException {

		if ( recursion == null || recursion.isEmpty()) {
			return false;
		}
	
		if ( recursion.trim().equals("*")) { 
			anytime = true;
			return true;
		}
		anytime = false;
		
		String[] cron = recursion.split(" ");

		if ( cron == null || cron.length < RECURSIVE_MIN_LENGTH ) {
			return false;
		}
		String cronStart = cron[IDX_START_TIME];
		String cronEnd = cron[IDX_END_TIME];
		String cronDay = cron[IDX_DAY];
		
		window.parse(cronStart, cronEnd);
		day.parse( cronDay);
		// Resets the week to any, so a week from an earlier parse does not linger when the fourth
		// field is absent.
		week.parse( "*");
		
		for ( int i = RECURSIVE_MIN_LENGTH; i < cron.length; ++i) {
		
			switch ( i ) {
				case IDX_WEEK: 
					week.parse(cron[i]);
					break;
			}
			
		}
		
		return true;
		
	}
}
