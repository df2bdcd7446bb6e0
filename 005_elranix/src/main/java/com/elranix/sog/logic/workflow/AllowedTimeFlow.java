/*
 * Decides whether a transaction request falls inside a schedule's daily window by comparing times
 * of day only. parse reads the request's epoch-seconds start or end as a UTC calendar. It also
 * converts the schedule's "HH:mm" string, read in the configured zone on today's date, to a UTC
 * hour and minute, and wraps both in a StartFlow or EndFlow whose valid() does the comparison.
 * allow needs both times to parse and both to pass.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.logic.api.SiteTransactionRequest;

import java.util.Calendar;
import java.util.TimeZone;

public class AllowedTimeFlow {

    /**
     * Zone in which schedule times are written; request times are always read as UTC.
     */
    private String timezone = "Africa/Johannesburg";

    protected static abstract class TimeFlowDetails{
        Calendar calendar;
        int hour;
        int minute;

        public TimeFlowDetails(Calendar calendar, int hour, int minute) {
            this.calendar = calendar;
            this.hour = hour;
            this.minute = minute;
        }
        public abstract boolean valid();
    }

    protected static final class StartFlow extends TimeFlowDetails{
        public StartFlow(Calendar calendar, int allowedHour, int allowedMinute) {
            super(calendar, allowedHour, allowedMinute);
        }

        @Override
        public boolean valid(){
            // Start passes when the request begins at or after the allowed time. For an allowed
            // 06:00 UTC, a request at 06:00 gives true and one at 05:59 gives false.
            return calendar.get(Calendar.HOUR_OF_DAY) > hour ||
                    (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= minute);
        }
    }

    protected static final class EndFlow extends TimeFlowDetails{
        public EndFlow(Calendar calendar, int hour, int minute) {
            super(calendar, hour, minute);
        }

        @Override
        public boolean valid(){
            return calendar.get(Calendar.HOUR_OF_DAY) < hour ||
                    (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) <= minute);
        }
    }

    private TimeFlowDetails parse(int desiredTime, String allowedTimeString, boolean start){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // desiredTime is in seconds; multiplying by 1000L does the scaling in long arithmetic.
        cal.setTimeInMillis(desiredTime * 1000L);

        String[] allowedStartTime = allowedTimeString.split(":");
        // A string without a colon yields null, which makes allow return false.
        if (allowedStartTime.length < 2){
            return null;
        }
        int hour = GeneralUtils.parseToInt(allowedStartTime[0]);
        int min = GeneralUtils.parseToInt(allowedStartTime[1]);

        // calAllowed starts as the current moment in the schedule zone, so today's offset is
        // applied. For example, "08:00" in Africa/Johannesburg (UTC+2) becomes 06:00 UTC.
        Calendar calAllowed = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        calAllowed.set(Calendar.HOUR_OF_DAY, hour);
        calAllowed.set(Calendar.MINUTE, min);

        Calendar canutc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        canutc.setTime(calAllowed.getTime());
        hour = canutc.get(Calendar.HOUR_OF_DAY);
        min = canutc.get(Calendar.MINUTE);
        return start ? new StartFlow(cal, hour, min) : new EndFlow(cal, hour, min);
    }

    /*
     * Check day time (transaction request start/end) against the schedule's daily start/end time
     */
    public boolean allow(SiteTransactionRequest site, String scheduleStartTime, String scheduleEndTime) {
        TimeFlowDetails startFlowDetails = parse(site.getStart(), scheduleStartTime, true);
        TimeFlowDetails endFlowDetails = parse(site.getEnd(), scheduleEndTime, false);
        // Only hour and minute are compared, so the dates of start and end play no part.
        if (startFlowDetails != null && endFlowDetails != null){
            return startFlowDetails.valid() && endFlowDetails.valid();
        }else{
            return false;
        }
    }
}
