package com.elranix.glam.utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Date helpers. Date holds an instant, so the time zone matters only for which calendar fields get
 * set.
 */
public class TimeUtils {
    private static final Logger logger = LoggerFactory.getLogger(TimeUtils.class);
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

    /**
     * The current time in whole seconds since the epoch.
     */
    public static int unixTimeInSeconds() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Reads a time given as seconds since the epoch, for example "1700000000", or as UTC text in
     * the form "2023-11-14T22:13:20+0000". Text that is neither is logged and gives the current
     * time.
     */
    public static Date getDateFromString(String value) {
        String text = value.trim();
        try {
            return new Date(Long.parseLong(text) * 1000L);
        } catch (NumberFormatException ex) {
            // not seconds, try the text form
        }
        try {
            return DateUtils.ConvertTime(text);
        } catch (ParseException ex) {
            logger.warn("Could not read time " + value + ", using the current time");
            return new Date();
        }
    }
}
