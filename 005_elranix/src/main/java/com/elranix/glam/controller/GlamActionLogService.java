/*
 * Serves JSON REST endpoints over action log records: a paged and filtered listing, a count of
 * logs after a given time, and acknowledgement of a batch of logs. Each handler creates a result
 * object and delegates the work to the injected ActionLogDao. It then sets the outcome status
 * through ResultUtils, and a HibernateException becomes an internal error. The listing builds its
 * criteria once and passes the same objects to both the count query and the page query, so the
 * total and the page describe the same filtered set.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.converter.ConverterActionable;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/actionlog")
public class GlamActionLogService {

	private final static Logger logger = LogManager.getLogger(GlamActionLogService.class);
	
	/**
	 * Jersey fills this DAO; it is the only state the handlers share besides the logger.
	 */
	@InjectParam
	ActionLogDao daoActionLog;

	
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<ActionableLog>> all(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("timeActionLogged") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("start") String start,
		@DefaultValue("") @QueryParam("end") String end,
		@DefaultValue("") @QueryParam("type") String type,
		@DefaultValue("") @QueryParam("state") String state,
		@DefaultValue("") @QueryParam("keyBoxNo") String keyBoxNo,
		@DefaultValue("") @QueryParam("objHolderFullName") String objHolderFullName,
		@DefaultValue("") @QueryParam("firstName") String firstName,
		@DefaultValue("") @QueryParam("lastName") String lastName,
		@DefaultValue("") @QueryParam("lockDescription") String lockDescription,
		@DefaultValue("") @QueryParam("usrId") String usrId,
		@DefaultValue("") @QueryParam("accessObjId") String accessObjId,
		@DefaultValue("") @QueryParam("accessPointId") String accessPointId,
		@DefaultValue("") @QueryParam("eventId") String eventId) {
		Result<PaginationList<ActionableLog>> result = new Result<PaginationList<ActionableLog>>();
				
		PaginationList<ActionableLog> domainResult = new PaginationList<ActionableLog>();
		
		result.setResult(domainResult);
		
		// The requested window is echoed back in the page, so with the defaults the client sees
		// offset 0 and 25 rows.
		domainResult.setQueryOffset(offset);
		domainResult.setQueryRowCount(limit);
		
		// type feeds both this filter and the action-type/state filter below, so it narrows the
		// query in two places.
		Criterion defaultFilter = daoActionLog.buildFilter(start, end, usrId, accessPointId, accessObjId, type);
		Criterion accessObjFilter = daoActionLog.buildAccessObjFilter(keyBoxNo);
		Criterion accessPointfilter = daoActionLog.buildAccessPointFilter(lockDescription);
		Criterion keyHolderFilter = daoActionLog.buildKeyholderFilter(firstName, lastName);
		
		Criterion actionTypeFilter = daoActionLog.buildActionTypeStateFilter(type, state);
		
		try {
			// The trailing null fills the last criterion slot, which the listing call also leaves
			// empty, so the total matches what the paging walks over.
			int count = daoActionLog.getCount(defaultFilter, accessPointfilter, accessObjFilter, keyHolderFilter, actionTypeFilter, null);
			
			if (logger.isDebugEnabled())
				logger.debug("Number of action logs: " + count);
			
			domainResult.setTotRowCount(count);
			
			// Rows come back sorted on orderOn in orderBy direction, descending on
			// timeActionLogged by default. The slot marked keyboxFilter is passed as null.
			List<GlamActionable> actionlogs = daoActionLog.getList(limit, offset, orderOn, orderBy, defaultFilter, accessPointfilter, accessObjFilter, null/*keyboxFilter*/, keyHolderFilter, actionTypeFilter, null, false);
			
			ConverterActionable conv = new ConverterActionable();
			
			// A null list leaves the page empty, while the total set above still stands.
			if (actionlogs != null) {
				for (GlamActionable actionLog : actionlogs) {
					domainResult.getList().add(conv.toAPIInstance(actionLog));
				}
			}
		
			ResultUtils.ok(result);
		} catch (HibernateException ex) {
			result.setResultMessage(ex.getMessage());
			ResultUtils.internal_error(result);
		}
						
		return result;
	}
	
	@GET
    @Path("/count")
    @Produces(MediaType.APPLICATION_JSON)
	public Result<Integer> getCount(
		@DefaultValue("") @QueryParam("time") String time) {
		
		Result<Integer> result = new Result<Integer>();
		result.setResult(0);
		
		// A missing parameter arrives here as the empty default, so the reply is invalid_request
		// with result 0.
		if (time == null || time.isEmpty()) {
			ResultUtils.invalid_request(result);
			return result;
		}
		
		try {
			int intTime = 0;
			// The inner catch handles a bad number, and the outer one handles DAO failures. For
			// example, "12a" gives not_acceptable and leaves the result at 0.
			try{ 
				intTime = Integer.parseInt(time);
				
				int count = 0;
				
				count = daoActionLog.countActionLogsAfter(intTime);
				
				result.setResult(count);
				ResultUtils.ok(result);
			} catch (NumberFormatException ex) {
				logger.warn("Could not parse specified time: " + time);
				ResultUtils.not_acceptable(result);
			}
			
		} catch (HibernateException ex) {
			result.setResultMessage(ex.getMessage());
			ResultUtils.internal_error(result);
		}
		
		return result;
	}


	
	@RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
	@PUT
	@Path("/acknowledge")
	@Produces({MediaType.APPLICATION_JSON})
	@Consumes({MediaType.APPLICATION_JSON})
	public ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> acknowledge(List<ActionableLog> acklogs) throws IOException {
		ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> result =	new ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>>();
		
		if (acklogs != null) {
			try {
				// The DAO's result object replaces the one built above, and the acknowledging user
				// comes from the current security context.
				result = daoActionLog.acknowledge(acklogs, SecurityUtils.getUserId());

				// An empty result list means nothing was acknowledged, which is reported as
				// not_acceptable.
				if (result.getResult().isEmpty()) {
					ResultUtils.not_acceptable(result);
				} else {
					ResultUtils.ok(result);
				}

			} catch (HibernateException ex) {
				logger.error("Could not acknowledge action logs. " + ex);
				// If the DAO threw, the assignment above never happened, so the freshly built
				// empty result is returned with the error status.
				ResultUtils.internal_error(result);
			}
		} else {
			// A request with no body is rejected outright.
			ResultUtils.bad_request(result);
		}
		
		return result;
	}

}
