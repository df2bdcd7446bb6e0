/*
 * Runs the periodic unsafe-lock checks and cleanups over Hibernate, and reads back the records
 * they leave. checkUnsafeLock is the core. It re-enables key login and loads commissioned RF locks
 * that are open or in an unknown state. It skips any lock covered by an active transaction
 * schedule or site schedule. For each remaining lock it marks the lock UNSAFE and records an
 * unsafe point for the last keyholder; outside a pre-scan it also writes an access-point log and
 * an actionable entry. cleanupObjholderUnsafePt and cleanupSupervisorSchedule remove records that
 * no longer apply, and createUnsafeHistory copies the current unsafe and not-docked entries into a
 * once-per-day history that the find methods query. Methods without a Session parameter open and
 * close their own session, while those that take one work inside the caller's session and
 * transaction.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.and.UnsafeEntry;
import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderNotDock;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamObjholderUnsafePointHistory;
import com.elranix.glam.dbo.GlamObjholderUnsafePointPK;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.dbo.GlamSystemMail;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.IUnsafeEntry;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteInUse;
import com.elranix.sog.logic.dbo.GlamSiteInUsePK;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sessionFactory, generateGUID, handleKeyholderActive and clearUnsafePoint are not declared here
 * and are reached through DaoUnsafeShared or its ancestors.
 */
public class GlamMonitorDao extends DaoUnsafeShared {

    private static final Logger logger = LoggerFactory.getLogger(GlamMonitorDao.class);
    /**
     * Banner text that frames the start of each job in the log output.
     */
    private static final String msgHeader = "================================";
    // valid period in seconds
    private int supervisorScheduleValidPeriod = 7 * 24 * 60 * 60;

    /**
     * When true, checkUnsafeLock marks the responsible keyholder inactive as well as flagging the
     * lock; setManageIsActive changes it.
     */
    private boolean manageIsActive = true;

    /**
     * Hour of day (Calendar.HOUR_OF_DAY) that sweepTime uses for the pre-scan reference time.
     */
    private int emailHour;

    /**
     * Minute that sweepTime pairs with emailHour.
     */
    private int emailMinute;

    public int getEmailHour() {
        return emailHour;
    }

    public void setEmailHour(int emailHour) {
        this.emailHour = emailHour;
    }

    public int getEmailMinute() {
        return emailMinute;
    }

    public void setEmailMinute(int emailMinute) {
        this.emailMinute = emailMinute;
    }

