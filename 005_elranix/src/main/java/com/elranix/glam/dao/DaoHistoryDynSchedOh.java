/*
 * Builds unsaved GlamHisDynSchedOh history rows for an object holder's link to a dynamic schedule;
 * add, update and delete each call from with their fixed action string, and the caller saves the
 * result.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamDynSchedObjHolder;
import com.elranix.glam.dbo.GlamHisDynSchedOh;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Builds history records for changes to object holders linked to
 * dynamic schedules.
 *
 */
public class DaoHistoryDynSchedOh extends DaoNumericLong<GlamHisDynSchedOh> {

    private static final Logger logger = LogManager.getLogger(DaoHistoryDynSchedOh.class);

    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";

    /**
     * Stamps the row with the actor id, the current time from the default Calendar and the action,
     * then copies the user and schedule ids from the link's composite key; a link whose key is
     * null throws NullPointerException.
     */
    public static GlamHisDynSchedOh from(GlamDynSchedObjHolder glamDynSchedOh, String id, String hisAction) {
        GlamHisDynSchedOh history = new GlamHisDynSchedOh();

        history.setLastChangedBy(id);
        history.setLastChangedOn(Calendar.getInstance().getTime());
        history.setHisAction(hisAction);

        history.setUserId(glamDynSchedOh.getDynObjholderId().getUserId());
        history.setDynScheduleId(glamDynSchedOh.getDynObjholderId().getDynSchedId());

        return history;
    }

    public static GlamHisDynSchedOh add(GlamDynSchedObjHolder glamDynSchedOh, String id) {
        return from(glamDynSchedOh, id, ADDED);
    }

    public static GlamHisDynSchedOh update(GlamDynSchedObjHolder glamDynSchedOh, String id) {
        return from(glamDynSchedOh, id, UPDATED);
    }

    public static GlamHisDynSchedOh delete(GlamDynSchedObjHolder glamDynSchedOh, String id) {
        return from(glamDynSchedOh, id, DELETED);
    }
}
