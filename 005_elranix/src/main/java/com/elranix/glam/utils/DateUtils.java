package com.elranix.glam.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Date helpers for values kept in UTC: the current time, the bounds of the current UTC day,
 * conversions between dates and epoch seconds, and the text form "yyyy-MM-dd'T'HH:mm:ssZ" in UTC
 * used for times handed out in messages and responses.
 */
public class DateUtils {

    /**
     * All helpers use this zone so that results do not depend on the server's default zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * A new format per call, because SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat(UTC_FORMAT);
        // Without this the format would use the JVM default zone and write a non-UTC offset.
        sdf.setTimeZone(UTC);
        return sdf;
    }

    /**
     * A new calendar holding the current time in UTC.
     */
    public static Calendar getUTCCalendar() {
        return Calendar.getInstance(UTC);
    }

    public static Date getUTCDate() {
        return getUTCCalendar().getTime();
    }

    /**
     * Today 00:00:00.000 UTC.
     */
    public static Date startOfDay() {
        Calendar cal = getUTCCalendar();
        // The date part comes from the UTC day, not the local one.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Today 23:59:59.999 UTC.
     */
    public static Date endOfDay() {
        Calendar cal = getUTCCalendar();
        // The last millisecond of the UTC day, so the range startOfDay..endOfDay is inclusive at
        // both ends.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * Epoch seconds to a date; null stays null.
     */
    public static Date fromUTCSeconds(Integer seconds) {
        if (seconds == null) {
            return null;
        }
        // The long factor avoids int overflow. For example, 2,000,000 seconds times 1000 exceeds
        // the int range, but as a long it gives 2,000,000,000 ms.
        return new Date(seconds * 1000L);
    }

    /**
     * A date to epoch seconds, dropping the milliseconds; null stays null.
     */
    public static Integer fromUTCDate(Date date) {
        if (date == null) {
            return null;
        }
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        return (int) (date.getTime() / 1000L);
    }

    /**
     * Formats the date in UTC, for example 1970-01-01T00:00:01+0000 for one second after the epoch;
     * null gives null.
     */
    public static String ConvertTime(Date date) {
        if (date == null) {
            return null;
        }
        return utcFormat().format(date);
    }

    /**
     * Parses text in the form ConvertTime(Date) produces.
     */
    public static Date ConvertTime(String time) throws ParseException {
        if (time == null) {
            // A null is reported as a parse error at offset 0 rather than as a
            // NullPointerException.
            throw new ParseException("No time given", 0);
        }
        return utcFormat().parse(time);
    }

    /**
     * Splits "HH:mm" into hour (left) and minute (right), for example "06:15" into 6 and 15.
     *
     * @throws IllegalArgumentException when the text is not a time of day in that form
     */
    public static Pair<Integer, Integer> parseHourMinutes(String time) {
        if (time == null) {
            throw new IllegalArgumentException("No time of day given");
        }
        // Surrounding spaces are removed first. "06:" splits to one part and "06:15:00" to three,
        // so both are rejected.
        String[] parts = time.trim().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Time of day must be HH:mm: " + time);
        }
        int hour;
        int minute;
        try {
            // Each part may carry its own spaces, so " 6 : 15 " gives 6 and 15.
            hour = Integer.parseInt(parts[0].trim());
            minute = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Time of day must be HH:mm: " + time, ex);
        }
        // Hour 0..23 and minute 0..59; "24:00" is rejected.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Time of day out of range: " + time);
        }
        return Pair.of(hour, minute);
    }
}
