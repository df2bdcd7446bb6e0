/*
 * Builds unsaved GlamHisDynSchedAp history rows for an access point's link to a dynamic schedule;
 * add, update and delete each call from with their fixed action string, and the caller saves the
 * result.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamDynSchedAccessPoint;
import com.elranix.glam.dbo.GlamHisDynSchedAp;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Builds history records for changes to access points linked to
 * dynamic schedules.
 *
 */
public class DaoHistoryDynSchedAp extends DaoNumericLong<GlamHisDynSchedAp> {

    private static final Logger logger = LogManager.getLogger(DaoHistoryDynSchedAp.class);

    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";
    

    /**
     * Stamps the row with the actor id, the current time from the default Calendar and the action,
     * then copies the access point and schedule ids from the link's composite key; a link whose
     * key is null throws NullPointerException.
     */
    public static GlamHisDynSchedAp from(GlamDynSchedAccessPoint glamDynSchedAp, String id, String hisAction) {
        GlamHisDynSchedAp history = new GlamHisDynSchedAp();

        history.setLastChangedBy(id);
        history.setLastChangedOn(Calendar.getInstance().getTime());
        history.setHisAction(hisAction);

        history.setAccessPointId(glamDynSchedAp.getDynAccessPointId().getAccessPointId());
        history.setDynScheduleId(glamDynSchedAp.getDynAccessPointId().getDynSchedId());

        return history;
    }

    public static GlamHisDynSchedAp add(GlamDynSchedAccessPoint glamDynSchedAp, String id) {
        return from(glamDynSchedAp, id, ADDED);
    }

    public static GlamHisDynSchedAp update(GlamDynSchedAccessPoint glamDynSchedAp, String id) {
        return from(glamDynSchedAp, id, UPDATED);
    }

    public static GlamHisDynSchedAp delete(GlamDynSchedAccessPoint glamDynSchedAp, String id) {
        return from(glamDynSchedAp, id, DELETED);
    }
}
