/*
 * Reads and maintains alarm rows for access objects. getAlarms builds one Criteria from optional
 * key and type filters, counts the matches, then fetches one page and converts it to API objects.
 * evaluateTrendForAlarm opens its own session and transaction and delegates to a private overload.
 * That overload keeps at most one BATTERY_LOW alarm per key, creating it when a trend is at or
 * under the minimum and deleting it once the level is above. findBatteryAlarm and create take the
 * caller's session, so their work commits with the caller's transaction.
 */
package com.elranix.glam.repository;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.KeyAlarm;
import com.elranix.glam.converter.ConverterKeyAlarm;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessObjectAlarm;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.utils.DateUtils;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class KeyAlarmRepository {
	private static final Logger logger = LoggerFactory.getLogger(KeyAlarmRepository.class);

	@Autowired
	protected SessionFactory sessionFactory;

	public CenterResult<KeyAlarm> getAlarms(Pagination pagination, String keyId, String alarmType) throws GlamException {
		CenterResult<KeyAlarm> result = new CenterResult<>();

		List<GlamAccessObjectAlarm> alarms = DatabaseHandler.create(sessionFactory).transactOnce((s, tx) -> {
			Criteria criteria = s.createCriteria(GlamAccessObjectAlarm.class);
			// A null or empty keyId adds no key filter, so alarms for every key match.
			if (StringUtils.isNotEmpty(keyId)) {
				criteria.add(Expression.eq("accessObjectId", keyId));
			}

			if (StringUtils.isNotEmpty(alarmType)) {
				// valueOf is case-sensitive. "battery_low" is rejected, only logged, and the type
				// filter is dropped, so every alarm type is returned instead of an error.
				try {
					KeyAlarm.eAlarmType enumType = KeyAlarm.eAlarmType.valueOf(alarmType);
					criteria.add(Expression.eq("alarmType", enumType));

				} catch(IllegalArgumentException ex) {
					logger.warn("Could not parse alarmType from {}", alarmType);
				}
			}

			// The count uses the same filters before paging, so it is the total number of matches,
			// not the page size. A null result leaves the result's default count.
			Number count = (Number) criteria
					.setProjection(Projections.count(Projections.id().toString()))
					.uniqueResult();

			if (count != null) {
				result.setCount(count.intValue());
			}

			// Clearing the projection turns the same Criteria back into an entity query; without
			// it, list() would return the count again.
			criteria.setProjection(null);

			// The offset and limit come straight from pagination: offset 20 with limit 10 returns
			// matches 21 to 30.
			return criteria
					.setFirstResult(pagination.getOffset())
					.setMaxResults(pagination.getLimit())
					.list();
		});

		for (GlamAccessObjectAlarm glamAccessObjectAlarm : alarms) {
			KeyAlarm keyAlarm = ConverterKeyAlarm.toApi(glamAccessObjectAlarm);
			result.getList().add(keyAlarm);
		}

		return result;
	}

	public GlamAccessObjectAlarm findBatteryAlarm(Session s, String keyId) {
		// uniqueResult throws if more than one BATTERY_LOW row exists for the key, and returns
		// null when there is none.
		return (GlamAccessObjectAlarm) s.createCriteria(GlamAccessObjectAlarm.class)
				.add(Expression.eq("accessObjectId", keyId))
				.add(Expression.eq("alarmType", KeyAlarm.eAlarmType.BATTERY_LOW))
				.uniqueResult();
	}

	private void createOrUpdateAlarm(Session s, BatteryTrend trend) {

	}

	/**
	 * A HibernateException is logged and rolled back but not rethrown, so callers are not told the
	 * update failed. The session is cleared and closed in every case.
	 */
	public void evaluateTrendForAlarm(BatteryTrend trend, Float minLevel) {
		Session s = null;
		Transaction tx = null;

		try {
			s = this.sessionFactory.openSession();
			tx = s.beginTransaction();

			evaluateTrendForAlarm(s, trend, minLevel);

			tx.commit();
		} catch (HibernateException ex) {
			logger.error("Could not take key ownership: " + ex);
			ex.printStackTrace();
			if (s != null && tx != null && tx.isActive()) {
				s.getTransaction().rollback();
			}
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * The new alarm is triggered at the current UTC time with no cleared time. It is written when
	 * the caller's transaction commits.
	 */
	public GlamAccessObjectAlarm create(Session s, String accessObjectId) {
		GlamAccessObjectAlarm glamAccessObjectAlarm = new GlamAccessObjectAlarm();
		glamAccessObjectAlarm.setAlarmType(KeyAlarm.eAlarmType.BATTERY_LOW);
		glamAccessObjectAlarm.setAccessObjectId(accessObjectId);
		glamAccessObjectAlarm.setTriggeredOn(DateUtils.getUTCCalendar().getTime());
		glamAccessObjectAlarm.setClearedOn(null);

		s.save(glamAccessObjectAlarm);

		return glamAccessObjectAlarm;
	}

	private void evaluateTrendForAlarm(Session s, BatteryTrend trend, Float minLevel) {
		// Spring's Assert throws IllegalArgumentException here. That is not a HibernateException,
		// so it propagates out of the public wrapper, whose finally still closes the session.
		Assert.notNull(minLevel);

		GlamAccessObjectAlarm glamAccessObjectAlarm = findBatteryAlarm(s, trend.getAccessObjectId());

		// The comparison is inclusive: a value of 20 with minLevel 20 raises an alarm, while 20.5
		// clears it. An existing alarm is left as is, keeping its first trigger time.
		if (trend.getValue() <= minLevel) {
			if (glamAccessObjectAlarm == null) {
				glamAccessObjectAlarm = create(s, trend.getAccessObjectId());
			}

		} else {
			// Level recovered: clear and delete the alarm
			if (glamAccessObjectAlarm != null) {
				glamAccessObjectAlarm.setClearedOn(DateUtils.getUTCCalendar().getTime());
				s.delete(glamAccessObjectAlarm);
			}
		}
	}

}
