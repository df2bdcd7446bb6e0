/*
 * Writes asset event records through Hibernate. Each event finds its notification row by id,
 * creating and saving it with a fixed description on first use. It then saves an access point log
 * entry tied to that notification, and an asset log row linking the asset to that entry. The
 * overload that takes a session works inside the caller's open transaction. The other overload
 * opens its own session and transaction and commits; on a Hibernate failure it logs, rolls back
 * and does not rethrow.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.krest.dao.Dao;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/**
 * This DAO handles the eventlog interface and edge logs
 * 
 */
public class EventlogDao extends Dao<GlamAccessPointLog> {
	private static final Logger logger = Logger.getLogger(EventlogDao.class);
	
	/*
	 * Constants
	 */
	public static final int EVT_ASSET_SCANNED   = 200;
	public static final int EVT_ASSET_DISCOVERED	 = 201;
	public static final int EVT_ASSET_REGISTERED	 = 202;

	
	/**
	 * Creates the basic notification message (done once)
	 * @param eventId
	 */
	protected GlamNotification handleAssetEventMessage(Session s, int eventId) throws HibernateException{
		
		// Finds the notification whose id equals the event id; uniqueResult expects at most one
		// match.
		GlamNotification notification = (GlamNotification)s.createCriteria(GlamNotification.class)
				.add(Expression.eq("notificationId", eventId)).uniqueResult();
		
		if(notification == null){
			if(logger.isDebugEnabled()) logger.debug("Notification did not exist...creating it.");
			
			notification = new GlamNotification(eventId);
			
			switch(eventId){
			case EVT_ASSET_DISCOVERED:
				notification.setNotificationDesc("Asset discovered");
				break;
				
			case EVT_ASSET_REGISTERED:
				notification.setNotificationDesc("Asset registered successfully");
				
				break;
				
			// Any event id other than the two matched cases, including EVT_ASSET_SCANNED and
			// unknown ids, gets the scanned description, while the notification keeps the passed
			// id.
			default: 
				notification.setNotificationDesc("Asset scanned");
				break;
			}
			
			// Saved in the caller's session, so the log entry below can refer to it within the
			// same transaction.
			s.save(notification);
		}
		
		return notification;
	}

	
	/**
	 * Records the event log 
	 * @param glamAsset
	 * @param keyholderId
	 * @param glamKey
	 * @param eventId
	 */
	public void logAssetEventMessage(GlamAsset glamAsset, String keyholderId, GlamAccessObjectKey glamKey, int eventId){
			
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			logAssetEventMessage(s, glamAsset, keyholderId, glamKey, eventId);
			
			s.getTransaction().commit();
		}
		catch (HibernateException ex)
		{
			logger.error("Could not create asset approval event log: " + ex);
			// Rolls back only while a transaction is still active; the exception is not rethrown,
			// so the caller cannot tell the event was not recorded.
			if(s != null && s.getTransaction() != null && s.getTransaction().isActive()){
				s.getTransaction().rollback();
			}
		}
		finally{
			if(s != null){
				s.close();
			}
		}
		
	}
	
	/**
	 * Log events with an open transaction
	 * @param s
	 * @param glamAsset
	 * @param keyholderId
	 * @param glamKey
	 * @param eventId
	 * @throws HibernateException
	 */
	public void logAssetEventMessage(Session s,GlamAsset glamAsset, String keyholderId, GlamAccessObjectKey glamKey, int eventId) throws HibernateException{
		GlamNotification notification = handleAssetEventMessage(s, eventId);
		
		// Handle the actual message logging
		GlamAccessPointLog apLog = new GlamAccessPointLog(this.generateGUID());
		// This entry carries no access point id and a lock id of 0.
		apLog.setAccessPointId((String)null);   
		apLog.setLockRfId(0L);  
		apLog.setApLogLocation(glamAsset.getCoordinates());
		apLog.setLogNotificationId(notification);
		// The log time is in seconds, cast to int: 1,700,000,000,000 ms becomes 1,700,000,000.
		apLog.setKeyLogTime((int)(Calendar.getInstance().getTimeInMillis()/1000));
		apLog.setKeyholderId(keyholderId);
		
		// Without a key, the access object id and serial number stay unset.
		if(glamKey != null){
			apLog.setAccessObjectId(glamKey.getAccessObjectId());
			apLog.setAccessObjectSerialNo(glamKey.getAccessObjSerialNo());
		}
		
		s.save(apLog);
		
		GlamAssetLog assetLog = new GlamAssetLog();
		assetLog.setAssetId(glamAsset.getId());
		// Uses the log entry's id after that entry has been saved.
		assetLog.setAccessPointLogId(apLog.getAccessPointLogId());
		
		s.save(assetLog);
	}
	
}
