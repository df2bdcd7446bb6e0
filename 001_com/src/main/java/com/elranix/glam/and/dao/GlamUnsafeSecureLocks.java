/*
 * Finds commissioned, non-RF access points that are open or in an unknown state and not yet
 * unsafe, and marks as UNSAFE those that no active site schedule covers. checkUnsafeLock drives
 * the run on one session: it loads the candidates in a short transaction of their own, then opens
 * a second transaction for the per-lock checks and writes. For each lock it checks the site,
 * whether the lock is an exit door and whether a schedule covers it. A lock that fails gets an
 * access-point log and an actionable record, plus the keyholder when one can be found. The helpers
 * all work on the caller's session, and the manageIsActive flag decides whether that keyholder is
 * also deactivated.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamObjholderUnsafePointPK;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sessionFactory comes from the Dao base; only checkUnsafeLock opens and closes a session, and
 * the other methods use the session they are given.
 */
public class GlamUnsafeSecureLocks extends Dao<GlamAccessPoint> {

    private static final Logger logger = LoggerFactory.getLogger(GlamUnsafeSecureLocks.class);
    /**
     * Banner text that frames the start and error messages so they stand out in the log and
     * console.
     */
    private static final String msgHeader = "================================";
    /**
     * Stays false unless setManageIsActive turns it on, so by default a run only flags locks and
     * does not change keyholders.
     */
    private boolean manageIsActive = false;

