/*
 * Shared workflow that turns a lock, keyholder and key into a FeatureHandlerContext. buildContext
 * opens a setup transaction, resolves the entities through the BaseWorkflow lookups and the site
 * through the lock, then asks the subclass for candidate site transactions. It walks them in the
 * subclass's order, checking each site with siteValid and each transaction with validTransaction,
 * and bundles the first transaction that yields asset logic. The setup transaction is committed
 * only when a context is built; every other exit rolls it back. createUserScheduleLog records a
 * short access window for a context.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public abstract class BaseLogicWorkflow extends BaseWorkflow {
    private static final Logger logger = LogManager.getLogger(BaseLogicWorkflow.class);

    public BaseLogicWorkflow(SessionFactory sessionFactory, IMessageService messageService) {
        super(sessionFactory, messageService);
    }

    /**
     * Returns candidate transactions for the site in preference order; null or empty makes
     * buildContext return null.
     */
    protected abstract List<GlamSiteTransaction> findSiteTransaction(Session s, String sitePointId, String keyholderId);

    /**
     * Returns the asset logic granting this lock under the transaction, or null if the transaction
     * does not apply.
     */
    protected abstract AssetLogic validTransaction(Session s, GlamSiteTransaction siteTransaction, String lockId, String keyId, String keyholderId) throws GlamException;

    protected FeatureHandlerContext buildContext(Session s,
        String operation, String lockId, String keyholderId, String keyId, boolean keyValidationRequired) throws GlamException {
        // Begun before any lookup so that every read shares one transaction; the finally block
        // below closes it on any path that neither commits nor rolls back.
        Transaction txSetup = s.beginTransaction();
        try {

        // find lock, keyholder, and key
        GlamAccessPoint dboLock = findLock(s, lockId);
        // findLock, findKeyholder, checkKey and findSiteIdForLock throw when an entity is missing
        // or a key fails validation; the exception leaves this method after the rollback in
        // finally.
        BaseUserOnly dboUser = findKeyholder(s, keyholderId);
        GlamAccessObject dboKey = checkKey(s, keyId, keyValidationRequired);

        // find site name
        String sitePointId = findSiteIdForLock(s, lockId);

        // retrieve site transactions
        List<GlamSiteTransaction> siteTransactions = findSiteTransaction(s, sitePointId, keyholderId);
        if (siteTransactions == null || siteTransactions.isEmpty()) {
            // Rolled back here; any other path that leaves txSetup open is rolled back below.
            txSetup.rollback();
            return null;
        }

        // find first valid site in list
        GlamSiteTransaction validSiteTransaction = null;
        AssetLogic assetLogic = null;
        // Candidates are tried in the order findSiteTransaction returned them; the first that
        // yields asset logic wins.
        for (GlamSiteTransaction siteTrans : siteTransactions) {
            // test each site
            if (!siteValid(s, siteTrans.getSitePointId(), keyholderId, keyId, validSiteTransaction, keyValidationRequired)) {
                // A site failing siteValid stops the whole search with null rather than moving on
                // to the next candidate.
                return null;
            }

            assetLogic = validTransaction(s, siteTrans, lockId, keyId, keyholderId);
            if (assetLogic != null) {
                validSiteTransaction = siteTrans;
                break;
            }
        }
        // No candidate gave asset logic for this lock.
        if (validSiteTransaction == null) {
            return null;
        }

        // extract site
        GlamSite glamSite = validSiteTransaction.getSitePointId();

        // This is the only commit; the finally block then sees an inactive transaction and does
        // nothing.
        txSetup.commit();

        return new FeatureHandlerContext(dboLock, dboUser, dboKey, glamSite, validSiteTransaction, assetLogic, operation);
        } finally {
            // Covers the null returns inside the loop and any thrown exception, so no setup
            // transaction stays open.
            if (txSetup.isActive()) {
                txSetup.rollback();
            }
        }
    }

    /**
     * A site passes only if it is validated (unless allowInvalided is true) and has a schema; a
     * null validated flag counts as not validated.
     */
    protected boolean siteValid(Session s, GlamSite glamSite, String keyholderId, String keyId, GlamSiteTransaction glamSiteTransaction, boolean allowInvalided) throws GlamException {
        Calendar now = Calendar.getInstance();

        if (!allowInvalided && (glamSite.getSiteValid() == null || !glamSite.getSiteValid())) {
            DaoSiteTransaction daoSiteTransaction = new DaoSiteTransaction(sessionFactory);
            daoSiteTransaction.setMessageService(messageService);
            // siteNotValidated receives the current time in epoch seconds together with the site,
            // transaction, keyholder and key.
            long timeSeconds = now.getTimeInMillis() / 1000;
            daoSiteTransaction.siteNotValidated(timeSeconds, glamSite, glamSiteTransaction, keyholderId, keyId);
            logger.warn("Site has not been validated yet." + glamSite.toString());
            return Boolean.FALSE;

        }

        // The schema check applies even when allowInvalided lets an unvalidated site through.
        if (glamSite.getSchema() == null) {
            logger.warn("Site does NOT have a valid schema...ignoring.");
            return Boolean.FALSE;
        }

        return true;
    }

    /**
     * Saves a SITE schedule log allowing access from two minutes before to two minutes after now,
     * e.g. now 1000 gives start 880 and end 1120; it is saved in the caller's session and
     * transaction.
     */
    protected GlamUserScheduleLog createUserScheduleLog(Session s, FeatureHandlerContext ctx) {
        // Set start/end date/times for user events
        Date nowDate = new Date(System.currentTimeMillis());
        int n = (int) (nowDate.getTime() / 1000);
        Integer start = n - 120; // 2 minutes old enabled
        Integer end = n + 120;

        // Insert user event log
        GlamUserScheduleLog scheduleLog = new GlamUserScheduleLog();
        scheduleLog.setStart(start);
        scheduleLog.setEnd(end);
        scheduleLog.setOhId(ctx.getKeyholderId());
        scheduleLog.setAoId(ctx.getKeyId());
        scheduleLog.setApId(ctx.getLockId());
        scheduleLog.setTransactionId(ctx.getSiteTransactionId());
        scheduleLog.setTransactionType("SITE");
        s.save(scheduleLog);

        return scheduleLog;
    }
}
