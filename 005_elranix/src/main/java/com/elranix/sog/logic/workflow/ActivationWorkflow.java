/*
 * Handles an activation request for a keyholder's key at a lock. handleRequest opens a session
 * through DatabaseHandler and calls the inherited buildContext. buildContext looks up lock,
 * keyholder, key and site, then uses this class's findSiteTransaction to load candidate
 * transactions and validTransaction to pick the asset logic for the lock. When a context is found,
 * FeatureHandlerActivationCreate runs on it, and the chosen site transaction is converted to its
 * API form and returned. The keyValidationRequired flag, true by default, is handed to
 * buildContext on each request.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.converter.ConverterSiteTransaction;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSiteTransaction;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class ActivationWorkflow extends BaseLogicWorkflow {
    private static final Logger logger = LogManager.getLogger(ActivationWorkflow.class);

    /**
     * Passed to buildContext on every handleRequest call, where it decides whether an unvalidated
     * key is rejected.
     */
    private boolean keyValidationRequired = true;
    private boolean allowInvalided = false;
    /**
     * Handed unchanged to each FeatureHandlerActivationCreate that handleRequest builds.
     */
    private final ObjectMapper objectMapper;

    public ActivationWorkflow(SessionFactory sessionFactory, IMessageService messageService, ObjectMapper objectMapper) {
        super(sessionFactory, messageService);
        this.objectMapper = objectMapper;
    }

    public boolean isKeyValidationRequired() {
        return keyValidationRequired;
    }

    public void setKeyValidationRequired(boolean keyValidationRequired) {
        this.keyValidationRequired = keyValidationRequired;
    }

    public boolean isAllowInvalided() {
        return allowInvalided;
    }

    public void setAllowInvalided(boolean allowInvalided) {
        this.allowInvalided = allowInvalided;
    }

    /**
     * Loads the site's active transactions: not deleted, not suspended, and either covering the
     * current time or missing a start or end bound.
     */
    @Override
    protected List<GlamSiteTransaction> findSiteTransaction(Session s, String sitePointId, String keyholderId) {
        Criteria crit = s.createCriteria(GlamSiteTransaction.class)
            .createAlias("sitePointId", "site");

        // get the current date
        Date date = Calendar.getInstance().getTime();
        // The transaction bounds are compared as whole epoch seconds, so milliseconds are divided
        // by 1000 and cast to int for the criteria.
        long intDate = date.getTime() / 1000;

        // create criteria to filter the valid transaction dates
        Criterion tds = Expression.le("transactionDateStart", (int) intDate);
        Criterion tde = Expression.ge("transactionDateEnd", (int) intDate);

        // create criteria for start or end dates - if they're null, then always valid
        Criterion td = Expression.and(tds, tde);
        // A transaction with no start or no end is treated as always in its time window.
        Criterion nullalbeTime = Expression.disjunction()
            .add(Expression.isNull("transactionDateStart"))
            .add(Expression.isNull("transactionDateEnd"));
        // The time condition passes when the window holds now or when either bound is null.
        td = Expression.disjunction()
            .add(td)
            .add(nullalbeTime);

        // find site transactions that match the criteria
        Criterion critLockDown = Expression.eq("isDeleted", false);
        // Deleted and suspended transactions are excluded alongside the site and time filters.
        Criterion critSuspended = Expression.eq("isSuspended", false);
        Criterion cTransSched = Expression.conjunction()
            .add(Expression.eq("site.sitePointId", sitePointId))
            .add(td)
            .add(critLockDown)
            .add(critSuspended);
        crit.add(cTransSched);
        // Latest start first, because buildContext picks the first transaction in this order that
        // yields asset logic; setFirstResult(0) skips nothing and sets no limit.
        return crit.addOrder(Order.desc("transactionDateStart"))
                .setFirstResult(0)
                .list();
    }

    /**
     * Computes normal site access for the transaction and returns the asset logic for the
     * requested lock, or null so that buildContext tries the next transaction.
     */
    @Override
    protected AssetLogic validTransaction(Session s, GlamSiteTransaction siteTransaction, String lockId, String keyId, String keyholderId) throws GlamException {
        // Both collections start empty for the normalSiteAccess call and are not read afterwards
        // here.
        HashMap<String, GlamAccessPoint> locks = new HashMap<>();
        HashSet<String> maintenanceAssets = new HashSet<>();
        DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);
        DaoSiteTransaction.ScheduleCreationResult logic = daoSiteTrans.normalSiteAccess(s, siteTransaction, siteTransaction.getSitePointId(), locks, maintenanceAssets, keyId);
        AssetLogic foundLogic = null;
        // The loop does not stop at a match, so if several entries share the lock id the last one
        // is returned.
        for (AssetLogic assetLogic : logic.getAssetLogicList()) {
            if (lockId.equals(assetLogic.getApId())) {
                foundLogic = assetLogic;
            }
        }
        return foundLogic;
    }

    /**
     * The lambda runs inside the handler's session; its result, possibly null, is what the caller
     * gets.
     */
    public SiteTransaction handleRequest(String lastChangedBy, String lockId, String keyholderId, String keyId, String operation) throws GlamException {
        DatabaseHandler handler = DatabaseHandler.create(sessionFactory);
        SiteTransaction siteTrans = handler.session(s -> {
            FeatureHandlerContext ctx = buildContext(s, operation, lockId, keyholderId, keyId, keyValidationRequired);
            // No usable site transaction was found, so nothing is activated and the request yields
            // null.
            if (ctx == null) {
                return null;
            }
            FeatureHandlerActivationCreate activate =
                new FeatureHandlerActivationCreate("ActivationCreate", handler, messageService, daoEventLog, objectMapper);
            // The handler works on the context first, and the transaction is then read back from
            // the context and converted.
            activate.handle(s, ctx);
            GlamSiteTransaction siteTransaction = ctx.getSiteTransaction();
            return ConverterSiteTransaction.fromDbo(siteTransaction);
        });
        return siteTrans;
    }

}
