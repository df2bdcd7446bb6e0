/*
 * Clears the time-delay logic feature stored for a lock. Inside one database transaction it loads
 * the lock's TIME_DELAY feature row by its composite key and decodes its JSON state with the
 * injected mapper. It deletes the row only while a delay or grace period is running. Failures are
 * logged rather than thrown to the caller.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.message.IMessageService;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.feature.TimeDelayState;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class TimeDelayDeactivation extends BaseWorkflow {
    private static final Logger logger = LogManager.getLogger(TimeDelayDeactivation.class);

    /**
     * Turns the stored feature-state text into a TimeDelayState and is supplied by the
     * constructor.
     */
    private final ObjectMapper objectMapper;

    public TimeDelayDeactivation(SessionFactory sessionFactory, IMessageService messageService, ObjectMapper objectMapper) {
        super(sessionFactory, messageService);

        this.objectMapper = objectMapper;
    }

    public void removeTimeDelay(String lockId, String keyholderId, String keyId) {
        try {
            Boolean b = DatabaseHandler.create(sessionFactory).<Boolean>transactOnce((session, transaction) -> {
                // The row is keyed by lock id plus feature type, so one lock has at most one
                // time-delay row, and uniqueResult yields null when there is none.
                GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(lockId, LogicFeature.eLogicFeatureType.TIME_DELAY);
                GlamLockLogicFeature glamFeature = (GlamLockLogicFeature)session.createCriteria(GlamLockLogicFeature.class)
                        .add(Expression.eq("glamLockLogicFeaturePK", pk)).uniqueResult();
                if (glamFeature != null) {
                    try {
                        TimeDelayState tdState = objectMapper.readValue(glamFeature.getFeatureState(), TimeDelayState.class);
                        switch (tdState.getState()) {
                            case DELAY_IN_PROGRESS:
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Delay still in progress");
                                }
                                // falls through: an active delay is removed the same way as a grace period
                            case GRACE_IN_PROGRESS:
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Grace in progress");
                                }
                                session.delete(glamFeature);
                            // Any other state keeps the row, and a missing row is handled the same
                            // way: nothing is deleted and TRUE is still returned.
                            default:
                                break;
                        }
                    }
                    catch (IOException ioe) {
                        // Unreadable state leaves the row in place and the transaction still
                        // completes with TRUE.
                        logger.error("Failed to convert state from " + glamFeature.getFeatureState());
                    }
                }
                return Boolean.TRUE;
            });
        }
        catch (GlamException e) {
            // Errors from the transaction are only logged, so the caller gets no signal that
            // nothing was cleared.
            logger.error("Unable to clear time delay for lock " + lockId);
        }
    }
}
