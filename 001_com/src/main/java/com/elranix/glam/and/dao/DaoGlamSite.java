/*
 * Tracks sites held by a keyholder. Sites held past their allowed time are flagged unsafe, and a
 * held site is cleared once its relevant locks are closed and, for unsafe sites, no schedule still
 * keeps it busy. It also purges ended transaction requests and old cash management logs. Most
 * public methods without a Session argument open, clean up and close their own session and then
 * call an overload that takes one. Flagging and clearing each write an access-point log tied to a
 * notification row and publish it as an event when a message service is set. Times are epoch
 * seconds held in int, and site allowed times are in minutes.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.api.AssetGroupBase;
import com.elranix.sog.logic.api.ICommonEnums;
import com.elranix.sog.logic.api.Site;
import com.elranix.sog.logic.dbo.GlamHisSiteTransactionRequest;
import com.elranix.sog.logic.dbo.GlamSchemaAssetGroup;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementLog;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sessionFactory and generateGUID are not declared here, so they come from the Dao superclass.
 */
public class DaoGlamSite extends Dao<GlamSite> {

    private static final Logger logger = LoggerFactory.getLogger(DaoGlamSite.class);
    /**
     * Notification ids are looked up by id when a site is flagged unsafe (this one) and when it is
     * cleared (next one). The log for each event is saved only if the matching notification row
     * exists.
     */
    private static final int UNSAFE_SITE_FLAGGED = 39;
    private static final int UNSAFE_SITE_CLEARED = 40;
    private static final int KEYHOLDER_LEFT_SITE = 62;
    /**
     * Optional. When it is null, flag and clear events are still saved but no message is
     * published.
     */
    private IMessageService messageService;

    

    /**
     * @return the messageService
     */
    public IMessageService getMessageService() {
        return messageService;
    }