    /**
     * 
     * Checks if any of the secure locks are unsafe.
     */
    public void checkUnsafeLock() {

        if (logger.isDebugEnabled()) {
            logger.info(msgHeader + " Check Unsafe Lock " + msgHeader + "\n\t\t" + new Date());
        }
        System.out.println("Checking unsafe locks...");

        Session s = null;
        try {
            // This one session serves the candidate query, every lookup in the loop and the final
            // bulk update, and the finally block closes it.
            s = sessionFactory.openSession();

            // This runs and commits its own transaction first, so the beginTransaction below
            // starts a fresh one; on a query error it returns an empty list and the run commits
            // having changed nothing.
            List<GlamAccessPoint> potentialUnsafeLocks = getAllPotentialUnsafeSecureLocks(s);

            if (logger.isDebugEnabled()) {
                logger.info("Number of potential unsafe secure locks " + potentialUnsafeLocks.size());
            }
            s.beginTransaction();

            // Epoch seconds cast to int, the same unit as keyLogTime and the schedule date bounds.
            int now = (int) (System.currentTimeMillis() / 1000L);
            GlamObjholder keyholder = null;
            int batch = 0;
            List<String> unsafeLockIds = new ArrayList<>();
            for (GlamAccessPoint lock : potentialUnsafeLocks) {

                // Locks with no site have no sitePointId to test schedules against, so they are
                // skipped with only a warning.
                GlamSiteApAsset glamSiteApAsset = findLockSite(s, lock.getAccessPointId());
                if (glamSiteApAsset == null) {
                    logger.warn("Lock " + lock.getAccessPointId() + " not assigned to a site, skipping over it.");
                    // This lock is not assigned to a site.
                    continue;
                }
                // A SAFE_DOOR_GATE_DUAL asset that is its group's exit is never flagged, whatever
                // its schedule.
                if (isExitLock(s, glamSiteApAsset)) {
                    continue;
                }

                String sitePointId = glamSiteApAsset.getGlamSiteApAssetPK().getSitePointId();
                // Any one matching transaction whose schedule includes this lock keeps it safe; a
                // schedule lookup error counts as "not scheduled", so the lock is flagged.
                boolean inschedule = lockInActiveSchedule(s, sitePointId, lock.getAccessPointId(), now);
                if (inschedule) {
                    // Lock is locked in an active schedule
                    continue;
                }
                //Set lock to unsafe since it is not in an active schedule
                if (logger.isDebugEnabled()) {
                    logger.info(lock.getAccessPointDescription() + " is not in an active schedule");
                }
                // Post-increment means the flush and clear run when batch is 0, 20, 40 and so on,
                // that is before the 1st, 21st and 41st flagged lock's records. This keeps the
                // session cache from growing over a large run.
                if (batch++ % 20 == 0) {
                    s.flush();
                    s.clear();
                }
                // The log is filled in now, but the keyholder and access-object fields are added
                // below, before the save.
                GlamAccessPointLog apLog = new GlamAccessPointLog();
                apLog.setAccessPointLogId(generateGUID());
                apLog.setLockRfId(lock.getAccessPointRfId());
                apLog.setAccessPointId(lock.getAccessPointId());
                apLog.setApLogLocation(lock.getAccessPointLocation());
                apLog.setKeyLogTime(now);
                // Uses the notification id defined in DaoMailingList for unsafe events.
                apLog.setLogNotificationId(new GlamNotification(DaoMailingList.UNSAFE_EMAIL_EVENT_ID));
                apLog.setPointId(sitePointId);

                // Not clearable and unacknowledged, so the entry stays pending until someone acts
                // on it.
                GlamActionable actionLog = new GlamActionable();
                actionLog.setActionId(generateGUID());
                actionLog.setAccessPointId(lock.getAccessPointId());
                actionLog.setTimeActionLogged(now);
                actionLog.setActionType(ActionableLog.eActionLogType.LOCK_UNSAFE);
                actionLog.setClearable(false);
                actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
                actionLog.setPointId(sitePointId);

                keyholder = null;
                // Keyholder lookup order: if a last open log exists, only its keyholder is tried.
                // The lock's last-accessed-by field is used only when there is no open log at all,
                // so an open log with an empty keyholder id leaves keyholder null.
                GlamAccessPointLog openLog = getLastOpenAPLog(s, lock.getAccessPointId());
                if (openLog != null) {
                    if (openLog.getKeyholderId() != null && !openLog.getKeyholderId().isEmpty()) {
                        keyholder = getKeyholderById(s, openLog.getKeyholderId());
                    }
                } else {
                    if (lock.getApLastAccessedBy() != null && !lock.getApLastAccessedBy().isEmpty()) {
                        keyholder = getKeyholderById(s, lock.getApLastAccessedBy());
                    }
                }
                if (keyholder != null) {
                    if (logger.isDebugEnabled()) {
                        logger.info(keyholder.getFullName() + " was the last person at the lock according to logs");
                    }
                    // Deactivation happens only when setManageIsActive(true) was called before
                    // this run.
                    if (manageIsActive) {
                        keyholder.setObjholderActive(false);
                        s.update(keyholder);
                    }
                    // The access object is copied only from the open log; when the keyholder came
                    // from last-accessed-by, both records leave it unset.
                    if (openLog != null
                            && openLog.getAccessObjectId() != null
                            && !openLog.getAccessObjectId().isEmpty()) {
                        apLog.setAccessObjectId(openLog.getAccessObjectId());
                        apLog.setAccessObjectSerialNo(openLog.getAccessObjectSerialNo());
                        actionLog.setAccessObjectId(openLog.getAccessObjectId());
                    }

                    // The unsafe-point row is keyed by the lock id and the keyholder's user id,
                    // and it is stamped with the current wall-clock date, not with now.
                    GlamObjholderUnsafePointPK unsafePointPK = new GlamObjholderUnsafePointPK(lock.getAccessPointId(), keyholder.getUsrId());
                    GlamObjholderUnsafePoint unsafePoint = new GlamObjholderUnsafePoint(unsafePointPK);
                    unsafePoint.setHupDateFlagged(new Date());
                    s.saveOrUpdate(unsafePoint);

                    apLog.setKeyholderId(keyholder.getUsrId());
                    actionLog.setUsrId(keyholder.getUsrId());
                    // Example: three flagged locks that each have a keyholder get times now, now+1
                    // and now+2. Locks without a keyholder share the current value.
                    now++;//Change the time so it does not generate all same time
                } else {
                    logger.info("No keyholder opened lock " + lock.getAccessPointId());
                }
                // Every lock that gets this far is collected, whether or not a keyholder was
                // found.
                unsafeLockIds.add(lock.getAccessPointId());

                s.save(apLog);
                s.save(actionLog);

            } //End of for loop

            // Skipped when nothing was flagged, so the IN list is never empty. The bulk HQL update
            // bypasses the session cache and runs in the same transaction as the saved records, so
            // the commit below stores them together.
            if (!unsafeLockIds.isEmpty()) {
                String updateLockQuery = "UPDATE GlamAccessPoint r SET r.accessPointSafeStatus = 'UNSAFE' WHERE r.accessPointId IN (:lockIds)";

                int numUnsafeLocks = s.createQuery(updateLockQuery)
                        .setParameterList("lockIds", unsafeLockIds)
                        .executeUpdate();

                logger.info(new Date() + "  : " + numUnsafeLocks + " Locks set to unsafe");
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error(msgHeader + " checkUnsafeLock caused error: " + ex);
            System.out.println(msgHeader + " checkUnsafeLock caused error: " + ex);
            System.out.flush();

            // A rollback undoes every log, actionable, unsafe-point and keyholder change from this
            // run, along with the status update.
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
     * Gets all the commissioned secure locks that are not yet unsafe and are
     * open or in an unknown state
     *
     * @param s
     *
     * @return List (GlamAccessPoint) - returns the potential unsafe locks,
     */
    private List<GlamAccessPoint> getAllPotentialUnsafeSecureLocks(Session s) {
        // Starts empty so the caller gets a usable list even when the query throws.
        List<GlamAccessPoint> locks = new ArrayList<>();

        try {
            s.beginTransaction();

            // The conditions are: not deleted, commissioned, not already UNSAFE, not on the RF
            // comms interface, state OPEN or UNKNOWN, and share status NONE or SHARED_TO.
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("isDeleted", false))
                    .add(Expression.eq("accessPointComStatus", Lock.eLockCommissionState.COMMISSIONED))
                    .add(Expression.ne("accessPointSafeStatus", Lock.eLockSafeState.UNSAFE))
                    .add(Expression.ne("commsInterface", IShareLockEnums.eLockCommsInterface.RF))
                    .add(Expression.disjunction()
                            .add(Expression.eq("accessPointStatus", Lock.eLockState.OPEN))
                            .add(Expression.eq("accessPointStatus", Lock.eLockState.UNKNOWN)))
                    .add(Expression.disjunction()
                            .add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.NONE))
                            .add(Expression.eq("lockShareStatus", IShareLockEnums.eLockShareStatus.SHARED_TO)));

            locks = s.createCriteria(GlamAccessPoint.class)
                    .add(crit)
                    .list();

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("getAllPotentialUnsafeSecureLocks caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return locks;
    }

    /**
     * 
     * Finds lock site. Returns null if not found.
     * 
     * param: lockId - accessPointId
     * @return
     */
    private GlamSiteApAsset findLockSite(Session s, String lockId) {

        // No ordering is applied, so when a lock is linked to several sites, which row comes first
        // depends on the database.
        List<GlamSiteApAsset> siteLockAssets = s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("accessPointId", lockId))
                .list();

        if (siteLockAssets != null && !siteLockAssets.isEmpty()) {
            return siteLockAssets.get(0);
        }
        return null;
    }

    /**
     * Checks if the lock is an exit lock.
     * 
     * To determine depends on the type of asset
     * 
     * @param siteLockAsset
     * 
     * @return
     */
    private boolean isExitLock(Session s, GlamSiteApAsset siteLockAsset) {

        // Checks if the asset is an exit asset...
        GlamSchemaAsset schemaAsset = siteLockAsset.getGlamSchemaAsset();
        if (schemaAsset == null) {
            return false;
        }
        // Only SAFE_DOOR_GATE_DUAL assets that belong to a group can be exit locks; any other
        // type, or an asset with no group, returns false.
        if (schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL) {
            if (schemaAsset.getAssetGroup() != null) {
                // Compared with Objects.equals so that a null asset id on either side gives false
                // instead of throwing.
                if (Objects.equals(schemaAsset.getAssetId(), schemaAsset.getAssetGroup().getAssetExit().getAssetId())) {
                    // This is an exit door.
                    if (logger.isDebugEnabled()) {
                        logger.debug("This is an exit door.");
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the site's transactions that are not deleted, not suspended and cover the date,
     * newest start first. The date is covered when start <= date <= end, both bounds inclusive, or
     * when either bound is null. Example: start 100 and end 200 match date 150 but not 250, while
     * start 100 with a null end matches 250.
     */
    protected List<GlamSiteTransaction> findSiteTransaction(Session s, String sitePointId, int date) {

        Criteria crit = s.createCriteria(GlamSiteTransaction.class)
                .createAlias("sitePointId", "site");

        Criterion tds = Expression.le("transactionDateStart", date);
        Criterion tde = Expression.ge("transactionDateEnd", date);
        Criterion td = Expression.and(tds, tde);

        Criterion nullableTime = Expression.disjunction()
                .add(Expression.isNull("transactionDateStart"))
                .add(Expression.isNull("transactionDateEnd"));
        // This wraps the bounded range in an OR with the open-ended case, so a missing start or
        // end matches any date.
        td = Expression.disjunction().add(td).add(nullableTime);

        Criterion critLockDown = Expression.eq("isDeleted", false);
        Criterion critSuspended = Expression.eq("isSuspended", false);

        Criterion cTransSched = Expression.conjunction()
                .add(Expression.eq("site.sitePointId", sitePointId))
                .add(td)
                .add(critLockDown)
                .add(critSuspended);

        crit.add(cTransSched);

        return crit.addOrder(Order.desc("transactionDateStart"))
                .setFirstResult(0)
                .list();

    }

    /**
     * Builds the transaction's normal access schedule through DaoSiteTransaction and reports
     * whether any of its asset logic entries has this lock's access point id. The map and set
     * start empty on every call, and a GlamException from building the schedule reaches the
     * caller.
     */
    protected boolean validTransaction(Session s, GlamSiteTransaction siteTransaction, String lockId)
            throws GlamException {

        HashMap<String, GlamAccessPoint> locks = new HashMap<>();
        HashSet<String> maintenanceAssets = new HashSet<>();

        DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);
        DaoSiteTransaction.ScheduleCreationResult logic = daoSiteTrans.normalSiteAccess(s, siteTransaction, siteTransaction.getSitePointId(), locks,
                maintenanceAssets);
        boolean foundLogic = false;
        for (AssetLogic assetLogic : logic.getAssetLogicList()) {
            if (lockId.equals(assetLogic.getApId())) {
                foundLogic = true;
                break;
            }
        }

        return foundLogic;

    }

    /**
     * Every matching transaction is checked, newest first, and the lock counts as scheduled when
     * any of them covers it; a GlamException is logged and yields false, so the lock is treated as
     * unscheduled.
     */
    private boolean lockInActiveSchedule(Session s, String sitePointId, String lockId, int date) {
        // With no site or lock id there is nothing to match, so the lock counts as unscheduled.
        if (sitePointId == null || lockId == null) {
            return false;
        }

        boolean inSchedule = false;

        try {
            List<GlamSiteTransaction> siteTransactions = findSiteTransaction(s, sitePointId, date);

            if (siteTransactions == null || siteTransactions.isEmpty()) {
                // Lock not in an active schedule
                return false;
            }
            // The loop stops at the first transaction whose schedule covers the lock; later
            // transactions are not built.
            for (GlamSiteTransaction siteTransaction : siteTransactions) {
                if (validTransaction(s, siteTransaction, lockId)) {
                    inSchedule = true;
                    break;
                }
            }
        } catch (GlamException ex) {
            logger.error("Failed to determine if in schedule. " + ex.getMessage());
        }
        return inSchedule;
    }

    /**
     * 
     * Gets the object holder (keyholder)
     * @param s
     * @param userId
     * 
     * @return 
     */
    private GlamObjholder getKeyholderById(Session s, String userId) {
        // Returns null when no holder matches or on error.
        GlamObjholder keyholder = null;

        try {

            Criterion crit = Expression.eq("usrId", userId);
            // uniqueResult throws when more than one holder shares the id, and that lands in the
            // catch below.
            keyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                    .add(crit)
                    .uniqueResult();

        } catch (HibernateException ex) {
            logger.error("getKeyholderById caused error: " + ex);
            System.out.println(msgHeader + "getKeyholderById caused error: " + ex);
            System.out.flush();
            // The session is shared, so this rolls back the caller's active transaction, which in
            // checkUnsafeLock holds the whole run.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        return keyholder;
    }

    /**
     * Gets the last keyholder that accessed the lock.
     * 
     * @param lockId
     * 
     * @return GlamObjholder - keyholder that last accessed lock.
     */
    public GlamObjholder getLastKeyholderAccessedLock(Session s, String lockId) {
        GlamObjholder keyholder = null;

        try {

            // Same filter as getLastOpenAPLog: this lock's entries with notification id 2, newest
            // keyLogTime first.
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("accessPointId", lockId))
                    .add(Expression.eq("logNotificationId.notificationId", 2));
            // setMaxResults(1) limits the result to one row, so uniqueResult returns the newest
            // entry and cannot fail on duplicates.
            GlamAccessPointLog log = (GlamAccessPointLog) s.createCriteria(GlamAccessPointLog.class)
                    .add(crit)
                    .addOrder(Order.desc("keyLogTime"))
                    .setMaxResults(1)
                    .uniqueResult();

            // Without a matching log, keyholder stays null. A log whose keyholder id matches no
            // holder also leaves it null.
            if (log != null) {
                Criterion critUserId = Expression.eq("usrId", log.getKeyholderId());
                keyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
                        .add(critUserId)
                        .uniqueResult();
                if (logger.isDebugEnabled() && keyholder != null) {
                    logger.debug("keyholder: " + keyholder.getFullName());
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("No open log found for lock {" + lockId + "}");
                }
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
     * Gets the last unlocked (open) log event from the log table for
     * that lock.
     * 
     * @param s
     * @param lockId
     * @return
     */
    public GlamAccessPointLog getLastOpenAPLog(Session s, String lockId) {
        // Returns null when the lock has no such log or when the query fails.
        GlamAccessPointLog log = null;

        try {
            Criterion crit = Expression.conjunction()
                    .add(Expression.eq("accessPointId", lockId))
                    .add(Expression.eq("logNotificationId.notificationId", 2));

            // Ordering by keyLogTime descending with a one-row limit picks the most recent entry.
            // Entries with the same time leave the choice to the database.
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

    /**
     * Set to true to deactivate the last keyholder at a lock that is
     * found to be unsafe
     * 
     * @param manageIsActive 
     */
    public void setManageIsActive(boolean manageIsActive) {
        // Takes effect on the next checkUnsafeLock call, which reads the flag for each flagged
        // lock that has a keyholder.
        this.manageIsActive = manageIsActive;
    }

}
