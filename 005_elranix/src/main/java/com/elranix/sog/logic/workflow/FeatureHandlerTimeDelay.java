/*
 * Makes a non-"lock" operation wait out a time delay stored as a TIME_DELAY feature row for the
 * access point. In one transaction it reads that row and decodes its JSON state into
 * TimeDelayState with the shared ObjectMapper. It creates or restarts a delay when needed, and
 * returns the row when the caller must wait or null when access is allowed. A non-null result
 * leads to an owner lookup and an SFC_TIME_DELAY_IN_PROGRESS error carrying start, end and user
 * details. A "duress" operation can swap in the asset's duress delay and marks the new state as
 * duress.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.and.dao.NotificationDao;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.api.AssetLogic;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeaturePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;
import com.elranix.sog.logic.feature.TimeDelay;
import com.elranix.sog.logic.feature.TimeDelayState;

import java.io.IOException;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class FeatureHandlerTimeDelay extends FeatureHandler {
    private static final Logger logger = LogManager.getLogger(FeatureHandlerTimeDelay.class);
    
    public FeatureHandlerTimeDelay(String name, DatabaseHandler handler, IMessageService messageService, EventLogStaticLockDao daoEventLog, ObjectMapper objectMapper) {
        super(name, handler, messageService, daoEventLog, objectMapper);
    }
    
    /**
     * Start time is taken from lastChangedOn and end time from expireOn. User fields are set only
     * when an owner row was found.
     */
    private InvalidOperationError createDelayInProgressError(BaseUserOnly owner, GlamLockLogicFeature glamFeature) {
        InvalidOperationError e = new InvalidOperationError("INVALID", "SFC_TIME_DELAY_IN_PROGRESS", "Time delay in progress");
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
    
    /**
     * Stores a fresh DELAY_IN_PROGRESS state with its delay, grace and duress values, passing
     * delaySeconds to createFeatureState as the duration. It logs a different event for duress and
     * returns the new row, so the caller is blocked at once.
     */
    private GlamLockLogicFeature createTimeDelay(Session s, int delaySeconds, int graceSeconds, boolean duress, long time, FeatureHandlerContext context) {
        // Time delay should start and run for time delay seconds.
        TimeDelayState td = new TimeDelayState();
        td.setState(TimeDelayState.eTimeDelayState.DELAY_IN_PROGRESS);
        td.setGrace(graceSeconds);
        td.setDelay(delaySeconds);
        td.setDuress(duress);
        GlamLockLogicFeature glamFeature = createFeatureState(s, context, LogicFeature.eLogicFeatureType.TIME_DELAY, td, delaySeconds);
        
        if (duress) {
            logEvent(s, 304, time, context);
        } else {
            logEvent(s, NotificationDao.EVT_TIME_DELAY_ACTIVATED, time, context);
        }
        
        return glamFeature;
    }
    
    @Override
    public void handle(Session s, FeatureHandlerContext context) throws GlamException {
        if ("lock".equals(context.getOperation().toLowerCase())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Do not perform time delay when locking.");
            }
            return;
        }
        
        System.out.println("time delay " + context.getAssetLogic().getTimeDelay() + " grace " + context.getAssetLogic().getTimeDelayGrace());
        System.out.println("duress " + context.getAssetLogic().getDuressEnabled() + " durs dur " + context.getAssetLogic().getDuressDelay());
        GlamLockLogicFeature timeDelayValid = handler.transact(s, (ss, tx) -> {
            long time = System.currentTimeMillis();
            
            AssetLogic assetLogic = context.getAssetLogic();
            // An asset with no time delay configured allows access and creates no state.
            if (assetLogic.getTimeDelay() == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Asset logic for %s has not time delay defined.", assetLogic.getDescription()));
                }
                return null;
            }
            
            // Grace is passed to createTimeDelay and used to decide when a stale delay restarts.
            int delaySeconds = assetLogic.getTimeDelay();
            // A time delay with no grace defined gets the default grace of five minutes, as glam_and
            // and new time delay features use.
            int graceSeconds = assetLogic.getTimeDelayGrace() != null ? assetLogic.getTimeDelayGrace() : 5 * 60;
            boolean duress = false;
            
            // The duress event is logged for every "duress" operation, but the duress delay is
            // used only when duress is explicitly enabled and a duress delay is set.
            if ("duress".equals(context.getOperation().toLowerCase())) {
                if (logger.isInfoEnabled()) {
                    logger.info("Duress being performed");
                }
                
                if (Objects.equals(Boolean.TRUE, assetLogic.getDuressEnabled()) && assetLogic.getDuressDelay() != null) {
                    delaySeconds = assetLogic.getDuressDelay();
                    duress = true;
                }
                
                logEvent(s, 16, time, context);
            }
            
            GlamLockLogicFeaturePK pk = new GlamLockLogicFeaturePK(context.getAccessPointId(), LogicFeature.eLogicFeatureType.TIME_DELAY);
            GlamLockLogicFeature glamFeature = (GlamLockLogicFeature) s.createCriteria(GlamLockLogicFeature.class)
                    .add(Expression.eq("glamLockLogicFeaturePK", pk))
                    .uniqueResult();
            
            // If this feature hasn't been rendered yet, invoke the time delay.
            if (glamFeature == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Time delay feature required, creating it for lock [" + context.getAccessPointId() + "]");
                }
                // A first request always creates a delay and returns it, so that request itself is
                // refused.
                return createTimeDelay(s, delaySeconds, graceSeconds, duress, time, context);
            }
            
            // If this feature has been rendered, has it expired?
            try {
                Date now = new Date(System.currentTimeMillis());
                // The state column holds JSON; a decode failure falls to the IOException handler,
                // which returns null, so no error is thrown.
                TimeDelayState tdState = objectMapper.readValue(glamFeature.getFeatureState(), TimeDelayState.class);
                switch (tdState.getState()) {
                    case DELAY_IN_PROGRESS:
                        if (logger.isDebugEnabled()) {
                            logger.debug("Delay in progress");
                        }
                        
                        // Once the grace period after the delay has also passed, the time delay restarts.
                        if (tdState.getGrace() != null) {
                            // This check must come before the plain expiry test; otherwise a late
                            // request would be let through instead of restarting the delay.
                            // Example: with expireOn 10:10:00 and a grace of 300, graceExpired is
                            // 10:15:00. A request at 10:16 restarts the delay, one at 10:12 is
                            // allowed, and one at 10:05 is refused.
                            Date graceExpired = new Date((glamFeature.getExpireOn().getTime() + (1000 * tdState.getGrace())));
                            if (now.after(graceExpired)) {
                                logger.warn("Request after grace expired, restarting time delay");
                                // The loaded row is detached before createTimeDelay builds a new
                                // state with the same key, because a Hibernate session cannot hold
                                // two instances with one identifier.
                                s.evict(glamFeature);
                                return createTimeDelay(s, delaySeconds, graceSeconds, duress, time, context);
                            }
                        }
                        
                        // Is time delay over?
                        if (now.after(glamFeature.getExpireOn())) {
                            // Not my problem, Glam and is holding an incorrect state for us.
                            if (logger.isDebugEnabled()) {
                                logger.debug("Glam_and has not changed its state yet. Allowing access.");
                            }
                            // With a null grace no restart ever happens, and every request after
                            // expireOn is allowed.
                            return null;
                        } else {
                            // The time delay is still in effect.
                            logEvent(s, NotificationDao.EVT_TIME_DELAY_BUSY, time, context);
                            // The existing row is returned unchanged, so the error reports the
                            // original start and end times.
                            return glamFeature;
                        }
                        
                    case GRACE_IN_PROGRESS:
                        if (logger.isDebugEnabled()) {
                            logger.debug("Grace in progress");
                        }
                        // Has the grace time expired?
                        if (now.after(glamFeature.getExpireOn())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Glam_and has not changed its state yet. Allowing access.");
                            }
                            // Grace is over, so a new time delay starts
                            s.evict(glamFeature);
                            // Once the grace has lapsed, a new delay is created and then returned
                            // after the switch, so this request is refused.
                            glamFeature = createTimeDelay(s, delaySeconds, graceSeconds, duress, time, context);
                        } else {
                            return null;
                        }
                        break;
                    // Any other stored state allows access.
                    default:
                        return null;
                }
                return glamFeature;
            } catch (IOException ex) {
                logger.error("Failed to convert state from " + glamFeature.getFeatureState());
                return null;
            }
        });
        
        // A non-null result means the caller must wait; the owner is loaded in a separate
        // transaction only to fill in the error details.
        if (timeDelayValid != null) {
            // Extract user information from table.
            BaseUserOnly owner = handler.transactOnce((ss, tx) -> {
                return (BaseUserOnly) ss.createCriteria(BaseUserOnly.class)
                        .add(Expression.eq("usrId", timeDelayValid.getUserId()))
                        .uniqueResult();
            });
            
            InvalidOperationError e = createDelayInProgressError(owner, timeDelayValid);
            InvalidOperationErrorException ex = new InvalidOperationErrorException(e);
            ex.setSfc(e.getM_ReasonCode());
            throw ex;
        }
    }
}
