/*
 * Runs site inspections and stores each result as an inspection log, then reads back or resolves
 * those logs. An inspection looks up the site and first collects the keys still out with
 * keyholders. If any are found, a FAILED log with one dock-required row per key is written.
 * Otherwise the site's access-point assets are checked and a SUCCEEDED or PENDING log with
 * unsafe-lock rows is written. A PENDING log is later resolved as an accepted exception or a
 * failure, and the newest log per site can be read back. Each public method without a Session
 * wraps its Session overload in its own session and transaction.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.and.dao.DaoSiteInUse;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterMinimalKey;
import com.elranix.glam.converter.ConverterMinimalUser;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.dao.DaoNumericLong;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.KeyholderDock;
import com.elranix.sog.logic.api.SiteInspection;
import com.elranix.sog.logic.api.SiteInspectionUpdate;
import com.elranix.sog.logic.converter.ConverterSiteInspection;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteInUse;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLog;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLogDockRequired;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLogUnsafeLock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The String-argument methods open, commit and close their own session; the Session overloads join
 * the caller's transaction and leave commit and rollback to the caller.
 */
public class DaoSiteInspection extends DaoNumericLong<GlamSiteInspectionLog>{
            
    /** The logger object that logs to either the console or server or wherever the configuration is set to log to. */
    public static final Logger logger = LoggerFactory.getLogger(DaoSiteInspection.class);
    /**
     * Stamped as createdBy and lastChangedBy on every log, dock-required row and unsafe-lock row
     * that this DAO saves.
     */
    private final String userId;
    
    /**
     * The session factory is stored in the field inherited from the base DAO; every wrapper method
     * opens its sessions from it.
     */
    public DaoSiteInspection(SessionFactory sessionFactory, String userId) {
        this.sessionFactory = sessionFactory;
        this.userId = userId;
    }
    
