/*
 * Base class for handlers that apply one kind of lock logic feature inside a Hibernate session the
 * caller supplies. Subclasses implement handle and use the shared helpers. These helpers read the
 * features configured for the lock's schema asset at its site, read site-level entries that may
 * override them, persist a runtime feature row for the lock, and record events. The collaborators
 * given to the constructor are final and are shared by all of these calls.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.dbo.GlamSchemaAssetFeature;
import com.elranix.sog.logic.dbo.GlamSiteApAssetFeature;
import com.elranix.sog.logic.exception.GlamException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public abstract class FeatureHandler {

    private static final Logger logger = LogManager.getLogger(FeatureHandler.class);

    /**
     * Error code that subclasses pass as the first argument when building an
     * InvalidOperationError.
     */
    public static final String FEATURE_ERROR_CODE = "INVALID";

    protected final String name;

    /**
     * Database handler that subclasses use to run their work in a transaction around the given
     * session.
     */
    protected final DatabaseHandler handler;

    protected final IMessageService messageService;

    protected final EventLogStaticLockDao daoEventLog;

    protected final ObjectMapper objectMapper;

    public FeatureHandler(String name, DatabaseHandler handler, IMessageService messageService, EventLogStaticLockDao daoEventLog, ObjectMapper objectMapper) {
        this.name = name;
        this.handler = handler;
        this.messageService = messageService;
        this.daoEventLog = daoEventLog;
        this.objectMapper = objectMapper;
    }

    /**
     * Writes one event for the context's key, keyholder, access point, site and site transaction,
     * then returns time plus one so a caller logging several events can hand each the next value:
     * starting at 1000, events are logged at 1000 and 1001.
     */
    protected long logEvent(Session s, int eventType, long time, FeatureHandlerContext context) {
        daoEventLog.logEvent(s,
            eventType,
            time,
            context.getKeyId(),
            context.getKeyholderId(),
            context.getAccessPointId(),
            context.getSitePointId(),
            context.getSiteTransactionId(),
            null,
            null);
        // Next time value for a following event.
        return time += 1;
    }

    protected GlamLockLogicFeature createFeatureState(
        Session s,
        FeatureHandlerContext context,
        LogicFeature.eLogicFeatureType featureType,
        Object state,
        Integer delaySeconds) {
        // A single timestamp feeds both lastChangedOn and expireOn, so the two differ by exactly
        // the delay.
        long now = System.currentTimeMillis();
        // The key comes from the context's access point id, so a lock holds at most one row per
        // feature type.
        GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(context.getAccessPointId(), featureType);
        GlamLockLogicFeature glamFeature = new GlamLockLogicFeature();
        glamFeature.setGlamLockLogicFeaturePK(pk);
        glamFeature.setLastChangedOn(new Date(now));
        // A null delay leaves expiry and duration unset; with 30 seconds, expireOn is now plus
        // 30000 ms, computed in long arithmetic.
        if (delaySeconds != null) {
            glamFeature.setExpireOn(new Date(now + delaySeconds * 1000L));
            glamFeature.setDurationSeconds(delaySeconds);
        }
        glamFeature.setUserId(context.getKeyholderId());
        glamFeature.setKeyId(context.getKeyId());
        glamFeature.setLockId(context.getAccessPointId());
        glamFeature.setPointId(context.getSitePointId());
        glamFeature.setTransactionId(context.getSiteTransactionId());

        try {
            glamFeature.setFeatureState(objectMapper.writeValueAsString(state));
        } catch (IOException ex) {
            // A serialization failure is logged and the row is saved without state text.
            logger.error("Unable to marshal JSON time delay data. " + ex.getMessage());
        }

        // The row is always built fresh here, then saved or updated in the caller's session.
        s.saveOrUpdate(glamFeature);

        return glamFeature;
    }

    /**
     * The conditions on the joined feature and site asset aliases discard rows where those joins
     * found nothing, so only schema assets mapped to this exact access point and site are
     * returned.
     */
    protected List<GlamSchemaAssetFeature> findFeaturesFor(Session s, FeatureHandlerContext context, LogicFeature.eLogicFeatureType featureType) {

        // Enabled features of the given type on the schema asset mapped to this lock at this site.
        return s.createCriteria(GlamSchemaAssetFeature.class)
            .createAlias("glamLogicFeature", "feature", Criteria.LEFT_JOIN)
            .createCriteria("glamSchemaAsset", "schemaAsset", Criteria.LEFT_JOIN)
            .createCriteria("glamSiteApAssetCollection", "siteApAsset", Criteria.LEFT_JOIN)
            .add(Expression.eq("feature.enabled", true))
            .add(Expression.eq("feature.featureType", featureType))
            .add(Expression.eq("siteApAsset.glamSiteApAssetPK.sitePointId", context.getSitePointId()))
            .add(Expression.eq("siteApAsset.accessPointId", context.getAccessPointId()))
            .list();
    }

    /**
     * Unlike findFeaturesFor, this does not filter on enabled, so callers also see disabled
     * entries and can treat them as overrides; site and asset come from the arguments rather than
     * the context.
     */
    protected List<GlamSiteApAssetFeature> findSiteAssetFeatures(Session s, String sitePointId, Integer assetId, LogicFeature.eLogicFeatureType featureType) {
        return s.createCriteria(GlamSiteApAssetFeature.class)
            .createAlias("glamLogicFeature", "feature", Criteria.LEFT_JOIN)
            .add(Expression.eq("sitePointId", sitePointId))
            .add(Expression.eq("assetId", assetId))
            .add(Expression.eq("feature.featureType", featureType))
            .list();
    }

    /**
     * Applies this feature's logic for the given context.
     *
     * @param s the session
     * @param context the context
     * @throws GlamException
     */
    public abstract void handle(Session s, FeatureHandlerContext context) throws GlamException;

}
