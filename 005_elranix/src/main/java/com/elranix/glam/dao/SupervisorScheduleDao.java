package com.elranix.glam.dao;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;

/**
 * Lists the access requests (supervisor schedules) of keyholders. The filters refer to the
 * aliases "lock" (the access point) and "usr" (the keyholder), which getCount and getSchedules
 * create.
 */
public class SupervisorScheduleDao extends DaoNumericId<GlamSupervisorSchedule> {

	private static final Logger logger = Logger.getLogger(SupervisorScheduleDao.class);

	private static final String DEFAULT_ORDER_ON = "transactionDateStart";

	/**
	 * Maps API sort names to properties; any other name sorts on the start of the request.
	 */
	private static final Map<String, String> STATIC_ORDER_ON;
	static {
		Map<String, String> temp = new HashMap<String, String>();
		temp.put("transactionDateStart", "transactionDateStart");
		temp.put("start", "transactionDateStart");
		temp.put("transactionDateEnd", "transactionDateEnd");
		temp.put("end", "transactionDateEnd");
		temp.put("lockDesc", "lock.accessPointDescription");
		STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
	}

	/**
	 * start and end are epoch seconds. A request matches when it overlaps the window: its start or
	 * end lies inside the window, or it covers the window completely. Every other non-empty
	 * argument adds an equality; a request id that is not a number adds nothing.
	 */
	public Criterion buildFilterTransaction(Integer start, Integer end, String lockId, String userId, String supervisorId, String requestId) {
		Criterion filter = null;

		if (start != null && end != null) {
			Criterion td = Expression.or(
					Expression.between("transactionDateStart", start, end),
					Expression.between("transactionDateEnd", start, end));
			Criterion tdands = Expression.and(
					Expression.le("transactionDateStart", start),
					Expression.ge("transactionDateEnd", end));
			// Example for the window 100 to 200: a request from 50 to 150 matches by its end, one
			// from 150 to 300 by its start, and one from 50 to 300 by covering the window. A
			// request with no start or no end never matches the covering branch, because an SQL
			// comparison with null is never true.
			filter = and(filter, Expression.disjunction().add(td).add(tdands));
		} else if (start != null) {
			// With only a start, this keeps requests that end at or after it. A request with no
			// end does not match.
			filter = and(filter, Expression.ge("transactionDateEnd", start));
		} else if (end != null) {
			// With only an end, this keeps requests that start at or before it.
			filter = and(filter, Expression.le("transactionDateStart", end));
		}

		if (lockId != null && !lockId.isEmpty()) {
			filter = and(filter, Expression.eq("accessPointId", lockId));
		}
		if (userId != null && !userId.isEmpty()) {
			filter = and(filter, Expression.eq("userId", userId));
		}
		if (supervisorId != null && !supervisorId.isEmpty()) {
			filter = and(filter, Expression.eq("supervisorId", supervisorId));
		}
		if (requestId != null && !requestId.isEmpty()) {
			try {
				filter = and(filter, Expression.eq("supervisorScheduleId", Integer.parseInt(requestId)));
			} catch (NumberFormatException ex) {
				logger.warn("Could not parse request id " + requestId);
			}
		}
		return filter;
	}

	/**
	 * Lock description, with * as wildcard; null when empty.
	 */
	public Criterion buildFilterLock(String lockDesc) {
		if (lockDesc == null || lockDesc.isEmpty()) {
			return null;
		}
		return Expression.like("lock.accessPointDescription", lockDesc.replace('*', '%'));
	}

	/**
	 * Keyholder first and last name, with * as wildcard; null when both are empty.
	 */
	public Criterion buildUserFilter(String firstName, String lastName) {
		Criterion filter = null;
		if (firstName != null && !firstName.isEmpty()) {
			filter = and(filter, Expression.like("usr.usrFirstname", firstName.replace('*', '%')));
		}
		if (lastName != null && !lastName.isEmpty()) {
			filter = and(filter, Expression.like("usr.usrLastname", lastName.replace('*', '%')));
		}
		return filter;
	}

