/*
 * Returns the sensor value history of one node, within an optional inclusive time window,
 * converted to API objects through ConverterGlamNodeSensorTrend. The public method owns the
 * session and transaction and hands the session to the private query builder. When Hibernate
 * fails, the transaction is rolled back if still active, the error is logged at info level and
 * null is returned.
 */
package com.elranix.glam.dao.iot.sensors.trends;

import com.elranix.glam.api.iot.sensors.trends.GlamNodeSensorTrend;
import com.elranix.glam.converter.iot.sensors.trends.ConverterGlamNodeSensorTrend;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class GlamNodeSensorTrendDao extends DaoNumericId<GlamNodeSensorTrend>{

	private static final Logger logger = Logger.getLogger(GlamNodeSensorTrendDao.class);
	
	public GlamNodeSensorTrendDao() {
		super();
	}
	
	public GlamNodeSensorTrendDao(SessionFactory sessionFactory) {
		super();
		this.setSessionFactory(sessionFactory);
	}
	
	/**
	 * Null bounds mean no limit on that side; a failure yields null, while no matching rows yields
	 * an empty list.
	 */
	public List<GlamNodeSensorTrend> getSensorTrend(int sensorId, Long startTime, Long endTime) {
		Session s = null;
		List<GlamNodeSensorTrend> glamSensorTrend = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			glamSensorTrend = getSensorTrend(s, sensorId, startTime, endTime);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			// rollback the transaction to avoid invalid states in the database
			if (s != null &&
					s.getTransaction() != null &&
					s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.info("Could not find Sensor Trend. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return glamSensorTrend;
	}
	
	private List<GlamNodeSensorTrend> getSensorTrend(Session s, int sensorId, Long startTime, Long endTime) throws HibernateException {
		List<com.elranix.glam.dbo.iot.sensors.trends.GlamNodeSensorTrend> glamSensorTrend = null;
		ConverterGlamNodeSensorTrend conv = new ConverterGlamNodeSensorTrend();
		
		// The time conditions below compare sensorValueTimestamp, not the column used in the
		// accelerometer trend query.
		String qString = "FROM GlamNodeSensorTrend AS t WHERE glamNodeId = :sensorId";
		// Placeholders added here must stay paired with the bindings below under the same null
		// checks.
		if (startTime != null) {
			qString += " AND t.sensorValueTimestamp >= :startTime";
		}
		if (endTime != null) {
			qString += " AND t.sensorValueTimestamp <= :endTime";
		}

		Query q = s.createQuery(qString);
		if (startTime != null) {
			// The epoch-millisecond bound is passed as java.sql.Timestamp, so the time of day is
			// kept in the comparison.
			q.setParameter("startTime", 
					new java.sql.Timestamp((new java.util.Date(startTime)).getTime()));
		}
		if (endTime != null) {
			q.setParameter("endTime", 
					new java.sql.Timestamp((new java.util.Date(endTime)).getTime()));
		}
		// With startTime 5000 and endTime null, the query keeps only rows where
		// sensorValueTimestamp is at or after 5000 ms for this node.
		glamSensorTrend = q.setParameter("sensorId", sensorId).list();
		if(glamSensorTrend != null) {
			List<GlamNodeSensorTrend> temp = new ArrayList<GlamNodeSensorTrend>();
			for(com.elranix.glam.dbo.iot.sensors.trends.GlamNodeSensorTrend t : glamSensorTrend) {
				// Each database row becomes one API object, keeping the order the query returned.
				temp.add(conv.toAPIInstance(t));
			}
			return temp;
		}
		return null;
		
	}
}
