package com.elranix.glam.schedule;

import com.elranix.glam.dao.iot.dto.OtaScheduleLinkResponse;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.recursive.RecursiveNext;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Works out the update window of a key OTA schedule from its recurrence expression.
 */
public class ScheduleCalculator {

    /**
     * The window of the schedule that is open now or comes next, taken in the given time zone: today's
     * window while it has not ended, else the window of the next day the schedule allows (worked
     * out by com.elranix.sog.iot.ScheduleCalculator).
     *
     * @throws GlamException SFC_INVALID_OTA_WINDOW when the expression cannot be read or allows no day
     */
    public static RecursiveNext.RecursiveNextResult calculateStartEnd(String timezone, String cron) throws GlamException {
        RecursiveNext.RecursiveNextResult result = new com.elranix.sog.iot.ScheduleCalculator(
                Calendar.getInstance(TimeZone.getTimeZone(timezone))).calculate(cron, 0);
        if (result == null) {
            throw new GlamException("Unable to work out the schedule time window",
                    OtaScheduleLinkResponse.FailedReasonCode.SFC_INVALID_OTA_WINDOW.toString());
        }
        return result;
    }
}
