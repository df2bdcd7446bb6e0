/*
 * Looks up notification records by Hibernate criterion and makes sure a fixed set of notification
 * records exists. Each lookup comes in two forms: one opens and closes its own session, and the
 * other runs in a session the caller passes in. findOrCreate uses the caller-session lookup and
 * saves a new record when none is found. The named helpers each pin one id to one description and
 * pass it to findOrCreate, so the caller's transaction decides whether a new record is kept.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamNotification;
import com.elranix.krest.dao.DaoBase;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

public class NotificationDao extends DaoBase {
	private static final Logger logger = Logger.getLogger(NotificationDao.class);
	
	/**
	 * Opens a private session for this one lookup. A HibernateException is logged and gives null,
	 * the same result as no match; more than one matching row also ends that way, because
	 * uniqueResult then throws NonUniqueResultException, a HibernateException.
	 */
	public GlamNotification findNotificationBy(Criterion crit) {
		if (logger.isDebugEnabled()) logger.debug("Getting notification...");
		
		if (crit == null) {
			throw new NullPointerException("Criterion CANNOT be NULL.");
		}
		
		Session s = null;
		GlamNotification notification = null;
		
		try {
			s = sessionFactory.openSession();
			
			notification = (GlamNotification) s.createCriteria(GlamNotification.class)
					.add(crit)				//	Filter
					.uniqueResult();
		}
		catch (HibernateException ex) {
			logger.error("Get notification caused error: " + ex);
			//	Try to roll back
			if (s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
		}
		finally {
			if (s != null) {
				// Clearing and closing detaches the loaded notification, so the caller gets an
				// object that is no longer tied to any session.
				s.clear();
				s.close();
			}
		}
		
		return notification;
	}
	
	public GlamNotification findNotificationById(int id) {
		Criterion c = Expression.eq("notificationId", id);
		return findNotificationBy(c);
	}
	
	/**
	 * Uses the caller's session and never touches its transaction. Errors are logged and give
	 * null, leaving rollback to the caller.
	 */
	public GlamNotification findNotificationBy(Criterion crit, Session s) {
		if (logger.isDebugEnabled()) logger.debug("Getting notification...");
		
		if (crit == null) {
			throw new NullPointerException("Criterion CANNOT be NULL.");
		}
		
		GlamNotification notification = null;
		
		try {
			notification = (GlamNotification) s.createCriteria(GlamNotification.class)
					.add(crit)				//	Filter
					.uniqueResult();
		}
		catch (HibernateException ex) {
			logger.error("Get notification caused error: " + ex);
		}
		
		return notification;
	}
	
	public GlamNotification findNotificationById(int id, Session s) {
		Criterion c = Expression.eq("notificationId", id);
		return findNotificationBy(c, s);
	}
	
	/**
	 * A missing id is filled by a new record carrying that id and the given message, saved in the
	 * caller's session. It persists only if the caller's transaction commits. An existing record
	 * is returned unchanged even when its description differs from message.
	 */
	public GlamNotification findOrCreate(Session s, int logId, String message) {
		GlamNotification glamNotification = findNotificationById(logId, s);
		
		if (glamNotification == null) {
			glamNotification = new GlamNotification();
			glamNotification.setNotificationId(logId);
			glamNotification.setNotificationDesc(message);
			s.save(glamNotification);
		}
		
		return glamNotification;
	}
	
	/**
	 * For example, this call finds or creates id 220 with the description "Dynamic schedule
	 * requested"; each helper below does the same with its own id and text.
	 */
	public GlamNotification findDynamicScheduleRequested(Session s) {
		return findOrCreate(s, 220, "Dynamic schedule requested");
	}
	
	public GlamNotification findDynamicScheduleFound(Session s) {
		return findOrCreate(s, 221, "Dynamic schedule found");
	}
	
	public GlamNotification noDynamicScheduleFound(Session s) {
		return findOrCreate(s, 222, "No dynamic schedule found");
	}
	
	public GlamNotification inactiveKeyholderRequestDynamic(Session s) {
		return findOrCreate(s, 223, "Inactive keyholder requesting dynamic schedule");
	}
	
	public GlamNotification cannotUseDynamicLockdown(Session s) {
		return findOrCreate(s, 224, "Dynamic schedule cannot be used on lock in lockdown");
	}
	
	public GlamNotification cannotUseDynamicSharedLock(Session s) {
		return findOrCreate(s, 225, "Dynamic schedule cannot be used on shared lock");
	}
}
