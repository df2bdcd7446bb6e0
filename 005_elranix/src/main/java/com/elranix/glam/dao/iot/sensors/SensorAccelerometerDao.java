/*
 * Reads and updates accelerometer sensor rows through Hibernate: one lookup matches the deviceName
 * property, and one update writes the X, Y and Z flat values onto the row whose nodeId matches.
 * Each public method without a Session opens its own, delegates to the overload that takes one,
 * then clears and closes it in finally. The Session overloads let a caller run the same work
 * inside a session and transaction it already owns. HibernateException is logged and not rethrown,
 * so callers see null or an unchanged row rather than an exception.
 */
package com.elranix.glam.dao.iot.sensors;

import com.elranix.glam.dbo.iot.sensors.SensorAccelerometer;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class SensorAccelerometerDao extends DaoNumericId<SensorAccelerometer>{
	
	private static final Logger logger = Logger.getLogger(SensorAccelerometerDao.class);


	/**
	 * Leaves the session factory unset; setSessionFactory must be called before any method that
	 * opens its own session.
	 */
	public SensorAccelerometerDao() {
		super();
	}
	
	public SensorAccelerometerDao(SessionFactory sessionFactory) {
		super();
		this.setSessionFactory(sessionFactory);
	}
	
	/**
	 * Returns null both when no row matches and when Hibernate fails, since the exception is only
	 * logged.
	 */
	public SensorAccelerometer getSensorWithId(String Id) {
		SensorAccelerometer result = null;
		Session s = null;

		try {
			s = this.sessionFactory.openSession();
			result = getSensorWithId(s, Id);
			
		} catch (HibernateException ex) {
			logger.error("Could not retrieve all Devices. " + ex);
		} finally {	
			if (s != null) {
				s.clear();
				s.close();
			} 
		}
		return result;
	}
	/**
	 * Despite the parameter name, this matches on deviceName; uniqueResult gives null for no row
	 * and throws when more than one row matches.
	 */
	public SensorAccelerometer getSensorWithId(Session s, String Id){
		return (SensorAccelerometer) s.createCriteria(SensorAccelerometer.class).add(Expression.eq("deviceName", Id)).uniqueResult();
	}
	
	public void updateAccelerometerFlatValues(com.elranix.glam.api.iot.sensors.SensorAccelerometer sensorAccelerometer, ServiceErrorList errors) {
		System.out.println("-- updateAccelerometerFlatValues --");
		Session s = null;
		try {
			s = this.sessionFactory.openSession();
			s.beginTransaction();
			// A missing sensor only adds an error and returns normally, so commit still runs with
			// nothing changed and the caller must check errors.
			update(s, sensorAccelerometer, errors);

			s.getTransaction().commit();
		} catch (HibernateException ex) {
			// rollback the transaction to avoid invalid states in the database
			if (s != null &&
					s.getTransaction() != null &&
					s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			logger.error("Could not update accelerometer sensor. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}	
	}	
	
	/**
	 * Looks the row up by nodeId, not deviceName, and copies the three flat values onto the loaded
	 * entity; the caller's transaction must commit for the change to be written.
	 */
	public void update(Session s, com.elranix.glam.api.iot.sensors.SensorAccelerometer sensorAccelerometer, ServiceErrorList errors) throws HibernateException {
		SensorAccelerometer dboSensorAccelerometer = (SensorAccelerometer) s.createCriteria(SensorAccelerometer.class).
				add(Expression.eq("nodeId", sensorAccelerometer.getNodeId())).uniqueResult();
		if (dboSensorAccelerometer == null) {
			errors.add(new EntityNotFoundError("accelerometer"));
			return;
		}
		dboSensorAccelerometer.setSensorXFlatValue(sensorAccelerometer.getSensorAccelerometerXFlatValue());
		dboSensorAccelerometer.setSensorYFlatValue(sensorAccelerometer.getSensorAccelerometerYFlatValue());
		dboSensorAccelerometer.setSensorZFlatValue(sensorAccelerometer.getSensorAccelerometerZFlatValue());
		s.update(dboSensorAccelerometer);
		
	}
}
