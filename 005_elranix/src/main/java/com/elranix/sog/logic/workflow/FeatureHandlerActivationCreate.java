/*
 * Runs an activate or deactivate request for a lock's ACTIVATION feature in two transactions. The
 * first transaction checks that the context's keyholder has a holder row in the site's domain, and
 * the handler returns quietly if it does not. The second transaction handles "activate" by merging
 * schema and site auto-deactivate settings and storing a new ACTIVATION state with
 * createFeatureState. Any other operation requires the access point not to be open, then deletes
 * the stored ACTIVATION row. calculateAutoSuspend and calculateDurationForTime turn the merged
 * settings into the number of seconds before auto-suspend.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.and.dao.NotificationDao;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;
import com.elranix.sog.logic.feature.ActivationState;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class FeatureHandlerActivationCreate extends FeatureHandler {
    private static final Logger logger = LogManager.getLogger(FeatureHandlerActivationCreate.class);

    public FeatureHandlerActivationCreate(String name, DatabaseHandler handler, IMessageService messageService, EventLogStaticLockDao daoEventLog, ObjectMapper objectMapper) {
        super(name, handler, messageService, daoEventLog, objectMapper);
    }

    /**
     * Builds the SFC_ACTIVATION_REQUIRED error that is thrown when the second transaction reports
     * false.
     */
    private InvalidOperationError activationRequired() {
        return new InvalidOperationError("INVALID", "SFC_ACTIVATION_REQUIRED", "Activation required");
    }

    /**
     * Builds the SFC_ACTIVATION_LOCK_FIRST error that rejects deactivation while the access point
     * is not CLOSED.
     */
    private InvalidOperationError lockFirst() {
        return new InvalidOperationError("INVALID", "SFC_ACTIVATION_LOCK_FIRST", "Lock first");
    }

    /**
     * Returns the seconds from now until the next time the clock reaches the hour and minute
     * parsed from autoDeactivateTime. Example: at 22:30:15 with a target of 6:00, the target today
     * (06:00:00) is already past, so it moves to tomorrow, and 5385 + 21600 = 26985 seconds are
     * returned.
     */
    private Integer calculateDurationForTime(String autoDeactivateTime) {
        Date now = new Date(System.currentTimeMillis());

        Pair<Integer, Integer> hourMinutes = DateUtils.parseHourMinutes(autoDeactivateTime);
        Calendar calExp = Calendar.getInstance();
        calExp.setTime(now);

        calExp.set(Calendar.HOUR_OF_DAY, hourMinutes.getLeft());
        calExp.set(Calendar.MINUTE, hourMinutes.getRight());
        // Only seconds are zeroed, so calExp keeps the millisecond field of now; the difference is
        // still whole seconds apart from that, and integer division drops the remainder.
        calExp.set(Calendar.SECOND, 0);
        if (calExp.getTimeInMillis() < now.getTime()) {
            //expiration must be for next day
            calExp.add(Calendar.DATE, 1);
        }
        
        Long duration = calExp.getTimeInMillis() - now.getTime();
        return (int) (duration / 1000);
    }

    /**
     * Chooses the auto-suspend delay. With no time string, the seconds value is returned as it is,
     * possibly null. With only a time string, the time-derived value is used. With both, the
     * smaller wins: 3600 seconds against a time 26985 seconds away gives 3600. A time that fails
     * to parse with NumberFormatException is logged and yields null.
     */
    private Integer calculateAutoSuspend(Integer autoDeactivateSeconds, String autoDeactivateTime) {
        Integer deactivationInSeconds = null;
        new Date(System.currentTimeMillis());
        
        if (StringUtils.isEmpty(autoDeactivateTime)) {
            deactivationInSeconds = autoDeactivateSeconds;
        } else if (!StringUtils.isEmpty(autoDeactivateTime) && autoDeactivateSeconds == null) {
            try {
                deactivationInSeconds = calculateDurationForTime(autoDeactivateTime);
            } catch(NumberFormatException ex) {
                logger.error("Failed to parse time-minutes from " + autoDeactivateTime);
            }
        } else if (!StringUtils.isEmpty(autoDeactivateTime) && autoDeactivateSeconds != null) {
            try {
                Integer secondToExpire = calculateDurationForTime(autoDeactivateTime);
                deactivationInSeconds = secondToExpire > autoDeactivateSeconds ? autoDeactivateSeconds : secondToExpire;
            } catch(NumberFormatException ex) {
                logger.error("Failed to parse time-minutes from " + autoDeactivateTime);
            }
        }
        return deactivationInSeconds;
    }

    @Override
    public void handle(Session s, FeatureHandlerContext context) throws GlamException {
        // First transaction: it yields false when the site's point has no domain or when no
        // GlamDomainObjholder matches the pair (domainId, keyholderId).
        boolean validBranchManager = handler.transact(s, (ss, tx) -> {
            boolean manager = false;
            
            GlamSite glamSite = context.getDboSite();
            if(glamSite.getGlamPoint().getGlamDomain() == null) {
                return false;
            }
            int domainId = glamSite.getGlamPoint().getGlamDomain().getDomainId();
            GlamDomainObjholder check = (GlamDomainObjholder) ss.createCriteria(GlamDomainObjholder.class)
                    .add(Expression.eq("glamDomainObjholderPK", new GlamDomainObjholderPK(domainId, context.getKeyholderId())))
                    .uniqueResult();
            return check != null;
        });
        
        // A keyholder that fails the check gets no error and no state change; only an info line is
        // logged.
        if (!validBranchManager) {
            if (logger.isInfoEnabled()) {
                logger.info(context.getKeyholderId() + " is not valid branch manager");
            }
            return;
        }
        
        boolean activated = handler.transact(s, (ss, tx) -> {
            long time = System.currentTimeMillis();
            // The loop below re-checks each feature's type, so only entries whose logic feature
            // really is ACTIVATION are acted on.
            List<GlamSchemaAssetFeature> dboLockFeatures = findFeaturesFor(ss, context, LogicFeature.eLogicFeatureType.ACTIVATION);
            
            // Operation matching ignores case, and every operation other than "activate" takes the
            // deactivation branch.
            if ("activate".equals(context.getOperation().toLowerCase())) {
                for (GlamSchemaAssetFeature dboLockFeature : dboLockFeatures) {
                    if (dboLockFeature.getLogicFeature().getFeatureType() == LogicFeature.eLogicFeatureType.ACTIVATION) {
                        GlamLogicFeatureActivation glamActivationFeature = (GlamLogicFeatureActivation) dboLockFeature.getLogicFeature();
                        
                        // Site-level overrides are looked up per site point and per asset of the
                        // schema feature being processed.
                        List<GlamSiteApAssetFeature> siteAssetFeatures = ss.createCriteria(GlamSiteApAssetFeature.class)
                                .add(Expression.eq("sitePointId", context.getSitePointId()))
                                .add(Expression.eq("assetId", dboLockFeature.getGlamSchemaAsset().getAssetId()))
                                .list();
                        
                        Boolean autoDeactivate = glamActivationFeature.getAutoDeactivate();
                        Integer autoDeactivateSeconds = glamActivationFeature.getAutoDeactivateSeconds();
                        String autoDeactivateTime = glamActivationFeature.getAutoDeactivateTime();
                        
                        // Site-specific settings override the schema defaults
                        if (siteAssetFeatures != null) {
                            // Overrides are applied in list order, so a later matching entry
                            // replaces values set by an earlier one. Entries explicitly disabled,
                            // or with a null autoDeactivate, are skipped entirely, even if they
                            // carry seconds or a time.
                            for (GlamSiteApAssetFeature siteAssetFeature : siteAssetFeatures) {
                                if (siteAssetFeature.getLogicFeature() != null
                                        && siteAssetFeature.getLogicFeature().getFeatureType() == LogicFeature.eLogicFeatureType.ACTIVATION) {
                                    GlamLogicFeatureActivation override = (GlamLogicFeatureActivation) siteAssetFeature.getLogicFeature();
                                    if (override.getEnabled() != null && !override.getEnabled()) {
                                        continue;
                                    }

                                    if (override.getAutoDeactivate() == null) {
                                        continue;
                                    }
                                    
                                    autoDeactivate = override.getAutoDeactivate();

                                    // Seconds and time are replaced only when the override
                                    // supplies them, so an override can change just the on/off
                                    // flag and keep the schema's durations.
                                    if (override.getAutoDeactivateSeconds() != null) {
                                        autoDeactivateSeconds = override.getAutoDeactivateSeconds();
                                    }

                                    if (!StringUtils.isEmpty(override.getAutoDeactivateTime())) {
                                        autoDeactivateTime = override.getAutoDeactivateTime();
                                    }
                                }
                            }
                        }

                        ActivationState activationState = new ActivationState();
                        activationState.setAutoSuspend(autoDeactivate);

                        Integer deactivationInSeconds = null;
                        // A null flag counts as enabled. Only an explicit false leaves
                        // deactivationInSeconds null when the state is created.
                        if (autoDeactivate == null || autoDeactivate) {
                            deactivationInSeconds = calculateAutoSuspend(autoDeactivateSeconds, autoDeactivateTime);
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Deactivate in " + deactivationInSeconds);
                        }

                        createFeatureState(ss, context, LogicFeature.eLogicFeatureType.ACTIVATION, activationState, deactivationInSeconds);
                        logEvent(s, NotificationDao.EVT_LOCK_ACTIVATED, time, context);

                        // Only the first matching ACTIVATION feature is applied; the method
                        // returns before any others are reached.
                        return true;
                    }
                }
            } else {
                GlamAccessPoint glamLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                        .add(Expression.eq("accessPointId", context.getAccessPointId()))
                        .uniqueResult();
                // A missing access point row does not block deactivation. Only an existing lock in
                // a state other than CLOSED does.
                if (glamLock != null && glamLock.getAccessPointStatus() != Lock.eLockState.CLOSED) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Lock needs to be closed before it can be deactivated");
                    }
                    InvalidOperationError e = lockFirst();
                    InvalidOperationErrorException ex = new InvalidOperationErrorException(e);
                    // The reason code is copied onto the exception as its SFC so callers receive
                    // the same code as the error.
                    ex.setSfc(e.getM_ReasonCode());
                    throw ex;
                }
                
                GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(context.getAccessPointId(), LogicFeature.eLogicFeatureType.ACTIVATION);
                // A bulk HQL delete by composite key of access point and ACTIVATION type;
                // executeUpdate returns the number of rows removed.
                Query q = s.createQuery("DELETE FROM GlamLockLogicFeature WHERE glamLockLogicFeaturePK = :glamLockLogicFeaturePK")
                        .setParameter("glamLockLogicFeaturePK", pk);
                int count = q.executeUpdate();
                // Deactivating a lock with no stored activation removes nothing, logs no event,
                // and still succeeds.
                if (count >= 1) {
                    logEvent(s, NotificationDao.EVT_LOCK_DEACTIVATED, time, context);
                }
            }

            // Reached after deactivation, and also when the activate branch finds no ACTIVATION
            // feature, so both cases report true.
            return true;
        });

        // The activation-required error is thrown only when the second transaction yields false.
        if (!activated) {
            if (logger.isInfoEnabled()) {
                logger.info("Something went wrong during activation for " + context.getLockId());
            }

            InvalidOperationError e = activationRequired();
            InvalidOperationErrorException ex = new InvalidOperationErrorException(e);
            ex.setSfc(e.getM_ReasonCode());
            throw ex;
        }
    }
}
