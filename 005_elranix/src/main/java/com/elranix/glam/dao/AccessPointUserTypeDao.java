/*
 * Lists GlamAccessPointUserType records and links GlamAccessPoint rows to them through Hibernate
 * sessions opened from the given factory. buildFilter turns optional name and description patterns
 * into a criterion, which the public all hands to the private all for a counted, ordered and paged
 * listing. The assign and de-assign methods set or clear userTypeId for each access point id, one
 * transaction per id, and save a history row stamped with the user id given at construction. Each
 * public method opens its own session and closes it in finally. A HibernateException is logged,
 * not rethrown, so callers get whatever result was built before it.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointUserType;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.cursor.Tuple;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class AccessPointUserTypeDao extends DaoNumericId<GlamAccessPointUserType> {
	private static final Logger logger = Logger.getLogger(AccessPointUserTypeDao.class);
	/**
	 * Maps the sort keys callers may pass to entity property names; any other key, including null,
	 * makes the listing sort by "name".
	 */
	private static final Map<String, String> ORDER_MAP;

	static {
		Map<String, String> temp = new HashMap<>();
		temp.put("name", "name");
		temp.put("description", "description");
		ORDER_MAP = Collections.unmodifiableMap(temp);
	}
	/**
	 * User id written into every history row that assign and de-assign save.
	 */
	private final String lastChangedBy;

	public AccessPointUserTypeDao(SessionFactory sessionFactory, String userId) {
		this.sessionFactory = sessionFactory;
		this.lastChangedBy = userId;
	}

	/**
	 * Each non-empty argument adds a LIKE on its property, with '*' turned into the SQL wildcard
	 * '%' (so "door*" becomes "door%"), joined through the inherited and helper; returns null when
	 * both arguments are null or empty.
	 */
	public Criterion buildFilter(String name, String desc) {
		Criterion filter = null;

		if (name != null && !name.isEmpty()) {
			name = name.replace('*', '%');
			filter = and(filter, Expression.like("name", name));
		}

		if (desc != null && !desc.isEmpty()) {
			desc = desc.replace('*', '%');
			filter = and(filter, Expression.like("description", desc));
		}

		return filter;

	}

	/**
	 * On a HibernateException this returns the zero-count result created below rather than
	 * throwing.
	 */
	public CenterResult<GlamAccessPointUserType> all(int limit, int offset, String order, Criterion filter) {
		CenterResult<GlamAccessPointUserType> result = new CenterResult<>(0);
		Session s = null;
		try {
			s = sessionFactory.openSession();
			result = all(s, limit, offset, order, filter);

		} catch (HibernateException ex) {
			logger.error("Could not retrieve all asset types. " + ex);

		} finally {
			if (s != null) {
				// Clearing before closing detaches everything the session loaded.
				s.clear();
				s.close();
			}
		}
		return result;
	}

	/**
	 * Runs a distinct-id count first and then reuses the same criteria for the page, so both
	 * reflect the same filter.
	 */
	private CenterResult<GlamAccessPointUserType> all(Session s, int limit, int offset, String order, Criterion filter) {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting all asset types...");
		}

		CenterResult<GlamAccessPointUserType> result = new CenterResult<>();

		Criteria crit = s.createCriteria(GlamAccessPointUserType.class);

		if (filter != null) {
			crit = crit.add(filter);
		}

		String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "name";

		Number num = (Number) crit.setProjection(Projections.countDistinct(Projections.id().toString()))
				.uniqueResult();
		// If the count query returns null, no page is fetched and the list stays empty.
		if (num != null) {
			result.setCount(num.intValue());
			// Removing the count projection makes the criteria return entities again, and the
			// distinct transformer collapses duplicate root rows.
			crit.setProjection(null);
			crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
			// For example, limit 20 and offset 40 return the 41st to 60th matches in ascending
			// order.
			List<GlamAccessPointUserType> glamUserTypes = crit.addOrder(Order.asc(hibOrder)).setMaxResults(limit)
					.setFirstResult(offset).list();
			if (glamUserTypes != null) {
				result.getList().addAll(glamUserTypes);
			}
		}
		return result;
	}

	/**
	 * The returned tuple holds the same two lists the loop fills, so it reflects every id
	 * processed before any failure.
	 */
	public Tuple<List<String>, List<MultiServiceError<String>>> assignLocksToUserLockType(int id,
			List<String> lockIds) {
		List<String> successfulLocks = new ArrayList<>();
		List<MultiServiceError<String>> failedLocks = new ArrayList<>();
		Tuple<List<String>, List<MultiServiceError<String>>> resultTuple = new Tuple<List<String>, List<MultiServiceError<String>>>();
		resultTuple.setBoth(successfulLocks, failedLocks);
		CenterResult<GlamAccessPointUserType> result = new CenterResult<>(0);
		Session s = null;
		try {
			s = sessionFactory.openSession();
			// The update is prepared once and rebound for each lock id.
			Query q = s
					.createQuery("UPDATE GlamAccessPoint SET userTypeId = :userTypeId WHERE accessPointId = :accessPointId");
			for (String lockId : lockIds) {
				s.beginTransaction();
				GlamAccessPoint glamAccessPoint = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
						.add(Expression.eq("accessPointId", lockId)).uniqueResult();
				// A lock id with no matching access point gets an EntityNotFoundError and is not
				// updated.
				if (glamAccessPoint == null) {
					MultiServiceError<String> tmp = new MultiServiceError<String>(lockId);
					tmp.getErrors().add(new EntityNotFoundError("lockId", lockId));
					failedLocks.add(tmp);
				} else {
					q.setParameter("userTypeId", id);
					q.setParameter("accessPointId", lockId);
					q.executeUpdate();
					DaoHistoryAccessPoint daoHistoryAccessPoint = new DaoHistoryAccessPoint();
					GlamHisAccessPoint hisAccessPoint = daoHistoryAccessPoint.fromAccessPoint(glamAccessPoint,
							lastChangedBy);
					hisAccessPoint.setHisAction("UPDATED");
					s.save(hisAccessPoint);
					// Committing per lock keeps earlier assignments when a later one throws; the
					// failing id ends up in neither list.
					s.getTransaction().commit();
					successfulLocks.add(lockId);
				}
			}

		} catch (HibernateException ex) {
			logger.error("Could not assign user lock type from locks. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return resultTuple;
	}

	/**
	 * Same flow as assign, but the extra userTypeId condition clears only locks that currently
	 * hold type id; the update's row count is not checked, so a matched access point is listed as
	 * successful and gets a history row either way.
	 */
	public Tuple<List<String>, List<MultiServiceError<String>>> deAssignLocksToUserLockType(int id,
			List<String> lockIds) {
		List<String> successfulLocks = new ArrayList<>();
		List<MultiServiceError<String>> failedLocks = new ArrayList<>();
		Tuple<List<String>, List<MultiServiceError<String>>> resultTuple = new Tuple<List<String>, List<MultiServiceError<String>>>();
		resultTuple.setBoth(successfulLocks, failedLocks);
		CenterResult<GlamAccessPointUserType> result = new CenterResult<>(0);
		Session s = null;
		try {
			s = sessionFactory.openSession();
			Query q = s.createQuery(
					"UPDATE GlamAccessPoint SET userTypeId = null WHERE accessPointId = :accessPointId AND userTypeId = :userTypeId");
			for (String lockId : lockIds) {
				s.beginTransaction();
				GlamAccessPoint glamAccessPoint = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
						.add(Expression.eq("accessPointId", lockId)).uniqueResult();
				if (glamAccessPoint == null) {
					MultiServiceError<String> tmp = new MultiServiceError<String>(lockId);
					tmp.getErrors().add(new EntityNotFoundError("lockId", lockId));
					failedLocks.add(tmp);
				} else {
					q.setParameter("userTypeId", id);
					q.setParameter("accessPointId", lockId);
					q.executeUpdate();
					DaoHistoryAccessPoint daoHistoryAccessPoint = new DaoHistoryAccessPoint();
					GlamHisAccessPoint hisAccessPoint = daoHistoryAccessPoint.fromAccessPoint(glamAccessPoint,
							lastChangedBy);
					hisAccessPoint.setHisAction("UPDATED");
					s.save(hisAccessPoint);
					// Each successful id is committed on its own, so ids handled before a
					// HibernateException stay cleared.
					s.getTransaction().commit();
					successfulLocks.add(lockId);
				}
			}

		} catch (HibernateException ex) {
			logger.error("Could not de-assign user lock type from locks. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		return resultTuple;
	}
}
