package com.elranix.glam.utils;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

/**
 * The time rules the lock logic features use: auto-deactivation times of day and the UTC text
 * form of feature start and end times.
 */
public class DateUtilsTest {

    @Test
    public void timeOfDayIsSplitIntoHourAndMinute() {
        Pair<Integer, Integer> time = DateUtils.parseHourMinutes("06:15");
        assertEquals(Integer.valueOf(6), time.getLeft());
        assertEquals(Integer.valueOf(15), time.getRight());
    }

    @Test(expected = IllegalArgumentException.class)
    public void hourOutOfRangeIsRefused() {
        DateUtils.parseHourMinutes("24:00");
    }

    @Test
    public void utcTextReadsBackAsTheSameSecond() throws ParseException {
        Date date = new Date(1700000000000L);
        String text = DateUtils.ConvertTime(date);
        assertEquals("2023-11-14T22:13:20+0000", text);
        assertEquals(date, DateUtils.ConvertTime(text));
    }
}
