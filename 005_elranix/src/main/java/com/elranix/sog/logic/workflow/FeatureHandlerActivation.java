/*
 * Blocks an operation on a lock when an activation feature applies to it and the lock has no
 * activation row yet. handle works inside the caller's session through the handler's transact. It
 * gathers the enabled ACTIVATION features configured for the lock's schema asset at this site,
 * skips any that a site-level entry turns off, and for the rest looks for the lock's ACTIVATION
 * runtime row. The first feature without that row logs a request-activation event and ends the
 * check with false. handle then throws an InvalidOperationErrorException carrying the
 * activation-required error.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.and.dao.NotificationDao;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class FeatureHandlerActivation extends FeatureHandler {

    private static final Logger logger = LogManager.getLogger(FeatureHandlerActivation.class);

    public FeatureHandlerActivation(String name, DatabaseHandler handler, IMessageService messageService, EventLogStaticLockDao daoEventLog, ObjectMapper objectMapper) {
        super(name, handler, messageService, daoEventLog, objectMapper);
    }

    /**
     * Builds the error from the shared feature error code; handle copies its reason code onto the
     * thrown exception.
     */
    private InvalidOperationError activationRequired() {
        return new InvalidOperationError(FEATURE_ERROR_CODE, "SFC_ACTIVATION_REQUIRED", "Activation required");
    }

    @Override
    public void handle(Session s, FeatureHandlerContext context) throws GlamException {

        boolean activeValid = handler.transact(s, (ss, tx) -> {

            // One time value, taken before the loop, is used for the event logged on failure.
            long time = System.currentTimeMillis();

            List<GlamSchemaAssetFeature> dboLockFeatures = findFeaturesFor(ss, context, LogicFeature.eLogicFeatureType.ACTIVATION);

            for (GlamSchemaAssetFeature dboLockFeature : dboLockFeatures) {

                if (dboLockFeature.getLogicFeature().getFeatureType() != LogicFeature.eLogicFeatureType.ACTIVATION) {
                    continue;
                }

                // Site-level entries for the same asset at this site can switch the feature off
                // for this lock.
                List<GlamSiteApAssetFeature> siteAssetFeatures = findSiteAssetFeatures(s, context.getSitePointId(), dboLockFeature.getGlamSchemaAsset().getAssetId(), LogicFeature.eLogicFeatureType.ACTIVATION);

                if (siteAssetFeatures != null) {
                    boolean overridden = false;
                    // Each valid entry reassigns overridden, so the last ACTIVATION entry decides:
                    // enabled false skips the feature, while true or null keeps it in force.
                    for (GlamSiteApAssetFeature siteAssetFeature : siteAssetFeatures) {

                        if (siteAssetFeature.getGlamLogicFeature() == null || siteAssetFeature.getGlamLogicFeature().getFeatureType() != LogicFeature.eLogicFeatureType.ACTIVATION) {
                            continue;
                        }

                        Object activation = siteAssetFeature.getLogicFeature();
                        // Entries whose logic feature is not an activation object are logged and
                        // then ignored.
                        if (!(activation instanceof GlamLogicFeatureActivation)) {
                            logger.error("Feature is not of type GlamLogicFeatureActivation");
                            continue;
                        }

                        GlamLogicFeatureActivation override = (GlamLogicFeatureActivation) activation;
                        overridden = (override.getEnabled() != null && !override.getEnabled());
                    }

                    if (overridden) {
                        continue;
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Activation feature found for lock " + context.getLockId() + " check if it has been activated");
                }

                // Whether the lock's ACTIVATION row exists, keyed by access point id and type,
                // decides whether the check passes.
                GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(context.getAccessPointId(), LogicFeature.eLogicFeatureType.ACTIVATION);
                GlamLockLogicFeature activeLogicFeature = (GlamLockLogicFeature) ss.createCriteria(GlamLockLogicFeature.class)
                    .add(Expression.eq("glamLockLogicFeaturePK", pk))
                    .uniqueResult();

                if (activeLogicFeature == null) {

                    // The next-time value returned by logEvent is not needed, because only one
                    // event is logged.
                    logEvent(ss, NotificationDao.EVT_REQ_ACTIVATION, time, context);
                    // Flushing sends the event insert to the database before false is returned and
                    // handle throws.
                    ss.flush();
                    return false;
                }
            }

            // Returns true when no feature applies, when every applicable feature found an
            // activation row, or when all were overridden.
            return true;
        });

        // A missing activation becomes an exception so the caller's operation stops; the error's
        // reason code is also set as the exception's sfc.
        if (!activeValid) {
            if (logger.isInfoEnabled()) {
                logger.info("Activation required on " + context.getLockId());
            }
            InvalidOperationError e = activationRequired();
            InvalidOperationErrorException ex = new InvalidOperationErrorException(e);
            ex.setSfc(e.getM_ReasonCode());
            throw ex;
        }
    }
}
