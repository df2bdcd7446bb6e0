/*
 * Sweeps stored lock logic feature rows whose expireOn has passed, advancing or removing each
 * inside one Hibernate transaction. handle opens the session and transaction, and check loads the
 * due rows and sends each to the time delay, activation or cooldown handler for its feature type.
 * Each handler reports whether it deleted the row, and rows left in place are dropped once overdue
 * by more than maxExpireDuration. The handlers log events through EventLogStaticLockDao, and the
 * time delay path also publishes a message when a message service was given. Event timestamps for
 * each key go through keepKeyTime, whose map persists across sweeps.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.message.IMessageService;
import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.dbo.GlamLockLogicFeature;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.feature.ActivationState;
import com.elranix.sog.logic.feature.TimeDelayState;
import com.elranix.sog.logic.mq.LockLogicFeature;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoGlamLockLogicFeature extends DaoBase
{
	final private static Logger logger = LoggerFactory.getLogger(DaoGlamLockLogicFeature.class);
	
	final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Last event timestamp handed out for each key id, in epoch milliseconds, kept for the life of
	 * this object.
	 */
	final Map<String,Long> lastKeyTime = new HashMap<>();
	private final IMessageService messageService;

	public DaoGlamLockLogicFeature(SessionFactory sf, IMessageService messageService)
	{
		this.sessionFactory = sf;
		this.messageService = messageService;
	}
	
	/**
	 * Returns true whether the sweep committed or failed with a HibernateException, so callers
	 * cannot tell the two apart from the result.
	 */
	public boolean handle(long maxExpireDuration)
	{
		Session s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			check(s, maxExpireDuration);
			
			s.getTransaction().commit();
		}
		catch(HibernateException ex)
		{
			logger.error("Could not handle logic features. " + ex);
			// Rolls back only a transaction that is still active, so a failure after commit does
			// not trigger a second error here.
			if( s!= null && s.getTransaction() != null && s.getTransaction().isActive() )
				s.getTransaction().rollback();
			return true;
		}
		finally
		{
			if(s!=null)
			{
				// Clearing the session first detaches the loaded features before the session is
				// closed.
				s.clear();
				s.close();
			}
		}
		
		return true;
	}
	
	private void check(Session s, long maxExpireDuration)
	{
		if( logger.isDebugEnabled() )
		{
			logger.debug("Checking feature logic entries...");
		}
		
		Date now = new Date( System.currentTimeMillis() );
	    @SuppressWarnings("unchecked")
	    List<GlamLockLogicFeature> glamActiveFeatures = s.createCriteria(GlamLockLogicFeature.class).add( Expression.le( "expireOn", now ) ).list();

	    for (GlamLockLogicFeature f : glamActiveFeatures)
	    {
			boolean deleted = false;
	    	switch(f.getGlamLockLogicFeaturePK().getFeatureType())
	    	{
	    	case TIME_DELAY:
	    			deleted = handleTimeDelay(s, f);
	    			break;
	    		
	    	case ACTIVATION:
    			deleted = handleActivation(s, f);
    			break;
	    			
	    	case COOLDOWN:
	    			deleted = handleCooldown(s, f);
	    			break;

	    	default:
	    		break;
	    	}
	    	
	    	// Rows a handler left in place fall back to this rule, which compares
	    	// maxExpireDuration against a millisecond difference: expireOn 10:00:00 and now
	    	// 10:00:30 give 30000, so such a row is deleted when maxExpireDuration is below 30000.
	    	if(!deleted)
	    	{
				if( (now.getTime() - f.getExpireOn().getTime()) > maxExpireDuration )
				{
					logger.error("Feature " + f.getGlamLockLogicFeaturePK().getFeatureType() + " was in longer than " + maxExpireDuration + " seconds, deleting it");
					s.delete(f);
	    		}
	    	}
	    }
	}

	/**
	 * Pushes a key's event time into the next second when it falls in the same whole second as the
	 * last one stored for that key. With last 5300 and now 5900 both are second 5, so 6300 is
	 * returned and stored. With now 7000 the value is kept as is.
	 */
	private long keepKeyTime(long now, String keyId)
	{
		if( lastKeyTime.containsKey(keyId) )
		{
			long last = lastKeyTime.get(keyId);
			int checkLast = (int)(last/1000);
			int checkNow = (int)(now/1000);
			if( checkLast == checkNow )
				now = lastKeyTime.get(keyId) + 1000;
		}
		
		lastKeyTime.put(keyId, now);
		
		return now;
	}
	
	/**
	 * Two-stage state machine stored as JSON. An ended delay becomes a grace period, and an ended
	 * grace deletes the row. A JSON read failure is only logged and returns false, leaving the row
	 * to the overdue rule in check.
	 */
	private boolean handleTimeDelay(Session s, GlamLockLogicFeature glamFeature) throws HibernateException
	{
		boolean deleted = false;
		
		try
		{
			EventLogStaticLockDao daoEvent = new EventLogStaticLockDao(messageService);
			long now = System.currentTimeMillis();
			TimeDelayState tdState = mapper.readValue(glamFeature.getFeatureState(), TimeDelayState.class);
			switch(tdState.getState())
			{
			case DELAY_IN_PROGRESS:
				if(logger.isDebugEnabled())
				{
					logger.debug("Time delay ended, transition to grace period for " + glamFeature.getGlamLockLogicFeaturePK().getAccessPointId());
				}
				tdState.setState(TimeDelayState.eTimeDelayState.GRACE_IN_PROGRESS);
				// if a grace was set in seconds use that else reset to 5 minute grace period
				int grace = ( tdState.getGrace() == null ) ? (5 * 60) : ( tdState.getGrace() );
				// now setup the grace as an expire on
				// if we have an expire on set add the grace to the expire on else use our internal now time
				if( glamFeature.getExpireOn() != null)
				{
					// Grace runs from the old expiry, not from the wall clock: expireOn 12:00:00
					// with a grace of 300 gives a new expireOn of 12:05:00 and lastChangedOn
					// 12:00:00.
					long expireOn = glamFeature.getExpireOn().getTime() + grace * 1000L;
					// The event below is stamped with the grace start, not the wall clock.
					now = glamFeature.getExpireOn().getTime();
					glamFeature.setLastChangedOn(glamFeature.getExpireOn());
					glamFeature.setExpireOn( new Date(expireOn) );
				}
				else
				{
					glamFeature.setExpireOn( new Date(now + grace * 1000L) );
					glamFeature.setLastChangedOn( new Date(now) );
				}
				glamFeature.setDurationSeconds(grace);

				try
				{
					glamFeature.setFeatureState( mapper.writeValueAsString(tdState) );
				}
				catch(IOException ex)
				{
					logger.error("Unable to marshal JSON time delay data. " + ex.getMessage());
				}
				
				// The row is kept with its new expiry, so a later sweep sees it again once the
				// grace ends.
				s.update(glamFeature);
				// now publish that the feature completed
				daoEvent.logEvent(s, NotificationDao.EVT_TIME_DELAY_GRACE_STARTED, keepKeyTime(now, glamFeature.getKeyId()), glamFeature.getKeyId(), glamFeature.getUserId(), glamFeature.getLockId(), glamFeature.getPointId(), glamFeature.getTransactionId(), null, null);
				// The message reuses the updated row's lastChangedOn and expireOn as the grace
				// window's start and end.
				if( messageService != null )
				{
					LockLogicFeature lockLogicFeature = new LockLogicFeature();
					lockLogicFeature.setFeatureType(LogicFeature.eLogicFeatureType.TIME_DELAY);
					lockLogicFeature.setDurationSeconds(grace);
					lockLogicFeature.setStartedOn( glamFeature.getLastChangedOn() );
					lockLogicFeature.setExpireOn( glamFeature.getExpireOn() );
					lockLogicFeature.setUserId( glamFeature.getUserId() );
					lockLogicFeature.setKeyId( glamFeature.getKeyId() );
					lockLogicFeature.setLockId( glamFeature.getLockId() );
					lockLogicFeature.setPointId( glamFeature.getPointId() );
					lockLogicFeature.setState(tdState);
					messageService.publish( new IMessageService.GlamLockLogicFeatureMessage(lockLogicFeature) );
				}
				break;
				
			case GRACE_IN_PROGRESS:
				if(logger.isDebugEnabled())
				{
					logger.debug("Feature grace ended. Delete time delay entry for " + glamFeature.getGlamLockLogicFeaturePK().getAccessPointId());
				}
				s.delete(glamFeature);
				deleted = true;
				// The ended event is stamped one second after the grace expiry, so it sorts after
				// the row's last recorded change.
				long time = (glamFeature.getExpireOn().getTime() + 1000);
				daoEvent.logEvent(s, NotificationDao.EVT_TIME_DELAY_GRACE_ENDED, keepKeyTime(time, glamFeature.getKeyId()), glamFeature.getKeyId(), glamFeature.getUserId(), glamFeature.getLockId(), glamFeature.getPointId(), glamFeature.getTransactionId(), null, null);
				break;

			default:
				break;
			}
		}
		catch(IOException ex)
		{
			logger.error("Could not convert message to JSON. " + ex.getMessage());
		}
		
		return deleted;

	}

	/**
	 * Deletes the row only when the stored state has autoSuspend set to true. Any other state
	 * leaves it for the overdue rule in check.
	 */
	private boolean handleActivation(Session s, GlamLockLogicFeature glamFeature) throws HibernateException
	{
		boolean deleted = false;
		
		try
		{
			ActivationState tdState = mapper.readValue(glamFeature.getFeatureState(), ActivationState.class);
			if( (tdState.getAutoSuspend() != null) && tdState.getAutoSuspend() == true)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Activation auto suspended. Delete entry for " + glamFeature.getGlamLockLogicFeaturePK().getAccessPointId());
				}
				s.delete(glamFeature);
				deleted = true;
				// now publish that the feature completed
				EventLogStaticLockDao daoEvent = new EventLogStaticLockDao(messageService);
				long time = (glamFeature.getExpireOn().getTime() + 1000);
				// Key and user ids are passed as null to the event, yet the row's keyId still keys
				// the timestamp spacing.
				daoEvent.logEvent(s, NotificationDao.EVT_AUTO_DEACTIVATION, keepKeyTime(time, glamFeature.getKeyId()), null, null, glamFeature.getLockId(), glamFeature.getPointId(), glamFeature.getTransactionId(), null, null);
			}
		}
		catch(IOException ex)
		{
			logger.error("Could not convert message to JSON. " + ex.getMessage());
		}
		
		return deleted;
	}

	/**
	 * Deletes a cooldown row only when its site is found, the site has a maximum allowed time, and
	 * the current time is past expireOn plus that time and ten more minutes. A missing site or
	 * time leaves the row for the overdue rule.
	 */
	private boolean handleCooldown(Session s, GlamLockLogicFeature glamFeature) throws HibernateException
	{
		boolean deleted = false;
		// uniqueResult throws a HibernateException if more than one site matches, and that
		// exception aborts the whole sweep in handle.
		GlamSite glamSite = (GlamSite)s.createCriteria(GlamSite.class).add( Expression.eq( "sitePointId", glamFeature.getPointId() ) ).uniqueResult();
		if( glamSite == null )
		{
			logger.warn("Could not find site for id " + glamFeature.getPointId());
			return deleted;
		}
		Integer maxAllowTime = glamSite.getSiteMaxAllowedTime();
		if( maxAllowTime == null)
		{
			logger.info("Site [" + glamFeature.getPointId() + "] max time not defined");
			return deleted;
		}
		
		int minuteOffset = 10;
		// With expireOn 12:00 and a site maximum of 20 minutes, the cutoff is 12:00 plus 30
		// minutes, which is 12:30.
		Date maxDate = new Date( glamFeature.getExpireOn().getTime() + ((maxAllowTime + minuteOffset) * 60 * 1000L) );
		if( System.currentTimeMillis() > maxDate.getTime() )
		{
			logger.info("Cooldown expired on " + glamFeature.getExpireOn().toString() + " but after " + (maxAllowTime + minuteOffset) + " minutes still active. Deleteing it." );
			s.delete(glamFeature);
			deleted = true;
		}
		
		return deleted;
	}
}
