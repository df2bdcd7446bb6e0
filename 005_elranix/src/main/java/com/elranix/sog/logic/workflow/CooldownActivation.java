/*
 * Records, for a lock that is a site exit door, a cooldown that expires a site-configured number
 * of minutes ahead, and removes it again. check runs in a single database transaction. It looks up
 * the site assets mapped to the lock and picks the first dual safe-door gate that is its group's
 * exit and whose site has a positive minimum allowed time. It then creates or overwrites the
 * lock's COOLDOWN feature row and, when a message service is present, publishes the change. clear
 * deletes that same row in its own transaction without publishing, and both key the row by lock id
 * and COOLDOWN type.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.feature.CooldownState;
import com.elranix.sog.logic.mq.LockLogicFeature;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class CooldownActivation extends BaseWorkflow {

    private static final Logger logger = LogManager.getLogger(CooldownActivation.class);

    /**
     * Serializes the CooldownState into the JSON text stored on the feature row.
     */
    private final ObjectMapper objectMapper;

    /**
     * The session factory and message service go to BaseWorkflow, and check reads them back as
     * inherited fields; a null message service only turns off publishing.
     */
    public CooldownActivation(SessionFactory sessionFactory, IMessageService messageService,
        ObjectMapper objectMapper) {
        super(sessionFactory, messageService);
        this.objectMapper = objectMapper;
    }

    /**
     * Checks if the given lock is a site exit door with a minimum allowed time.
     * If so, creates the cooldown feature for the lock.  If the feature already exists, it is overwritten.
     * @param lockId the lock
     * @param keyholderId the keyholder
     * @param keyId the key
     */
    public void check(String lockId, String keyholderId, String keyId) {
        try {
            // transactOnce runs the lambda in one transaction; its Boolean result is not read
            // here, and each early return of true just ends the work without writing anything.
            Boolean b = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
                // Check if the lock is a site exit door with time delay.
                List<GlamSiteApAsset> glamSiteAssets = s.createCriteria(GlamSiteApAsset.class)
                    .add(Expression.eq("accessPointId", lockId))
                    .list();

                // A lock with no site asset mapping gets no cooldown.
                if (glamSiteAssets == null || glamSiteAssets.isEmpty()) {
                    return true;
                }

                Integer minTime = null;
                String siteId = null;
                // Only the first qualifying asset counts, because the loop breaks as soon as one
                // site supplies a positive minimum time.
                for (GlamSiteApAsset siteApAsset : glamSiteAssets) {
                    GlamSchemaAsset schemaAsset = siteApAsset.getGlamSchemaAsset();

                    if (schemaAsset == null) {
                        continue;
                    }

                    // An asset is skipped unless it is a dual safe-door gate, belongs to a group,
                    // and has the same asset id as that group's exit asset.
                    if (schemaAsset.getAssetType() != SchemaAssetBase.eAssetType.SAFE_DOOR_GATE_DUAL
                        || schemaAsset.getAssetGroup() == null
                        || !Objects.equals(schemaAsset.getAssetId(), schemaAsset.getAssetGroup().getAssetExit().getAssetId())) {
                        continue;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("This is an exit door.");
                    }

                    // Currently it only checks site minimum allowed time.
                    if (siteApAsset.getGlamSite().getSiteMinAllowedTime() > 0) {
                        // A site minimum of zero or less leaves this asset unmatched, and the loop
                        // moves on to the next asset.
                        siteId = siteApAsset.getGlamSite().getSitePointId();
                        minTime = siteApAsset.getGlamSite().getSiteMinAllowedTime();
                        break;
                    }
                }

                // Did not find a door with time delay settings.
                if (minTime == null) {
                    // With no qualifying exit door, any existing cooldown row for the lock is left
                    // untouched.
                    return true;
                }

                // The key pairs the lock id with the COOLDOWN type, so both the lookup and the
                // overwrite hit the single cooldown row for this lock.
                GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(lockId, LogicFeature.eLogicFeatureType.COOLDOWN);
                GlamLockLogicFeature glamFeature = (GlamLockLogicFeature) s.createCriteria(GlamLockLogicFeature.class)
                    .add(Expression.eq("glamLockLogicFeaturePK", pk))
                    .uniqueResult();

                Date now = new Date(System.currentTimeMillis());
                // minTime is in minutes: for 5, expire is now plus 5 * 60 * 1000 = 300000 ms, and
                // the duration and delay set below are both 300 seconds.
                Date expire = new Date(now.getTime() + minTime * 60 * 1000);

                if (glamFeature == null) {
                    // Create new cooldown feature
                    glamFeature = new GlamLockLogicFeature();
                    glamFeature.setGlamLockLogicFeaturePK(pk);
                }
                // Every field is set on new and existing rows alike, so a repeated check restarts
                // the cooldown from now for the latest keyholder and key.
                glamFeature.setLastChangedOn(now);
                glamFeature.setExpireOn(expire);
                glamFeature.setUserId(keyholderId);
                glamFeature.setKeyId(keyId);
                glamFeature.setLockId(lockId);
                glamFeature.setPointId(siteId);
                glamFeature.setDurationSeconds(60 * minTime);

                CooldownState tdState = new CooldownState();
                tdState.setDelay(60 * minTime);
                try {
                    glamFeature.setFeatureState(objectMapper.writeValueAsString(tdState));
                } catch (IOException ex1) {
                    // On a serialization failure the row is still saved: an existing row keeps its
                    // previous state text and a new row gets none.
                    logger.error("Unable to marshal JSON time delay data. " + ex1.getMessage());
                }

                // saveOrUpdate inserts the new row or updates the loaded one inside the same
                // transaction.
                s.saveOrUpdate(glamFeature);

                // Publish feature change.
                if (messageService != null) {

                    // The message copies values from the saved row, using lastChangedOn as the
                    // start time, and carries the state object itself rather than its JSON text.
                    LockLogicFeature lockLogicFeature = new LockLogicFeature();
                    lockLogicFeature.setFeatureType(LogicFeature.eLogicFeatureType.COOLDOWN);
                    lockLogicFeature.setStartedOn(glamFeature.getLastChangedOn());
                    lockLogicFeature.setExpireOn(glamFeature.getExpireOn());
                    lockLogicFeature.setUserId(glamFeature.getUserId());
                    lockLogicFeature.setKeyId(glamFeature.getKeyId());
                    lockLogicFeature.setLockId(glamFeature.getLockId());
                    lockLogicFeature.setPointId(glamFeature.getPointId());
                    lockLogicFeature.setState(tdState);

                    messageService.publish(
                        new IMessageService.GlamLockLogicFeatureMessage(lockLogicFeature));
                }

                return Boolean.TRUE;
            });
        } catch (GlamException ex) {
            // A database failure is only logged, so the caller gets neither an exception nor a
            // result.
            logger.error("Unable to clear time delay for lock " + lockId);
        }
    }

    /**
     * Clears the time delay feature of the lock.
     * @param lockId the lock
     * @param keyholderId the keyholder
     * @param keyId the key
     */
    public void clear(String lockId, String keyholderId, String keyId) {
        try {
            // Removes the lock's COOLDOWN row if one exists; a missing row is not an error, and
            // unlike check no change message is published.
            Boolean b = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
                GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(lockId, LogicFeature.eLogicFeatureType.COOLDOWN);
                GlamLockLogicFeature glamFeature = (GlamLockLogicFeature) s.createCriteria(GlamLockLogicFeature.class)
                    .add(Expression.eq("glamLockLogicFeaturePK", pk))
                    .uniqueResult();
                if (glamFeature != null) {
                    // Delete the time delay feature.
                    s.delete(glamFeature);
                }
                return Boolean.TRUE;
            });
        } catch (GlamException ex) {
            logger.error("Unable to clear time delay for lock " + lockId);
        }
    }
}
