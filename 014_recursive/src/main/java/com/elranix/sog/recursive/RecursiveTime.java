/*
 * Base for a clock time of the form H:M. parse fills hour and minute, timespan turns them into
 * decimal hours for comparisons, and subclasses decide how isValid compares a Calendar with that
 * time.
 */
package com.elranix.sog.recursive;

import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecursiveTime implements IRecursiveDate {

	private static final Logger logger = LoggerFactory.getLogger(RecursiveTime.class);
		
	protected static final int MIN_LENGTH = 2;
	protected static final int IDX_HOUR = 0;
	protected static final int IDX_MINUTE = 1;
	
	protected int hour;
	protected int minute;
	protected boolean nightShift = false;

	public void setNightShift( boolean nightShift) {
		this.nightShift = nightShift;
	}
	
	public boolean getNightShift() {
		return this.nightShift;
	}

	public int hour() { return this.hour; }
	public int minute() { return this.minute; }
	
	public float timespan() {
		return timespan(hour, minute);
	}

	/**
	 * Dividing by a Float keeps the fraction: 17:30 gives 17 + 30/60 = 17.5, where integer
	 * division would give 17.
	 */
	public float timespan( int h, int m) {
		return h + (m / Float.valueOf(60));
	}

	@Override
	abstract public boolean isValid( Calendar date );

	@Override
	public void parse( String recurse) throws RecursiveParseException {

		if ( recurse.contains(":")) {

			// Parts after the second are ignored, so "8:30:15" yields 8 and 30; "8:" splits to one
			// part and throws.
			String[] time = recurse.split(":");

			if ( time.length < MIN_LENGTH ) {
				throw new RecursiveParseException("Time requires format H:M");
			}

			try {
				hour = Integer.parseInt(time[IDX_HOUR]);
			}
			catch( NumberFormatException ex) {
				throw new RecursiveParseException("Hour format incorrect", ex);
			}

			try {
				minute = Integer.parseInt(time[IDX_MINUTE]);
			}
			catch( NumberFormatException ex) {
				throw new RecursiveParseException("Minute format incorrect", ex);
			}

			if ( logger.isDebugEnabled() ) {
				logger.debug( new StringBuilder("Hour: ")
					.append(hour)
					.append(" minute: ")
					.append(minute).toString());
			}

			return;
		}

		// Text without a colon, including the empty string, ends here.
		throw new RecursiveParseException("Time requires format H:M");

	}


}
