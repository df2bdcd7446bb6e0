package com.elranix.interlock.dao;

import com.elranix.interlock.api.Ticket;
import com.elranix.interlock.api.TicketSchedule;
import com.elranix.interlock.dbo.InterlockTicket;
import com.elranix.interlock.dbo.InterlockTicketSchedule;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * DAO of the tickets and of the schedules they belong to.
 */
public class DaoInterlockTicket extends DaoBase {

	private static final Logger logger = Logger.getLogger(DaoInterlockTicket.class);

	public DaoInterlockTicket() {
	}

	public DaoInterlockTicket(SessionFactory sessionFactory) {
		super(sessionFactory);
	}

	/**
	 * Filter on ticket ids, comma separated. Null when empty.
	 */
	public Criterion buildTicketFilter(String ticketIds) {
		// Starts from a null crit, so the result is null when no id parses.
		return in(null, ticketIds, "ticketId", InType.INTEGER);
	}

	/**
	 * One page of the tickets matching all given criteria (each may be null), newest first.
	 */
	public PageResult<InterlockTicket> findInterlockTickets(int offset, int limit, Criterion crit1, Criterion crit2, Criterion crit3) {
		Criterion crit = and(and(crit1, crit2), crit3);
		return findPage(InterlockTicket.class, offset, limit, Order.desc("ticketId"), crit);
	}

	public Ticket findInterlockTicketId(int ticketId) {
		InterlockTicket dbo = findBy(InterlockTicket.class, Restrictions.eq("ticketId", ticketId));
		return dbo == null ? null : toApi(dbo);
	}

	public Ticket findInterlockTicketBySystemId(String systemId) {
		InterlockTicket dbo = findByFirst(InterlockTicket.class, Restrictions.eq("ticketSystemId", systemId));
		return dbo == null ? null : toApi(dbo);
	}

	/**
	 * Stores a new ticket and returns it with its id; null, with the error in errors, when it
	 * cannot be stored.
	 */
	public Ticket addInterlockTicket(Ticket ticket, ServiceErrorList errors) {
		InterlockTicket dbo = new InterlockTicket();
		// Only the three content fields are copied; the id comes from add().
		copy(ticket, dbo);
		try {
			add(dbo);
			// Built after add() so the returned ticket carries the id that save set on dbo.
			return toApi(dbo);
		} catch (HibernateException ex) {
			// The details go only to the log; errors gets a generic message.
			logger.error("Could not add ticket: " + ex);
			errors.add(new InternalServerError("Could not add ticket.", "SFC_ERR_DB"));
			return null;
		}
	}

	/**
	 * Updates the ticket with the given ticket's id and returns it; null, with the error in
	 * errors, when there is no such ticket or it cannot be stored.
	 */
	public Ticket updateInterlockTicket(final Ticket ticket, ServiceErrorList errors) {
		try {
			Ticket updated = inTransaction(s -> {
				// A ticket without an id is treated as not found instead of calling get() with
				// null.
				InterlockTicket dbo = ticket.getId() == null ? null : (InterlockTicket) s.get(InterlockTicket.class, ticket.getId());
				if (dbo == null) {
					return null;
				}
				// Overwrites all three fields, so a null in the given ticket clears the stored
				// value.
				copy(ticket, dbo);
				s.update(dbo);
				return toApi(dbo);
			});
			// A null result here only means not found; storage failures arrive as
			// HibernateException.
			if (updated == null) {
				errors.add(new EntityNotFoundError("ticket"));
			}
			return updated;
		} catch (HibernateException ex) {
			logger.error("Could not update ticket " + ticket.getId() + ": " + ex);
			errors.add(new InternalServerError("Could not update ticket.", "SFC_ERR_DB"));
			return null;
		}
	}

	/**
	 * The ticket schedule of an access point, object holder and transaction; null when there is
	 * none.
	 */
	public TicketSchedule findTicketSchedule(String apId, String ohId, String transId) {
		Criterion crit = Restrictions.and(Restrictions.eq("tsApId", apId),
				Restrictions.and(Restrictions.eq("tsOhId", ohId), Restrictions.eq("tsTransId", transId)));
		return findTicketSchedule(crit);
	}

	/**
	 * The ticket schedule of a job card; null when there is none.
	 */
	public TicketSchedule findTicketScheduleByJobcard(String jobCard) {
		return findTicketSchedule(Restrictions.eq("tsJobcard", jobCard));
	}

	private TicketSchedule findTicketSchedule(final Criterion crit) {
		return inSession(s -> {
			// More than one row may match. Ordering by tsId descending makes the newest win, and
			// setMaxResults(1) keeps uniqueResult from throwing on several rows.
			Object row = s.createCriteria(InterlockTicketSchedule.class).add(crit)
					.addOrder(Order.desc("tsId")).setMaxResults(1).uniqueResult();
			if (row == null) {
				return null;
			}
			InterlockTicketSchedule dbo = (InterlockTicketSchedule) row;
			TicketSchedule api = new TicketSchedule();
			api.setId(dbo.getTsId());
			api.setTicketId(dbo.getTicketId());
			api.setApId(dbo.getTsApId());
			api.setOhId(dbo.getTsOhId());
			api.setTransId(dbo.getTsTransId());
			api.setJobCard(dbo.getTsJobcard());
			if (dbo.getTicketId() != null) {
				// Loaded in the same session. A dangling ticketId leaves ticket unset instead of
				// failing.
				InterlockTicket ticket = (InterlockTicket) s.get(InterlockTicket.class, dbo.getTicketId());
				if (ticket != null) {
					api.setTicket(toApi(ticket));
				}
			}
			return api;
		});
	}

	/**
	 * Leaves the id alone, which is what keeps updates from moving a ticket to another id.
	 */
	private static void copy(Ticket api, InterlockTicket dbo) {
		dbo.setTicketSystemId(api.getSystemId());
		dbo.setTicketSubject(api.getSubject());
		dbo.setTicketDescription(api.getDescription());
	}

	private static Ticket toApi(InterlockTicket dbo) {
		Ticket api = new Ticket();
		api.setId(dbo.getTicketId());
		api.setSystemId(dbo.getTicketSystemId());
		api.setSubject(dbo.getTicketSubject());
		api.setDescription(dbo.getTicketDescription());
		return api;
	}
}
