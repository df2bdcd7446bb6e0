/*
 * Stores battery telemetry rows and reads them back grouped per key. log(trend) wraps the session
 * overload in its own transaction and rethrows after rolling back. The session overload lets a
 * caller log inside an existing transaction. getTelemetryLogs turns second-based bounds into
 * dates, queries telemetry in that range joined to its key, and builds one KeyTelemetry per access
 * object id holding that key's trend points.
 */
package com.elranix.glam.repository;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.KeyTelemetry;
import com.elranix.glam.api.TrendMinimal;
import com.elranix.glam.converter.BatteryTrendConverter;
import com.elranix.glam.converter.ConverterMinimalKey;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessObjectTelemetry;
import com.elranix.glam.utils.DateUtils;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KeyTrendRepository {
	private static final Logger logger = LoggerFactory.getLogger(KeyTrendRepository.class);

	@Autowired
	protected SessionFactory sessionFactory;

	public BatteryTrend log(BatteryTrend trend) {
		Session s = null;
		Transaction tx = null;

		try {
			s = this.sessionFactory.openSession();
			tx = s.beginTransaction();

			// The id set on the trend comes from the saved row; a failed commit is rethrown rather
			// than returning the trend.
			trend = log(s, trend);

			tx.commit();
		} catch (HibernateException ex) {
			logger.error("Could not log battery trend: {0}", ex);
			ex.printStackTrace();
			if (s != null && tx != null && tx.isActive()) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}

		return trend;
	}

	/**
	 * Only saves; nothing is flushed or committed here, so the caller's transaction decides
	 * whether the row persists.
	 */
	public BatteryTrend log(Session s, BatteryTrend trend) {
		GlamAccessObjectTelemetry glamAccessObjectTelemetry = BatteryTrendConverter.toDbo(trend);

		s.save(glamAccessObjectTelemetry);

		trend.setId(glamAccessObjectTelemetry.getAotId());

		return trend;
	}

	public List<KeyTelemetry> getTelemetryLogs(Integer start, Integer end, String keyId) throws GlamException {

		// start and end are seconds in UTC.
		Date startDate = DateUtils.fromUTCSeconds(start);
		Date endDate = DateUtils.fromUTCSeconds(end);
		
		Map<String, KeyTelemetry> cache = new HashMap<String, KeyTelemetry>();

		List<GlamAccessObjectTelemetry> telemetryList = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
			// between is inclusive at both ends, so rows stamped exactly at start or end are
			// included. The left join keeps telemetry rows that have no key.
			Criteria crit = s.createCriteria(GlamAccessObjectTelemetry.class)
							.add(Expression.between("lastChangedOn", startDate, endDate))
							.createCriteria("glamAccessObjectKey", "key", CriteriaSpecification.LEFT_JOIN);

			if (StringUtils.isNotEmpty(keyId)) {
				// crit is now the sub-criteria for the joined key, so this restriction applies to
				// the key's accessObjectId.
				crit.add(Expression.eq("accessObjectId", keyId));
			}

			List<GlamAccessObjectTelemetry> items = crit.list();
			return items;
		});

		for (GlamAccessObjectTelemetry item : telemetryList) {
			TrendMinimal batteryTrend = new TrendMinimal();
			batteryTrend.setValue(item.getBatteryLevel());
			// Milliseconds are truncated to whole seconds: 12345999 ms becomes 12345.
			batteryTrend.setCreatedOn((int) (item.getLastChangedOn().getTime() / 1000));
			batteryTrend.setType(item.getTelemetryType());
			
			KeyTelemetry keyTelemetry = null;
			// The first row for an access object creates its KeyTelemetry from that row's joined
			// key; later rows for the same id only append trends, in query order. Rows with a null
			// id share one group.
			if(cache.containsKey(item.getAccessObjectId())) {
				keyTelemetry = cache.get(item.getAccessObjectId());
			} else {
				keyTelemetry = new KeyTelemetry();
				keyTelemetry.setKey(ConverterMinimalKey.toApi(item.getGlamAccessObjectKey()));
				
				cache.put(item.getAccessObjectId(), keyTelemetry);				
			}
			
			keyTelemetry.addTrend(batteryTrend);
		}
		
		// The list comes from HashMap values, so the order of keys in the result is not defined.
		return new ArrayList<KeyTelemetry>( cache.values() );
	}
}
