/*
 * Offers a one-call check that parses a schedule and tests a Calendar against it. Its validator
 * reports a bad schedule by throwing instead of returning false.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveDate extends RecursiveBase {

	private static final Logger logger = LoggerFactory.getLogger(RecursiveDate.class);

	public boolean isValid( String recursion, Calendar datetime) throws RecursiveParseException {
		
		if ( ! parse(recursion)) {
			return false;
		}
		
		return valid(datetime);
		
	}
	
	/**
	 * Unlike parse, "*" is matched here without trimming, and a missing week field leaves the
	 * previously parsed week in place. Parsing still overwrites the component state.
	 */
	public void validate( String recursion) throws RecursiveParseException {
	
		if ( recursion == null || recursion.isEmpty()) {
			throw new RecursiveParseException("Empty or null recursive string.");
		}
	
		if ( recursion.equals("*")) { 
			return;
		}
		
		String[] cron = recursion.split(" ");

		if ( cron == null || cron.length < RECURSIVE_MIN_LENGTH ) {
			throw new RecursiveParseException("Require minimum start, end and day.");
		}
		
		// Each field goes to its own component parser, which throws on bad input.
		for( int id = IDX_START_TIME; id < cron.length; ++id ) {

			boolean valid = false;
			
			switch ( id) {
				case IDX_START_TIME:
					window.start.parse(cron[id]);
					break;
				case IDX_END_TIME:
					window.end.parse(cron[id]);
					break;
				case IDX_DAY:
					day.parse(cron[id]);
					break;
				case IDX_WEEK:
					week.parse(cron[id]);
					break;					
			}
			
			// we just throw exceptions right now (so valid will never be false)
		}
		
	}
	
	
}
