package com.elranix.glam.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers. Date holds an instant, so the time zone matters only for which calendar fields get
 * set.
 */
public class TimeUtils {
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    /**
     * Current date and time, taken from a calendar in the UTC timezone.
     *
     * @return current date
     */
    public static Date utcNow() {
        // The time zone of the calendar does not change the returned instant; it equals new
        // Date().
        Calendar dayStart = Calendar.getInstance(utcTimeZone);

        return dayStart.getTime();
    }

    /**
     * Generate current date (today) with time using the local timezone.
     * The time can be adjusted. Generated dates beyond the current date
     * should be avoided.
     *
     * @param hour
     * @param minute
     * @param second
     * @return today at the given time
     */
    public static Date generateToday(int hour, int minute, int second) {
        Date temp = new Date(System.currentTimeMillis());

        Calendar dayStart = Calendar.getInstance();
        dayStart.setTime(temp);

        dayStart.set(Calendar.HOUR_OF_DAY, hour);
        dayStart.set(Calendar.MINUTE, minute);
        dayStart.set(Calendar.SECOND, second);

        return dayStart.getTime();
    }

    public static Date beginOfDay() {
        return generateToday(0, 0, 0);
    }

    public static Date endOfDay() {
        // Ends at 23:59:59, so times in the last second of the day fall after this bound.
        return generateToday(23, 59, 59);
    }
}
