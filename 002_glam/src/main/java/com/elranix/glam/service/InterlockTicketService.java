/*
 * Serves the /ticket REST resource. It lists tickets, looks them up by id, system id or schedule
 * keys, adds and updates them, and runs a request/confirm exchange limited to the GLAM_DAEMON
 * role. The ticket CRUD and schedule lookups go through DaoInterlockTicket, while the
 * request/confirm pair uses DaoWebsocketTicket. Every handler builds its DAO from the injected
 * SessionFactory, either through setSessionFactory or through the constructor. Failures appear as
 * not_acceptable when parsing or validation fails, bad_request when a confirmation is refused, and
 * internal_error when a GlamException is caught.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.TicketResponse;
import com.elranix.glam.dao.DaoWebsocketTicket;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.Ticket;
import com.elranix.interlock.api.TicketSchedule;
import com.elranix.interlock.dao.DaoInterlockTicket;
import com.elranix.interlock.dbo.InterlockTicket;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/ticket")
public class InterlockTicketService {
	/**
	 * Records id parse failures and, at debug level, ticket confirmations.
	 */
	private static final Logger logger = Logger.getLogger(InterlockRequestService.class);

	/**
	 * Injected from the Spring bean "sessionFactory" and passed to every DAO this class creates.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	/**
	 * Lists tickets a page at a time, 25 rows from offset 0 by default. The filter is built from
	 * ticketIds, and the DAO's two other criterion slots receive null.
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<Ticket>> all(
				@DefaultValue("25") @QueryParam("limit") int limit,
				@DefaultValue("0") @QueryParam("offset") int offset,
				@DefaultValue("name") @QueryParam("orderon") String orderOn,
				@DefaultValue("ASC")@QueryParam("orderby") String orderBy,
				@DefaultValue("") @QueryParam("reqState") String reqState,
				@DefaultValue("") @QueryParam("ticketIds") String ticketIds, 
				@DefaultValue("") @QueryParam("userIds") String userIds, 
				@DefaultValue("") @QueryParam("firstName") String firstName){
		Result<PaginationList<Ticket>> result = new Result<PaginationList<Ticket>>();
		PaginationList<Ticket> list = new PaginationList<Ticket>();
		result.setResult(list);
		
		list.setQueryOffset(offset);
		list.setQueryRowCount(limit);

		DaoInterlockTicket daoTicket = new DaoInterlockTicket();
		daoTicket.setSessionFactory(sesionfactory);
		
		// Build Filter
		Criterion critTicket = daoTicket.buildTicketFilter(ticketIds);
		
		PageResult<InterlockTicket> daoResult = daoTicket.findInterlockTickets(offset, limit, critTicket, null, null);
		// The total count covers every matching ticket, not only the ones in this page.
		list.setTotRowCount(daoResult.getCount());
		List<InterlockTicket> tickets = daoResult.getList();
		if(tickets != null){
			System.out.println("num erq: " + tickets.size());
			for(InterlockTicket interlockTicket:tickets){
				// Only id, subject and description are copied to the API Ticket; other entity
				// fields are not sent.
				Ticket t = new Ticket();
				t.setId(interlockTicket.getTicketId());
				t.setSubject(interlockTicket.getTicketSubject());
				t.setDescription(interlockTicket.getTicketDescription());
				
				list.getList().add(t);
			}
		}
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * The id must be an integer string. Anything else is logged and answered not_acceptable with
	 * no result, before any DAO is created.
	 */
	@GET
	@Path("/{ticketId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<Ticket> getTicketById(@PathParam("ticketId") String ticketId){
		Result<Ticket> result = new Result<Ticket>();
		try{
			int intTicketId = Integer.parseInt(ticketId);
			DaoInterlockTicket daoTicket  = new DaoInterlockTicket(sesionfactory);
			Ticket ticket = daoTicket.findInterlockTicketId(intTicketId);
			result.setResult(ticket);
			ResultUtils.ok(result);
		}catch(NumberFormatException ex){
			logger.error("Could not parse ticket id.");
			ResultUtils.not_acceptable(result);
		}
		return result;
	}
	/**
	 * The system id is passed to the DAO as a raw string. The reply is ok even if no ticket
	 * matches and the result is null.
	 */
	@GET
	@Path("/system/id/{systemId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<Ticket> getTicketBySystemId(@PathParam("systemId") String systemId){
		Result<Ticket> result = new Result<Ticket>();
		DaoInterlockTicket daoTicket  = new DaoInterlockTicket(sesionfactory);
		Ticket ticket = daoTicket.findInterlockTicketBySystemId(systemId);
		result.setResult(ticket);
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * Adds a ticket. The reply is not_acceptable only when the DAO returned null and recorded at
	 * least one error; a null result with an empty error list still counts as ok.
	 */
	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<Ticket,ServiceErrorList> addTicket(Ticket ticket){
		ServiceResult<Ticket,ServiceErrorList> result = new ServiceResult<Ticket, ServiceErrorList>();

		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoInterlockTicket daoTicket = new DaoInterlockTicket(sesionfactory);
		Ticket addResult = daoTicket.addInterlockTicket(ticket, errors);
		result.setResult(addResult);
		
		if(addResult == null && !errors.isEmpty()) 
			ResultUtils.not_acceptable(result);
		else 
			ResultUtils.ok(result);  
		
		return result;
	}
	
	/**
	 * Overloads the system-id lookup name but serves a different route. The three path segments go
	 * to findTicketSchedule as strings, in the order apId, ohId, transId.
	 */
	@GET
	@Path("/schedule/{apId}/{ohId}/{transId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<TicketSchedule> getTicketBySystemId(@PathParam("apId") String apId, @PathParam("ohId") String ohId, @PathParam("transId") String transId){
		Result<TicketSchedule> result = new Result<TicketSchedule>();
		DaoInterlockTicket daoTicket  = new DaoInterlockTicket(sesionfactory);
		TicketSchedule ticketSchedule = daoTicket.findTicketSchedule(apId, ohId, transId);
		result.setResult(ticketSchedule);
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * With no jobCard parameter, an empty string is passed to the lookup. The reply is ok whatever
	 * it returns.
	 */
	@GET
	@Path("/schedule/by/jobcard")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<TicketSchedule> getTicketBySystemJobcard(@DefaultValue("") @QueryParam("jobCard") String jobCard){
		Result<TicketSchedule> result = new Result<TicketSchedule>();
		DaoInterlockTicket daoTicket  = new DaoInterlockTicket(sesionfactory);
		TicketSchedule ticketSchedule = daoTicket.findTicketScheduleByJobcard(jobCard);
		result.setResult(ticketSchedule);
		ResultUtils.ok(result);
		return result;
	}


	/**
	 * Uses the same status rule as addTicket: not_acceptable only for a null result together with
	 * recorded errors.
	 */
	@PUT
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<Ticket,ServiceErrorList> updateTicket(Ticket ticket){
		ServiceResult<Ticket,ServiceErrorList> result = new ServiceResult<Ticket, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoInterlockTicket daoTicket = new DaoInterlockTicket(sesionfactory);
		Ticket updateResult = daoTicket.updateInterlockTicket(ticket, errors);
		result.setResult(updateResult);
		
		if(updateResult == null && !errors.isEmpty()) 
			ResultUtils.not_acceptable(result);
		else 
			ResultUtils.ok(result);  
		
		return result;
	}
	

	/**
	 * Restricted to the GLAM_DAEMON role. It asks DaoWebsocketTicket for a ticket for the given
	 * user, passing the fixed value 300L. If a GlamException is thrown, the reply is
	 * internal_error and the result stays unset.
	 */
	@RolesAllowed({"GLAM_DAEMON"})
	@PUT
	@Path("/{userId}")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	public Result<TicketResponse> requestTicket(@PathParam("userId") String userId) {
		Result<TicketResponse> result = new Result<>();

		DaoWebsocketTicket daoTicket = new DaoWebsocketTicket(sesionfactory);
		try {
			TicketResponse ticket = daoTicket.requestTicket(userId, 300L);
			result.setResult(ticket);
			ResultUtils.ok(result);
		} catch (GlamException ex) {
			ResultUtils.internal_error(result);
		}
		return result;
	}

	@RolesAllowed({"GLAM_DAEMON"})
	@PUT
	@Path("/confirm/{ticketId}")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	public Result<Boolean> confirmTicket(@PathParam("ticketId")String ticketId) {
		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug( "Confirm ticket " + ticketId );
		}
		Result<Boolean> result = new Result<>();

		DaoWebsocketTicket daoTicket = new DaoWebsocketTicket(sesionfactory);
		try {
			// The Boolean is stored in the result either way: true gives ok, false gives
			// bad_request, and a GlamException gives internal_error with no result.
			Boolean confirmed = daoTicket.confirmTicket(ticketId);
			result.setResult(confirmed);
			if (confirmed) {
				ResultUtils.ok(result);
			} else {
				ResultUtils.bad_request(result);
			}

		} catch (GlamException ex) {
			ResultUtils.internal_error(result);
		}

		return result;
	}
}
