/*
 * Parses the day-of-week field of a schedule into a bit mask and tests whether a Calendar falls on
 * one of the chosen days. Digits from the text and Calendar day constants both map onto the same
 * seven bits, so matching is a single mask test. parse must run before isValid; until then the
 * mask is ANY.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 		Day of the week: *, 0, 7, 1, 2, 3 ...
 * 		- process using any or valid recursion.
 * 
 * 0 = Sun, 1 = Mon, 2 = Tue, 3 = Wed, 4 = Thur, 5 = Fri, 6 = Sat, 7 = Sun
 *
 */
public class RecursiveDay implements IRecursiveDate {

	private static final Logger logger = LoggerFactory.getLogger(RecursiveDay.class);
	
	/**
	 * Zero means no valid day was parsed, and isValid then rejects every date.
	 */
	private static final short DAY_UNK = 0;
	private static final short DAY_MON = 1; 
	private static final short DAY_TUE = 1 << 1;
	private static final short DAY_WED = 1 << 2;
	private static final short DAY_THU = 1 << 3;
	private static final short DAY_FRI = 1 << 4;
	private static final short DAY_SAT = 1 << 5;
	private static final short DAY_SUN = 1 << 6;	
	private static final Map<String, Short> DAY_CONVERSION;	
	private static final Map<Integer, Short> JAVA_DAY_CONVERSION;
	
	static {
		
		Map<String, Short> tmp = new LinkedHashMap<>();
        tmp.put("0", DAY_SUN);
        // Both 0 and 7 map to Sunday.
        tmp.put("7", DAY_SUN);
        tmp.put("1", DAY_MON);
        tmp.put("2", DAY_TUE);
        tmp.put("3", DAY_WED);
        tmp.put("4", DAY_THU);
        tmp.put("5", DAY_FRI);
        tmp.put("6", DAY_SAT);
        DAY_CONVERSION = Collections.unmodifiableMap(tmp);

        // Maps Calendar.SUNDAY through SATURDAY (1 to 7) onto the same bits, covering all seven
        // values so the lookup in isValid always finds an entry.
        Map<Integer, Short> tmpJava = new LinkedHashMap<>();
        tmpJava.put( Calendar.SUNDAY, DAY_SUN );
        tmpJava.put( Calendar.MONDAY, DAY_MON);
        tmpJava.put( Calendar.TUESDAY, DAY_TUE);
        tmpJava.put( Calendar.WEDNESDAY, DAY_WED);
        tmpJava.put( Calendar.THURSDAY, DAY_THU);
        tmpJava.put( Calendar.FRIDAY, DAY_FRI);
        tmpJava.put( Calendar.SATURDAY, DAY_SAT);
        JAVA_DAY_CONVERSION = Collections.unmodifiableMap(tmpJava);
        
	}
		
	@Override
	public boolean isValid( Calendar date) {		
		
		if ( day == DAY_UNK ) {
			return false;
		}
		
		if ( day == ANY ) {
			return true;
		}
		
		boolean isValid = false;
		int dow = date.get(Calendar.DAY_OF_WEEK);	//1 = Sunday, 7 = Saturday
		
		short recursionDow = JAVA_DAY_CONVERSION.get(dow);
		
		// Example: the mask for "1,3" is 1|4 = 5; a Wednesday gives bit 4, and 5 & 4 equals 4, so
		// it matches.
		if ( (day & recursionDow) == recursionDow) {
			isValid = true;
		}			
		
		if ( logger.isDebugEnabled() ) {
			logger.debug( new StringBuilder("Day of week now: ")
				.append(dow)
				.append(" valid: ")
				.append( (day & recursionDow) )
				.append(" value: ")
				.append(isValid).toString());
		}
		
		return isValid;
		
	}
	
	/**
	 * ANY is -1, so as a short every bit is set; isValid tests for it before the mask.
	 */
	short day = ANY;

	@Override
	public void parse(String recurse) throws RecursiveParseException {
		
		// Cleared first so the bits OR-ed in below start from zero and no earlier value survives.
		day = DAY_UNK;		
		
		// Specific date / times
		if (recurse.equals("*")) {
			day = ANY; 
			return;
		}
		else if ( recurse.contains(",")) {
			
			String[] days = recurse.split(",");

			if ( days == null ) {
				throw new RecursiveParseException("Invalid day format.");
			}
			
			for( String strDay : days ) {
				
				// Items must match keys exactly, so a space or an empty item, as in "1, 2" or
				// "1,,2", throws.
				if ( ! DAY_CONVERSION.containsKey(strDay)) {
					day = DAY_UNK;
					throw new RecursiveParseException("Unkown day specified.");					
				}
				
				day |= DAY_CONVERSION.get(strDay);
				
			}
			
			return;
			
		}
		else if ( recurse.contains("-")) {
			// ranges are not supported, the day stays unknown
		}
		else {

			if (! DAY_CONVERSION.containsKey(recurse)) {
				day = DAY_UNK;
				throw new RecursiveParseException("Unkown day specified.");
			}
			
			day |= DAY_CONVERSION.get(recurse);
			
		}
		
	}		
	
}
