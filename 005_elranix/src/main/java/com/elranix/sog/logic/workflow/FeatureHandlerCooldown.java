/*
 * Refuses a non-"lock" operation on an exit lock while a stored COOLDOWN row for the access point
 * has not yet expired. The handler skips the check when asset logic is missing, marked explicitly
 * as not an exit lock, or has no positive minimum time. It also skips when no COOLDOWN row exists
 * or the row's expiry is past. Otherwise it logs an event and loads the row's user in a separate
 * transaction, then throws SFC_COOLDOWN_IN_PROGRESS with the cooldown's start, end and owner
 * attached.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;
import com.elranix.sog.logic.feature.TimeDelay;

import java.util.Date;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class FeatureHandlerCooldown extends FeatureHandler {
    private static final Logger logger = LogManager.getLogger(FeatureHandlerCooldown.class);

    public FeatureHandlerCooldown(String name, DatabaseHandler handler, IMessageService messageService, EventLogStaticLockDao daoEventLog, ObjectMapper objectMapper) {
        super(name, handler, messageService, daoEventLog, objectMapper);
    }

    /**
     * Start time comes from the feature row's lastChangedOn and end time from its expireOn. User
     * fields are added only when the owner lookup found a row.
     */
    private InvalidOperationError createCooldownInProgressError(BaseUserOnly owner, GlamLockLogicFeature glamFeature) {
        InvalidOperationError e = new InvalidOperationError("INVALID", "SFC_COOLDOWN_IN_PROGRESS", "Cooldown busy");
        TimeDelay tdInfo = new TimeDelay();
        tdInfo.setStartedOn(DateUtils.ConvertTime(glamFeature.getLastChangedOn()));
        tdInfo.setEndsOn(DateUtils.ConvertTime(glamFeature.getExpireOn()));
        if (owner != null) {
            tdInfo.setUserId(owner.getUsrId());
            tdInfo.setFirstName(owner.getUsrFirstname());
            tdInfo.setLastName(owner.getUsrLastname());
        }

        e.setObject(tdInfo);
        return e;
    }

    @Override
    public void handle(Session s, FeatureHandlerContext context) throws GlamException {
        if ("lock".equals(context.getOperation().toLowerCase())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Do not perform time delay when unlocking.");
            }
            return;
        }

        if (context.getAssetLogic() == null) {
            logger.info("Asset logic null, ignore it");
            return;
        }

        // Only an explicit FALSE skips the check; a null exit-lock flag is treated as an exit
        // lock.
        if (Objects.equals(Boolean.FALSE, context.getAssetLogic().getIsExitLock())) {
            //Not an exit lock
            if (logger.isDebugEnabled()) {
                logger.debug("Cooldown only applicable to exit lock");
            }
            return;
        }

        // A minimum time of zero or less counts as having no cooldown.
        if (context.getAssetLogic().getMinTime() == null || context.getAssetLogic().getMinTime() <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("No cooldown time specified");
            }
            return;
        }

        GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(context.getAccessPointId(), LogicFeature.eLogicFeatureType.COOLDOWN);
        GlamLockLogicFeature glamFeature = (GlamLockLogicFeature) s.createCriteria(GlamLockLogicFeature.class)
                .add(Expression.eq("glamLockLogicFeaturePK", pk))
                .uniqueResult();

        if (glamFeature == null) {
            return;
        }

        Date now = new Date(System.currentTimeMillis());
        // Date.after is strict, so a request at exactly expireOn is still refused.
        if (now.after(glamFeature.getExpireOn())) {
            return;
        }

        // Extract user information from table.
        BaseUserOnly owner = handler.transactOnce((ss, tx) -> {
            logEvent(ss, 69, now.getTime(), context);
            return (BaseUserOnly) ss.createCriteria(BaseUserOnly.class)
                    .add(Expression.eq("usrId", glamFeature.getUserId()))
                    .uniqueResult();
        });

        InvalidOperationError e = createCooldownInProgressError(owner, glamFeature);
        InvalidOperationErrorException ex = new InvalidOperationErrorException(e);
        ex.setSfc(e.getM_ReasonCode());
        throw ex;
    }
}