	private Criteria buildCriteria(Session s, Criterion filter, Criterion filterLock, Criterion userFilter) {
		Criteria crit = s.createCriteria(GlamSupervisorSchedule.class);
		// The joins are left joins so that requests without a lock or keyholder still appear.
		// Sorting on lockDesc and the lock and keyholder filters refer to these aliases, so the
		// names "lock" and "usr" must not change.
		crit.createAlias("glamAccessPoint", "lock", Criteria.LEFT_JOIN);
		crit.createAlias("objHolder", "usr", Criteria.LEFT_JOIN);
		if (filter != null) {
			crit.add(filter);
		}
		if (filterLock != null) {
			crit.add(filterLock);
		}
		if (userFilter != null) {
			crit.add(userFilter);
		}
		return crit;
	}

	/**
	 * Number of requests matching all filters; 0 when the query fails.
	 */
	public int getCount(Criterion filter, Criterion filterLock, Criterion userFilter) {
		int count = 0;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			Number num = (Number) buildCriteria(s, filter, filterLock, userFilter)
					.setProjection(Projections.rowCount()).uniqueResult();
			if (num != null) {
				count = num.intValue();
			}
		} catch (HibernateException ex) {
			logger.error("Could not count supervisor schedules. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		// A failed query and an empty result both return 0.
		return count;
	}

	/**
	 * One page of requests matching all filters. The schedule fields A and B are returned only
	 * when asked for. A request is active while the current time lies inside its window. Returns
	 * null when the query fails.
	 */
	@SuppressWarnings("unchecked")
	public List<SupervisorSchedule> getSchedules(int limit, int offset, String orderOn, String orderBy,
			boolean useSchedFieldA, boolean useSchedFieldB, Criterion filter, Criterion filterLock, Criterion userFilter) {
		List<SupervisorSchedule> schedules = null;
		Session s = null;
		try {
			s = sessionFactory.openSession();
			// A null or unknown sort name falls back to the start of the request and never reaches
			// the query as a property name.
			String property = (orderOn != null && STATIC_ORDER_ON.containsKey(orderOn)) ? STATIC_ORDER_ON.get(orderOn) : DEFAULT_ORDER_ON;
			List<GlamSupervisorSchedule> dbos = buildCriteria(s, filter, filterLock, userFilter)
					.addOrder(SortingUtils.getOrderDirection(orderBy, property))
					.setFirstResult(offset)
					.setMaxResults(limit)
					.list();

			int now = (int) (System.currentTimeMillis() / 1000L);
			schedules = new ArrayList<SupervisorSchedule>();
			for (GlamSupervisorSchedule dbo : dbos) {
				SupervisorSchedule api = new SupervisorSchedule();
				api.setRequestId(dbo.getSupervisorScheduleId());
				api.setSupervisorId(dbo.getSupervisorId());
				api.setObjHolderId(dbo.getUserId());
				api.setLockId(dbo.getAccessPointId());
				if (dbo.getGlamAccessPoint() != null) {
					api.setLockDescription(dbo.getGlamAccessPoint().getAccessPointDescription());
				}
				api.setTranStart(dbo.getTransactionDateStart());
				api.setTransEnd(dbo.getTransactionDateEnd());
				api.setDescription(dbo.getTransactionDescription());
				api.setJobCard(dbo.getSupervisorJobCard());
				// A null declined flag counts as not declined.
				api.setDeclined(Boolean.TRUE.equals(dbo.getTransactionIsDeclined()));
				// Both ends of the window count, so a request whose end equals now is still
				// active. A request with a missing start or end is never active here, while
				// TransactionDao treats a missing side as open.
				api.setActive(dbo.getTransactionDateStart() != null && dbo.getTransactionDateEnd() != null
						&& dbo.getTransactionDateStart() <= now && now <= dbo.getTransactionDateEnd());
				if (useSchedFieldA) {
					api.setSchedFieldA(dbo.getFieldA());
				}
				if (useSchedFieldB) {
					api.setSchedFieldB(dbo.getFieldB());
				}
				schedules.add(api);
			}
		} catch (HibernateException ex) {
			logger.error("Could not get supervisor schedules. " + ex);
		} finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		// Returns null on failure but an empty list when nothing matches, so callers can tell the
		// two cases apart.
		return schedules;
	}
}
