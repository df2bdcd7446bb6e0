/*
 * Finds the transaction id of the user schedule log entry that covers an access point event. The
 * overload taking only a GlamAccessPointLog opens its own session and transaction and delegates to
 * the session overload, which unpacks the log's time and ids and passes them to the query
 * overload. On HibernateException it logs, rolls back and returns null. getByReference loads one
 * entry by its numeric id in a session of its own.
 */
package com.elranix.sog.logic.dao;

import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class DaoUserScheduleLog extends DaoNumericId<GlamUserScheduleLog> 
{
	private static final Logger logger = LogManager.getLogger(DaoUserScheduleLog.class);
	
	public DaoUserScheduleLog() { }
	
	public DaoUserScheduleLog(SessionFactory factory) 
	{
	    super.sessionFactory = factory;
	}
	
	public String handleEventLog(GlamAccessPointLog log)
	{
		Session s = null;
		String transactionId = null;
    	
		try 
		{
			s = sessionFactory.openSession();

			s.beginTransaction();
			transactionId = handleEventLog(s, log);
			s.getTransaction().commit();
		} 
		catch (HibernateException ex) 
		{
			logger.error("Could not handle event log policy: " + ex);
			if ((s != null) && (s.getTransaction() != null) && s.getTransaction().isActive()) 
			{ 
				s.getTransaction().rollback(); 
			}
		}
		finally 
		{
        	if (s != null) { s.clear(); s.close(); }
        }

		return transactionId;
	}
	
	/**
	 * Returns null when any of the three ids is null or empty, or when no entry matches.
	 */
	public String handleEventLog(Session s, Integer time, String apId, String ohId, String aoId) 
	{
		String transactionId = null;
		
		if (!GeneralUtils.isNullOrEmpty(aoId) && !GeneralUtils.isNullOrEmpty(ohId) && 
				!GeneralUtils.isNullOrEmpty(apId))
		{
			Order order = Order.desc("createdOn");
			// Both bounds are inclusive, so an entry matches when start <= time <= end.
			Criterion critTime=Expression.and(
					Expression.le("start",time),
					Expression.ge("end",time)); 
			Criterion critUserLock=Expression.conjunction()
				.add(Expression.eq("ohId",ohId))
				.add(Expression.eq("aoId",aoId))
				.add(Expression.eq("apId",apId));
		
			Criterion critFinal = Expression.and(critTime, critUserLock);
			
			// Sorting by createdOn descending with one result means the newest covering entry
			// wins; if two entries cover time 500, the one created later supplies the id. The loop
			// below therefore runs at most once.
			List<GlamUserScheduleLog> userScheduleLogs = s.createCriteria(GlamUserScheduleLog.class)
				.add(critFinal)
				.addOrder(order)
				.setMaxResults(1)
				.list();
			
			if (userScheduleLogs != null) 
			{
				for (GlamUserScheduleLog userSchedLog : userScheduleLogs) 
				{
					transactionId = userSchedLog.getTransactionId();
					logger.info("Found user schedule log " + userSchedLog.getTransactionId() + " @ " + userSchedLog.getCreatedOn());
				}
			}
		}
		
		return transactionId;
	}

	public String handleEventLog(Session s, GlamAccessPointLog log) 
	{
		// The log's keyholder id is passed as ohId and its access object id as aoId, which the
		// criteria match against those same fields.
		return handleEventLog(s, Integer.valueOf(log.getKeyLogTime()), log.getAccessPointId(),
				log.getKeyholderId(), log.getAccessObjectId());
	}
	
	public GlamUserScheduleLog getByReference(long id)
	{
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			// uniqueResult gives null when no entry has this id.
			GlamUserScheduleLog log = (GlamUserScheduleLog) s.createCriteria(GlamUserScheduleLog.class).add(Expression.eq("id", id)).uniqueResult();
			s.getTransaction().commit();
			
			// The finally block still clears and closes the session after this return, so the
			// caller receives a detached entity.
			return log;
		} catch (HibernateException ex) {
			logger.error("Could not handle event log policy: " + ex);
			if ((s != null) && (s.getTransaction() != null)
					&& s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			// A database failure also yields null, which callers cannot tell apart from a missing
			// entry.
			return null;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}
}
