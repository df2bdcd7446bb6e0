package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAccessPointLogArchive;
import com.elranix.krest.dao.Dao;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves key login events from the live log table into the archive table.
 */
public class LogDao extends Dao<GlamAccessPointLog> {

    private static final Logger logger = LoggerFactory.getLogger(LogDao.class);
    /**
     * Notification id of a key login event; only logs of this type are archived.
     */
    private static final int NOTIFICATION_KEY_LOGIN = 24;

    public enum eArchiveResult {

        ERROR,
        SUCCESS,
        SUCCESS_MORE_LEFT
    }

    /**
     * This will archive all login events up to max date time.
     *
     * @param maxDateTime the max date time to archive up to -
     * inclusive
     * @param sessionFlushSize number of archived entries after which a single
     * run stops
     */
    public void bulkArchiveLoginEvents(int maxDateTime, int sessionFlushSize) {
        if (logger.isDebugEnabled()) {
            logger.debug("Bulk archiving started.");
        }
        eArchiveResult archived;
        boolean done = false;
        while (!done) {
            archived = archiveLoginEvents(maxDateTime, sessionFlushSize, false);
            if (archived == eArchiveResult.ERROR) {
                // If we fail first time, we retry with pre-check (after initial failure only).
                archived = archiveLoginEvents(maxDateTime, sessionFlushSize, true);
            }
            if (archived == eArchiveResult.SUCCESS || archived == eArchiveResult.ERROR) {
                // We're only done archiving if a full run OR error.
                done = true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Bulk archiving done.");
        }
    }

    /**
     * This will archive all login events up to max date time.
     *
     * @param maxDateTime the max date time to archive up to -
     * inclusive
     * @param flushSize number of archived entries after which the run stops
     * @param preCheck will search for duplicates before archiving. This is safe
     * but slower!
     * @return the result of the archiving run
     */
    public eArchiveResult archiveLoginEvents(int maxDateTime, int flushSize, boolean preCheck) {
        eArchiveResult archived = eArchiveResult.ERROR;
        Session s = null;
        try {
            s = this.sessionFactory.openSession();
            s.beginTransaction();
            archived = archiveLoginEvents(s, maxDateTime, flushSize, preCheck);
            s.getTransaction().commit();
        } catch (NonUniqueResultException ex) {
            logger.error("Log entry already exists.");
        } catch (HibernateException ex) {
            logger.error("Could not move key login events to history table: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return archived;
    }

    /**
     *
     * This will archive all login events up to max date time.
     *
     * @param s
     * @param maxDateTime the max date time to archive up to -
     * inclusive
     * @param flushSize number of archived entries after which the run stops
     * @param preCheck will search for duplicates before archiving. This is safe
     * but slower!
     * @return the result of the archiving run
     * @throws org.hibernate.HibernateException for HQL errors
     */
    public eArchiveResult archiveLoginEvents(Session s, int maxDateTime, int flushSize, boolean preCheck)
            throws HibernateException {

        eArchiveResult archived = eArchiveResult.ERROR;

        if (logger.isDebugEnabled()) {
            logger.debug("Archiving login events starting.");
        }

        boolean done = false;
        int archiveCount = 0;
        // Rows are read in pages of 1000.
        int limit = 1000;
        int offset = 0;
        int batch = 0;
        List<GlamAccessPointLog> oldLoginEvents = null;

        while (!done) {

            // No ordering is applied, so page contents rely on the database's own row order.
            oldLoginEvents = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("notificationId", NOTIFICATION_KEY_LOGIN))
                    .add(Expression.le("keyLogTime", maxDateTime))
                    .setMaxResults(limit).setFirstResult(offset)
                    .list();

            if (oldLoginEvents == null || oldLoginEvents.isEmpty()) {
                done = true;
                archived = eArchiveResult.SUCCESS;
                continue;
            }

            for (GlamAccessPointLog logEntry : oldLoginEvents) {
                archiveCount++;
                GlamAccessPointLogArchive hisLog = GlamAccessPointLogArchive.fromLogEntry(logEntry);

                if (preCheck) {

                    if (logger.isDebugEnabled() && archiveCount % 1000 == 0) {
                        logger.debug("Prechecking " + archiveCount);
                    }

                    // Pre-check skips the archive insert when an archive row with the same id
                    // already exists, but the live entry is still deleted, so a rerun after a
                    // partial failure does not duplicate rows.
                    GlamAccessPointLogArchive check = (GlamAccessPointLogArchive) s.createCriteria(GlamAccessPointLogArchive.class)
                            .add(Expression.eq("accessPointLogId", logEntry.getAccessPointLogId()))
                            .uniqueResult();
                    if (check == null) {
                        s.save(hisLog);
                    }
                } else {
                    if (logger.isDebugEnabled() && archiveCount % 1000 == 0) {
                        logger.debug("Archived " + archiveCount);
                    }
                    s.save(hisLog);
                }
                s.delete(logEntry);

                // The first flush comes right after the first entry, then after every 20th;
                // clearing also detaches the listed entries not yet processed.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
            }
            if (oldLoginEvents.size() < limit) {
                done = true;
                archived = eArchiveResult.SUCCESS;
            } else {
                // This page's rows were deleted, so the offset stays put; the pending deletes are
                // flushed so the next page starts at the rows that moved up into the freed positions.
                s.flush();
            }

            // The count is checked only after a whole page, so a run stops after more than
            // flushSize entries; with flushSize 1500 it stops after 2000. Zero or less means no
            // limit.
            if (flushSize > 0 && archiveCount > flushSize) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Flush size reached. Time to exit!");
                }
                done = true;
                archived = eArchiveResult.SUCCESS_MORE_LEFT;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Archived " + archiveCount + " key login events.");
        }

        return archived;
    }
}
