/*
 * Exposes GenericReason records under /reason through role-restricted list, create, update and
 * delete calls. Each method builds a fresh DaoGenericReason from the injected session factory and
 * the user id from SecurityUtils. Each wraps the outcome in a Result or ServiceResult whose
 * ServiceErrorList is attached before the DAO call. The status is set through ResultUtils from
 * exceptions, the error list or both, depending on the method.
 */
package com.elranix.sog.logic.service;

import com.elranix.sog.logic.api.GenericReason;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.dao.DaoGenericReason;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/reason")
public class ControllerReason {
  
	private static final Logger logger = LoggerFactory.getLogger(ControllerReason.class);
	  
	@InjectParam
	SessionFactory sessionFactory;
	
	@Context
    SecurityContext security;
	
	/**
	 * With no query parameters, this asks for 25 rows from offset 0, ordered on description, with
	 * the deleted filter "false" and empty id, text and type filters.
	 */
	@RolesAllowed({"GLAM_ADMIN","GLAM_NOC", "GLAM_SUPERVISOR","GLAM_CASH_MANAGEMENT","GLAM_USER_ADMIN","GLAM_SITE_REQUESTER","GLAM_SITE_APPROVER"})
	@GET
	@Path("/")
    @Produces({MediaType.APPLICATION_JSON})
	public Result<PaginationList<GenericReason>> all(
			@DefaultValue("25") @QueryParam("limit") int limit, // numero di righe
			@DefaultValue("0") @QueryParam("offset") int offset, // offset
			@DefaultValue("description") @QueryParam("orderon") String orderOn,
			@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
			@DefaultValue("false") @QueryParam("deleted") String deleted,
			@DefaultValue("") @QueryParam("reasonId") String reasonId,
			@DefaultValue("") @QueryParam("text") String reasonText,
			@DefaultValue("") @QueryParam("reasonType") String reasonType
			){
		
		Result<PaginationList<GenericReason>> result = new Result<PaginationList<GenericReason>>();
		PaginationList<GenericReason> reasons = new PaginationList<GenericReason>();
		result.setResult(reasons);
		
		// The requested window is recorded on the page before querying, so it is reported even
		// when every attempt fails.
		reasons.setQueryOffset(offset);
		reasons.setQueryRowCount(limit);

		DaoGenericReason daoGenReason = new DaoGenericReason(sessionFactory,SecurityUtils.getUserId());
		// The filter is built once and reused by every retry.
		Criterion filterReason = daoGenReason.buildFilterReason(deleted, reasonId, reasonText, reasonType);

		int retry = 3;
		int retryTimeout = 100;
		boolean failed = false;
		
		// The post-decrement compares before decrementing, so the values 3, 2 and 1 pass and at
		// most three attempts run.
		while(retry-- > 0) {
			try {
		     CenterResult<GenericReason> serviceResult = daoGenReason.getAll(limit, offset, orderOn, filterReason);
			 reasons.setList(serviceResult.getList());
			 reasons.setTotRowCount(serviceResult.getCount());
			 // Clearing failed means a success after earlier failures still yields ok. Setting
			 // retry to 0 makes the next loop check false, so no further attempt runs.
			 failed = false;
	                retry = 0;
            } catch (HibernateException ex) {
                failed = true;
                try {
                    // Sleeps 100, 200 and then 400 ms after the first, second and third failure,
                    // because the timeout doubles on the line below.
                    Thread.currentThread().sleep(retryTimeout);
                } catch (InterruptedException ex1) {
                    // An interrupt is only logged; the loop carries on.
                    logger.error("Interrupted while retrying retrieval of transaction requests");
                }
                retryTimeout *= 2;
                // The list is reset after every failure, so if all attempts fail the caller gets
                // an empty page with total 0 and an internal error status.
                reasons.setList(new ArrayList<GenericReason>());
                reasons.setTotRowCount(0);
            }
		}	
		// failed reflects only the last attempt made.
		if (failed)
			ResultUtils.internal_error(result);
		else
			ResultUtils.ok(result);	
		return result;
	}
	
	@RolesAllowed({"GLAM_SUPERVISOR","GLAM_ADMIN","GLAM_SITE_REQUESTER"})
	@POST
	@Path("/")
    @Produces({MediaType.APPLICATION_JSON})
	public ServiceResult<GenericReason,ServiceErrorList> create(GenericReason reason) {
		String ReturnMessage = "Added reason.";
		ServiceResult<GenericReason, ServiceErrorList> result = new ServiceResult<GenericReason, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);

		DaoGenericReason daoGenReason = new DaoGenericReason(sessionFactory,SecurityUtils.getUserId());
		try{
			daoGenReason.create(reason,errors);
			// The returned entity is the same object the caller sent, after the DAO has handled
			// it.
			result.setResult(reason);
			result.setResultMessage(ReturnMessage);
		    ResultUtils.ok(result);
		}
		catch(GlamException e){
			ResultUtils.not_acceptable(result);
		}
		
		return result;
	}
	
	@RolesAllowed({"GLAM_SUPERVISOR","GLAM_ADMIN","GLAM_NOC","GLAM_SITE_REQUESTER"})
	@PUT
	@Path("/")
    @Produces({MediaType.APPLICATION_JSON})
	public ServiceResult<GenericReason,ServiceErrorList> update(GenericReason reason) {
		
		if(logger.isDebugEnabled())
			logger.debug("Update request received...");

		ServiceResult<GenericReason, ServiceErrorList> result = new ServiceResult<GenericReason, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);

		DaoGenericReason daoGenReason = new DaoGenericReason(sessionFactory,SecurityUtils.getUserId());
		
		try {
			// Two failures lead to the same not-acceptable status: the DAO filling the error list,
			// or the DAO throwing GlamException. The reason is returned only when neither happens.
			daoGenReason.update(reason,errors);
			if(errors.isEmpty())
			{
				result.setResult(reason);
				ResultUtils.ok(result);
			}
			else
				ResultUtils.not_acceptable(result);
				
		} catch(GlamException e) 
		{
			ResultUtils.not_acceptable(result);
		
		}
		
		return result;
	}

	@RolesAllowed({"GLAM_SUPERVISOR","GLAM_ADMIN"})
	@DELETE
	@Path("/{reasonId}")
    @Produces({MediaType.APPLICATION_JSON})
	public ServiceResult<GenericReason,ServiceErrorList> delete(@PathParam("reasonId") Integer reasonId) {
		
		if(logger.isDebugEnabled())
			logger.debug("delete request received...");

		ServiceResult<GenericReason, ServiceErrorList> result = new ServiceResult<GenericReason, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);

		DaoGenericReason daoGenReason = new DaoGenericReason(sessionFactory,SecurityUtils.getUserId());
		
		try {
		    // Any exception here yields an internal error and returns at once, skipping the
		    // error-list check below.
		    GenericReason reason = daoGenReason.delete(reasonId, errors);
			result.setResult(reason);
		} catch(Exception ex) {
			logger.error("Could not create request reason " + ex);
			ResultUtils.internal_error(result);
			return result;
		}
		
		// If the DAO reports errors without throwing, the reason it returned stays in the result,
		// but the status is not acceptable.
		if(!errors.isEmpty())
		   ResultUtils.not_acceptable(result);
		else
		   ResultUtils.ok(result);
		
		return result;
	}	
}
