package com.elranix.interlock.dao;

import com.elranix.interlock.api.RequestSchedule;
import com.elranix.interlock.dao.converter.RequestScheduleConverter;
import com.elranix.interlock.dbo.InterlockRequestSchedule;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * DAO of the request schedules.
 */
public class DaoRequestSchedule extends DaoBase {

	private static final Logger logger = Logger.getLogger(DaoRequestSchedule.class);

	public DaoRequestSchedule() {
	}

	/**
	 * Filter on schedules: ids (comma separated), start on or after start and end on or before end
	 * (epoch seconds). Empty values are left out; null when there is no filter at all.
	 */
	public Criterion buildRequestSchedule(String ids, Integer start, Integer end) {
		// Starts from a null crit, so there is no filter when nothing is given.
		Criterion crit = in(null, ids, "schedId", InType.INTEGER);
		if (start != null) {
			// The multiply is done in long: 1600000000 * 1000 would overflow int, while
			// 1600000000L * 1000 gives 1600000000000 ms.
			crit = and(crit, Restrictions.ge("schedStart", new Date(start * 1000L)));
		}
		if (end != null) {
			// Start is checked against schedStart and end against schedEnd, so only schedules
			// lying fully inside the range match, both ends inclusive.
			crit = and(crit, Restrictions.le("schedEnd", new Date(end * 1000L)));
		}
		return crit;
	}

	/**
	 * One page of the schedules matching all given criteria (each may be null), by id.
	 */
	public PageResult<InterlockRequestSchedule> findRequestSchedules(int offset, int limit, Criterion crit1, Criterion crit2, Criterion crit3) {
		Criterion crit = and(and(crit1, crit2), crit3);
		return findPage(InterlockRequestSchedule.class, offset, limit, Order.asc("schedId"), crit);
	}

	/**
	 * Stores the schedules and returns those stored, with their new ids. A schedule that cannot
	 * be stored is reported in errors.
	 */
	public List<RequestSchedule> addScheduleRequest(List<RequestSchedule> requests, ServiceErrorList errors) {
		List<RequestSchedule> successful = new ArrayList<RequestSchedule>();
		// A null list stores nothing and reports no error.
		if (requests == null) {
			return successful;
		}
		for (RequestSchedule request : requests) {
			// Each schedule is stored in its own transaction, so one failure does not undo those
			// already stored.
			InterlockRequestSchedule dbo = RequestScheduleConverter.toDBO(request);
			try {
				add(dbo);
				// Converted after add() so the result reflects the stored row and its new id.
				successful.add(RequestScheduleConverter.toAPI(dbo));
			} catch (HibernateException ex) {
				logger.error("Could not store request schedule: " + ex);
				errors.add(new InternalServerError("Could not store request schedule.", "SFC_ERR_DB"));
			}
		}
		return successful;
	}

	/**
	 * Marks the schedule with the request's id as handled; false when there is no such schedule.
	 */
	public boolean updateHandled(final RequestSchedule request) {
		// Without an id there is nothing to look up, so false is returned without touching the
		// database.
		if (request == null || request.getId() == null) {
			return false;
		}
		try {
			boolean found = inTransaction(s -> {
				InterlockRequestSchedule dbo = (InterlockRequestSchedule) s.get(InterlockRequestSchedule.class, request.getId());
				if (dbo == null) {
					return false;
				}
				dbo.setSchedHandled(Boolean.TRUE);
				s.update(dbo);
				return true;
			});
			// The caller's object changes only when the row was found and no exception occurred.
			if (found) {
				request.setHandled(Boolean.TRUE);
			}
			return found;
		} catch (HibernateException ex) {
			// A storage failure is only logged and returns false, the same as not found.
			logger.error("Could not update request schedule " + request.getId() + ": " + ex);
			return false;
		}
	}

	/**
	 * Deletes the schedule and returns it; null when there is no such schedule.
	 */
	public RequestSchedule deleteRequestSchedule(final int id) {
		// Unlike the other writes here, a HibernateException is not caught and reaches the caller.
		return inTransaction(s -> {
			InterlockRequestSchedule dbo = (InterlockRequestSchedule) s.get(InterlockRequestSchedule.class, id);
			if (dbo == null) {
				return null;
			}
			s.delete(dbo);
			// Built from the object just deleted, so it still holds the removed row's values.
			return RequestScheduleConverter.toAPI(dbo);
		});
	}
}
