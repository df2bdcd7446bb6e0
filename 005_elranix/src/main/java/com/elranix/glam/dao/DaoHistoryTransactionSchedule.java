/*
 * Builds unsaved history rows from a transaction schedule. fromSchedule copies the schedule's key
 * and status fields and records who changed it. added and updated call fromSchedule and then set
 * the action. TransactionDao sets DELETED itself before it removes schedules, and it saves every
 * row.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.krest.dao.DaoNumericLong;

/**
 * Converts GlamTransactionSchedule to GlamHisTransactionSchedule.
 */
public class DaoHistoryTransactionSchedule extends DaoNumericLong<GlamHisTransactionSchedule> {

	public static final String ADDED	= "ADDED";
	public static final String UPDATED	= "UPDATED";
	public static final String DELETED	= "DELETED";

	/**
	 * Builds an unsaved history row holding the schedule's current values. The action is not set
	 * here and must be set by the caller.
	 */
	public GlamHisTransactionSchedule fromSchedule(GlamTransactionSchedule sched, String byUserId) {
		GlamHisTransactionSchedule his = new GlamHisTransactionSchedule();
		// A schedule without a primary key leaves the lock, user and transaction ids unset, where
		// reading them would throw.
		if (sched.getGlamTransactionSchedulePK() != null) {
			his.setAccessPointId(sched.getGlamTransactionSchedulePK().getAccessPointId());
			his.setUserId(sched.getGlamTransactionSchedulePK().getUserId());
			his.setTransactionId(sched.getGlamTransactionSchedulePK().getTransactionId());
		}
		his.setTransactionOperation(sched.getTransactionOperation());
		his.setTransactionType(sched.getTransactionType());
		his.setTransSchedIsOwner(sched.getTransSchedIsOwner());
		his.setSrmScheduleConfirmationStatus(sched.getSrmScheduleConfirmationStatus());
		his.setSrmLastChanged(sched.getSrmLastChanged());
		his.setSrmShId(sched.getSrmShId());
		his.setSrmTransschedStatusCode(sched.getSrmTransschedStatusCode());
		// The suspended flag is copied, so a history row written by suspendSchedules shows the new
		// state.
		his.setIsSuspended(sched.isIsSuspended());
		his.setLastChangedBy(byUserId);
		return his;
	}

	/**
	 * TransactionDao.saveSchedule writes one of these for each schedule it saves.
	 */
	public GlamHisTransactionSchedule added(GlamTransactionSchedule sched, String byUserId) {
		GlamHisTransactionSchedule his = fromSchedule(sched, byUserId);
		his.setHisAction(ADDED);
		return his;
	}

	/**
	 * TransactionDao.suspendSchedules writes one of these only for schedules whose suspended flag
	 * actually changed.
	 */
	public GlamHisTransactionSchedule updated(GlamTransactionSchedule sched, String byUserId) {
		GlamHisTransactionSchedule his = fromSchedule(sched, byUserId);
		his.setHisAction(UPDATED);
		return his;
	}
}
