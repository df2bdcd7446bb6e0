/*
 * Serves the /reqsched REST resource, which lists, adds, updates and deletes request schedules and
 * wraps every reply in a Result or ServiceResult whose status is set through ResultUtils. Each
 * handler creates its own DaoRequestSchedule and gives it the injected SessionFactory before any
 * DAO call, so no DAO state is shared between requests. The list handler turns query parameters
 * into a Hibernate Criterion, fetches one page of records and converts each one to the API
 * RequestSchedule type. The write handlers pass the request body to the DAO and pick the status
 * from what it returns.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.RequestSchedule;
import com.elranix.interlock.dao.DaoRequestSchedule;
import com.elranix.interlock.dao.converter.RequestScheduleConverter;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.ws.rs.DELETE;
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
@Path("/reqsched")
public class InterlockRequestSchedule {
	/**
	 * Used only to warn when the start or end filter cannot be parsed.
	 */
	private static final Logger logger = Logger.getLogger(InterlockRequestSchedule.class);

	/**
	 * Injected by Jersey from the Spring bean named "sessionFactory"; every handler passes it to a
	 * new DAO.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	/**
	 * Returns one page of schedules, 25 rows from offset 0 by default. The requested offset and
	 * limit are echoed into the PaginationList so the client can see which window it got.
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<RequestSchedule>> all(
			@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("name") @QueryParam("orderon") String orderOn,
			@DefaultValue("ASC")@QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("reqState") String reqState,
			@DefaultValue("") @QueryParam("start") String transStart,
			@DefaultValue("") @QueryParam("end") String transEnd,
			@DefaultValue("") @QueryParam("ids") String ids, 
			@DefaultValue("") @QueryParam("userIds") String userIds, 
			@DefaultValue("") @QueryParam("firstName") String firstName){
		Result<PaginationList<RequestSchedule>> result = new Result<PaginationList<RequestSchedule>>();
		PaginationList<RequestSchedule> list = new PaginationList<RequestSchedule>();
		result.setResult(list);
		
		list.setQueryOffset(offset);
		list.setQueryRowCount(limit);

		// startTime and endTime stay null when their parameter is empty or cannot be parsed, and
		// null is what reaches the filter builder.
		Integer time, startTime=null, endTime=null;
		try{
			// Both values are parsed inside one try block, so a bad start skips parsing end:
			// start=abc, end=50 leaves both null, while start=10, end=abc keeps startTime=10 and
			// endTime=null.
			startTime = (transStart!=null && !transStart.isEmpty()) ?  Integer.parseInt(transStart):null;
			endTime =   (transEnd != null && !transEnd.isEmpty()) ?  Integer.parseInt(transEnd):null;
		}catch(NumberFormatException ex){
			logger.warn("Could not parse transaction date filter.");
		}

		// A fresh DAO per call; it must receive the session factory before the filter is built or
		// any query runs.
		DaoRequestSchedule daoRequestDao = new DaoRequestSchedule();
		daoRequestDao.setSessionFactory(sesionfactory);

		// Build Filter
		Criterion critRequest = daoRequestDao.buildRequestSchedule(ids, startTime, endTime);

		// The two trailing nulls fill the DAO's other criterion slots, so only the schedule filter
		// limits the query.
		PageResult<com.elranix.interlock.dbo.InterlockRequestSchedule> daoResult = daoRequestDao.findRequestSchedules(offset, limit, critRequest, null, null);
		// The total row count comes from the DAO and describes the whole filtered set, not just
		// this page.
		list.setTotRowCount(daoResult.getCount());
		List<com.elranix.interlock.dbo.InterlockRequestSchedule> requests = daoResult.getList();
		// A null list from the DAO leaves the page empty, and the reply is still marked ok.
		if(requests != null){
			for(com.elranix.interlock.dbo.InterlockRequestSchedule req:requests){
				// RequestScheduleConverter.toAPI maps each database entity to the REST type in the
				// order the DAO returned them.
				RequestSchedule reqSched= RequestScheduleConverter.toAPI(req);
				list.getList().add(reqSched);
			}
		}
		
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * Adds a batch of schedules. The DAO returns the ones it accepted and records the failures in
	 * errors. The reply is not_acceptable only when nothing was accepted and at least one error
	 * exists. For example, three submitted, one saved and two rejected gives ok, with both errors
	 * attached.
	 */
	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<RequestSchedule>,ServiceErrorList> requestStateProcessed(List<RequestSchedule> requests){
		ServiceResult<List<RequestSchedule>,ServiceErrorList> result = new ServiceResult<List<RequestSchedule>, ServiceErrorList>();

		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoRequestSchedule daoRequestDao = new DaoRequestSchedule();
		daoRequestDao.setSessionFactory(sesionfactory);
		
		List<RequestSchedule> successful = daoRequestDao.addScheduleRequest(requests, errors);
		result.setResult(successful);
		
		if(successful.isEmpty() && !errors.isEmpty()) 
			ResultUtils.not_acceptable(result);
		else 
			ResultUtils.ok(result);  
		
		return result;
	}
	/**
	 * On success the submitted body is echoed back as the result. On failure the result stays
	 * unset and the status is not_acceptable.
	 */
	@PUT
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<RequestSchedule,ServiceErrorList> updateHandled(RequestSchedule request){
		ServiceResult<RequestSchedule,ServiceErrorList> result = new ServiceResult<RequestSchedule, ServiceErrorList>();

		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoRequestSchedule daoRequestDao = new DaoRequestSchedule();
		daoRequestDao.setSessionFactory(sesionfactory);

		boolean success = daoRequestDao.updateHandled(request);
		if(!success) 
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(request);			
		}
		return result;
	}
	
	/**
	 * A non-numeric id answers not_acceptable with no result, and the DAO is never called.
	 */
	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<RequestSchedule> delete(@PathParam("id") String id){
		Result<RequestSchedule> result = new Result<RequestSchedule>();
		DaoRequestSchedule daoRequestDao = new DaoRequestSchedule();
		daoRequestDao.setSessionFactory(sesionfactory);
		int intId = 0;
		try{
			intId = Integer.parseInt(id);
			// The DAO returns the removed schedule as an API object, and the handler passes it
			// back unchanged.
			RequestSchedule oldSched = daoRequestDao.deleteRequestSchedule(intId);
			result.setResult(oldSched);
			ResultUtils.ok(result);
		}catch(NumberFormatException ex){
			ResultUtils.not_acceptable(result);
		}

		return result;
	}

}
