/*
 * Exposes REST endpoints under /secure-lock that wrap lock workflows: listing a user's lock info
 * filtered by RF ids, accessing or activating a lock, and listing a user's maintenance schedules
 * and notifications. Each endpoint builds a new workflow from the injected session factory and
 * message service, calls it once, and turns its outcome into a result status through ResultUtils.
 * EntityNotFoundException maps to not found, InvalidOperationErrorException to not acceptable, and
 * any other GlamException to an internal error. The class keeps no per-request state; its fields
 * are only the injected collaborators.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.api.LockInfo;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;
import com.elranix.sog.logic.mq.LockLogicFeatureMessage;
import com.elranix.sog.logic.workflow.ActivationWorkflow;
import com.elranix.sog.logic.workflow.LockInfoRetrieval;
import com.elranix.sog.logic.workflow.MaintenanceWorkflow;
import com.elranix.sog.logic.workflow.NotificationWorkflow;
import com.elranix.sog.logic.workflow.SecureWorkflow;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/secure-lock")
public class ServiceSecureLock {

	private final static Logger logger = LogManager.getLogger(ServiceSecureLock.class);

	/**
	 * Hibernate session factory passed into every workflow the endpoints create.
	 */
	@InjectParam
	SessionFactory sessionFactory;
	
	@InjectParam
	IMessageService messageService;
	
	/**
	 * Only the secure, activation and notification workflows receive this mapper.
	 */
	@InjectParam
	private ObjectMapper jacksonObjectMapper;

	/**
     * Find lock info for a user, filtered by RF ids
     */
	@GET
    @Path("/find/by/rf/for/{userId}")
    @Produces(MediaType.APPLICATION_JSON)    
    public Result<PaginationList<LockInfo>> identifyLocks(@PathParam("userId") final String userId,
            @DefaultValue("100") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("rfIds") String rfIds) {

        // The result wraps the page before it is filled, so the error paths below still return
        // this page object.
        Result<PaginationList<LockInfo>> result = new Result<PaginationList<LockInfo>>();
        PaginationList<LockInfo> sites = new PaginationList<LockInfo>();
        result.setResult(sites);
        // The requested offset and limit are echoed unchanged, even when negative or past the end;
        // only the slice taken below is clamped.
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);
       
        LockInfoRetrieval workflowRetrieval = new LockInfoRetrieval(sessionFactory, messageService);
        try {
	        // The workflow returns the whole filtered list, so paging is done in memory here
	        // rather than in the query.
	        List<LockInfo> items = workflowRetrieval.findLockInfo(userId, rfIds);
	        
	        // Clamps the offset into [0, size] so subList cannot throw; with 5 items and offset 8,
	        // from is 5 and the page is empty.
	        int from = Math.min(Math.max(offset, 0), items.size());
	        // The long cast stops from + limit overflowing int when limit is near
	        // Integer.MAX_VALUE, and a negative limit counts as 0; with 5 items, from 2 and limit
	        // 100, to is 5 and the page holds items 2 to 4.
	        int to = (int) Math.min((long) from + Math.max(limit, 0), items.size());
	        sites.setList(items.subList(from, to));        
            // The total is the unpaged count, so clients can work out how many pages exist.
            sites.setTotRowCount(items.size());
	        
        } catch (EntityNotFoundException ex) {
        	// On not found, the page goes back without a list; only its offset and row count are
        	// set.
        	ResultUtils.not_found(result);
            return result;
        } catch (GlamException ex) {
        	ResultUtils.internal_error(result);
            return result;
        }
                
        ResultUtils.ok(result);
        return result;
    }
	
	/**
	 * Access lock - performs the requested action (default unlock)
	 */
	@RolesAllowed("GLAM_DAEMON")
    @GET
    @Path("/{lockId}/access")
    @Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<SiteTransaction, ServiceError> accessLock(
			@PathParam("lockId") final String lockId,
			@DefaultValue("") @QueryParam("keyholderId") final String keyholderId,
			@DefaultValue("") @QueryParam("keyId") final String keyId,
			@DefaultValue("unlock") @QueryParam("action") final String action) {

 		ServiceResult<SiteTransaction, ServiceError> result = new ServiceResult<SiteTransaction, ServiceError>();
		
		if (logger.isDebugEnabled())
			logger.debug("Requesting access to secure lock " + lockId);
		
		// The caller's id from SecurityUtils is handed to the workflow as lastChangedBy.
		String lastChangedBy = SecurityUtils.getUserId();
		SecureWorkflow flow = new SecureWorkflow(sessionFactory, messageService, jacksonObjectMapper);
		
		try {
			// An omitted keyholderId or keyId reaches the workflow as an empty string, and an
			// omitted action as unlock.
			SiteTransaction siteTransactions = flow.handleRequest(lastChangedBy, lockId, keyholderId, keyId, action);
			result.setResult(siteTransactions);
			ResultUtils.ok(result);
			
		} catch (EntityNotFoundException ex) {
			// The exception's own error is copied into the result, so the caller sees the specific
			// reason and not a generic one.
			result.setServiceResult(ex.getError());
        	ResultUtils.not_found(result);
            
        } catch (InvalidOperationErrorException ex) {
        	result.setServiceResult(ex.getError());
        	
        	ResultUtils.not_acceptable(result);
            // The result code is set only when the exception supplies one, and it is applied after
            // the not acceptable status.
            if (ex.getSfc() != null)
            	result.setServiceResultCode(ex.getSfc());
            
        } catch (GlamException ex) {
            // Any other workflow failure is reported with a fixed generic error and code instead
            // of the exception's detail.
            InternalServerError error = new InternalServerError("General exception", "SFC_GENERAL_ERROR");
            result.setServiceResult(error);
            
        	ResultUtils.internal_error(result);
            return result;
        }
		
		return result;
    }
	
	/**
	 * Activate a lock
	 */
	@RolesAllowed("GLAM_DAEMON")
    @PUT
    @Path("/{lockId}/activate")
    @Produces(MediaType.APPLICATION_JSON)
	public ServiceResult<SiteTransaction, ServiceError> activate(
			@PathParam("lockId") final String lockId,
			@DefaultValue("") @QueryParam("keyholderId") final String keyholderId,
			@DefaultValue("") @QueryParam("keyId") final String keyId,
			@DefaultValue("activate") @QueryParam("action") final String action) {

 		// Follows the same steps as accessLock, but runs ActivationWorkflow under PUT with a
 		// default action of activate.
 		ServiceResult<SiteTransaction, ServiceError> result = new ServiceResult<SiteTransaction, ServiceError>();
		
		if (logger.isDebugEnabled())
			logger.debug("Performing " + action + " on " + lockId);
		
		String lastChangedBy = SecurityUtils.getUserId();
		ActivationWorkflow flow = new ActivationWorkflow(sessionFactory, messageService, jacksonObjectMapper);
		
		try {
			SiteTransaction siteTransactions = flow.handleRequest(lastChangedBy, lockId, keyholderId, keyId, action);
			result.setResult(siteTransactions);
			ResultUtils.ok(result);
			
		} catch (EntityNotFoundException ex) {
			result.setServiceResult(ex.getError());
        	ResultUtils.not_found(result);
            
        } catch (InvalidOperationErrorException ex) {
        	result.setServiceResult(ex.getError());
        	
        	ResultUtils.not_acceptable(result);
            // As in accessLock, the result code from the exception is used only when it is
            // present.
            if (ex.getSfc() != null)
            	result.setServiceResultCode(ex.getSfc());
            else 
            	System.out.println("nonone");
            
        } catch (GlamException ex) {
            InternalServerError error = new InternalServerError("General exception", "SFC_GENERAL_ERROR");
            result.setServiceResult(error);
            
        	ResultUtils.internal_error(result);
            return result;
        }
		
		return result;
    }
	
	/**
	 * Fetch the maintenance schedules for the given user id.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@GET
    @Path("/maintenance/schedules/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<DLock>> findMaintenanceSchedules(@PathParam("userId") final String userId) {
		
		Result<List<DLock>> result = new Result<List<DLock>>();
		
        if (logger.isDebugEnabled())
            logger.debug("Checking for maintenance schedules for " + userId);
        
        MaintenanceWorkflow flow = new MaintenanceWorkflow(sessionFactory, messageService);
        List<DLock> schedules;
        
        try {
	        // Any GlamException of any kind yields an internal error, and the result then carries
	        // no schedule list.
	        schedules = flow.findSchedules(userId);
        } catch (GlamException ex) {
        	ResultUtils.internal_error(result);
            return result;
        }
        
        result.setResult(schedules);
        ResultUtils.ok(result);
        
		return result;
		
	}
	
	/**
	 * Find notification messages for the given user id.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@GET
    @Path("/notification/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<LockLogicFeatureMessage>> getUserNotifications(@PathParam("userId") final String userId) {

		Result<List<LockLogicFeatureMessage>> result = new Result<List<LockLogicFeatureMessage>>();
		
		if (logger.isDebugEnabled())
            logger.debug("Checking for notifications for " + userId);
        
        NotificationWorkflow flow = new	NotificationWorkflow(sessionFactory, messageService, jacksonObjectMapper);
        List<LockLogicFeatureMessage> notifications;
        
        try {
        	// Failure handling matches findMaintenanceSchedules: any GlamException returns an
        	// internal error with no notifications set.
        	notifications = flow.find(userId);
        } catch (GlamException ex) {
        	ResultUtils.internal_error(result);
            return result;
        }
        
        result.setResult(notifications);
        ResultUtils.ok(result);
		return result;
	}

}