    /**
     * Sets the warning only on the returned API object, never on the stored log, so the warning is
     * not persisted.
     */
    private void checkAndUpdateForEarlyWarning(SiteInspection siteInspection) {
        //we are either working on a weekday or a weekend
        if (siteInspection ==null) return;
        
        // The day and hour come from DateUtils.getUTCCalendar(), not from the log's createdOn,
        // which create() takes from Calendar.getInstance().
        Calendar calendar = DateUtils.getUTCCalendar();
        // Calendar numbers SUNDAY as 1 through SATURDAY as 7, so the MONDAY..FRIDAY range below is
        // 2..6 and Saturday and Sunday fall to the weekend branch.
        int dow = calendar.get(Calendar.DAY_OF_WEEK);
        boolean isWeekday = dow >= Calendar.MONDAY && dow <= Calendar.FRIDAY;
        //on weekdays we warn if the site inspection is performed before 13:00
        if(isWeekday) {
            // Example: Monday at 12:59 gives a warning and at 13:00 gives none.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 13) {
                siteInspection.setWarning("Inspection performed too early");
            }
        }else  {
            //on weekends we warn if the site inspection is performed before 10:00
            if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
                // Example: Saturday at 09:30 gives a warning and at 10:00 gives none.
                siteInspection.setWarning("Inspection performed too early");
            }
        }
    }
    
    /**
     * Performs a site inspection.
     * @param sitePointId The unique site point ID. If not found, an error is added to the error list.
     * @param errors The error list passed in so it can be filled in
     * @return If the keys are docked and the site is secure, the response will indicate success. If
     * the keys are not docked, detailed information on which keys need to be docked will be returned. If
     * the keys are docked, but the locks aren't locked, information on which locks are unlocked will be present.
     */
    public SiteInspection performSiteInspection(String sitePointId, ServiceErrorList errors) {
        SiteInspection siteInspection = null;
        Session s = null;
        try {
            // Each call uses a new session. The session overload saves the log rows, and the
            // commit below makes them permanent.
            s = sessionFactory.openSession();
            s.beginTransaction();
            siteInspection = performSiteInspection(s, sitePointId, errors);
            s.getTransaction().commit();
            // Runs only after a successful commit. A site that is not found yields null, which the
            // method ignores.
            checkAndUpdateForEarlyWarning(siteInspection);
        } catch (HibernateException ex) {
            // The rollback runs only while the transaction is still active, so a failure during
            // commit does not trigger a second rollback attempt.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not perform site inspection on {}. {}", sitePointId, ex);
            // On any HibernateException the caller gets null, the same value as for an unknown
            // site. Only the errors list tells the two cases apart.
            return null;
        } finally {
            if (s != null) {
                // Clearing detaches every loaded entity before closing, so returned objects are
                // not tied to this session.
                s.clear();
                s.close();
            }
        }
        return siteInspection;
    }
    
    /**
     * Updates a site inspection.
     * @param siteInspectionUpdate
     * @return The updated inspection.
     */
    public SiteInspection updateSiteInspection(SiteInspectionUpdate siteInspectionUpdate, ServiceErrorList errors) {
        Session s = null;
        SiteInspection siteInspection = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // Any outcome change is flushed by the commit below. A log that is not PENDING is only
            // read.
            siteInspection = updateSiteInspection(s, siteInspectionUpdate, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            // The log message reads the update's id, so the update object must not be null on this
            // path either.
            logger.error("Could not update site inspection on {}. {}", siteInspectionUpdate.getId(), ex);
            return siteInspection;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return siteInspection;
    }

    /**
     * Finds the last performed inspection of a site.
     * @param sitePointId The unique GLAMSystems site point identifier
     * @return Returns null if there has never been an inspection performed on the site, else
     * information about the inspection is returned.
     */
    public SiteInspection findForSite(String sitePointId) {
        SiteInspection siteInspection = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // Read-only use of a transaction. The commit writes nothing, because the session
            // overload only queries.
            siteInspection = findForSite(s, sitePointId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Could not perform site inspection on {}. {}", sitePointId, ex);
            return siteInspection;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return siteInspection;        
    }
    
    /**
     * Returns the keys that are currently out at the site, one KeyholderDock per in-use row. An
     * empty list means no keys are out.
     */
    private List<KeyholderDock> keyholdersAtSite(Session s, String sitePointId) {
        List<GlamSiteInUse> sitesUsed = s.createCriteria(GlamSiteInUse.class).
                add(Expression.eq("glamSiteInUsePK.sitePointId", sitePointId)).list();
        if (sitesUsed == null || sitesUsed.isEmpty()) {
            return new ArrayList<>();
        }
        List<KeyholderDock> keyholderDocks = new ArrayList<>();
        // The helper shares this session, so anything it loads or changes belongs to the caller's
        // transaction.
        DaoSiteInUse daoSiteInUse = new DaoSiteInUse(s);
        for (GlamSiteInUse siteInUse : sitesUsed) {
            // A true result from sanitize skips the row, so such an entry never blocks an
            // inspection.
            if (daoSiteInUse.sanitize(siteInUse)) {
                continue;
            }
            KeyholderDock keyholderDock = new KeyholderDock();
            keyholderDock.setKeyholder(ConverterMinimalUser.toApi(siteInUse.getKeyholder()));
            keyholderDock.setKey(ConverterMinimalKey.toApi(siteInUse.getKey()));
            keyholderDocks.add(keyholderDock);
        }
        return keyholderDocks;
    }
    
    /**
     * Saves a new log header. Callers read its id right after save, because Hibernate assigns the
     * identifier on save and the child rows reference it.
     */
    private GlamSiteInspectionLog create(Session s, GlamSite glamSite,
            SiteInspection.eOutcome outcome,
            SiteInspection.eReason reason) {
        GlamSiteInspectionLog glamSiteInspectionLog = new GlamSiteInspectionLog();
        glamSiteInspectionLog.setSitePointId(glamSite.getSitePointId());
        // Takes the current time from Calendar.getInstance(). findForSite orders by this value to
        // find the newest inspection.
        glamSiteInspectionLog.setCreatedOn(Calendar.getInstance().getTime());
        glamSiteInspectionLog.setCreatedBy(userId);
        glamSiteInspectionLog.setLastChangedBy(userId);
        glamSiteInspectionLog.setOutcome(outcome);
        glamSiteInspectionLog.setReason(reason);
        s.save(glamSiteInspectionLog);
        return glamSiteInspectionLog;
    }
    
    /**
     * When keys are out, the locks are never checked. The log is FAILED with reason
     * KEYS_REQUIRED_DOCKED, whatever state the locks are in.
     */
    private SiteInspection handleKeyholdersAtSite(Session s, GlamSite glamSite, 
            List<KeyholderDock> keyholdersAtSite) {
        GlamSiteInspectionLog glamSiteInspectionLog = create(s, glamSite, 
                SiteInspection.eOutcome.FAILED,
                SiteInspection.eReason.KEYS_REQUIRED_DOCKED);
        // Stores the key id as accessObjectId and the keyholder's user id. getDockRequiredForLog
        // reads these ids back even if the key or user rows are later gone.
        for (KeyholderDock dockRequired : keyholdersAtSite) {
            GlamSiteInspectionLogDockRequired glamSiteInspectionLogDockRequired
                    = new GlamSiteInspectionLogDockRequired();
            glamSiteInspectionLogDockRequired.setInspectionLogId(glamSiteInspectionLog.getId());
            glamSiteInspectionLogDockRequired.setAccessObjectId(dockRequired.getKey().getKeyId());
            glamSiteInspectionLogDockRequired.setUserId(dockRequired.getKeyholder().getUserId());
            glamSiteInspectionLogDockRequired.setLastChangedBy(userId);
            s.save(glamSiteInspectionLogDockRequired);
        }
        return ConverterSiteInspection.keyholderAtSite(glamSiteInspectionLog, keyholdersAtSite);
    }

    /**
     * Checks the site assets that are required to be locked and collects the ones that are not closed.
     * @param s The open session
     * @param glamSite The site to check
     * @return The access points that are not closed
     */
    private List<GlamAccessPoint> siteLocksSafe(Session s, GlamSite glamSite) {
     // The method returns the access points that are not CLOSED, despite its name. An empty list
     // means the site is secure.
     if(logger.isDebugEnabled())    logger.debug("Check site: " + glamSite.getSitePointId());
        List<GlamAccessPoint> unsafeLocks = new ArrayList<>();
        List<GlamSiteApAsset> siteAssets = s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId())).list();
        if (siteAssets != null && !siteAssets.isEmpty()) {
            for (GlamSiteApAsset glamApAsset : siteAssets) {
                // Finds every asset group in which this asset is either the entry or the exit
                // asset.
                Disjunction dis = Expression.disjunction();
                dis.add(Expression.eq("assetEnter.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                dis.add(Expression.eq("assetExit.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                List<GlamSchemaAssetGroup> assetGroups = s.createCriteria(
                        GlamSchemaAssetGroup.class).
                        add(dis).list();
                // An asset that belongs to no group is checked directly. Any state other than
                // CLOSED makes it unsafe.
                if (assetGroups == null || assetGroups.isEmpty()) {
                    if(logger.isDebugEnabled())    logger.debug("No asset group associated with this asset...checking it!");
                    if (glamApAsset.getGlamAccessPoint().getAccessPointStatus()
                            != Lock.eLockState.CLOSED) {
                        unsafeLocks.add(glamApAsset.getGlamAccessPoint());
                    }
                    continue;
                }
                for (GlamSchemaAssetGroup groups : assetGroups) {
                    // A group with no type is treated like a SAFE_DOOR. For such groups only the
                    // entry asset is checked, and the same asset appearing as an exit is skipped.
                    if(groups.getGroupType() ==null || groups.getGroupType() == AssetGroupBase.eGroupType.SAFE_DOOR){
                  
                        if (groups.getAssetEnter() == null
                                || !groups.getAssetEnter().getAssetId().equals(
                                        glamApAsset.getGlamSiteApAssetPK().getAssetId())) {
                            //this is not the asset associated with the entrance
                            if(logger.isDebugEnabled())    logger.debug("Not associated with entrance, skipping over it!");
                        } else {
                            if(logger.isDebugEnabled())    logger.debug("This is the asset associated with the entrance...checking it!");
                         if(logger.isDebugEnabled())    logger.debug("{}", glamApAsset.getGlamAccessPoint().getAccessPointStatus());
                            
                            if (glamApAsset.getGlamAccessPoint().getAccessPointStatus()
                                    != Lock.eLockState.CLOSED) {
                                // One asset can match several groups, so the same access point can
                                // be added more than once. Example: an open asset that is the
                                // entry of a safe door and the exit of a pre-lock is added twice.
                                unsafeLocks.add(glamApAsset.getGlamAccessPoint());
                            }
                        }
                    } else if(groups.getGroupType() == AssetGroupBase.eGroupType.PRE_LOCK &&
                            groups.getAssetExit() != null &&
                            groups.getAssetExit().getAssetId().equals(
                                        glamApAsset.getGlamSiteApAssetPK().getAssetId())) {
                        //this is the exit asset of a pre-lock, it has to be closed
                        if(glamApAsset.getGlamAccessPoint().getAccessPointStatus()
                                                    != Lock.eLockState.CLOSED){
                            // For a PRE_LOCK group only the exit asset must be CLOSED. Groups of
                            // any other type never add the asset.
                            unsafeLocks.add(glamApAsset.getGlamAccessPoint());
                        }
                    }
                }
            }
        }
        return unsafeLocks;
    }
    
    /**
     * Called only when no keys are out. The lock check decides between success and a pending log
     * that needs a follow-up update.
     */
    private SiteInspection handleOpenLocks(Session s, GlamSite glamSite) {
        List<GlamAccessPoint> siteUnsafeLocks = siteLocksSafe(s, glamSite);
        if (siteUnsafeLocks == null || siteUnsafeLocks.isEmpty()) {
            GlamSiteInspectionLog glamSiteInspectionLog = create(s, glamSite, SiteInspection.eOutcome.SUCCEEDED,
                    SiteInspection.eReason.EVERYTHING_LOCKED);
            return ConverterSiteInspection.success(glamSiteInspectionLog);
        }
        // PENDING is the only outcome that updateSiteInspection will later change.
        GlamSiteInspectionLog glamSiteInspectionLog = create(s, glamSite, 
                SiteInspection.eOutcome.PENDING, 
                SiteInspection.eReason.ACTION_REQUIRED_LOCKS_UNLOCKED);
        // Writes one unsafe-lock row per list entry, so an access point listed twice gets two
        // rows.
        for (GlamAccessPoint unsafeLock : siteUnsafeLocks) {
            GlamSiteInspectionLogUnsafeLock glamSiteInspectionLogUnsafeLock = 
                    new GlamSiteInspectionLogUnsafeLock();
            glamSiteInspectionLogUnsafeLock.setInspectionLogId(glamSiteInspectionLog.getId());
            glamSiteInspectionLogUnsafeLock.setLastChangedBy(userId);
            glamSiteInspectionLogUnsafeLock.setAccessPointId(unsafeLock.getAccessPointId());
            s.save(glamSiteInspectionLogUnsafeLock);
        }
        return ConverterSiteInspection.unsafeLocksAtSite(glamSiteInspectionLog, siteUnsafeLocks);
    }    
    
    public SiteInspection performSiteInspection(Session s, String sitePointId, ServiceErrorList errors) {
        // uniqueResult throws a Hibernate exception if more than one site matches. The wrapper
        // catches it, rolls back and returns null.
        GlamSite glamSite = (GlamSite) s.createCriteria(GlamSite.class).
                add(Expression.eq("sitePointId", sitePointId)).
                uniqueResult();
        if (glamSite == null) {
            logger.error("Could not find site for {}", sitePointId);
            // Reports the missing site through the errors list and returns null without writing a
            // log.
            EntityNotFoundError entityNotFoundError = new EntityNotFoundError();
            entityNotFoundError.setFieldName("sitePointId");
            entityNotFoundError.setFieldValue(sitePointId);
            errors.add(entityNotFoundError);
            return null;
 
        }
        // Keys still out take priority over the lock check.
        List<KeyholderDock> keyholdersAtSite = keyholdersAtSite(s, sitePointId);
        if (keyholdersAtSite == null || keyholdersAtSite.isEmpty()) {
            return handleOpenLocks(s, glamSite);
        }
        return handleKeyholdersAtSite(s, glamSite, keyholdersAtSite);
    }
    
    /**
     * Rebuilds the unsafe-lock list of a stored log. Rows whose access point has since been
     * deleted are logged and dropped, so the list can be shorter than what was recorded.
     */
    final List<GlamAccessPoint> getLogUnsafeLogs(Session s, Integer id) {
        List<GlamAccessPoint> locks = new ArrayList<>();
        List<GlamSiteInspectionLogUnsafeLock> unsafeLogLocks =
                s.createCriteria(GlamSiteInspectionLogUnsafeLock.class)
                .add(Expression.eq("inspectionLogId", id))
                .list();
        for (GlamSiteInspectionLogUnsafeLock unsafeLock : unsafeLogLocks) {
            if (unsafeLock.getGlamAccessPoint() == null) {
                logger.error("Site inspection has deleted lock. [{}]", unsafeLock.getAccessPointId());
            } else {
                locks.add(unsafeLock.getGlamAccessPoint());
            }
        }
        return locks;
    }
    
    public SiteInspection updateSiteInspection(Session s, SiteInspectionUpdate siteInspectionUpdate, 
            ServiceErrorList errors) {
        // Looks up the log by id alone. The site and the current lock states are not checked again
        // during an update.
        GlamSiteInspectionLog glamSiteInspectionLog =
                (GlamSiteInspectionLog) s.createCriteria(GlamSiteInspectionLog.class).
                add(Expression.eq("id", siteInspectionUpdate.getId())).uniqueResult();
        if (glamSiteInspectionLog == null) {
            EntityNotFoundError entityNotFoundError = new EntityNotFoundError();
            logger.error("Could not find inspection log for {}", siteInspectionUpdate.getId());
            entityNotFoundError.setFieldName("id");            
            // Calls toString on the id to build the error, so the id must not be null here.
            entityNotFoundError.setFieldValue(siteInspectionUpdate.getId().toString());
            errors.add(entityNotFoundError);
            return null;
        }
        // Loaded before the outcome check, because both return paths report the log's recorded
        // unsafe locks. A log written for keys out has no such rows and returns an empty list.
        List<GlamAccessPoint> unsafeLogLocks = getLogUnsafeLogs(s, siteInspectionUpdate.getId());
        // Only a PENDING log is resolved, and only once. A log already SUCCEEDED or FAILED is
        // returned unchanged, and the new exception flag and comment are ignored.
        if (glamSiteInspectionLog.getOutcome() != SiteInspection.eOutcome.PENDING) {
            return ConverterSiteInspection.unsafeLocksAtSite(glamSiteInspectionLog, unsafeLogLocks);
        }
        // An accepted exception turns the pending log into SUCCEEDED with EXCEPTION_FOR_UNLOCKED.
        // Without one it becomes FAILED with UNLOCKED_NO_EXCEPTION. The comment is stored in both
        // cases.
        if (siteInspectionUpdate.isException()) {
            glamSiteInspectionLog.setOutcome(SiteInspection.eOutcome.SUCCEEDED);
            glamSiteInspectionLog.setReason(SiteInspection.eReason.EXCEPTION_FOR_UNLOCKED);
            glamSiteInspectionLog.setComment(siteInspectionUpdate.getComment());
        } else {
            glamSiteInspectionLog.setOutcome(SiteInspection.eOutcome.FAILED);
            glamSiteInspectionLog.setReason(SiteInspection.eReason.UNLOCKED_NO_EXCEPTION);
            glamSiteInspectionLog.setComment(siteInspectionUpdate.getComment());
        }
        s.update(glamSiteInspectionLog);
        return ConverterSiteInspection.unsafeLocksAtSite(glamSiteInspectionLog, unsafeLogLocks);
    }

    /**
     * Rebuilds the dock-required list of a stored log. Each recorded row yields exactly one entry,
     * even when its user or key no longer exists.
     */
    final List<KeyholderDock> getDockRequiredForLog(Session s, Integer id) {
        List<KeyholderDock> dockRequiredList = new ArrayList<>();
        List<GlamSiteInspectionLogDockRequired> dockRequiredLogs =
                s.createCriteria(GlamSiteInspectionLogDockRequired.class)
                .add(Expression.eq("inspectionLogId", id))
                .list();
        for (GlamSiteInspectionLogDockRequired dockRequired : dockRequiredLogs) {
            KeyholderDock keyholderDock = new KeyholderDock();
            // A missing keyholder becomes a placeholder named "Unknown keyholder" that keeps the
            // stored user id.
            if (dockRequired.getKeyholder() == null) {
                UserMinimal userMinimal = new UserMinimal();
                userMinimal.setUserId(dockRequired.getUserId());
                userMinimal.setFirstName("Unknown");
                userMinimal.setLastName("keyholder");
                keyholderDock.setKeyholder(userMinimal);
            } else {
                keyholderDock.setKeyholder(ConverterMinimalUser.toApi(dockRequired.getKeyholder()));
            }
            
            // A missing key becomes a placeholder with key box "Unknown" that keeps the stored
            // access object id.
            if (dockRequired.getKey() == null) {
                KeyMinimal keyMinimal = new KeyMinimal();
                keyMinimal.setKeyId(dockRequired.getAccessObjectId());
                keyMinimal.setKeyBoxNo("Unknown");
                keyholderDock.setKey(keyMinimal);
            } else {
                keyholderDock.setKey(ConverterMinimalKey.toApi(dockRequired.getKey()));
            }
            dockRequiredList.add(keyholderDock);
        }
        return dockRequiredList;
    }
    
    public SiteInspection findForSite(Session s, String sitePointId) {
        // This empty object is what the method returns for a reason that no case below handles.
        SiteInspection siteInspection = new SiteInspection();
        // Sorting by createdOn descending and taking one row gives the newest log for the site.
        List<GlamSiteInspectionLog> glamSiteInspectionLogs = s.createCriteria(GlamSiteInspectionLog.class)
                .add(Expression.eq("sitePointId", sitePointId)).addOrder(Order.desc("createdOn"))
                .setMaxResults(1).list();
        if (glamSiteInspectionLogs == null || glamSiteInspectionLogs.isEmpty()) {
            // Null means the site has never been inspected. An unknown site also returns null
            // here, with no error added.
            return null;
        }
        GlamSiteInspectionLog recentLog = glamSiteInspectionLogs.get(0);
        // The stored reason decides which child rows to load. The three lock reasons read
        // unsafe-lock rows, KEYS_REQUIRED_DOCKED reads dock-required rows, and the rest need no
        // child rows.
        switch (recentLog.getReason()) {
            case EXCEPTION_FOR_UNLOCKED:
            case UNLOCKED_NO_EXCEPTION:
            case ACTION_REQUIRED_LOCKS_UNLOCKED:
                List<GlamAccessPoint> unsafeLogLocks = getLogUnsafeLogs(s, recentLog.getId());
                siteInspection = ConverterSiteInspection.unsafeLocksAtSite(recentLog, unsafeLogLocks);
                break;
            case KEYS_REQUIRED_DOCKED:
                List<KeyholderDock> dockRequiredList = getDockRequiredForLog(s, recentLog.getId());
                siteInspection = ConverterSiteInspection.keyholderAtSite(recentLog, dockRequiredList);
                break;
            case EVERYTHING_LOCKED:
            case NO_INSPECTION_MADE:
                // For EVERYTHING_LOCKED or NO_INSPECTION_MADE, the log alone is converted.
                siteInspection = ConverterSiteInspection.toApi(recentLog);
                break;
        }
        return siteInspection;
    }
    
}
