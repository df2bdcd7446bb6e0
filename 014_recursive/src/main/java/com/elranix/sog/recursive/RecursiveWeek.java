/*
 * Parses the week-of-month field of a schedule into a bit mask and tests whether a Calendar's day
 * of month falls in a chosen week. Weeks are fixed seven-day blocks counted from the first of the
 * month, not calendar weeks, so days 1 to 7 are week one and days 29 to 31 are week five. parse
 * must run before isValid; until then every date matches.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 			Week of the month: *, 1, 2, 3, 4, 5 or a comma separated list
 * 			 
 * 			- process using any or valid recursion.
 *
 */
public class RecursiveWeek implements IRecursiveDate {
	
	private static final Logger logger = LoggerFactory.getLogger(RecursiveWeek.class);
	
	private static final short WEEK_UNK = 0;
	private static final short WEEK_ONE = 1;
	private static final short WEEK_TWO = 1 << 1;
	private static final short WEEK_THREE = 1 << 2;
	private static final short WEEK_FOUR = 1 << 3;
	private static final short WEEK_FIVE = 1 << 4;

	private static final Map<String, Short> WEEK_CONVERSION;
	
	static {		
		Map<String, Short> tmp = new LinkedHashMap<>();
		
        tmp.put("1", WEEK_ONE);
        tmp.put("2", WEEK_TWO);
        tmp.put("3", WEEK_THREE);
        tmp.put("4", WEEK_FOUR);
        tmp.put("5", WEEK_FIVE);
        WEEK_CONVERSION = Collections.unmodifiableMap(tmp);
        
	}
	
	private RecursiveDay m_RecursiveDay;
	
	public RecursiveWeek( RecursiveDay recursiveDay)
	{
		this.m_RecursiveDay = recursiveDay;		
	}
	
	/**
	 * ANY is -1, so every bit is set; isValid checks for it before the mask.
	 */
	short week = ANY;

	@Override
	public boolean isValid( Calendar date) {		
		boolean isValid = false;
		if ( week == WEEK_UNK) {
			return false;
		}
		
		if ( week == ANY ) {
			return true;
		}
		
		// dom and domEnd bound the current block, with domEnd exclusive.
		int dom = 1;
		int domEnd = dom + 7;
		int javaDayOfMonth = date.get(Calendar.DAY_OF_MONTH);
		int reqDayOfWeek = date.get(Calendar.DAY_OF_WEEK);

		if ( logger.isDebugEnabled() ) {
			logger.debug( new StringBuilder("Valid day: ")
				.append(javaDayOfMonth)
				.append(" Day of the Week: ")
				.append(reqDayOfWeek).toString());	
		}

		int currentWeek = 1;
		int maxWeeks = 5;
				
		// Runs at most five times, covering days 1 to 35, which spans every month. Example: day 17
		// misses blocks 1–7 and 8–14 and lands in 15–21, which is week three, bit 4.
		do {

			// each week covers seven days, domEnd is the first day of the next week
			if ( javaDayOfMonth >= dom && javaDayOfMonth < domEnd) {
				
				Short allowedWeek = WEEK_CONVERSION.get(Integer.toString(currentWeek));
			
				// Example: "1,3" gives mask 1|4 = 5, so day 17 matches because 5 & 4 equals 4.
				if ( (week & allowedWeek) == allowedWeek) {

					if ( logger.isDebugEnabled() ) {
						logger.debug("Week allowed.");
					}
					
					isValid = true;
					
				}
			
				break;
				
			}
			
			dom = dom + 7;
			domEnd = dom + 7;
			
			++currentWeek;
			
		} while( --maxWeeks > 0);
		
		return isValid;
		
	}	
	
	@Override
	public void parse( String recurse) throws RecursiveParseException {

		week = WEEK_UNK;
		
		// Any text containing "*" counts as any, unlike the exact match used for days.
		if (recurse.contains("*")) {
			week = ANY;
		}
		else if ( recurse.contains(",")) {
			String[] values = recurse.split(",");
			if ( values != null ) {
				for ( String value : values ) {
					// Items must match keys exactly, so "1, 2" throws on " 2".
					if ( ! WEEK_CONVERSION.containsKey(value) ) {
						week = WEEK_UNK;
						throw new RecursiveParseException("Unknown week specified.");
					}
					week |= WEEK_CONVERSION.get(value);
				}
				return;
			}
		}
		else if ( recurse.contains("-") ) {
			// ranges are not supported, the week stays unknown
		}
		else {

			if (! WEEK_CONVERSION.containsKey(recurse)) {
				week = WEEK_UNK;
				throw new RecursiveParseException("Unknown week specified.");
			}
			
			week |= WEEK_CONVERSION.get(recurse);
			
		}

	}

}