    /**
     * @param messageService the messageService to set
     */
    public void setMessageService(IMessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Runs checkClearedSites(Session) in a fresh session. That overload opens and commits its own
     * transactions, so this wrapper only rolls back a transaction left active by a failure, and it
     * always clears and closes the session.
     */
    public void checkClearedSites() {
        Session s = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking unsafe sites that might have been cleared...");
            }
            s = sessionFactory.openSession();
            checkClearedSites(s);
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Failed to clear sites. " + ex);
            System.out.println(ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Builds the same criterion that siteStillHasActiveSchedules assembles inline. It matches
     * transactions of the site's in-use user whose window contains the reference time, or whose
     * start or end is unset.
     */
    private Criterion buildTransactionForSite(GlamSite site) {
        //Now we need to check if the site	is valid before clearing it.
        Criterion cTransSched;
        cTransSched = Expression.eq("userId", site.getSiteInUseBy());  // Make sure this site has no active transactions.
        //Build the time criteria that makes sure the site's transactions are done.
        Date date = Calendar.getInstance().getTime();

        // The reference time is the site's in-use start, or the current epoch second when that
        // start is null.
        long intDate = (site.getSiteInUseStarted() == null ? (date.getTime() / 1000) : (long) (site.getSiteInUseStarted().intValue()));
        //Set the start < to today...
        Criterion tds = Expression.le("transactionDateStart", (int) intDate);
        Criterion tde = Expression.ge("transactionDateEnd", (int) intDate);
        Criterion td = Expression.and(tds, tde); // The time are true.
        Criterion nullableTime = Expression.disjunction().add(Expression.isNull("transactionDateStart")).add(Expression.isNull("transactionDateEnd"));
        // The null alternative means a transaction missing either bound matches whatever the
        // reference time is.
        td = Expression.disjunction().add(td).add(nullableTime); // The time might be null...
        cTransSched = Expression.conjunction().add(cTransSched).add(td); // Now we have the key checked and the time checked.
        return cTransSched; //... We are done.

    }

    /**
     * Returns true when any matched transaction of the site's in-use user still keeps the site
     * busy, judged with a grace window. It runs in its own transaction on the given session, and
     * that transaction is committed in finally even when the query throws.
     */
    private boolean siteStillHasActiveSchedules(Session s, GlamSite site) throws HibernateException {
        boolean stillHasSchedules;
        Transaction tx = s.beginTransaction();

        stillHasSchedules = false;
        try {
            //Now we need to check if the site  is valid before clearing it.
            Criteria crit = s.createCriteria(GlamSiteTransaction.class);
            Criterion cTransSched;
            cTransSched = Expression.eq("userId", site.getSiteInUseBy());  // Make sure this site has no active transactions.

            //Build the time criteria that makes sure the site's transactions are done.
            Date date = Calendar.getInstance().getTime();

            //We need to handle the case of the site having been manually cleared. In that case the site inuse start = null
            //we use the current time.
            long intDate = (site.getSiteInUseStarted() == null ? (date.getTime() / 1000) : (long) (site.getSiteInUseStarted().intValue()));
            //Set the start < to today...
            Criterion tds = Expression.le("transactionDateStart", (int) intDate);
            Criterion tde = Expression.ge("transactionDateEnd", (int) intDate);
            Criterion td = Expression.and(tds, tde); // The time are true.
            Criterion nullableTime = Expression.disjunction().add(Expression.isNull("transactionDateStart")).add(Expression.isNull("transactionDateEnd"));
            td = Expression.disjunction().add(td).add(nullableTime); // The time might be null...
            cTransSched = Expression.conjunction().add(cTransSched).add(td); // Now we have the key checked and the time checked.
            crit.add(cTransSched);

            //Now order the results by the start time. This way we will help weed out the requests as we go.
            String hibOrder;
            int currentTime;
            hibOrder = "transactionDateStart";
            // Newest start first, capped at 1000 rows. The method returns at the first transaction
            // whose window has not passed, so the order only decides which row ends the loop, not
            // the result.
            List<GlamSiteTransaction> siteTransactions = crit.addOrder(Order.desc(hibOrder)).setMaxResults(1000).setFirstResult(0).list();
            currentTime = (int) (date.getTime() / 1000);
            if (siteTransactions != null) {
                for (GlamSiteTransaction siteTransaction : siteTransactions) {
                    // Allowed time in seconds: a site with 30 minutes gives 1800. A null value
                    // defaults to 3600 minutes, which is 216000 seconds.
                    long duration = (site.getSiteMaxAllowedTime() == null ? 3600 : site.getSiteMaxAllowedTime().intValue()) * 60; // THis is in minutes.
                    long timeSeconds = (int) intDate;
                    // An open-ended transaction, or one at least as long as the allowed time, is
                    // measured from the site's in-use start instead of its own times. The null
                    // checks come first, so intValue is never called on a missing bound.
                    if (siteTransaction.getTransactionDateStart() == null || siteTransaction.getTransactionDateEnd() == null || (siteTransaction.getTransactionDateEnd().intValue() - siteTransaction.getTransactionDateStart().intValue()) >= duration) { //The transaction took a bit more than the maximum allowed on the site... Limit this to the max allowed...
                        if (logger.isDebugEnabled()) {
                            logger.debug("Site transaction time window is more than max, limiting it to max for this site.");
                        }
                        long end = (timeSeconds + duration);
                        // The site counts as busy until the in-use start plus twice the allowed
                        // time. For example, start 1000 with 1800 allowed gives 1000 + 1800 + 1800
                        // = 4600.
                        long maxEndTime = (end + duration);
                        if (currentTime < maxEndTime) {
                            stillHasSchedules = true;
                            return stillHasSchedules;
                        }

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Schedule had less than max allowed time.");
                        }
                        // A shorter transaction keeps the site busy for its own length again after
                        // it ends. For example, start 1000 and end 1600 give 1600 + 600 = 2200.
                        int maxEndTime = siteTransaction.getTransactionDateEnd().intValue() + (siteTransaction.getTransactionDateEnd().intValue() - siteTransaction.getTransactionDateStart().intValue());
                        if (currentTime < maxEndTime) {
                            stillHasSchedules = true;
                            return stillHasSchedules;
                        }
                        //No need to ckech the two ends of this guy. Just find one. 
                    }
                }
            }

        } finally {
            tx.commit();
        }
        // False when no row matched or every matched window has already passed.
        return stillHasSchedules;

    }

    /**
     * Loads all unsafe sites in a short transaction, then runs the lock check for the in-use user
     * of each site with no active schedule. That check covers every site held by the same user,
     * not just the one being iterated.
     */
    public void checkClearedSites(Session s) throws HibernateException {
        s.beginTransaction();
        List<GlamSite> unsafeSites = s.createCriteria(GlamSite.class).add(Expression.eq("siteUnsafe", true)).list();
        // The read is committed before the per-site checks, because each of those begins and
        // commits its own transaction on this same session.
        s.getTransaction().commit();
        for (GlamSite glamSite : unsafeSites) {
            if (!siteStillHasActiveSchedules(s, glamSite)) {
                // Passes the in-use user as ohId and the in-use access object as aoId.
                checkSiteSafeStatus(s, glamSite.getSiteInUseBy(), glamSite.getSiteInUseByAoId());
            }
        }

    }

    //This methods checks if a site is safe again after a transaction request is terminated.
    public void checkSiteSafeStatus(String ohId, String aoId) {
        // Wrapper with its own session. A HibernateException is logged, an active transaction is
        // rolled back, and nothing is rethrown.
        Session s = null;
        try {
            s = sessionFactory.openSession();
            checkSiteSafeStatus(s, ohId, aoId);
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Failed to check safe. " + ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Moves the in-use user and access object into the last-accessed fields, stamped with timeNow,
     * and clears the in-use and clear-request fields, all in one transaction on the given session.
     * If the site was unsafe, it also lifts the flag, passes the site to
     * ActionLogDao.checkUnsafeSiteActionLogs and records an access-point log for the clearing.
     */
    protected void updateSiteSafeStatus(Session s, GlamSite glamSite, String aoId, String ohId, int timeNow) throws HibernateException {
        Transaction tx = s.beginTransaction();
        if (logger.isDebugEnabled()) {
            logger.debug("Site seems to be save.");
        }
        //Site seems to be fine...
        glamSite.setSiteLastAccessedBy(glamSite.getSiteInUseBy());
        glamSite.setSiteLastAccessedOn(timeNow);
        glamSite.setSiteLastAccessedByAo(glamSite.getSiteInUseByAoId());
        glamSite.setSiteInUseBy(null);
        glamSite.setSiteInUseStarted(null);
        glamSite.setSiteInUseByAoId(null);
        glamSite.setSiteClearRequestBy(null);
        GlamAccessPointLog glamLog = null;
        // Only an unsafe site triggers the action-log check and a log entry. Clearing an ordinary
        // in-use site writes only the site row.
        if (glamSite.getSiteUnsafe()) {
            if (logger.isInfoEnabled()) {
                logger.info("Site seemed to be unsafe. Now it safe again.");
            }
            glamSite.setSiteUnsafe(false);
            ActionLogDao daoActionLog = new ActionLogDao();
            // The helper receives this DAO's session factory, not the open session s.
            daoActionLog.setSessionFactory(sessionFactory);
            daoActionLog.checkUnsafeSiteActionLogs(glamSite);
            glamLog = new GlamAccessPointLog();
            glamLog.setKeyLogTime(timeNow);
            glamLog.setAccessObjectId(aoId);
            glamLog.setAccessPointId(null);
            glamLog.setPointId(glamSite.getSitePointId());
            glamLog.setApLogLocation(null);
            glamLog.setKeyholderId(ohId);
            NotificationDao daoNotify = new NotificationDao();
            // The lookup is given the open session s.
            GlamNotification notification = daoNotify.findNotificationById(UNSAFE_SITE_CLEARED, s);
            // The access point log is saved only when the notification row exists. When it is
            // missing, glamLog stays non-null but unsaved, and it is neither refreshed nor published.
            if (notification != null) {
                // Each clearing log gets a fresh GUID as its id.
                String eventLogId = generateGUID();
                glamLog.setId(eventLogId);
                glamLog.setLogNotificationId(notification);
                s.save(glamLog);
            }

        }
        s.update(glamSite);
        // The flush writes the site update and the saved log first. Only then can the refresh
        // reload the log from the database, so the published event carries the stored row.
        s.flush();

        // s.contains is false for a log that was built but not saved, so refresh is never called
        // on a transient object.
        if (glamLog != null && s.contains(glamLog)) {
            s.refresh(glamLog);
            if (messageService != null) {
                messageService.publish(new IMessageService.GlamEventMessage(glamLog));
            }
        }

        // The commit comes after publishing, so the event is sent before the changes are
        // committed.
        tx.commit();

    }

    /**
     * Loads every site held by keyholder ohId in a short transaction. Each site in maintenance
     * mode, or whose relevant locks are all closed, is cleared through updateSiteSafeStatus, one
     * transaction per site. A site with no linked assets is left untouched.
     */
    public void checkSiteSafeStatus(Session s, String ohId, String aoId) throws HibernateException {

        Site center = null;

        // The read is committed first, because updateSiteSafeStatus begins its own transaction on
        // this session.
        s.beginTransaction();
        List<GlamSite> glamPrevSites = s.createCriteria(GlamSite.class).add(Expression.eq("siteInUseBy", ohId)).list();
        s.getTransaction().commit();

        // Epoch seconds, shared by all sites cleared in this call and increased by one after each
        // clearing.
        int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000); //Time we get.
        for (GlamSite glamSite : glamPrevSites) {
            if (glamSite.getSiteMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Site in 'MAINTENANCE' mode, skipping over it!");
                }
                //Site is in maintenance mode, just clear it.
                updateSiteSafeStatus(s, glamSite, aoId, ohId, timeNow);
                // Two sites cleared in one call at T get T and T+1, so their last-access times and
                // clear logs differ.
                timeNow = timeNow + 1; //prevent key timing conflicts...
                continue;
            }
            //Get the assets associated to this site.
            List<GlamSiteApAsset> siteAssets = s.createCriteria(GlamSiteApAsset.class).add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId())).list();
            // With no asset rows the site keeps its in-use and unsafe state.
            if (siteAssets == null || siteAssets.isEmpty()) {
                //No assets associated with this site... Should not have been created;
                continue; //Next site...
            }
            //Check if all the ap are closed.
            boolean allLocksClosed = true;
            // Lock rules per asset: maintenance assets are ignored, an asset with no asset group
            // must be CLOSED, and otherwise its groups decide. Once allLocksClosed is false it is
            // never set back, so a break that leaves only the inner group loop still keeps the
            // site uncleared.
            for (GlamSiteApAsset glamApAsset : siteAssets) {
                if (glamApAsset.getApMode() == ICommonEnums.eSiteorAssetMode.MAINTENANCE) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Asset in 'MAINTENANCE' mode, skipping over it.");
                    }
                    //Asset is in maintenance mode... Skip it.
                    continue;

                }

