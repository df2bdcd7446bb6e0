/*
 * Builds unsaved GlamHisDynamicSchedule rows that snapshot a dynamic schedule's fields at the time
 * of a change. Each of the five action methods passes the schedule and the actor id to from with
 * its fixed action string; saving the row is left to the caller.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamDynamicSchedule;
import com.elranix.glam.dbo.GlamHisDynamicSchedule;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Builds history records for changes to dynamic schedules, including
 * suspension and unsuspension.
 *
 */
public class DaoHistoryDynamicSchedule extends DaoNumericLong<GlamHisDynamicSchedule> {

    private static final Logger logger = LogManager.getLogger(DaoHistoryDynamicSchedule.class);

    /**
     * Action strings written to the history row's action field; from stores whichever one it is
     * given.
     */
    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";
    public static final String SUSPEND = "SUSPEND";
    public static final String UNSUSPEND = "UNSUSPEND";

    /**
     * Copies each schedule field shown here into a new history row, stamped with the actor id, the
     * current time from the default Calendar and the action. The suspended flag is read from the
     * passed schedule at call time, so suspend and unsuspend record whatever state the schedule
     * holds when they are called.
     */
    public static GlamHisDynamicSchedule from(GlamDynamicSchedule glamDynSched, String id, String hisAction) {
        GlamHisDynamicSchedule hisDynSched = new GlamHisDynamicSchedule();

        hisDynSched.setLastChangedBy(id);
        hisDynSched.setLastChangedOn(Calendar.getInstance().getTime());
        hisDynSched.setHisAction(hisAction);

        hisDynSched.setDynApTagId(glamDynSched.getDynApTagId());
        hisDynSched.setDynDateRecursion(glamDynSched.getDynDateRecursion());
        hisDynSched.setDynDomainId(glamDynSched.getDynDomainId());
        // The domain perspective and the operation are stored as their toString text, and a null
        // value stays null instead of throwing.
        hisDynSched.setDynDomainPerspective(glamDynSched.getDynDomainPerspective() == null ? null : glamDynSched.getDynDomainPerspective().toString());
        hisDynSched.setDynIsSuspended(glamDynSched.isSuspended());
        hisDynSched.setDynOhTagId(glamDynSched.getDynOhTagId());
        hisDynSched.setDynPointId(glamDynSched.getDynPointId());
        hisDynSched.setDynScheduleDescription(glamDynSched.getDynScheduleDescription());
        hisDynSched.setDynScheduleId(glamDynSched.getDynScheduleId());
        hisDynSched.setDynScheduleOperation(glamDynSched.getDynScheduleOperation() == null ? null : glamDynSched.getDynScheduleOperation().toString());
        hisDynSched.setDynTransactionEnd(glamDynSched.getDynTransactionEnd());
        hisDynSched.setDynTransactionLocation(glamDynSched.getDynTransactionLocation());
        hisDynSched.setDynTransactionRadius(glamDynSched.getDynTransactionRadius());
        hisDynSched.setDynTransactionStart(glamDynSched.getDynTransactionStart());

        return hisDynSched;
    }

    public static GlamHisDynamicSchedule add(GlamDynamicSchedule glamDynSched, String id) {
        return from(glamDynSched, id, ADDED);
    }

    public static GlamHisDynamicSchedule update(GlamDynamicSchedule glamDynSched, String id) {
        return from(glamDynSched, id, UPDATED);
    }

    public static GlamHisDynamicSchedule delete(GlamDynamicSchedule glamDynSched, String id) {
        return from(glamDynSched, id, DELETED);
    }
    
    public static GlamHisDynamicSchedule suspend(GlamDynamicSchedule glamDynSched, String id) {
        return from(glamDynSched, id, SUSPEND);
    }

    public static GlamHisDynamicSchedule unsuspend(GlamDynamicSchedule glamDynSched, String id) {
        return from(glamDynSched, id, UNSUSPEND);
    }
}
