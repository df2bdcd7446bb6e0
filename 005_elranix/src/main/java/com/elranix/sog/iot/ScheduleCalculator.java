package com.elranix.sog.iot;

import com.elranix.sog.recursive.RecursiveDate;
import com.elranix.sog.recursive.RecursiveNext;
import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Schedule calculator for recurring events
 *
 */
public class ScheduleCalculator
{
    /**
     * Shared and changed by calculate, so each call moves the reference time further on.
     */
    final Calendar now;
    public ScheduleCalculator(Calendar now)
    {
        this.now = now;
    }

    public ScheduleCalculator()
    {
        // With no time given, the reference time is the current instant in UTC.
        this( Calendar.getInstance( TimeZone.getTimeZone("UTC") ) );
    }

    public static final class ScheduleResult
    {
    }

    /**
     * Calculate the next occurrence of a schedule
     *
     * @param cron Schedule expression
     * @param reportRate Seconds to advance the reference time by, may be null
     * @return The next occurrence, or null if none was found
     */
    public RecursiveNext.RecursiveNextResult calculate(String cron, Integer reportRate)
    {
        // An empty expression returns null before any time shift is applied.
        if( StringUtils.isEmpty(cron) )
        {
            return null;
        } else if (reportRate != null ) {
            // Moves the reference time forward, e.g. reportRate 300 looks for the next occurrence
            // from five minutes ahead.
            now.add(Calendar.SECOND, reportRate);
        }

        // A non-null reportRate also changes how RecursiveNext searches.
        RecursiveNext recurring = new RecursiveNext(reportRate != null);

        try
        {
            RecursiveNext.RecursiveNextResult nextTime = recurring.next(cron, now);
            if( nextTime != null )
            {
                return nextTime;
            }
        } catch (RecursiveParseException e) {
            // A parse failure is treated as no next occurrence.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Check if active
     *
     * @param cron Schedule expression
     * @return True if the schedule is active now or empty
     */
    public boolean activeNow(String cron)
    {
        if( StringUtils.isEmpty(cron) )
        {
            // An empty schedule counts as always active, the opposite of calculate, which returns
            // null for one.
            return true;
        }

        RecursiveDate recursiveDate = new RecursiveDate();
        try {
            return recursiveDate.isValid(cron, now);

        } catch (RecursiveParseException e) {
            // An expression that cannot be parsed counts as inactive.
            return false;
        }
    }
}
