/*
 * Holds a fixed start and end Date pair, with views of both in Unix seconds and a default same-day
 * window.
 */
package com.elranix.sog.logic.bulk;

import java.util.Calendar;
import java.util.Date;

public class DateValue {

    private final Date start;
    private final Date end;

    public DateValue(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getEnd() {
        return this.end;
    }

    public Date getStart() {
        return this.start;
    }

    /**
     * Milliseconds are cut to whole seconds and then cast to int; for example, 90500 ms gives 90.
     */
    public int getUnixStart() {
        return (int) (this.start.getTime() / 1000);
    }

    public int getUnixEnd() {
        return (int) (this.end.getTime() / 1000);
    }

    /**
     * Builds today's window from 06:00:00 to 22:00:00 in the default time zone. The millisecond
     * field is not reset, so both times keep the current millisecond value.
     */
    public static DateValue generate() {
        // starting in the morning on the current day
        Calendar dayStart = Calendar.getInstance();
        dayStart.get(Calendar.DAY_OF_MONTH);
        dayStart.set(Calendar.HOUR_OF_DAY, 6);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);

        // ending on the same day in the night (assuming no midnight transaction)
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.set(Calendar.HOUR_OF_DAY, 22);
        dayEnd.set(Calendar.MINUTE, 0);
        dayEnd.set(Calendar.SECOND, 0);

        return new DateValue(dayStart.getTime(), dayEnd.getTime());
    }

}
