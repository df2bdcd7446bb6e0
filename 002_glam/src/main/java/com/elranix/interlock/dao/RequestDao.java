package com.elranix.interlock.dao;

import com.elranix.interlock.api.AccessRequest;
import com.elranix.interlock.api.ISharedEnums;
import com.elranix.interlock.dbo.InterlockRequest;
import com.elranix.interlock.dbo.InterlockRequestAccessPoint;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * DAO of the access requests.
 */
public class RequestDao extends DaoBase {

	private static final Logger logger = Logger.getLogger(RequestDao.class);

	public RequestDao() {
	}

	/**
	 * Stores a new request, stamped with the time it is created, and returns its id.
	 */
	public int add(InterlockRequest request) {
		// A creation time the caller already set is kept; only a missing one is stamped.
		if (request.getRequestCreatedOn() == null) {
			request.setRequestCreatedOn(new Date());
		}
		// The cast assumes the request id is an Integer; any other id type fails here with
		// ClassCastException.
		return (Integer) super.add(request);
	}

	/**
	 * Filter on the request itself: states and methods (comma separated names or numbers), start
	 * on or after start and end on or before end (epoch seconds), part of the customer name and
	 * the access type. Empty values are left out; null when there is no filter at all.
	 */
	public Criterion buildRequestFilter(String reqState, String reqMethod, Integer start, Integer end, String customerName, String accessType) {
		Criterion crit = null;
		// Names or ordinals, in any case, e.g. "busy,2" gives BUSY and PROCESSED.
		List<ISharedEnums.eProcessState> states = parseEnums(reqState, ISharedEnums.eProcessState.class);
		if (!states.isEmpty()) {
			crit = and(crit, Restrictions.in("requestProcessed", states));
		}
		List<ISharedEnums.eRequestMethod> methods = parseEnums(reqMethod, ISharedEnums.eRequestMethod.class);
		if (!methods.isEmpty()) {
			crit = and(crit, Restrictions.in("requestMethod", methods));
		}
		if (start != null) {
			// A long multiply, since epoch seconds times 1000 overflow int.
			crit = and(crit, Restrictions.ge("requestStartDate", new Date(start * 1000L)));
		}
		if (end != null) {
			// Start is checked against requestStartDate and end against requestEndDate, so only
			// requests lying fully inside the range match.
			crit = and(crit, Restrictions.le("requestEndDate", new Date(end * 1000L)));
		}
		crit = like(crit, customerName, "requestCustomerName");
		// The access type must match exactly, unlike the customer name, which may match in part.
		if (accessType != null && !accessType.isEmpty()) {
			crit = and(crit, Restrictions.eq("requestAccessType", accessType));
		}
		return crit;
	}

	/**
	 * Filter on the access points of a request: ids, comma separated. Null when empty.
	 */
	public Criterion buildRequestAccessPoint(String apIds) {
		// STRING keeps ids as trimmed text, so no value is dropped.
		return in(null, apIds, "apId", InType.STRING);
	}

	/**
	 * Filter on the requesting user: ids (comma separated) and part of the first name. Null when
	 * both are empty.
	 */
	public Criterion buildRequestUser(String userIds, String firstName) {
		Criterion crit = in(null, userIds, "userId", InType.STRING);
		return like(crit, firstName, "userFirstname");
	}

	/**
	 * One page of requests, newest first. critRequest applies to the request, critAccessPoint
	 * selects requests having a matching access point and critUser those whose user matches; each
	 * may be null. The access points and user of the requests are loaded.
	 */
	public PageResult<InterlockRequest> findInterlockRequests(int offset, int limit, Criterion critRequest, Criterion critAccessPoint, Criterion critUser) {
		Criterion crit = critRequest;
		if (critAccessPoint != null) {
			// A subquery instead of a join keeps one row per request, so requests with several
			// matching access points do not inflate the page or the count.
			DetachedCriteria aps = DetachedCriteria.forClass(InterlockRequestAccessPoint.class)
					.add(critAccessPoint)
					.setProjection(Projections.property("requestId"));
			crit = and(crit, Subqueries.propertyIn("requestId", aps));
		}
		if (critUser != null) {
			DetachedCriteria users = DetachedCriteria.forClass(InterlockUser.class)
					.add(critUser)
					.setProjection(Projections.property("userId"));
			crit = and(crit, Subqueries.propertyIn("requestUserId", users));
		}

		final Criterion filter = crit;
		// One session serves the page and the loading of the collections; lazy collections touched
		// after the session closes cannot load.
		return inSession(s -> {
			PageResult<InterlockRequest> page = findPage(s, InterlockRequest.class, offset, limit, Order.desc("requestId"), filter);
			for (InterlockRequest request : page.getList()) {
				// Only the access points are initialized here.
				Hibernate.initialize(request.getAccessPoints());
			}
			return page;
		});
	}

	/**
	 * Marks the requests as processed. Returns those updated; a request that does not exist or
	 * cannot be stored is reported in errors.
	 */
	public List<AccessRequest> updateRequestState(List<AccessRequest> requests, ServiceErrorList errors) {
		List<AccessRequest> successful = new ArrayList<AccessRequest>();
		if (requests == null) {
			return successful;
		}
		// Each request gets its own transaction, so one failure does not undo the others.
		for (final AccessRequest ar : requests) {
			try {
				boolean found = inTransaction(s -> {
					// A request without an id counts as not found.
					InterlockRequest request = ar.getRequestId() == null ? null : (InterlockRequest) s.get(InterlockRequest.class, ar.getRequestId());
					if (request == null) {
						return false;
					}
					// PROCESSED is set whatever the current state, BUSY included.
					request.setRequestProcessed(ISharedEnums.eProcessState.PROCESSED);
					s.update(request);
					return true;
				});
				if (found) {
					// The caller's objects are returned as given; only the stored rows change.
					successful.add(ar);
				} else {
					errors.add(new EntityNotFoundError("request"));
				}
			} catch (HibernateException ex) {
				logger.error("Could not update request " + ar.getRequestId() + ": " + ex);
				// Each failing request adds its own error, so errors may hold one entry per
				// request.
				errors.add(new InternalServerError("Could not update request " + ar.getRequestId(), "SFC_ERR_DB"));
			}
		}
		return successful;
	}

	/**
	 * The constants named in a comma separated list, by name (any case) or by number; others are
	 * left out.
	 */
	static <E extends Enum<E>> List<E> parseEnums(String values, Class<E> type) {
		List<E> list = new ArrayList<E>();
		if (values == null) {
			return list;
		}
		E[] constants = type.getEnumConstants();
		for (String part : values.split(",")) {
			String value = part.trim();
			if (value.isEmpty()) {
				continue;
			}
			E found = null;
			for (E constant : constants) {
				// Numbers match the ordinal, so "0" is the first constant, e.g. UNHANDLED; names
				// ignore case.
				if (constant.name().equalsIgnoreCase(value) || Integer.toString(constant.ordinal()).equals(value)) {
					found = constant;
					break;
				}
			}
			if (found == null) {
				// A list of only unknown values ends up empty and so filters nothing.
				logger.warn("Ignoring unknown " + type.getSimpleName() + " '" + value + "'.");
			} else if (!list.contains(found)) {
				list.add(found);
			}
		}
		return list;
	}
}
