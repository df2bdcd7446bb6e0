/*
 * Counts lock-close events against a confirmed key schedule and suspends the matching transaction
 * schedule once that count reaches its access mode, saving a history record of the change. The
 * session-taking evaluate does the work inside the caller's transaction. The other overload opens
 * its own session and transaction, commits, rolls back on HibernateException, and clears and
 * closes the session in every case. Nothing changes when either schedule lookup finds no row or
 * when the transaction allows multiple access.
 */
package com.elranix.glam.workflow;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.dao.DaoHistoryTransactionSchedule;
import com.elranix.glam.dbo.GlamAoSchedule;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedule;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * This class will suspend a schedule once the close count reaches the access
 * mode.
 */
public class ScheduleSuspendFlow {

	private static final Logger logger = Logger.getLogger(ScheduleSuspendFlow.class);
	private final SessionFactory sessionFactory;
	/**
	 * Recorded as the changer on the history record; it is separate from the key holder being
	 * evaluated.
	 */
	private final String userId;

	public ScheduleSuspendFlow(final SessionFactory sessionFactory, final String userId) {
		this.sessionFactory = sessionFactory;
		this.userId = userId;
	}

	@SuppressWarnings("unchecked")
	public void evaluate(final Session s, final String lockId, final String keyholderId, final String keyId,
			final int time, final boolean locked) {

		// Picks one confirmed schedule for this lock, keyholder and key whose window contains
		// time, preferring the latest transEnd. For example, windows [100,200] and [150,300] both
		// contain 160, and the one ending at 300 is chosen.
		final List<GlamAoSchedule> keySchedules = s.createCriteria(GlamAoSchedule.class)
			.add(Expression.eq("accessPointId", lockId))
			.add(Expression.eq("userId", keyholderId))
			.add(Expression.eq("accessObjectId", keyId))
			.add(Expression.eq("downloadStatus", IShareLockEnums.eKeyScheduleConfirmation.CONFIRMED))
			.add(Expression.and(Expression.le("transStart", time), Expression.ge("transEnd", time)))
			.addOrder(Order.desc("transEnd"))
			.setMaxResults(1)
			.list();

		if (keySchedules.isEmpty()) {
			logger.error("Could not find tracking schedule for lock " + lockId);
			return;
		}

		final GlamAoSchedule aoSchedule = keySchedules.get(0);

		// Keyed by the chosen schedule's transaction id plus keyholder and lock; uniqueResult
		// throws a HibernateException if more than one row matches.
		final GlamTransactionSchedule glamTransactionSchedule = (GlamTransactionSchedule) s
			.createCriteria(GlamTransactionSchedule.class)
			.add(Expression.eq("glamTransactionSchedulePK.transactionId", aoSchedule.getTransactionId()))
			.add(Expression.eq("glamTransactionSchedulePK.userId", keyholderId))
			.add(Expression.eq("glamTransactionSchedulePK.accessPointId", lockId))
			.uniqueResult();

		if (glamTransactionSchedule == null) {
			logger.error("Could not find schedule for lock " + lockId);
			return;
		}

		if (glamTransactionSchedule.allowMultipleAccess()) {
			logger.info("Transaction allows multiple access");
			return;
		}

		// Only close events advance the count; an open event passes the checks above and returns
		// without changes.
		if (locked) {
			// A null count is treated as 0, so the first recorded close gives 1.
			final int closeCount = (aoSchedule.getTransLockCount() == null ? 0 : aoSchedule.getTransLockCount())
				+ 1;

			// The bulk HQL update writes straight to the database, so the loaded aoSchedule still
			// holds its old transLockCount in memory.
			final Query q = s
				.createQuery("UPDATE GlamAoSchedule SET transLockCount = :transLockCount WHERE id = :id");
			q.setParameter("transLockCount", closeCount);
			q.setParameter("id", aoSchedule.getId());
			q.executeUpdate();

			// With access mode 3, the first and second closes return here and the third suspends.
			// Later closes also reach the suspension step and save another history row.
			if (closeCount < glamTransactionSchedule.getAccessMode()) {
				return;
			}

			glamTransactionSchedule.setIsSuspended(true);
			s.update(glamTransactionSchedule);
			final DaoHistoryTransactionSchedule daoHistoryTransactionSchedule = new DaoHistoryTransactionSchedule();

			// The history row is built from the already suspended schedule, so it reflects the new
			// state.
			final GlamHisTransactionSchedule his = daoHistoryTransactionSchedule.updated(glamTransactionSchedule,
				userId);
			s.save(his);
		}
	}

	public void evaluate(final String lockId, final String keyholderId, final String keyId, final int time,
			final boolean closed) {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// The closed argument is passed on as the locked flag.
			evaluate(s, lockId, keyholderId, keyId, time, closed);
			s.getTransaction().commit();
		} catch (final HibernateException ex) {
			// The exception is logged and not rethrown, so callers cannot tell that suspension
			// failed.
			logger.error("Could not evaluate schedule suspension. " + ex);
			// Rollback is only attempted while the transaction is still active.
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				// Entities are detached before the session closes.
				s.clear();
				s.close();
			}
		}
	}
}
