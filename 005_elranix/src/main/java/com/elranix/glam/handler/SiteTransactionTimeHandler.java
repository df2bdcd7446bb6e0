/*
 * Chooses the start and end, in epoch seconds, of a site transaction time window, returned as an
 * immutable TimeResult pair.
 */
package com.elranix.glam.handler;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteTransactionTimeHandler {
    public static final Logger logger = LoggerFactory.getLogger(SiteTransactionTimeHandler.class);

    public final static class TimeResult {
        private final Integer start;
        private final Integer end;

        public TimeResult(Integer start, Integer end) {
            this.start = start;
            this.end = end;
        }

        public Integer getStart() {
            return start;
        }

        public Integer getEnd() {
            return end;
        }
    }

    public static TimeResult calculate(boolean shortenSchedules, Integer transactionStart, Integer transactionEnd, Integer duration) {
        Calendar now = Calendar.getInstance();
        boolean useMaxTimeSpan = !shortenSchedules;

        int timeSeconds = (int) (now.getTimeInMillis() / 1000);

        // Both stored bounds are returned unchanged only when schedules are not shortened and
        // neither bound is null.
        if (useMaxTimeSpan && transactionStart != null && transactionEnd != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Schedule set to allowed min and max.");
            }

            return new TimeResult(transactionStart, transactionEnd);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Site transaction time window is more than max, limiting it to max for this site.");
        }

        // Otherwise the window ends duration seconds from now, so duration must be non-null on
        // this path, and starts at the given start or five minutes ago: now 1000, duration 600 and
        // no start give 700 to 1600.
        Integer start = (transactionStart == null) ? timeSeconds - 300 : transactionStart.intValue();
        Integer end = timeSeconds + duration.intValue();

        return new TimeResult(start, end);
    }
}
