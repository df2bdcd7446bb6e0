/*
 * Reconciles lock safety state in the database in a fixed order. performCheck first deletes unsafe
 * and not-docked entries whose access point is flagged deleted, then resets closed locks still
 * marked UNSAFE back to SAFE, and finally pages through site-in-use records to flag locks whose
 * keys were not docked. Each phase opens and commits its own transactions on the one session it is
 * given. The inherited helpers from DaoUnsafeShared clean up action logs, delete entries and
 * optionally reactivate keyholders. A site-in-use record whose key has a later event of type
 * keyEventLookupId is treated as a transfer and deleted. Otherwise each lock from the keyholder's
 * schedule active at the start time gets a not-docked entry and, outside pre-check mode, an access
 * point log, an unacknowledged LOCK_UNSAFE actionable and an UNSAFE status.
 */
package com.elranix.glam.and.dao;

import bean.UserScheduleBean;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholderNotDock;
import com.elranix.glam.dbo.GlamObjholderNotDockPK;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteInUse;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSiteUnsafeLock extends DaoUnsafeShared {

    private static final Logger logger = LoggerFactory.getLogger(DaoSiteUnsafeLock.class);
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Notification id passed as eventId when checkSiteInUseByLogs looks up later key events; it
     * can be changed through the setter and is read on each lookup.
     */
    private int keyEventLookupId = 24;

    public DaoSiteUnsafeLock() {
        super();
    }

    public int getKeyEventLookupId() {
        return keyEventLookupId;
    }

    public void setKeyEventLookupId(int keyEventLookupId) {
        this.keyEventLookupId = keyEventLookupId;
    }

    /**
     * Returns the newest log of notification eventId for the key whose keyLogTime is at or after
     * eventTime (seconds), or null when there is none; ordering descending with a limit of one
     * means uniqueResult sees at most one row.
     */
    public GlamAccessPointLog getLastKeyLookupEvent(final Session s, int eventId, int eventTime, String keyId)
            throws HibernateException {
        Criterion crit = Expression.conjunction()
                .add(Expression.eq("accessObjectId", keyId))
                .add(Expression.eq("logNotificationId.notificationId", eventId))
                .add(Expression.ge("keyLogTime", eventTime));
        return (GlamAccessPointLog) s.createCriteria(GlamAccessPointLog.class)
                .add(crit)
                .addOrder(Order.desc("keyLogTime"))
                .setMaxResults(1)
                .uniqueResult();
    }

    /**
     * Uses two queries. The first groups the schedule logs lying fully inside [start, end] by
     * aoId, keeps each key's largest end, and pages the groups by offset and limit in descending
     * aoId order. The second loads every full row matching one of those (aoId, end) pairs through
     * an OR of ANDs, so a key whose latest end is shared by several rows returns all of them. For
     * pairs (K2, 900) and (K1, 700), the rows with aoId K2 and end 900 or aoId K1 and end 700 come
     * back.
     */
    public List<GlamUserScheduleLog> findUserScheduleLogs(final Session s, int start, int end, int offset, int limit) {
        ProjectionList list = Projections.projectionList();
        // The aliases must match UserScheduleBean property names, because
        // AliasToBeanResultTransformer sets each projected value through the property of the same
        // name.
        list.add(Projections.max("end"), "maxEndTime");
        list.add(Projections.groupProperty("aoId"), "keyId");

        List<UserScheduleBean> maxUserScheduleLog = s.createCriteria(GlamUserScheduleLog.class)
                .add(Expression.ge("start", start))
                .add(Expression.le("end", end))
                .setProjection(list)
                .setResultTransformer(new AliasToBeanResultTransformer(UserScheduleBean.class))
                .setMaxResults(limit)
                .setFirstResult(offset)
                .addOrder(Order.desc("aoId"))
                .list();

        // When no groups are found the second query is skipped and a new empty list is returned.
        if (maxUserScheduleLog != null && !maxUserScheduleLog.isEmpty()) {
            Disjunction dis = Expression.disjunction();
            for (UserScheduleBean maxKeyLog : maxUserScheduleLog) {
                dis.add(Expression.and(Expression.eq("aoId", maxKeyLog.getKeyId()), Expression.eq("end", maxKeyLog.getMaxEndTime())));
            }
            return (List<GlamUserScheduleLog>) s.createCriteria(GlamUserScheduleLog.class)
                    .add(dis)
                    .list();
        }

        return new ArrayList<GlamUserScheduleLog>();
    }

    /**
     * Groups this user's and key's schedule logs whose span covers pointInTime (start <=
     * pointInTime <= end, both inclusive) by apId, giving one bean per lock with its latest end in
     * maxEndTime; a null or empty result becomes a new empty list. For pointInTime 500, a log
     * spanning 400 to 500 matches but one starting at 501 does not.
     */
    public List<UserScheduleBean> findUserScheduleLogsFor(final Session s, String userId, String keyId,
            int pointInTime) {
        ProjectionList list = Projections.projectionList();
        list.add(Projections.max("end"), "maxEndTime");
        list.add(Projections.groupProperty("apId"), "apId");

        List<UserScheduleBean> maxUserScheduleLog = s.createCriteria(GlamUserScheduleLog.class)
                .add(Expression.eq("aoId", keyId))
                .add(Expression.eq("ohId", userId))
                .add(Expression.le("start", pointInTime))
                .add(Expression.ge("end", pointInTime))
                .setProjection(list)
                .setResultTransformer(new AliasToBeanResultTransformer(UserScheduleBean.class))
                .addOrder(Order.desc("apId"))
                .list();

        if (maxUserScheduleLog != null && !maxUserScheduleLog.isEmpty()) {
            return maxUserScheduleLog;
        }
        return new ArrayList<UserScheduleBean>();
    }

    /**
     * Main method that does the logic of checking whether a site is unsafe or not
     */
    public void performCheck(boolean preCheck) {
        Session s = null;
        try {
            // Uses a session of its own and clears and closes it in finally whenever it was
            // opened; a HibernateException rolls back any active transaction, other exceptions are
            // only logged, and neither reaches the caller.
            s = sessionFactory.openSession();
            performCheck(s, preCheck);
        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error("Unsafe site lock check failed : " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("General exception performingCheck : " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    private void clearLockUnsafeStatus(final Session s, String lockId) {
        // Bulk HQL update that runs straight against the database, so GlamAccessPoint objects
        // already loaded in the session keep their old status; the UNSAFE condition leaves locks
        // in any other state untouched.
        Query q = s.createQuery("UPDATE GlamAccessPoint r SET r.accessPointSafeStatus = 'SAFE' "
                + "WHERE r.accessPointId = :accessPointId AND r.accessPointSafeStatus = 'UNSAFE'");
        q.setParameter("accessPointId", lockId);
        q.executeUpdate();
    }

    /**
     * Returns holder entries whose access point is both UNSAFE and CLOSED; on a HibernateException
     * it logs, rolls back the session's active transaction and returns an empty list, so the
     * caller's loop does nothing.
     */
    private List<GlamObjholderUnsafePoint> getClosedUnsafeObjholderPoints(final Session s) {
        List<GlamObjholderUnsafePoint> invalidUnsafePts = new ArrayList<GlamObjholderUnsafePoint>();
        try {
            Criteria crit = s.createCriteria(GlamObjholderUnsafePoint.class)
                    .createCriteria("glamAccessPoint")
                    .add(Expression.eq("accessPointSafeStatus", Lock.eLockSafeState.UNSAFE))
                    .add(Expression.eq("accessPointStatus", Lock.eLockState.CLOSED));
            invalidUnsafePts = crit.list();
        } catch (HibernateException ex) {
            logger.error("getClosedUnsafeObjholderPoints caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return invalidUnsafePts;
    }

    /**
     * Looks at access points directly and also requires them to be COMMISSIONED, so it also covers
     * UNSAFE closed locks that have no holder entry; error handling matches
     * getClosedUnsafeObjholderPoints.
     */
    private List<GlamAccessPoint> getClosedUnsafeLocks(final Session s) {
        List<GlamAccessPoint> invalidUnsafePts = new ArrayList<GlamAccessPoint>();
        try {
            Criteria crit = s.createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointComStatus", Lock.eLockCommissionState.COMMISSIONED))
                    .add(Expression.eq("accessPointSafeStatus", Lock.eLockSafeState.UNSAFE))
                    .add(Expression.eq("accessPointStatus", Lock.eLockState.CLOSED));
            invalidUnsafePts = crit.list();
        } catch (HibernateException ex) {
            logger.error("getClosedUnsafeLocks caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return invalidUnsafePts;
    }

    /**
     * Within one transaction, each holder entry on a closed UNSAFE lock has its lock set back to
     * SAFE, its keyholder reactivated when manageIsActive is on, its lock's unsafe action logs
     * cleared, and is then deleted.
     */
    public void evaluateUnsafeClosedLocks(final Session s) {
        s.beginTransaction();
        List<GlamObjholderUnsafePoint> invalidUnsafePoints = getClosedUnsafeObjholderPoints(s);

        if (invalidUnsafePoints != null) {
            if (logger.isDebugEnabled()) {
                // Guarded by the debug check but written at info level, so the count appears only
                // when debug logging is enabled.
                logger.info("Number of closed unsafe keyholder points " + invalidUnsafePoints.size());
            }
            int batch = 0;
            for (GlamObjholderUnsafePoint pt : invalidUnsafePoints) {
                // batch is 0, 20, 40 before the increment, so the session is flushed and cleared
                // before items 1, 21, 41 and so on, writing pending deletes and emptying the
                // first-level cache; changes after the last flush are written at commit.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
                clearLockUnsafeStatus(s, pt.getGlamObjholderUnsafePointPK().getHupAccesPointId());
                handleKeyholderActive(s, pt.getUserId());
                clearUnsafePoint(s, pt);
            }
        }
        s.getTransaction().commit();
    }

    /**
     * Same loop over commissioned closed UNSAFE access points, resetting each to SAFE and clearing
     * its action logs; no holder entry is deleted and no keyholder is reactivated here.
     */
    public void evaluateUnsafeClosedLocksOnly(final Session s) {
        s.beginTransaction();
        List<GlamAccessPoint> invalidUnsafePoints = getClosedUnsafeLocks(s);
        if (invalidUnsafePoints != null) {
            if (logger.isDebugEnabled()) {
                logger.info("Number of closed unsafe locks " + invalidUnsafePoints.size());
            }
            int batch = 0;
            for (GlamAccessPoint pt : invalidUnsafePoints) {
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
                clearLockUnsafeStatus(s, pt.getAccessPointId());
                clearUnsafeActionLogs(s, pt.getAccessPointId());
            }
        }
        s.getTransaction().commit();
    }

    /**
     * Removes the keyholder from the unsafe points, and removes the unsafe entry
     *
     * @param s active session
     */
    public void removeDeletedUnsafeLocks(Session s) {
        try {

            s.beginTransaction();
            // The left join to glamAccessPoint lets the isDeleted restriction apply to the entry's
            // access point, keeping only entries whose lock is flagged deleted.
            Criteria crit = s.createCriteria(GlamObjholderUnsafePoint.class)
                    .createCriteria("glamAccessPoint", Criteria.LEFT_JOIN)
                    .add(Expression.eq("isDeleted", Boolean.TRUE));
            List<GlamObjholderUnsafePoint> deletedUnsafeLocks = crit.list();

            if (deletedUnsafeLocks != null) {
                if (logger.isDebugEnabled()) {
                    logger.info("Number of deleted unsafe locks " + deletedUnsafeLocks.size());
                }
                int batch = 0;
                for (GlamObjholderUnsafePoint pt : deletedUnsafeLocks) {

                    if (batch++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }

                    handleKeyholderActive(s, pt.getUserId());
                    clearUnsafePoint(s, pt);
                }
            }
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            // The rollback undoes every removal of this pass, and the error is not rethrown, so
            // performCheck goes on to the next phase.
            logger.error("removeDeletedUnsafeLocks caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }

    /**
     * Works like removeDeletedUnsafeLocks but on not-docked entries and without reactivating the
     * keyholder; its log message text is the same as that method's.
     */
    public void removeDeletedNotDockLocks(Session s) {
        try {

            s.beginTransaction();

            Criteria crit = s.createCriteria(GlamObjholderNotDock.class)
                    .createCriteria("glamAccessPoint", Criteria.LEFT_JOIN)
                    .add(Expression.eq("isDeleted", Boolean.TRUE));
            List<GlamObjholderNotDock> deletedUnsafeLocks = crit.list();

            if (deletedUnsafeLocks != null) {
                if (logger.isDebugEnabled()) {
                    logger.info("Number of deleted unsafe locks " + deletedUnsafeLocks.size());
                }
                int batch = 0;

                for (GlamObjholderNotDock pt : deletedUnsafeLocks) {

                    if (batch++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }
                    clearUnsafePoint(s, pt);
                }
            }
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("removeDeletedNotDockLocks caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
    }

    /**
     * Runs in its own transaction. When the key has a lookup event strictly after the site-in-use
     * start, it deletes every not-docked entry for that key and the site-in-use row, then returns
     * true.
     */
    private boolean checkSiteInUseByLogs(Session s, GlamSiteInUse siteInUse, Map<String, GlamAccessPointLog> keylogCache) {
        boolean recentLogFound = false;
        Transaction txCheck = s.beginTransaction();
        // Check for any key events that occurred for this key after
        // the start of this site in use period. This would imply that this key was transferred
        // We don't classify as unsafe in this case
        String lookupKey = siteInUse.getGlamSiteInUsePK().getAoId();
        GlamAccessPointLog log = null;
        // Start time in epoch seconds, the unit of keyLogTime; the division drops the
        // milliseconds.
        int startedOn = (int) (siteInUse.getStartedOn().getTime() / 1000);
        // The cache is keyed only by key id and holds only non-null results, so a log found for an
        // earlier site-in-use of the same key is reused against this record's start, while a key
        // with no event is queried again each time.
        if (keylogCache.containsKey(lookupKey)) {
            log = keylogCache.get(lookupKey);
        } else {
            log = getLastKeyLookupEvent(s, keyEventLookupId, startedOn, siteInUse.getGlamSiteInUsePK().getAoId());
            if (log != null) {
                keylogCache.put(lookupKey, log);
            }
        }

        // The query matches keyLogTime >= startedOn but this test is strict: with startedOn 1000,
        // a log at 1000 does not count as a transfer and one at 1005 does.
        if (log != null && log.getKeyLogTime() > startedOn) {
            logger.warn("Key transferred events afterwards. Delete site in use {}", siteInUse.getGlamSiteInUsePK().toString());
            // Matches on the key alone, so not-docked entries for this key are removed across all
            // locks and keyholders.
            Query qNotDockByKey = s.createQuery("DELETE FROM GlamObjholderNotDock WHERE glamObjholderNotDockPK.hndAccessObjectId = :aoId");
            qNotDockByKey.setParameter("aoId", siteInUse.getGlamSiteInUsePK().getAoId());
            qNotDockByKey.executeUpdate();
            s.delete(siteInUse);
            recentLogFound = true;
        }
        txCheck.commit();
        return recentLogFound;
    }

    /**
     * Runs the phases in order on the given session. Pre-check mode still records not-docked
     * entries but skips the log, the actionable and the status update.
     */
    public void performCheck(final Session s, boolean preCheck) {
        if (s == null) {
            logger.error("Session was null");
            return;
        }

        // Removes unsafe locks that were marked as deleted
        removeDeletedUnsafeLocks(s);
        removeDeletedNotDockLocks(s);

        evaluateUnsafeClosedLocks(s);
        evaluateUnsafeClosedLocksOnly(s);

        int offset = 0;
        int limit = 100;
        boolean done = false;

        // Both maps live for the whole call: keyLogTimeMap hands out increasing log times per key,
        // and keylogCache is shared with every checkSiteInUseByLogs call in this run.
        Map<String, Integer> keyLogTimeMap = new HashMap<String, Integer>();
        Map<String, GlamAccessPointLog> keylogCache = new HashMap<String, GlamAccessPointLog>();

        DaoSiteInUse daoSiteInUse = new DaoSiteInUse(s);
        while (!done) {
            List<GlamSiteInUse> sitesInUse = (List<GlamSiteInUse>) s.createCriteria(GlamSiteInUse.class)
                    .setMaxResults(limit)
                    .setFirstResult(offset)
                    .list();

            for (GlamSiteInUse siteInUse : sitesInUse) {

                // Sanitize this site in use if required
                if (daoSiteInUse.requireSanitization(siteInUse)) {
                    Transaction tx = s.beginTransaction();
                    daoSiteInUse.sanitize(siteInUse);
                    tx.commit();
                } else {
                    // Check if any key events occurred for this key after
                    // the start of this site in use period
                    // This would imply that this key was transferred
                    // We don't classify as unsafe in this case
                    if (checkSiteInUseByLogs(s, siteInUse, keylogCache)) {
                        continue;
                    }

                    String userId = siteInUse.getGlamSiteInUsePK().getUserId();
                    String keyId = siteInUse.getGlamSiteInUsePK().getAoId();

                    // Find the schedules active for this keyholder and key when the site was in use
                    Transaction txList = s.beginTransaction();
                    // The schedule lookup uses the site-in-use start in epoch seconds, so only
                    // schedules covering that instant yield locks.
                    List<UserScheduleBean> scheduleLogs = findUserScheduleLogsFor(s, userId, keyId,
                            (int) (siteInUse.getStartedOn().getTime() / 1000));
                    txList.commit();

                    if (scheduleLogs != null && !scheduleLogs.isEmpty()) {

                        for (UserScheduleBean glamUserScheduleLog : scheduleLogs) {
                            Transaction tx = s.beginTransaction();
                            String lockId = glamUserScheduleLog.getApId();

                            if (logger.isInfoEnabled()) {
                                logger.info("Key was not docked afterwards");
                            }

                            GlamObjholderNotDockPK pk = new GlamObjholderNotDockPK(lockId, userId, keyId);

                            // An existing not-docked entry for this lock, keyholder and key means
                            // the lock is already flagged, so nothing more is written for it.
                            GlamObjholderNotDock checkUnsafe
                                    = (GlamObjholderNotDock) s.createCriteria(GlamObjholderNotDock.class)
                                    .add(Expression.eq("glamObjholderNotDockPK", pk))
                                    .uniqueResult();

                            if (checkUnsafe != null) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Already flagged unsafe due to not docking");
                                }
                                tx.commit();
                                continue;
                            }

                            // For the first lock of key K with the clock at 5000, now becomes
                            // 5001; a second lock for K in the same run reads 5001 from the map
                            // and gets 5002, even if the clock has not moved.
                            int now = (int) (System.currentTimeMillis() / 1000);
                            if (keyLogTimeMap.containsKey(keyId)) {
                                now = keyLogTimeMap.get(keyId);
                            }
                            // Increment here to prevent duplicate keys
                            now++;
                            keyLogTimeMap.put(keyId, now);

                            // Null when the lock has no site asset, in which case the log and the
                            // actionable get a null point id.
                            GlamSiteApAsset glamSiteApAsset = findLockSite(s, glamUserScheduleLog.getApId());

                            GlamObjholderNotDock createUnsafe = new GlamObjholderNotDock(pk);

                            // Calendar in UTC; getTime gives the current instant as a Date for the
                            // flag time.
                            createUnsafe.setHndDateFlagged(Calendar.getInstance(utcTimeZone).getTime());
                            s.saveOrUpdate(createUnsafe);
                            // In pre-check mode only the not-docked entry is committed; because
                            // that entry now exists, a later run without pre-check skips this lock
                            // at the check above.
                            if (preCheck) {
                                tx.commit();
                                continue;
                            }
                            String sitePointId = glamSiteApAsset != null ? glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId() : null;
                            // The log and the actionable both carry the same now, so they share
                            // one time for this key.
                            GlamAccessPointLog apLog = new GlamAccessPointLog();
                            apLog.setAccessPointLogId(generateGUID());
                            apLog.setAccessPointId(lockId);
                            apLog.setAccessObjectId(keyId);
                            apLog.setKeyholderId(userId);
                            apLog.setPointId(sitePointId);
                            apLog.setKeyLogTime(now);
                            apLog.setLogNotificationId(new GlamNotification(DaoMailingList.UNSAFE_EMAIL_EVENT_ID));
                            s.save(apLog);

                            GlamActionable actionLog = new GlamActionable();
                            actionLog.setActionId(generateGUID());
                            actionLog.setAccessPointId(lockId);
                            actionLog.setPointId(sitePointId);
                            actionLog.setAccessObjectId(keyId);
                            actionLog.setUsrId(userId);
                            actionLog.setTimeActionLogged(now);
                            actionLog.setActionType(ActionableLog.eActionLogType.LOCK_UNSAFE);
                            // Created unclearable and unacknowledged; clearUnsafeActionLogs later
                            // marks it clearable and deletes it once acknowledged.
                            actionLog.setClearable(false);
                            actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
                            s.save(actionLog);

                            // The != 'UNSAFE' condition makes flagging an already unsafe lock a
                            // no-op in the database.
                            Query q = s.createQuery("UPDATE GlamAccessPoint r SET r.accessPointSafeStatus = 'UNSAFE' "
                                    + "WHERE r.accessPointId = :accessPointId AND r.accessPointSafeStatus != 'UNSAFE'");
                            q.setParameter("accessPointId", lockId);
                            q.executeUpdate();

                            // Each lock commits separately, so an exception on a later lock leaves
                            // the rows already committed for earlier locks.
                            tx.commit();
                        }
                    } else {
                        logger.info("No active schedules for keyholder at site");
                    }
                }
            }
            // A full page of 100 rows moves the offset to the next page; 99 or fewer, including an
            // empty page, ends the loop.
            if (sitesInUse != null && sitesInUse.size() >= limit) {
                offset += limit;
            } else {
                done = true;
            }
        }
    }
}
