/*
 * Loads the accelerometer trend history of one node, optionally limited to a time window, and
 * returns it as API objects. The public method opens a session and transaction, lets the private
 * overload build and run an HQL query, and converts each database row with
 * ConvterGlamNodeAcceleromterTrend. A Hibernate failure is rolled back, logged at info level and
 * turned into a null result.
 */
package com.elranix.glam.dao.iot.sensors.trends;

import com.elranix.glam.api.iot.sensors.trends.GlamNodeAccelerometerTrend;
import com.elranix.glam.converter.iot.sensors.trends.ConvterGlamNodeAcceleromterTrend;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class GlamNodeAccelerometerTrendDao extends DaoNumericId<GlamNodeAccelerometerTrend>{

private static final Logger logger = Logger.getLogger(GlamNodeAccelerometerTrendDao.class);
	
	public GlamNodeAccelerometerTrendDao() {
		super();
	}
	
	public GlamNodeAccelerometerTrendDao(SessionFactory sessionFactory) {
		super();
		this.setSessionFactory(sessionFactory);
	}
	
	/**
	 * A null startTime or endTime leaves that side of the window open, so passing both as null
	 * returns the node's whole history. Null means failure, while an empty list means no matching
	 * rows.
	 */
	public List<GlamNodeAccelerometerTrend> getAccelerometerTrend(int accelerometerId, Long startTime, Long endTime) {
		Session s = null;
		List<GlamNodeAccelerometerTrend> glamNodeAccelerometerTrend = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			glamNodeAccelerometerTrend = getAccelerometerTrend(s, accelerometerId, startTime, endTime);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			// rollback the transaction to avoid invalid states in the database
			if (s != null &&
					s.getTransaction() != null &&
					s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.info("Could not find Accelerometer Trend. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return glamNodeAccelerometerTrend;
	}
	
	private List<GlamNodeAccelerometerTrend> getAccelerometerTrend(Session s, int accelerometerId, Long startTime, Long endTime) throws HibernateException {
		List<com.elranix.glam.dbo.iot.sensors.trends.GlamNodeAccelerometerTrend> glamAccelerometerTrend = null;
		ConvterGlamNodeAcceleromterTrend conv = new ConvterGlamNodeAcceleromterTrend();
		
		// Only the alias t is in scope, so the unqualified glamNodeId resolves against it.
		String qString = "FROM GlamNodeAccelerometerTrend AS t WHERE glamNodeId = :accelerometerId";
		// Each placeholder appended here is bound below under the same null check, so both chains
		// must change together or the query will reference an unbound or unknown parameter.
		if (startTime != null) {
			// Both bounds are inclusive: with start 1000 and end 2000, rows stamped at exactly
			// 1000 or 2000 ms are returned.
			qString += " AND t.accelerometerValueTimestamp >= :startTime";
		}
		if (endTime != null) {
			qString += " AND t.accelerometerValueTimestamp <= :endTime";
		}

		Query q = s.createQuery(qString);
		if (startTime != null) {
			// The epoch-millisecond bound is passed as java.sql.Timestamp, so the time of day is
			// kept when compared with the mapped timestamp column.
			q.setParameter("startTime", 
					new java.sql.Timestamp((new java.util.Date(startTime)).getTime()));
		}
		if (endTime != null) {
			q.setParameter("endTime", 
					new java.sql.Timestamp((new java.util.Date(endTime)).getTime()));
		}
		// The node id is bound last because it appears in every query form, whichever bounds are
		// present.
		glamAccelerometerTrend = q.setParameter("accelerometerId", accelerometerId).list();
		if(glamAccelerometerTrend != null) {
			List<GlamNodeAccelerometerTrend> temp = new ArrayList<GlamNodeAccelerometerTrend>();
			for(com.elranix.glam.dbo.iot.sensors.trends.GlamNodeAccelerometerTrend t : glamAccelerometerTrend) {
				// Rows are converted one by one in the order the query returned them; with no
				// ORDER BY, that order is whatever the database gives.
				temp.add(conv.toAPIInstance(t));
			}
			return temp;
		}
		return null;
		
	}
}
