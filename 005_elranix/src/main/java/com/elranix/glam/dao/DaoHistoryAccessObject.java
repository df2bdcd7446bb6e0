/*
 * Builds history snapshots of access-object keys and answers which user held a key at a given
 * moment. fromAccessObjectKey only builds the snapshot and leaves saving it to the caller.
 * getAssignedUser opens its own session and reads stored history rows, newest first.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.krest.dao.DaoNumericLong;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Converts GlamAccessObjectKey to GlamHisAccessObjectKey
 * 
 */
public class DaoHistoryAccessObject extends DaoNumericLong<GlamHisAccessObjectKey> {
	
	public static final Logger logger = LogManager.getLogger(DaoHistoryAccessObject.class);
	
	public static final String ADDED		= "ADDED";
	public static final String UPDATED		= "UPDATED";
	public static final String DELETED		= "DELETED";
	public static final String ASSIGNED		= "ASSIGNED";
	public static final String DEASSIGNED	= "DEASSIGNED";
	public static final String VALIDATED	= "VALIDATED";
	public static final String INVALIDATED	= "INVALIDATED";	
	
	public DaoHistoryAccessObject() {
		super();
	}
	
	/**
	 * The factory is passed through the inherited setter rather than assigned directly.
	 */
	public DaoHistoryAccessObject(SessionFactory sessionFactory) {
		setSessionFactory(sessionFactory);
	}

	// ---------------------------------------------------------------------- fromAccessObjectKey
	
	public GlamHisAccessObjectKey fromAccessObjectKey(GlamAccessObjectKey ao, String byUserId) {
		// Copies the key field by field into a new, unsaved history object. Edit this list
		// whenever a key field is added, or the history will miss it.
		GlamHisAccessObjectKey aoh = new GlamHisAccessObjectKey();
		
		aoh.setAccessObjSerialNo(ao.getAccessObjSerialNo());
		aoh.setAccessObjectId(ao.getAccessObjectId());
		aoh.setIsDeleted(ao.getIsDeleted());
		aoh.setKeyApn(ao.getKeyApn());
		aoh.setKeyApnPassword(ao.getKeyApnPassword());
		aoh.setKeyApnUsername(ao.getKeyApnUsername());
		aoh.setKeyBoxNo(ao.getKeyBoxNo());
		aoh.setKeyChargerVersion(ao.getKeyChargerVersion());
		aoh.setKeyGsmImei(ao.getKeyGsmImei());
		aoh.setKeyHwVersion(ao.getKeyHwVersion());
		aoh.setKeyIsOwner(ao.getKeyIsOwner());
		aoh.setKeyLocation(ao.getKeyLocation());
		aoh.setKeyMode(ao.getKeyMode());
		aoh.setKeyServerAddress(ao.getKeyServerAddress());
		aoh.setKeyServerPort(ao.getKeyServerPort());
		aoh.setKeySimCardNo(ao.getKeySimCardNo());
		aoh.setKeySimPin(ao.getKeySimPin());
		aoh.setKeySimPuk(ao.getKeySimPuk());
		aoh.setKeySwVersion(ao.getKeySwVersion());
		aoh.setKeyTrackInterval(ao.getKeyTrackInterval());
		aoh.setKeyTracker(ao.getKeyTracker());
		aoh.setKeyTransactionDownloadStatus(ao.getKeyTransactionDownloadStatus());
		aoh.setUserId(ao.getUserId());
		aoh.setVersion(ao.getVersion());
		// The change author comes from the parameter, not from the key.
		aoh.setLastChangedBy(byUserId);
		// The snapshot is stamped with the current time, which getAssignedUser later compares
		// against.
		aoh.setLastChangedOn(Calendar.getInstance().getTime());
		aoh.setKeyCommsInterface(ao.getKeyCommsInterface());
		aoh.setKeyValidated(ao.getKeyValidated());
		aoh.setKeyValidatedBy(ao.getKeyValidatedBy());
		aoh.setKeyValidatedOn(ao.getKeyValidatedOn());
		aoh.setKeyDynamicSchedulesEnabled(ao.isKeyDynamicSchedulesEnabled());
		
		return aoh;
	}
	
	// ---------------------------------------------------------------------- getAssignedUser

	/**
	 * Gets the user id of the user the key was assigned to
	 * at the given epoch time (seconds)
	 * 
	 * @param serial
	 * @param eventTime
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getAssignedUser(int serial, int eventTime) {
		Session s = null;
		GlamHisAccessObjectKey result = null;
		
		try {
			s = sessionFactory.openSession();
			// Multiplying by the long 1000L avoids int overflow: in int arithmetic, any value
			// above 2,147,483 seconds would wrap.
			Date dateEventTime = new Date(eventTime * 1000L);

			Criterion crit = 
					Expression.and(
							Expression.eq("accessObjSerialNo", serial),
							Expression.le("lastChangedOn", dateEventTime));
			// Newest first with one row gives the latest snapshot at or before the event time.
			// Rows stamped at 100 s and 250 s with an event at 200 s select the 100 s row.
			List<GlamHisAccessObjectKey> listResult = s.createCriteria(GlamHisAccessObjectKey.class)
					.add(crit)
					.addOrder(Order.desc("lastChangedOn"))
					.setMaxResults(1).list();
			
			if (listResult != null && !listResult.isEmpty()) {
				result = listResult.get(0);
			}
		} catch(HibernateException ex) {
			logger.error("Failed to retrieve key history. {}", ex);
			if (s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}	
		
		// Returns null when no snapshot predates the event or the query failed.
		return result == null ? null : result.getUserId();
	}
}
