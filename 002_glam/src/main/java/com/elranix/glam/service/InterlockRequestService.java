/*
 * Serves the /request REST resource for access requests. It has a filtered, paginated listing and
 * a batch update that marks requests as processed. The listing builds three separate Criterion
 * objects (request fields, access point ids and user fields) and hands all three to RequestDao in
 * one paged query. It then copies each InterlockRequest field by field into an AccessRequest,
 * adding the nested user and the lock ids. Every handler makes its own DAO from the injected
 * SessionFactory.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.AccessLock;
import com.elranix.interlock.api.AccessRequest;
import com.elranix.interlock.api.User;
import com.elranix.interlock.dao.RequestDao;
import com.elranix.interlock.dbo.InterlockRequest;
import com.elranix.interlock.dbo.InterlockRequestAccessPoint;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/request")
public class InterlockRequestService {
	/**
	 * Warns when the start or end date filter cannot be parsed.
	 */
	private static final Logger logger = Logger.getLogger(InterlockRequestService.class);

	/**
	 * Injected from the Spring bean "sessionFactory" and handed to each new RequestDao.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	/**
	 * Lists access requests a page at a time, 25 rows from offset 0 by default. The offset and
	 * limit are echoed into the returned PaginationList.
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<AccessRequest>> all(
				@DefaultValue("25") @QueryParam("limit") int limit,
				@DefaultValue("0") @QueryParam("offset") int offset,
				@DefaultValue("name") @QueryParam("orderon") String orderOn,
				@DefaultValue("ASC")@QueryParam("orderby") String orderBy,
				@DefaultValue("") @QueryParam("reqState") String reqState,
				@DefaultValue("") @QueryParam("apIds") String apIds, 
				@DefaultValue("") @QueryParam("userIds") String userIds, 
				@DefaultValue("") @QueryParam("firstName") String firstName,
				@DefaultValue("") @QueryParam("reqMethod") String reqMethod,
				@DefaultValue("") @QueryParam("reqStartDate") String reqStartDate,
				@DefaultValue("") @QueryParam("reqEndDate") String reqEndDate,
				@DefaultValue("") @QueryParam("reqCustomerName") String reqCustomerName,
				@DefaultValue("") @QueryParam("reqAccessType") String reqAccessType){
		Result<PaginationList<AccessRequest>> result = new Result<PaginationList<AccessRequest>>();
		PaginationList<AccessRequest> list = new PaginationList<AccessRequest>();
		result.setResult(list);
		
		list.setQueryOffset(offset);
		list.setQueryRowCount(limit);

		// Dates arrive as integer strings. Empty or unparseable values leave the bound null.
		Integer start=null, end=null;
		try{
			// The parses share one try block, so a bad reqStartDate also leaves end null even when
			// reqEndDate is valid.
			start = (reqStartDate != null && !reqStartDate.isEmpty()) ? Integer.parseInt(reqStartDate) : null;
			end = (reqEndDate != null && !reqEndDate.isEmpty()) ? Integer.parseInt(reqEndDate):null;
		}catch(NumberFormatException ex){
			logger.warn("Could not parse start/end date request.");
		}

		RequestDao daoRequestDao = new RequestDao();
		daoRequestDao.setSessionFactory(sesionfactory);
		
		// Build Filter
		Criterion critRequest = daoRequestDao.buildRequestFilter(reqState, reqMethod, start, end, reqCustomerName, reqAccessType);
		Criterion critAccessPoint = daoRequestDao.buildRequestAccessPoint(apIds);
		Criterion critUser = daoRequestDao.buildRequestUser(userIds, firstName);
				
		// The request, access point and user criteria go to the DAO together. How they are
		// combined is decided inside findInterlockRequests.
		PageResult<InterlockRequest> daoResult = daoRequestDao.findInterlockRequests(offset, limit, critRequest, critAccessPoint, critUser);
		// The total count covers all matching rows, so the client can page through results beyond
		// this limit.
		list.setTotRowCount(daoResult.getCount());
		List<InterlockRequest> requests = daoResult.getList();
		if(requests != null){
			System.out.println("num erq: " + requests.size());
			for(InterlockRequest req:requests){
				AccessRequest ar = new AccessRequest();
				System.out.println("Number of access points: " + req.getAccessPoints().size());
				ar.setRequestId(req.getRequestId());
				ar.setUserId(req.getRequestUserId());
				// The nested User is only attached when the request has a linked user record;
				// otherwise only the bare user id is sent.
				if(req.getInterlockUser()!=null){
					User user = new User();
					user.setFirstName(req.getInterlockUser().getUserFirstname());
					user.setLastName(req.getInterlockUser().getUserLastname());
					user.setContactCell(req.getInterlockUser().getUserContactCell());
					user.setContactEmail(req.getInterlockUser().getUserContactEmail());
					ar.setUser(user);
				}			
				ar.setReqKeyBoxNo(req.getRequestKeyBox());
				ar.setReqKeyId(req.getRequestKeyId());
				// Dates are converted from milliseconds to whole seconds and cast to int; for
				// example, 5000 ms becomes 5. Start and end dates are read without a null check,
				// while created-on is checked first and may be sent as null.
				ar.setReqStartDate((int)(req.getRequestStartDate().getTime()/1000));
				ar.setReqEndDate((int)(req.getRequestEndDate().getTime()/1000));
				ar.setReqTicketRef(req.getRequestTicket());
				ar.setReqMethod(req.getRequestMethod());
				ar.setReqCreatedOn(req.getRequestCreatedOn()==null ? null : (int) (req.getRequestCreatedOn().getTime()/1000));
				ar.setReqCustomerName(req.getRequestCustomerName());
				ar.setReqAccessType(req.getRequestAccessType());
				
				// Each linked access point becomes an AccessLock that carries only its id.
				for(InterlockRequestAccessPoint ap : req.getAccessPoints()){
					AccessLock al = new AccessLock();
					al.setReqLockId(ap.getApId());
					ar.getLocks().add(al);
				}

				list.getList().add(ar);
			}
		}
		
		// Marked ok even when the page is empty or the DAO returned no list.
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * Marks a batch of requests as processed. The DAO returns the ones it updated and adds a
	 * failure entry to errors for each one it could not update. The reply is not_acceptable only
	 * when none succeeded and errors exist; a partial success returns ok with the errors included.
	 */
	@PUT
	@Path("/state/processed")
	@Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<List<AccessRequest>,ServiceErrorList> requestStateProcessed(List<AccessRequest> requests){
		ServiceResult<List<AccessRequest>,ServiceErrorList> result = new ServiceResult<List<AccessRequest>, ServiceErrorList>();

		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		RequestDao daoRequestDao = new RequestDao();
		daoRequestDao.setSessionFactory(sesionfactory);
		
		List<AccessRequest> successful = daoRequestDao.updateRequestState(requests, errors);
		result.setResult(successful);
		
		if(successful.isEmpty() && !errors.isEmpty()) 
			ResultUtils.not_acceptable(result);
		else 
			ResultUtils.ok(result);  
		
		return result;
	}

}