    /**
     * Returns today's date at emailHour:emailMinute:00 local time, in epoch seconds. For example,
     * with emailHour 7 and emailMinute 30 it gives today at 07:30:00, even if that moment has
     * already passed. Seconds and milliseconds are zeroed so the value is the same on every call
     * that day.
     */
    private int sweepTime() {
        Calendar calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, emailHour);
        calNow.set(Calendar.MINUTE, emailMinute);
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        return (int) (calNow.getTimeInMillis() / 1000);
    }

    /**
     * Standalone wrapper for enableKeyLogin. It opens a session, runs the update and closes the
     * session. On a HibernateException it logs the error and rolls back an open transaction
     * instead of throwing.
     */
    public void performEnableKeyLogin() {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            enableKeyLogin(s);
        } catch (HibernateException ex) {
            logger.error("performEnableKeyLogin caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Bulk HQL update that sets keyLogLogin to true on every GlamAccessObjectKey row where it is
     * false or null. It begins and commits its own transaction on the given session, so the caller
     * must not rely on a transaction it opened earlier. Because the update runs directly in the
     * database, objects already loaded in the session keep their old keyLogLogin value.
     */
    public void enableKeyLogin(Session s) {
        final Transaction txKeyLogin = s.beginTransaction();
        final Query q = s.createQuery("UPDATE GlamAccessObjectKey SET keyLogLogin = true WHERE (keyLogLogin = false OR keyLogLogin is null)");
        q.executeUpdate();
        txKeyLogin.commit();
    }

    /**
     * Flags unsafe locks. maxDynamicUnsafeTime is in seconds and is read only inside the
     * dynamic-schedule branch. preScan moves the site-schedule check to the sweep time and stops
     * the access-point log and actionable entry from being saved. Even in a pre-scan, the lock is
     * still set to UNSAFE, the keyholder is still deactivated and the unsafe point is still
     * written.
     */
    public void checkUnsafeLock(final long maxDynamicUnsafeTime, final boolean preScan) {
        if (logger.isDebugEnabled()) {
            logger.info(msgHeader + " Check Unsafe Lock " + msgHeader + "\n\t\t" + new Date());
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();

            // Run this update first to ensure that the key can login
            enableKeyLogin(s);

            // now continue whit checkUnsafeLock
            s.beginTransaction();

            // The candidate list is read in its own short transaction. After that, each lock gets
            // a separate transaction, so locks committed before a later failure keep their
            // changes.
            List<GlamAccessPoint> potentialUnsafeLocks = getAllPotentialUnsafeLocks(s);
            s.getTransaction().commit();

            if (logger.isDebugEnabled()) {
                logger.info("Number of potential SL4 unsafe locks " + potentialUnsafeLocks.size());
            }
            // Current time in epoch seconds. It is used for the schedule checks and as the
            // timestamp on the new logs.
            int now = (int) (new Date().getTime() / 1000);

            int numUnsafeLocks = 0;
            // The update query is built once and reused, with accessPointId rebound for each
            // flagged lock.
            final String updateLockQuery = "UPDATE GlamAccessPoint r SET r.accessPointSafeStatus = 'UNSAFE' WHERE r.accessPointId = :accessPointId";
            Query query = s.createQuery(updateLockQuery);
            for (GlamAccessPoint lock : potentialUnsafeLocks) {
                // One transaction per lock. Every path through the loop body ends in commit.
                Transaction tx = s.beginTransaction();
                GlamObjholder keyholder = null;
                /*
                 * Check the active transaction schedules first
                 */
                boolean inschedule = lockInActiveSchedule(s, lock.getAccessPointId(), now);
                // then for site
                if (!inschedule) {
                    // if prescan is set used sweeptime instead of now
                    int timeNow = now;
                    // The pre-scan only moves the site-schedule check to the sweep time. The
                    // transaction-schedule check above always uses now.
                    if (preScan) {
                        timeNow = sweepTime();
                    }
                    inschedule = lockInSiteSchedule(s, lock.getAccessPointId(), timeNow);
                }
                // The lock is covered by a schedule, so nothing is written. The empty transaction
                // is committed and the loop moves to the next lock.
                if (inschedule) {
                    tx.commit();
                    continue;
                }
                // Defaults to true and is cleared only in the dynamic-schedule branch. So a lock
                // with no identifiable keyholder is still set to UNSAFE and still gets its logs,
                // just without a keyholder id or unsafe point.
                boolean dynamicNotValid = true;
                if (logger.isDebugEnabled()) {
                    logger.info(lock.getAccessPointDescription() + " is not in an active schedule");
                }
                // Both log objects are built in advance but are saved only when the lock is
                // flagged and preScan is false.
                GlamAccessPointLog apLog = new GlamAccessPointLog();
                apLog.setAccessPointLogId(generateGUID());
                apLog.setLockRfId(lock.getAccessPointRfId());
                apLog.setAccessPointId(lock.getAccessPointId());
                apLog.setApLogLocation(lock.getAccessPointLocation());
                apLog.setKeyLogTime(now);
                // The same event id that getUnsafeEmailAddress uses to find the mail recipients.
                apLog.setLogNotificationId(new GlamNotification(DaoMailingList.UNSAFE_EMAIL_EVENT_ID));

                GlamActionable actionLog = new GlamActionable();
                actionLog.setActionId(generateGUID());
                actionLog.setAccessPointId(lock.getAccessPointId());
                actionLog.setTimeActionLogged(now);
                actionLog.setActionType(ActionableLog.eActionLogType.LOCK_UNSAFE);
                actionLog.setClearable(false);
                actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);

                // Keyholder lookup order: the newest open-type log for the lock first, then the
                // lock's last-accessed-by user. The fallback is used only when no open log exists
                // at all. An open log with an empty keyholder id leaves keyholder null.
                GlamAccessPointLog openLog = getLastOpenAPLog(s, lock.getAccessPointId());
                if (openLog != null) {
                    if (logger.isDebugEnabled()) {
                        logger.info("Lookup keyholder for open log. " + openLog.getKeyholderId());
                    }
                    if (openLog.getKeyholderId() != null && !openLog.getKeyholderId().isEmpty()) {
                        keyholder = getKeyholderById(s, openLog.getKeyholderId());
                    }
                    if (keyholder == null) {
                        logger.warn("Failed to find keyholder for open log");
                    }

                } else if (lock.getApLastAccessedBy() != null && !lock.getApLastAccessedBy().isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.info("Could not find open log for lock [" + lock.getAccessPointId() + "] fallback last access " + lock.getApLastAccessedBy());
                    }
                    // getKeyholderById returns null when no row matches, which leads to the "No
                    // keyholder" branch below.
                    keyholder = getKeyholderById(s, lock.getApLastAccessedBy());
                }
                if (keyholder != null) {
                    if (logger.isDebugEnabled()) {
                        logger.info(keyholder.getFullName() + " was the last person at the lock according to logs");
                    }
                    // Because this flag is false, the block below is skipped and dynamicNotValid
                    // stays true for every keyholder found.
                    boolean validDynamicSchedule = false;
                    if (validDynamicSchedule) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("A dynamic schedule does exist for this user. Checking if the lock has been open for longer than allowed time.");
                        }
                        /*
                         * In theory the maxDynamicUnsafeTime could be 0. if this is true and there is a dynamic schedule we want to let the locks stay open indefinitely
                         */
                        if (openLog != null) {
                            // Worked example: an open log at 1000 with maxDynamicUnsafeTime 600
                            // stays valid up to time 1600. A check at 1500 passes, while a check
                            // at 1700 flags the lock. A value of 0 or less means no time limit.
                            if (maxDynamicUnsafeTime > 0) {
                                long currentTimeSec = Calendar.getInstance().getTimeInMillis() / 1000;
                                long lastAccessTimeSec = openLog.getKeyLogTime();
                                if ((lastAccessTimeSec + maxDynamicUnsafeTime) >= currentTimeSec) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Dynamic schedule still valid...");
                                    }
                                    dynamicNotValid = false;
                                } else {
                                    if (logger.isInfoEnabled()) {
                                        logger.info("Open time exceeds allowed specified time, flagging unsafe lock.");
                                    }
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Locks opened by dynamic schedules can stay open forever.");
                                }
                                dynamicNotValid = false;
                            }
                        } else {
                            /*
                             * Could not determine who last opened the lock.
                             */
                            logger.warn("No log to know who was last at lock cannot. Not flagging as unsafe.");
                            dynamicNotValid = false;
                        }
                    }
                    if (dynamicNotValid) {
                        // With manageIsActive set, the keyholder is marked inactive.
                        // handleKeyholderActive in cleanupObjholderUnsafePt is called for that
                        // user once the lock leaves UNSAFE.
                        if (manageIsActive) {
                            keyholder.setObjholderActive(false);
                            s.update(keyholder);
                        }

                        // The access object is copied from the open log only when that log names
                        // one. With the fallback lookup, openLog is null and the logs carry no
                        // access object.
                        if (openLog != null) {
                            if (openLog.getAccessObjectId() != null && !openLog.getAccessObjectId().isEmpty()) {
                                apLog.setAccessObjectId(openLog.getAccessObjectId());
                                apLog.setAccessObjectSerialNo(openLog.getAccessObjectSerialNo());
                                actionLog.setAccessObjectId(openLog.getAccessObjectId());
                            }
                        }

                        // add unsafe table to find lock(s) not to be released
                        final GlamObjholderUnsafePointPK unsafePointPK = new GlamObjholderUnsafePointPK(lock.getAccessPointId(), keyholder.getUsrId());
                        // Keyed by lock and keyholder, stamped with the time it was flagged.
                        // getAllInvalidUnsafePoints later selects it once the lock is no longer
                        // UNSAFE.
                        final GlamObjholderUnsafePoint unsafePoint = new GlamObjholderUnsafePoint(unsafePointPK);
                        unsafePoint.setHupDateFlagged(new Date());
                        s.saveOrUpdate(unsafePoint);

                        apLog.setKeyholderId(keyholder.getUsrId());
                        actionLog.setUsrId(keyholder.getUsrId());
                        // Moves the timestamp forward one second per flagged lock that has a
                        // keyholder. For example, three such locks starting at now 1000 get
                        // keyLogTime 1000, 1001 and 1002. The schedule checks for every later lock
                        // in the same run also use the raised value.
                        now++;
                    }
                } else {
                    // The lock is still set to UNSAFE below; only the keyholder-specific records
                    // are left out.
                    logger.info("No keyholder opened lock " + lock.getAccessPointId());
                }
                if (dynamicNotValid) {
                    query.setParameter("accessPointId", lock.getAccessPointId());
                    // executeUpdate returns the number of rows changed. The total is used only for
                    // the summary log line.
                    numUnsafeLocks += query.executeUpdate();
                    if (!preScan) {
                        s.save(apLog);
                        s.save(actionLog);
                    }

                } 
                tx.commit();
            }
            if (numUnsafeLocks > 0) {
                logger.info(new Date() + "  : " + numUnsafeLocks + " Locks set to unsafe");
            }
        } catch (HibernateException ex) {
            logger.error(msgHeader + " checkUnsafeLock caused error: " + ex);
            System.out.println(msgHeader + " checkUnsafeLock caused error: " + ex);
            System.out.flush();
            // Only the lock transaction still open at the time of failure is rolled back; earlier
            // locks stay committed. The loop stops at the first exception.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Removes unsafe points whose lock has left the UNSAFE state. For each one it first calls
     * handleKeyholderActive for its user, then clearUnsafePoint. Everything runs in a single
     * transaction, so any HibernateException rolls back all of it.
     */
    public void cleanupObjholderUnsafePt() {
        if (logger.isDebugEnabled()) {
            logger.info(msgHeader + " Cleanup Objholder Unsafe Point " + msgHeader);
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            List<GlamObjholderUnsafePoint> invalidUnsafePoints = getAllInvalidUnsafePoints(s);

            if (logger.isDebugEnabled()) {
                logger.info("Number of invalidUnsafePoints " + invalidUnsafePoints.size());
            }

            int batch = 0;
            for (GlamObjholderUnsafePoint pt : invalidUnsafePoints) {
                // Flushes and clears the session before entries 0, 20, 40 and so on (counting from
                // 0), so the session cache stays bounded for long lists.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }

                handleKeyholderActive(s, pt.getUserId());
                clearUnsafePoint(s, pt);
            }
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error(msgHeader + " cleanupObjholderUnsafePt caused error: " + ex);
            System.out.println(msgHeader + " cleanupObjholderUnsafePt caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /* Clean up all the old and unused supervisor Schedules
     */
    public void cleanupSupervisorSchedule() {

        // Deletes supervisor schedules that ended more than supervisorScheduleValidPeriod seconds
        // ago. The list is read before the transaction begins, and all deletes share one
        // transaction.
        if (logger.isDebugEnabled()) {
            logger.info(msgHeader + " Cleanup Supervisor Schedule " + msgHeader);
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            List<GlamSupervisorSchedule> oldSchedules = getAllInvalidGlamSupervisorSchedule(s);

            if (logger.isDebugEnabled()) {
                logger.info("Number of timed out supervisor Schedules " + oldSchedules.size());
            }

            s.beginTransaction();
            int batch = 0;
            for (GlamSupervisorSchedule sch : oldSchedules) {
                // Same batching as in cleanupObjholderUnsafePt: flush and clear before every 20th
                // delete, starting with the first.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
                s.delete(sch);
            }
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error(msgHeader + " cleanupSupervisorSchedule caused error: " + ex);
            System.out.println(msgHeader + " cleanupSupervisorSchedule caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Returns all unsafe points, newest flag date first, read in a session that is closed before
     * returning. On error it returns an empty list.
     */
    public List<GlamObjholderUnsafePoint> getUnsafePoints() {
        Session s = null;
        if (logger.isDebugEnabled()) {
            logger.debug(msgHeader + " All unsafe access points " + msgHeader);
        }
        List<GlamObjholderUnsafePoint> unsafePts = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Criteria crit = s.createCriteria(GlamObjholderUnsafePoint.class).addOrder(Order.desc("hupDateFlagged"));
            unsafePts = (List<GlamObjholderUnsafePoint>) crit.list();

            s.getTransaction().commit();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of unsafe locks: " + unsafePts.size());
            }
        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error(msgHeader + " getUnsafePoints caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return unsafePts;
    }

    /**
     * Returns all not-docked entries, newest flag date first. It follows the same session and
     * error pattern as getUnsafePoints.
     */
    public List<GlamObjholderNotDock> getNotDockEntries() {
        Session s = null;
        if (logger.isDebugEnabled()) {
            logger.debug(msgHeader + " All unsafe due to not docking " + msgHeader);
        }
        List<GlamObjholderNotDock> unsafePts = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Criteria crit = s.createCriteria(GlamObjholderNotDock.class).addOrder(Order.desc("hndDateFlagged"));
            unsafePts = (List<GlamObjholderNotDock>) crit.list();

            s.getTransaction().commit();

            if (logger.isDebugEnabled()) {
                logger.debug("Number not docked: " + unsafePts.size());
            }
        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error(msgHeader + " getUnsafePoints caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return unsafePts;
    }

    /**
     * Returns the distinct contact emails of the users subscribed to the unsafe-lock notification.
     * The result is null, not empty, when no user is subscribed or a HibernateException occurs.
     */
    public List<String> getUnsafeEmailAddress() {
        Session s = null;
        if (logger.isDebugEnabled()) {
            logger.debug(msgHeader + " All unsafe email addresses " + msgHeader);
        }
        List<String> emailAddrList = null;
        int notificationId = DaoMailingList.UNSAFE_EMAIL_EVENT_ID;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            // The named query returns the system-mail links for the notification id; only the user
            // ids are taken from their composite keys.
            List<GlamSystemMail> systemMail = (List<GlamSystemMail>) s.getNamedQuery("GlamSystemMail.findByNotificationId")
                    .setInteger("notificationId", notificationId)
                    .list();

            List<String> usrIds = new ArrayList<String>();

            for (GlamSystemMail glamSystemMail : systemMail) {
                usrIds.add(glamSystemMail.getGlamSystemMailPK().getUserId());
            }
            logger.info("crit size : " + systemMail.size());

            if (logger.isDebugEnabled()) {
                logger.debug("Number of items: " + usrIds.size());
            }

            // The email query runs only when at least one subscriber id exists, so an empty IN
            // list is never sent.
            if (usrIds.size() > 0) {
                Criteria critMain = s.createCriteria(KrfUser.class);
                critMain.setProjection(Projections.distinct(Projections.property("usrContactEmail")));
                emailAddrList = critMain.add(Expression.in("usrId", usrIds)).list();
            }

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error(msgHeader + " getUnsafeEmailAddress caused error: " + ex);
            System.out.println(msgHeader + " getUnsafeEmailAddress caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return emailAddrList;
    }

    // **********************************************************************
    // Private DAO methods
    // **********************************************************************
    /*
     * Fetches all potential unsecure locks from the database.
     * Potential are said to be commissioned, not deleted RF locks that are not yet unsafe,
     * are open or in an unknown state and have share status NONE or SHARED_TO.
     * @return  List<GlamAccessPoint> all locks that are possibly unsecured 
     */
    private List<GlamAccessPoint> getAllPotentialUnsafeLocks(Session s) {
        // Filters are described in the comment above. A null commsInterface counts as RF. On
        // failure, the method rolls back the caller's active transaction and returns the empty
        // list.
        List<GlamAccessPoint> locks = new ArrayList<GlamAccessPoint>();
        try {
            // build criteria
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("isDeleted", false))
                    .add(Expression.eq("accessPointComStatus", Lock.eLockCommissionState.COMMISSIONED))
                    .add(Expression.or(Expression.eq("commsInterface", IShareLockEnums.eLockCommsInterface.RF),
                                    Expression.isNull("commsInterface")))
                    .add(Expression.ne("accessPointSafeStatus", Lock.eLockSafeState.UNSAFE))
                    .add(Expression.disjunction().add(Expression.eq("accessPointStatus", Lock.eLockState.OPEN))
                            .add(Expression.eq("accessPointStatus", Lock.eLockState.UNKNOWN)))
                .add(Expression.disjunction().add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.NONE))
                    .add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.SHARED_TO)));

            locks = (List<GlamAccessPoint>) s.createCriteria(GlamAccessPoint.class)
                    .add(crit)
                    .list();
        } catch (HibernateException ex) {
            logger.error("getAllPotentialUnsafeLocks caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return locks;
    }

    /**
     * True when the lock has at least one approved, non-suspended transaction schedule whose
     * linked transaction covers date (epoch seconds). A null lockId returns false without
     * querying. On failure it returns false after rolling back the caller's transaction.
     */
    private boolean lockInActiveSchedule(Session s, String lockId, int date) {

        if (lockId == null) {
            return false;
        }

        boolean inSchedule = false;
        try {
            /*
             * Look for an approved, non-suspended transaction schedule for the lock.
             */
            Criterion cTransSched = Expression.eq("glamTransactionSchedulePK.accessPointId", lockId);

            // build criteria for transaction schedule for time and date
            Criterion tds = Expression.le("transactionDateStart", date);
            // Both bounds are inclusive, so a transaction ending exactly at date still covers it.
            Criterion tde = Expression.ge("transactionDateEnd", date);
            Criterion dateCrit = Expression.and(tds, tde);
            Criterion nullalbeTime = Expression.disjunction().add(Expression.isNull("transactionDateStart")).add(Expression.isNull("transactionDateEnd"));
            // A transaction with either bound null is treated as open-ended and matches any date.
            dateCrit = Expression.disjunction().add(dateCrit).add(nullalbeTime);
            Criterion critLockDown = Expression.eq("isSuspended", false);
            Criterion critApproved = Expression.eq("srmScheduleConfirmationStatus", IShareLockEnums.eScheduleConfirmation.APPROVED);

            cTransSched = Expression.conjunction().add(cTransSched).add(critLockDown).add(critApproved);

            // The date filter applies to the joined glamTransaction. The lock, suspension and
            // approval filters apply to the schedule itself.
            Criteria critKeySched = s.createCriteria(GlamTransactionSchedule.class)
                    .add(cTransSched).createCriteria("glamTransaction").add(dateCrit);

            // Only existence matters, so at most one row is fetched.
            critKeySched.setMaxResults(1);

            List transactions = critKeySched.list();
            inSchedule = !transactions.isEmpty();
        } catch (HibernateException ex) {
            logger.error("lockInActiveSchedule caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return inSchedule;
    }

    // assume it must be s.beginTransaction()
    public boolean lockInSiteSchedule(Session s, String lockId, int date) {
        // get from , to
        Criterion tds = Expression.le("start", date);
        // Checks whether a scheduled user is currently booked in at a site that contains the lock.
        // There is no catch here, so a HibernateException reaches checkUnsafeLock's outer handler
        // and ends the whole run.
        Criterion tde = Expression.ge("end", date);
        Criterion dateCrit = Expression.and(tds, tde);
        // User schedule logs for this lock whose start and end bounds both include date.
        List<GlamUserScheduleLog> userScheduleLogs = s.createCriteria(GlamUserScheduleLog.class).add(dateCrit).add(Expression.eq("apId", lockId)).list();
        if (userScheduleLogs.isEmpty()) {
            return false;
        }
        // A lock with schedule logs but no site assignment counts as not in a site schedule.
        List<GlamSiteApAsset> glamSiteApAssets = s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("accessPointId", lockId)).list();
        if (glamSiteApAssets == null || glamSiteApAssets.isEmpty()) {
            logger.info("This lock is not part of any site...skip over this test");
            return false;
        }
        boolean keyholderAtSite = false;
        for (GlamSiteApAsset glamSiteApAsset : glamSiteApAssets) {
            for (GlamUserScheduleLog userScheduleLog : userScheduleLogs) {
                // Each site-in-use key combines the access object and user from the schedule log
                // with the site point of the asset. A row with that exact key means the user is at
                // that site.
                GlamSiteInUsePK pk = new GlamSiteInUsePK();
                pk.setAoId(userScheduleLog.getAoId());
                pk.setUserId(userScheduleLog.getOhId());
                pk.setSitePointId(glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId());
                Number inUseCount = (Number) s.createCriteria(GlamSiteInUse.class)
                        .add(Expression.eq("glamSiteInUsePK", pk)).setProjection(Projections.rowCount()).uniqueResult();
                // Stops at the first match. With 2 sites and 3 logs, this is at most 6 count
                // queries.
                if (inUseCount != null && inUseCount.intValue() > 0) {
                    System.out.println("User has schedule " + inUseCount.intValue());
                    keyholderAtSite = true;
                    break;
                }
            }
            if (keyholderAtSite) {
                break;
            }
        }

        return keyholderAtSite;
    }

    /**
     * Loads the GlamObjholder with the given usrId, or null if there is none. If more than one row
     * matches, uniqueResult throws; the error is logged, the caller's transaction is rolled back
     * and null is returned.
     */
    private GlamObjholder getKeyholderById(Session s, String userId) {
        GlamObjholder keyholder = null;
        try {
            Criterion crit = Expression.eq("usrId", userId);

            /*Need to get glam object holder, not object holder n krest*/
            keyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                    .add(crit)
                    .uniqueResult();
        } catch (HibernateException ex) {
            logger.error("getKeyholderById caused error: " + ex);
            System.out.println(msgHeader + "getKeyholderById caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return keyholder;
    }

    /**
     * Finds the keyholder named on the newest log for the lock with notification id 2. Unlike
     * getLastOpenAPLog, it ignores the master, battery and maintenance open types. Returns null
     * when no such log or no matching keyholder exists.
     */
    public GlamObjholder getLastKeyholderAccessedLock(Session s, String lockId) {
        GlamObjholder keyholder = null;
        try {
            /*
             * Last person to open the lock is the keyholder responsible for the unsafe lock.
             */
            //Find the last open accessPointLog for this Access Point.
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("accessPointId", lockId))
                    .add(Expression.eq("logNotificationId.notificationId",2));

            // Sorting newest first and limiting to one row keeps uniqueResult from failing when
            // several logs exist.
            GlamAccessPointLog log = (GlamAccessPointLog) s.createCriteria(GlamAccessPointLog.class)
                    .add(crit)
                    .addOrder(Order.desc("keyLogTime"))
                    .setMaxResults(1)
                    .uniqueResult();
            if (log != null) {
                // Now get the keyholder from its primary key
                Criterion critUserId = Expression.eq("usrId", log.getKeyholderId());
                keyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                        .add(critUserId)
                        .uniqueResult();
                if (logger.isDebugEnabled() && keyholder != null) {
                    logger.debug("keyholder: " + keyholder.getFullName());
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug("No open log found for lock {" + lockId + "}");
            }
        } catch (HibernateException ex) {
            logger.error("getLastKeyholderAccessedLock caused error: " + ex);
            logger.error(msgHeader + "getKeyholderById caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return keyholder;
    }

    /**
     * Returns the newest log for the lock with any of the four open notification ids, or null.
     * checkUnsafeLock takes the responsible keyholder and access object from it.
     */
    public GlamAccessPointLog getLastOpenAPLog(Session s, String lockId) {
        GlamAccessPointLog log = null;
        try {
            Disjunction dis = Expression.disjunction();
            // open
            dis.add(Expression.eq("logNotificationId.notificationId", 2));
            // master open
            dis.add(Expression.eq("logNotificationId.notificationId", 6));
            // battery open
            dis.add(Expression.eq("logNotificationId.notificationId", 7));
            // maintenance open
            dis.add(Expression.eq("logNotificationId.notificationId", 8));
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("accessPointId", lockId))
                    .add(dis);
            // Ordered by keyLogTime descending and limited to one row, so the latest open event
            // wins.
            log = (GlamAccessPointLog) s.createCriteria(GlamAccessPointLog.class)
                    .add(crit)
                    .addOrder(Order.desc("keyLogTime"))
                    .setMaxResults(1)
                    .uniqueResult();
        } catch (HibernateException ex) {
            logger.error("getLastAPLog caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return log;
    }

    /*
     * Fetches all unsafe points whose lock is no longer in the unsafe state.
     */
    private List<GlamObjholderUnsafePoint> getAllInvalidUnsafePoints(Session s) {

        // Joins each unsafe point to its access point and keeps the points whose lock is no longer
        // UNSAFE. Returns an empty list if the query fails.
        List<GlamObjholderUnsafePoint> invalidUnsafePts = new ArrayList<GlamObjholderUnsafePoint>();
        try {
            // build criteria
            Criteria crit = s.createCriteria(GlamObjholderUnsafePoint.class)
                    .createCriteria("glamAccessPoint")
                    .add(Expression.ne("accessPointSafeStatus", Lock.eLockSafeState.UNSAFE));

            invalidUnsafePts = (List<GlamObjholderUnsafePoint>) crit.list();
            if (logger.isDebugEnabled()) {
                logger.debug("Number of items: " + invalidUnsafePts.size());
            }
        } catch (HibernateException ex) {
            logger.error("getAllInvalidUnsafePoints caused error: " + ex);
            System.out.println(msgHeader + "getAllInvalidUnsafePoints caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return invalidUnsafePts;
    }

    /* Fetches all supervisor schedules that ended longer ago than the valid period
     */
    private List<GlamSupervisorSchedule> getAllInvalidGlamSupervisorSchedule(Session s) {
        if (logger.isDebugEnabled()) {
            logger.debug(msgHeader + "All Invalid Glam Supervisor Schedule " + msgHeader);
        }
        List<GlamSupervisorSchedule> timeoutSuperSchs = new ArrayList<GlamSupervisorSchedule>();
        try {
            // Cutoff in epoch seconds. With the default period of 604800 (seven days) and now at
            // 1,000,000, every schedule with transactionDateEnd at or before 395,200 is selected.
            int now = (int) (new Date().getTime() / 1000 - supervisorScheduleValidPeriod);
            // build criteria

            Criteria crit = s.createCriteria(GlamSupervisorSchedule.class)
                    .add(Expression.le("transactionDateEnd", now));

            timeoutSuperSchs = (List<GlamSupervisorSchedule>) crit.list();
            if (logger.isDebugEnabled()) {
                logger.debug("Number of items: " + timeoutSuperSchs.size());
            }
        } catch (HibernateException ex) {
            logger.error("================================ getAllInvalidGlamSupervisorSchedule caused error: " + ex);
            System.out.println("================================ getAllInvalidGlamSupervisorSchedule caused error: " + ex);
            System.out.flush();
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return timeoutSuperSchs;
    }
    // *************************************************************************
    // Setters and Getters 
    // *************************************************************************

    public void setSupervisorScheduleValidPeriod(int supervisorScheduleValidPeriod) {
        // Period in seconds that a supervisor schedule is kept after its end time before
        // cleanupSupervisorSchedule deletes it.
        this.supervisorScheduleValidPeriod = supervisorScheduleValidPeriod;
    }

    @Override
    public void setManageIsActive(boolean manageIsActive) {
        // Turns off keyholder deactivation in checkUnsafeLock when set to false.
        this.manageIsActive = manageIsActive;
    }

    /**
     * Cached site id and site name for one lock, so each lock's site is looked up only once per
     * call to createUnsafeHistoryEntries.
     */
    private static final class SiteInfo {

        private final String sitePointId;
        private final String siteName;

        public SiteInfo(String sitePointId, String siteName) {
            this.sitePointId = sitePointId;
            this.siteName = siteName;
        }

        public String getSitePointId() {
            return sitePointId;
        }

        public String getSiteName() {
            return siteName;
        }
    }

    /**
     * Writes one history row for each entry that has no row yet today for the same run type, user
     * and lock. Site data is looked up through daoSiteUnsafeLock, and the names fall back to
     * defaults when data is missing.
     */
    private void createUnsafeHistoryEntries(Session s, DaoSiteUnsafeLock daoSiteUnsafeLock, GlamObjholderUnsafePointHistory.eUnsafeRunType runType, UnsafeEntry.UnsafeReason reason, List<? extends IUnsafeEntry> unsafePts) {
        final Map<String, SiteInfo> lockSiteMap = new HashMap<String, SiteInfo>();
        final Date start = TimeUtils.beginOfDay();
        final Date end = TimeUtils.endOfDay();
        final Date now = TimeUtils.utcNow();
        if (unsafePts.size() > 0) {
            int batch = 0;
            for (IUnsafeEntry pt : unsafePts) {
                // Day window from TimeUtils.beginOfDay to endOfDay, so rerunning on the same day
                // adds nothing for pairs already recorded. An entry with an empty or null user id
                // is matched against any user at that lock.
                int count = countUnsafeHistoryFor(s, start, end, runType, pt.getUserId(), pt.getAccessPointId());
                if (count > 0) {
                    continue;
                }
                String siteName = "";
                String sitePointId = null;
                // A lock with no site, or a site record without a site, is cached with a null site
                // id and an empty name. Later entries for the same lock reuse that without another
                // lookup.
                if (!lockSiteMap.containsKey(pt.getAccessPointId())) {
                    final GlamSiteApAsset glamSiteApAsset = daoSiteUnsafeLock.findLockSite(pt.getAccessPointId());
                    if (glamSiteApAsset != null) {
                        if (glamSiteApAsset.getGlamSite() != null) {
                            siteName = glamSiteApAsset.getGlamSite().getGlamPoint().getPointDesc();
                            sitePointId = glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId();
                        }
                    }
                    lockSiteMap.put(pt.getAccessPointId(), new SiteInfo(sitePointId, siteName));
                } else {
                    SiteInfo siteInfo = lockSiteMap.get(pt.getAccessPointId());
                    siteName = siteInfo.getSiteName();
                    sitePointId = siteInfo.getSitePointId();
                }
                // A missing keyholder is recorded as "Unknown Keyholder".
                final String firstName = pt.getKeyholder() == null ? "Unknown" : pt.getKeyholder().getUsrFirstname();
                final String lastName = pt.getKeyholder() == null ? "Keyholder" : pt.getKeyholder().getUsrLastname();
                // A lock with an empty description is named by its RF id plus " {rf-id}".
                final String lockName = pt.getAccessPoint().getAccessPointDescription().isEmpty() ? pt.getAccessPoint().getAccessPointRfId() + " {rf-id}" : pt.getAccessPoint().getAccessPointDescription();
                if (pt.getKeyholder() != null) {
                    logger.debug(pt.getKeyholder().getFullName() + " : " + pt.getKeyholder().getUsrContactEmail());
                }
                GlamObjholderUnsafePointHistory unsafePointHistory = new GlamObjholderUnsafePointHistory();
                unsafePointHistory.setHisAction("ADDED");
                unsafePointHistory.setAccessPointId(pt.getAccessPointId());
                unsafePointHistory.setLockName(lockName);
                unsafePointHistory.setHupDateFlagged(pt.getDateFlagged());
                unsafePointHistory.setHupLoggedOn(now);
                unsafePointHistory.setUserId(pt.getUserId());
                unsafePointHistory.setFirstName(firstName);
                unsafePointHistory.setLastName(lastName);
                // Only LEFT_OPEN and NO_DOCK map to a history reason; any other value leaves the
                // reason unset.
                switch (reason) {
                    case LEFT_OPEN:
                        unsafePointHistory.setReason(GlamObjholderUnsafePointHistory.eUnsafeReason.LOCK_UNSAFE);
                        break;
                    case NO_DOCK:
                        unsafePointHistory.setReason(GlamObjholderUnsafePointHistory.eUnsafeReason.KEY_NOT_DOCKED);
                        break;
                }
                unsafePointHistory.setRun(runType);
                unsafePointHistory.setSitePointId(sitePointId);
                unsafePointHistory.setSiteName(siteName);
                // apply aoid
                if (pt.getAccessObject() != null) {
                    unsafePointHistory.setAccessObjectId(pt.getAccessObject().getAccessObjectId());
                    // A box number is recorded only when the access object is a
                    // GlamAccessObjectKey.
                    if ((Object) pt.getAccessObject() instanceof GlamAccessObjectKey) {
                        unsafePointHistory.setAccessObjectBoxNo(((GlamAccessObjectKey) (Object) pt.getAccessObject()).getKeyBoxNo());
                    }
                }
                s.save(unsafePointHistory);
                // Flushes and clears after saved rows 1, 21, 41 and so on; skipped entries do not
                // advance the counter.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
            }
        }
    }

    /**
     * preCheck selects the PRE_CHECK or MAIN run type. Left-open entries and not-docked entries
     * are written in two successive transactions on one session, so a failure in the second pass
     * leaves the first pass committed.
     */
    public void createUnsafeHistory(DaoSiteUnsafeLock daoSiteUnsafeLock, boolean preCheck) {
        if (logger.isDebugEnabled()) {
            logger.info(msgHeader + " Create unsafe history entries " + msgHeader);
        }
        Session s = null;
        final GlamObjholderUnsafePointHistory.eUnsafeRunType runType = preCheck ? GlamObjholderUnsafePointHistory.eUnsafeRunType.PRE_CHECK : GlamObjholderUnsafePointHistory.eUnsafeRunType.MAIN;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // getUnsafePoints reads with its own session, so the entries used here come from a
            // separate, already closed session.
            final List<GlamObjholderUnsafePoint> unsafePts = getUnsafePoints();
            // apply create to elements in batches
            createUnsafeHistoryEntries(s, daoSiteUnsafeLock, runType, UnsafeEntry.UnsafeReason.LEFT_OPEN, unsafePts);
            s.getTransaction().commit();
            s.beginTransaction();
            final List<GlamObjholderNotDock> notDockList = getNotDockEntries();
            // apply create to elements in batches
            createUnsafeHistoryEntries(s, daoSiteUnsafeLock, runType, UnsafeEntry.UnsafeReason.NO_DOCK, notDockList);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("================================ cleanupObjholderUnsafePt caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Counts history rows whose hupLoggedOn falls between start and end, both inclusive, for the
     * given run type. Null or empty userId or accessPointId removes that filter. It runs in the
     * caller's session and returns 0 when the count is null.
     */
    public int countUnsafeHistoryFor(Session s, Date start, Date end, GlamObjholderUnsafePointHistory.eUnsafeRunType runType, String userId, String accessPointId) {
        Criteria crit = s.createCriteria(GlamObjholderUnsafePointHistory.class)
                .add(Expression.and(Expression.ge("hupLoggedOn", start), Expression.le("hupLoggedOn", end)))
                .add(Expression.eq("run", runType));
        if (userId != null && !userId.isEmpty()) {
            crit = crit.add(Expression.eq("userId", userId));
        }
        if (accessPointId != null && !accessPointId.isEmpty()) {
            crit = crit.add(Expression.eq("accessPointId", accessPointId));
        }
        Number count = (Number) crit.setProjection(Projections.count("hisId")).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    /**
     * Returns the history rows for the run type with hupLoggedOn at or after start and strictly
     * before end, optionally for one user. On error it returns an empty list.
     */
    public List<GlamObjholderUnsafePointHistory> findUnsafeHistory(Date start, Date end, GlamObjholderUnsafePointHistory.eUnsafeRunType runType, String userId) {
        List<GlamObjholderUnsafePointHistory> historyItems = new ArrayList<GlamObjholderUnsafePointHistory>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Criteria crit = s.createCriteria(GlamObjholderUnsafePointHistory.class)
                    .add(Expression.and(Expression.ge("hupLoggedOn", start), Expression.lt("hupLoggedOn", end)))
                    .add(Expression.eq("run", runType));
            if (userId != null && !userId.isEmpty()) {
                crit = crit.add(Expression.eq("userId", userId));
            }
            // Sorted by last name in descending order.
            crit = crit.addOrder(Order.desc("lastName"));
            historyItems = (List<GlamObjholderUnsafePointHistory>) crit.list();
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("findUnsafeHistory caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return historyItems;
    }

    /**
     * Returns the keyholders that have history rows of the run type in [start, end) and a non-null
     * contact email. On error it returns an empty list.
     */
    public List<GlamObjholder> findKeyholdersUnsafeHistory(Date start, Date end, GlamObjholderUnsafePointHistory.eUnsafeRunType runType) {
        List<GlamObjholder> keyholders = new ArrayList<GlamObjholder>();
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            DetachedCriteria detachedCriteria = DetachedCriteria.forClass(GlamObjholderUnsafePointHistory.class)
                    .add(Expression.and(Expression.ge("hupLoggedOn", start), Expression.lt("hupLoggedOn", end)))
                    .add(Expression.eq("run", runType))
                    .addOrder(Order.desc("lastName"))
                    .setProjection(Projections.distinct(Projections.property("userId")));
            // The subquery supplies distinct user ids; the outer criteria sets no order of its own
            // on the keyholders.
            keyholders = (List<GlamObjholder>) s.createCriteria(GlamObjholder.class).add(Subqueries.propertyIn("usrId", detachedCriteria)).add(Expression.isNotNull("usrContactEmail")).list();
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("findUnsafeHistory caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return keyholders;
    }
}