                //Let's get the asset Groups associated to this AP.
                Disjunction dis = Expression.disjunction();
                // Selects groups in which this asset is either the entry or the exit asset.
                dis.add(Expression.eq("assetEnter.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                dis.add(Expression.eq("assetExit.assetId", glamApAsset.getGlamSiteApAssetPK().getAssetId()));
                List<GlamSchemaAssetGroup> assetGroups = s.createCriteria(GlamSchemaAssetGroup.class).add(dis).list();
                if (assetGroups == null || assetGroups.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No asset group associated with this asset...checking it!");
                    }
                    // getGlamAccessPoint is dereferenced without a check, so each non-maintenance
                    // asset row must link an access point.
                    if (glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                        allLocksClosed = false;
                        break; //The door has not yet been closed.
                    }
                } else {
                    for (GlamSchemaAssetGroup groups : assetGroups) {
                        // A group whose type is set to anything other than SAFE_DOOR matters only
                        // as a PRE_LOCK whose exit asset is this asset. Groups of type SAFE_DOOR
                        // or with no type fall through to the entry check below.
                        if (groups.getGroupType() != null && groups.getGroupType() != AssetGroupBase.eGroupType.SAFE_DOOR) { //Let's only worry about the SAFE DOOR...
                            if (groups.getGroupType() == AssetGroupBase.eGroupType.PRE_LOCK && groups.getAssetExit() != null && groups.getAssetExit().getAssetId().equals(glamApAsset.getGlamSiteApAssetPK().getAssetId())) { // If the pre-lock is associated to "Exit" i.e. Safe Exit, la porte de coffre...
                                if (glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                                    allLocksClosed = false;
                                    break; //No need to continue searching.
                                }
                            }
                            continue; //This group is not of any interest... Not an enter...
                        }
                        // In a SAFE_DOOR or untyped group, only the entry asset is checked. An
                        // asset that is merely the exit of such a group does not block clearing.
                        if (groups.getAssetEnter() != null && groups.getAssetEnter().getAssetId().equals(glamApAsset.getGlamSiteApAssetPK().getAssetId())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This is the asset associated with the exit...checking it!");
                            }
                            if (glamApAsset.getGlamAccessPoint().getAccessPointStatus() != Lock.eLockState.CLOSED) {
                                allLocksClosed = false;
                                break;
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Not associated with exit, skipping over it!");
                            }
                        }
                    }

                }

            }
            // Example: a site with one maintenance asset and one closed entry asset of a SAFE_DOOR
            // group is cleared. If that entry asset were open, the site would stay in use.
            if (allLocksClosed) {
                updateSiteSafeStatus(s, glamSite, aoId, ohId, timeNow);
                timeNow = timeNow + 1; //prevent key timing conflicts...
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not all locks closed");
                }
            }

        }
    }

    /**
     * Unlike checkClearedSites, this wrapper runs the whole scan in one transaction. Every flag,
     * action record and access-point log from a run therefore commits or rolls back together.
     */
    public void checkUnsafeSites() {
        Session s = null;
        try {
            System.out.println("Checking unsafe sites...");
            s = sessionFactory.openSession();
            s.beginTransaction();
            checkUnsafeSites(s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            logger.error("Failed check unsafe sites. " + ex);
            System.out.println(ex);
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

    }

    /**
     * Flags each in-use site whose time is up: a site is overdue once now exceeds its in-use start
     * plus its allowed time in seconds. For example, start 1000 with 30 minutes allowed is overdue
     * from 2801 on. Sites already unsafe are skipped, so repeat runs write no duplicate records;
     * the caller supplies the transaction.
     */
    public void checkUnsafeSites(Session s) throws HibernateException {
        Site center = null;

        Disjunction dis = Expression.disjunction();
        // A one-member disjunction, so it simply requires siteInUseBy to be set.
        dis.add(Expression.isNotNull("siteInUseBy"));
        List<GlamSite> glamActiveSites = s.createCriteria(GlamSite.class).add(dis).list(); //Get sites in inuse.
        if (glamActiveSites == null || glamActiveSites.isEmpty()) {
            return; //No sites in use to check.
        }
        int timeNow = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        Map<String, Integer> keyMapping = new HashMap<String, Integer>();
        for (GlamSite glamActiveSite : glamActiveSites) {
            if (logger.isDebugEnabled()) {
                logger.debug("Making sure: " + glamActiveSite.getSitePointId() + " is still valid...");
            }
            // The value is unboxed directly, so every in-use site must have an in-use start.
            int started = glamActiveSite.getSiteInUseStarted();
            // Same default as the schedule check: a null allowed time means 3600 minutes.
            int maxDuration = (glamActiveSite.getSiteMaxAllowedTime() == null ? 3600 : glamActiveSite.getSiteMaxAllowedTime().intValue()) * 60; //THis is in minutes... Convert to Seconds
            if (logger.isDebugEnabled()) {
                logger.debug("Started : " + started + " compare: " + (started + maxDuration) + " against " + timeNow);
            }
            if (timeNow > (started + maxDuration)) { //The site is over time.
                if (!glamActiveSite.getSiteUnsafe()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Site: " + glamActiveSite.toString() + " is over due.");
                    }
                    glamActiveSite.setSiteUnsafe(true);
                    s.update(glamActiveSite);
                    // The actionable record is not clearable and starts unacknowledged. It is tied
                    // to the site's point, user and access object.
                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setActionId(generateGUID());
                    actionLog.setAccessPointId(null);
                    actionLog.setPointId(glamActiveSite.getSitePointId());
                    actionLog.setTimeActionLogged(timeNow);
                    actionLog.setActionType(ActionableLog.eActionLogType.SITE_UNSAFE);
                    actionLog.setClearable(false);
                    actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
                    actionLog.setUsrId(glamActiveSite.getSiteInUseBy());
                    actionLog.setAccessObjectId(glamActiveSite.getSiteInUseByAoId());
                    s.save(actionLog);
                    //Now more about the Key Holder. We need to be monitoring the Key Holder's keys.

                    int keyEvtTime = timeNow;
                    // Per access object, the first overdue site's log uses timeNow and each
                    // further one a second later. For example, three sites of one access object
                    // get T, T+1 and T+2.
                    if (!keyMapping.containsKey(glamActiveSite.getSiteInUseByAoId())) {
                        keyMapping.put(glamActiveSite.getSiteInUseByAoId(), keyEvtTime);
                    } else {
                        keyEvtTime = keyMapping.get(glamActiveSite.getSiteInUseByAoId()).intValue() + 1; //Increament time...
                        keyMapping.put(glamActiveSite.getSiteInUseByAoId(), keyEvtTime);
                    }
                    GlamAccessPointLog glamLog = new GlamAccessPointLog();
                    glamLog.setAccessPointLogId(this.generateGUID());
                    glamLog.setKeyLogTime(keyEvtTime);
                    glamLog.setPointId(glamActiveSite.getSitePointId());
                    glamLog.setKeyholderId(glamActiveSite.getSiteInUseBy());
                    glamLog.setAccessObjectId(glamActiveSite.getSiteInUseByAoId());
                    glamLog.setAccessPointId(null);
                    glamLog.setApLogLocation(null);
                    // The notification is read with uniqueResult, so more than one row with this
                    // id would throw a HibernateException.
                    GlamNotification notification = (GlamNotification) s.createCriteria(GlamNotification.class).add(Expression.eq("notificationId", UNSAFE_SITE_FLAGGED)).uniqueResult();

                    // Without the notification row the access-point log is neither saved nor
                    // published. The site flag and actionable record are still written.
                    if (notification != null) {
                        glamLog.setLogNotificationId(notification);
                        s.save(glamLog);
                        if (messageService != null) {
                            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * @param s
     * @param dis Disjunction of AP Ids.
     * @return the last open log of these APs.
     */
    public GlamAccessPointLog getLastOpenAPLog(Session s, Disjunction dis) {
        GlamAccessPointLog log = null;
        try {
            Criterion critMain;
            Criterion critAp;
            critAp = dis;
            // Restricts the search to logs whose notification has id 2 and whose access point
            // matches any member of the caller's dis.
            Criterion critPrntSts = Expression.eq("logNotificationId.notificationId", 2);
            critMain = Expression.conjunction().add(critAp).add(critPrntSts);
            // This should get us the last status of an AP.
            // Note that this doesn't mean necessarily is the OH were involved.
            // We need to make sure the OH was actually involved... Search further into the stack.
            log = (GlamAccessPointLog) s.createCriteria(GlamAccessPointLog.class).add(critMain).addOrder(Order.desc("keyLogTime")).setMaxResults(1).uniqueResult();
        } catch (HibernateException ex) {
            logger.error("getLastAPLog caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        }
        // Null when nothing matches, or after a HibernateException, which is only logged once any
        // active transaction has been rolled back.
        return log;
    }

    /**
     * Runs the purge in one transaction. Returns true when it commits, and false when a
     * HibernateException was caught and rolled back.
     */
    public boolean purgeSchedules() {
        Session s = null;
        boolean result = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = purgeSchedules(s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not purge old schedule. " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return result;
    }

    /**
     * Soft-deletes every transaction request that ended at or before now and is not yet deleted,
     * saving a history row for each, in pages of 250. Returns true whenever it finishes; errors
     * propagate to the caller.
     */
    public boolean purgeSchedules(Session s)throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("deleteSupervisorSchedule");
        }

        boolean result = false;

        int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

        if (logger.isDebugEnabled()) {
            logger.debug("Delete site requested schedules that ended before now: " + now);
        }

        int offset = 0;
        int maxReturnSize = 250;
        boolean done = false;

        while (!done) {
            // Rows updated to isDeleted=true drop out of this filter, so every page is read from
            // the first matching row.
            Criteria crit = s.createCriteria(GlamSiteTransactionRequest.class).
                    add(Expression.le("transactionDateEnd", now)).
                    add(Expression.eq("isDeleted", false)).
                    addOrder(Order.asc("requestId")).
                    setMaxResults(maxReturnSize).setFirstResult(offset);

            @SuppressWarnings("unchecked")
            List<GlamSiteTransactionRequest> requests = crit.list();

            for (GlamSiteTransactionRequest request : requests) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Purge requestId: " + request.getRequestId());
                }
                request.setIsDeleted(true);
                s.update(request);
                // The history copy is made from the request after isDeleted has been set.
                GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.deleted(request);
                s.save(hisRequest);
            }
            
            // Flushing and clearing each page writes the updates and keeps the session from
            // holding every purged entity at once.
            s.flush();
            s.clear();
            
            // A short page ends the loop. For example, 600 matches are read as 250, 250 and 100
            // rows; with exactly 500, a third query returns an empty page and stops.
            if (requests.size() < maxReturnSize) {
                done = true;
            } else {
                offset = 0;
            }
        }
        result = true;

        return result;
    }

    //Purge cash logs older than the given number of days
    public boolean purgeCashSchedules(int days) {
        // Same session and transaction handling as purgeSchedules(). Returns false only when a
        // HibernateException was caught.
        Session s = null;
        boolean result = false;
        
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            result = purgeCashSchedules(s, days);                      
            
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not purge cash logs. " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }               
        return result;
    }
    
    /**
     * Hard-deletes cash management logs whose event time is at or before now minus the given days.
     * It works oldest first, in pages of 250, within the caller's transaction.
     */
    public boolean purgeCashSchedules(Session s, int days) 
            throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("purgeCashSchedules");
        }
        
        boolean result = false;

        int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        // Days become seconds: 7 gives now minus 604800, and 0 makes the cutoff now itself.
        int weekOldSeconds = now - 24*3600*days;

        if (logger.isDebugEnabled()) {
            logger.debug("Delete cash logs before: " + weekOldSeconds);
        }
        
        int offset = 0;
        int maxReturnSize = 250;
        boolean done = false;

        while (!done) {
            // Deleted rows leave the result set, so every page is read from the first matching
            // row.
            Criteria crit = s.createCriteria(GlamSiteCashManagementLog.class).
                    add(Expression.le("timeEventOccured", weekOldSeconds)).                    
                    addOrder(Order.asc("timeEventOccured")).
                    setMaxResults(maxReturnSize).
                    setFirstResult(offset);

            @SuppressWarnings("unchecked")
            List<GlamSiteCashManagementLog> requests = crit.list();

            for (GlamSiteCashManagementLog request : requests) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Purge cash log: " + request.getId());
                }                
                // Each log is loaded and deleted as an entity, not by a bulk statement.
                s.delete(request);                
            }
            
            s.flush();
            s.clear();
            
            // Same stop rule as purgeSchedules: a page shorter than 250 rows ends the loop.
            if (requests.size() < maxReturnSize) {
                done = true;
            } else {
                offset = 0;
            }
        }
        result = true;

        return result;
    }
    
    /**
     * Counts all sites with a row-count projection, without a transaction. A null result reads as
     * 0. A HibernateException is logged and rethrown, and the session is still closed in finally.
     */
    public int countSites() {
        Session s = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking unsafe sites that might have been cleared...");
            }
            s = sessionFactory.openSession();
            Number count = (Number)s.createCriteria(GlamSite.class).
                    setProjection(Projections.rowCount()).
                    uniqueResult();
            
            
            return count == null ? 0 : count.intValue();
        } catch (HibernateException ex) {
            logger.error("Failed to count sites. " + ex);
            ex.printStackTrace();
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }
}
