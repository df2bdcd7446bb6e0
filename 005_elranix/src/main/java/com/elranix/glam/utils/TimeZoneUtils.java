/*
 * Reinterprets an instant's wall-clock fields in another time zone. The year through second, read
 * in the default zone, are rebuilt as the same local time in the zone named by id, and the
 * milliseconds of that instant are returned. If the zone cannot be used, the error is logged and
 * the input time is returned unchanged.
 */
package com.elranix.glam.utils;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimeZoneUtils {
    
    private static final Logger logger = Logger.getLogger(TimeZoneUtils.class);

    public static long convertToTimezone(String id, long time) {
        long tzTime = time;
        try {
            // Joda's forID(null) gives the default zone, so a null id only drops the milliseconds.
            DateTimeZone dtz = DateTimeZone.forID(id);
            DateTime dt = new DateTime(time, DateTimeZone.getDefault());
            // Milliseconds are dropped: 10:00:00.750 in the default zone becomes 10:00:00.000 in
            // the target zone.
            DateTime datetime = new DateTime(dt.getYear(), dt.getMonthOfYear(),
                    dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour(),
                    dt.getSecondOfMinute(), dtz);
            if(logger.isDebugEnabled()){
                logger.debug(datetime + " milli: " + datetime.getMillis());
            }
            dtz.convertLocalToUTC(datetime.getMillis(), true);
            tzTime = datetime.getMillis();
        } catch (IllegalArgumentException ex) {
            logger.error("Specified TimeZone not found: " + id);
        }
        return tzTime;
    }
}
