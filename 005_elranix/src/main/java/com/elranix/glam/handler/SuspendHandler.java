/*
 * Counts lock events per site transaction and lock, and suspends the site schedules once the count
 * reaches the transaction's allowed access count. In one transactOnce call, locked resolves the
 * event to a transaction id through the schedule log, loads that transaction, then finds or
 * creates the access-log row for this lock and raises its lock count. The boolean returned from
 * that call decides whether suspendSiteSchedules runs afterwards, outside the transaction.
 */
package com.elranix.glam.handler;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.DaoSiteTransactionAccessLog;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.sog.logic.dao.DaoUserScheduleLog;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionAccessLog;
import com.elranix.sog.logic.exception.GlamException;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspendHandler {
    private static final Logger logger = LoggerFactory.getLogger(SuspendHandler.class);

    private final SessionFactory sessionFactory;

    public SuspendHandler(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void locked(Integer evtTime, Lock lock, String keyholderId, String keyId) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(this.sessionFactory);
        DaoUserScheduleLog daoUserScheduleLog = new DaoUserScheduleLog(this.sessionFactory);
        DaoSiteTransactionAccessLog daoSiteTransactionAccessLog = new DaoSiteTransactionAccessLog(this.sessionFactory);

        boolean suspend = handler.transactOnce((session, tx) -> {
            String transactionId = daoUserScheduleLog.handleEventLog(session, evtTime, lock.getLockId(), keyholderId, keyId);

            // No transaction for this event means there is nothing to count.
            if (transactionId == null) {
                return false;
            }

            GlamSiteTransaction glamSiteTransaction = (GlamSiteTransaction) session.createCriteria(GlamSiteTransaction.class)
                    .add(Expression.eq("siteTransactionId", transactionId))
                    .uniqueResult();

            if (glamSiteTransaction == null) {
                logger.error("Could not find site transaction for {}", transactionId);
                return false;
            }

            // A missing or non-positive access count turns off both counting and suspension.
            if (glamSiteTransaction.getSiteAccessCount() == null || glamSiteTransaction.getSiteAccessCount() <= 0) {
                return false;
            }

            GlamSiteTransactionAccessLog entryLog = daoSiteTransactionAccessLog.findByTransactionAndLock(session, glamSiteTransaction.getSiteTransactionId(), lock.getLockId());

            if (entryLog == null) {
                // A fresh row starts both counters at zero, so the first lock makes the count one.
                entryLog = new GlamSiteTransactionAccessLog();
                entryLog.setAccessPointId(lock.getLockId());
                entryLog.setSiteTransactionId(glamSiteTransaction.getSiteTransactionId());
                entryLog.setUnlockCount(0);
                entryLog.setLockCount(0);
                session.save(entryLog);
            }

            if (entryLog != null) {
                // The count is computed from the loaded row and written with an HQL update; the
                // entity's own field keeps its old value.
                int count = entryLog.getLockCount() + 1;

                Query q = session.createQuery(
                        "UPDATE GlamSiteTransactionAccessLog SET lockCount = :lockCount WHERE id = :id");
                q.setParameter("lockCount", count);
                q.setParameter("id", entryLog.getId());
                q.executeUpdate();

                // Suspend once the threshold is reached: with an access count of 2, a stored count
                // of 1 gives 2 and returns true.
                if (count >= glamSiteTransaction.getSiteAccessCount()) {
                    return true;
                }
            }

            return false;
        });

        // Runs after transactOnce returns, passing null as the final argument.
        if (suspend) {
            DaoGlamSite daoSite = new DaoGlamSite(this.sessionFactory);
            daoSite.suspendSiteSchedules(lock, keyholderId, evtTime, null);
        }
    }
}
