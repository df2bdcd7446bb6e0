package com.elranix.glam.worker.activities;

import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.sog.logic.dao.DaoUserScheduleLog;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Links an event log entry with the transaction it happened under: the user schedule log of the
 * entry's lock, keyholder and key whose window holds the event time names the transaction
 * (DaoUserScheduleLog.handleEventLog, as the static lock event upload does), and the entry's
 * transaction id is set to it. The argument is the event log id (WorkerService passes it).
 */
public class EventTransactionLinkActivity implements IEventTransactionLinkActivity {

    private static final Logger logger = Logger.getLogger(EventTransactionLinkActivity.class);

    private SessionFactory sessionFactory;

    private DaoUserScheduleLog daoUserScheduleLog;

    /**
     * True when the entry was linked; false when there is no such entry, no matching schedule log
     * or the database failed (logged).
     */
    @Override
    public boolean link(String eventLogId) {
        // Stays false unless an entry was found and a transaction id was set on it.
        boolean linked = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            // Reading the entry, the schedule lookup and the update all happen in one transaction.
            s.beginTransaction();
            GlamAccessPointLog log = (GlamAccessPointLog) s.get(GlamAccessPointLog.class, eventLogId);
            if (log == null) {
                logger.warn("No event log " + eventLogId + " to link with a transaction");
            } else {
                // The lookup uses the same session, so it sees the entry inside this transaction.
                String transactionId = daoUserScheduleLog.handleEventLog(s, log);
                // A null or empty transaction id leaves the entry as it is.
                if (GeneralUtils.isNotNullOrEmpty(transactionId)) {
                    log.setTransactionId(transactionId);
                    s.update(log);
                    linked = true;
                }
            }
            // Also commits when nothing was linked, which ends the transaction cleanly.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not link event log " + eventLogId + " with a transaction: " + ex);
            // Any earlier success no longer counts, since the update is rolled back with the
            // transaction.
            linked = false;
            // The transaction is rolled back only while it is still active; other exceptions pass
            // on without a rollback.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                // Clearing detaches the loaded entry before the session is closed.
                s.clear();
                s.close();
            }
        }
        return linked;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setDaoUserScheduleLog(DaoUserScheduleLog daoUserScheduleLog) {
        this.daoUserScheduleLog = daoUserScheduleLog;
    }
}
