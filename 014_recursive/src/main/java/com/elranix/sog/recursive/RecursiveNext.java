package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;
import java.util.Date;

public class RecursiveNext extends RecursiveBase {

	public static final class RecursiveNextResult {
		private final Date start;
		private final Date end;
		
		public RecursiveNextResult( Date start, Date end) {
			this.start = start;
			this.end = end;	
		}
		
			
		public Date getStartDate() {
			return this.start;
		}

		public Date getEndDate() {
			return this.end;
		}				
		
		/**
		 * Seconds since epoch, narrowed to int.
		 */
		public Integer getStart() {
			return start == null ? null : (int)(start.getTime() / 1000l);			
		}
		public Integer getEnd() {
			return end == null ? null : (int)(end.getTime() / 1000l);
		}
	}
	
	final boolean immediate;

	public RecursiveNext( boolean immediate) {
		this.immediate = immediate;
	}

	public RecursiveNext() {
		this( false );
	}

	/**
	 * Seconds are zeroed but milliseconds are kept from the input.
	 */
	protected Date calculateEnd( Calendar updated) {

		Calendar tmp = (Calendar)updated.clone();
		tmp.set(Calendar.HOUR_OF_DAY, window.end.hour);
		tmp.set(Calendar.MINUTE, window.end.minute);
		tmp.set(Calendar.SECOND, 0);		
		if ( window.end.timespan() < window.start.timespan()) {
			tmp.add(Calendar.DAY_OF_MONTH, 1);
		}
		return tmp.getTime();
	}
	
	protected Date calculateStart( Calendar updated) {

		Calendar tmp = (Calendar)updated.clone();
		tmp.set(Calendar.HOUR_OF_DAY, window.start.hour);
		// Start is pushed two minutes past the window start, e.g. 08:30 becomes 08:32.
		tmp.set(Calendar.MINUTE, window.start.minute + 2);
		tmp.set(Calendar.SECOND, 0);		
		return tmp.getTime();
	}
	
	
	/**
	 * Get the next recursive date (if applicable)
	 * @return RecursiveNextResult, or null if the recursion is invalid or no day matches
	 * 
	 *  any: now
	 *  	- now, without an end
	 * 		
	 *  immediate
	 *  	- if valid, or day valid and now before end (or the window runs overnight)
	 *  		- today's start, end
	 *  	- else
	 *  		- advance a day
	 *  - else
	 *  	- advance a day
	 *  	
	 *  
	 * */	
	public RecursiveNextResult next( String recursion, Calendar datetime) throws RecursiveParseException {
	
		if ( ! parse(recursion)) {	// parse handles null || empty
			return null;
		}
		
		// Cloned so the caller's calendar is not advanced.
		Calendar updated = (Calendar)datetime.clone();
		
		if ( anytime ) {
			Calendar tmp = (Calendar)updated.clone();
			// Any-time ignores the given datetime and uses the current clock.
			tmp.setTimeInMillis(System.currentTimeMillis());
			return new RecursiveNextResult( tmp.getTime(), null);
		}		
		else if ( immediate) {

			if (valid(updated)) {		
				return new RecursiveNextResult(calculateStart(updated), calculateEnd(updated));
			}
			
			// not between the window start and stop
			if ( day.isValid(updated) && ( Utils.timespan(updated) <= window.end.timespan() || window.end.timespan() < window.start.timespan())) {								
				return new RecursiveNextResult(calculateStart(updated), calculateEnd(updated));		
			}								
		}

		int added = 0;
		
		// Always advances at least one day in the non-immediate case, so today is never returned.
		do {
			updated.add(Calendar.DAY_OF_WEEK, 1);
			++added;
		}
		while( ! day.isValid(updated) && added <= 8 );
	
		// Eight or more steps means no day in the week matched, e.g. an unknown day mask.
		if ( added >= 8 ) {
			return null;
		}
		// we don't care about immediate or not here
		return new RecursiveNextResult(calculateStart(updated), calculateEnd(updated));		
	}
	
}
