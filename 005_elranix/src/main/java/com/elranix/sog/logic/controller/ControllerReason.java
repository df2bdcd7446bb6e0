/*
 * Exposes generic reasons over REST: a paged, filtered listing, plus create, update and delete,
 * each limited to its own set of roles. Every handler builds a new reason DAO from the injected
 * session factory, lets it do the database work, and wraps the outcome in a result whose status is
 * set through the result helpers. Create, update and delete pass the DAO an error list to fill: an
 * empty list means ok, and anything in it means not acceptable. The listing retries failed reads
 * with a growing pause, and delete also maps any thrown exception to an internal error.
 */
package com.elranix.sog.logic.controller;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.GenericReason;
import com.elranix.sog.logic.dao.DaoGenericReason;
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
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Controller;

/**
 * Public REST interface for supporting access to Generic Reasons
 * E.g. Reasons for requesting/declining access, etc..
 */
@Controller
@Path("/reason")
public class ControllerReason {

    /**
     * Handle to log4j logger
     */
    private static final Logger   logger = Logger.getLogger(ControllerReason.class);

    /**
     * Injected hibernate session factory
     */
    @InjectParam
    SessionFactory                      sessionFactory;
    
    /**
     * Injected per request by the framework; update and delete get the user id through the
     * security utilities instead.
     */
    @Context
    SecurityContext                     security;

    /**
     * Retrieve all generic reasons
     * @param limit
     * @param offset
     * @param orderOn
     * @param orderBy
     * @param deleted
     * @param reasonId
     * @param reasonText
     * @param reasonType
     * @return 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_REQUESTER", "GLAM_SITE_APPROVER" })
    @GET
    @Path("/")
    @Produces({ "application/json" })
    public Result<PaginationList<GenericReason>> all(  @DefaultValue("25")          @QueryParam("limit")        int limit,
                                            @DefaultValue("0")           @QueryParam("offset")       int offset,
                                            @DefaultValue("description")        @QueryParam("orderon")          String orderOn,
                                            @DefaultValue("DESC")                 @QueryParam("orderby")       String orderBy,
                                            @DefaultValue("false")               @QueryParam("deleted")       String deleted,
                                            @DefaultValue("")                    @QueryParam("reasonId")      String reasonId,
                                            @DefaultValue("")                    @QueryParam("text")         String reasonText,
                                            @DefaultValue("")                    @QueryParam("reasonType")   String reasonType
            )             
    {
        // The page echoes the requested offset and limit before any read, so they come back even
        // when every attempt fails.
        Result<PaginationList<GenericReason>>   result                  = new Result<>();
        PaginationList<GenericReason>             reasons      = new PaginationList<GenericReason>();
        result.setResult(reasons);
        reasons.setQueryOffset(offset);
        reasons.setQueryRowCount(limit);

        DaoGenericReason          daoGenReason    = new DaoGenericReason(sessionFactory);
        // The filter is built once from the query strings and reused on every retry.
        Criterion               filterReason    = daoGenReason.buildFilterReason(deleted, reasonId, reasonText, reasonType);

        // Read in data up to offset/limit boundaries, retrying with increasing delay on failure
        int retry             = 3;
        int retryTimeout      = 100;
        boolean failed        = false;
        // The post-decrement gives at most three attempts, because the test sees 3, 2 and 1.
        while (retry-- > 0) {
            try {
                // Get count and list
                CenterResult<GenericReason> serviceResult = daoGenReason.getAll(limit, offset, orderOn,  filterReason);
                reasons.setList(serviceResult.getList());
                reasons.setTotRowCount(serviceResult.getCount());

                failed = false;
                // Setting retry to 0 ends the loop after a success, since the next test sees 0.
                retry = 0;
            } catch (HibernateException ex) {
                // The pause doubles per failure: 100 ms, then 200 ms, then 400 ms. It also runs
                // after the last failure, before the loop ends.
                try { Thread.currentThread().sleep(retryTimeout); } catch( InterruptedException exSleep) { logger.error("Interrupted while retrying retrieval of transaction requests");}
                retryTimeout    = (retryTimeout * 2);

                // After a failure the page is reset to an empty list and a zero count, and a
                // request whose attempts all fail is reported as an internal error.
                logger.error("Could not retrieve reasons " + ex);
                // The flag reflects only the last attempt, so a failure followed by a success ends
                // as ok with the fetched page.
                failed = true;
                reasons.setList(new ArrayList<GenericReason> ());
                reasons.setTotRowCount(0);
            }
        }
        if (failed) {
            // Sets the status only; the caller receives the emptied page and zero count set in the
            // catch block.
            ResultUtils.internal_error(result);
        } else {
            ResultUtils.ok(result);
        }

        return result;
    }
    
    /**
     * Create generic reason
     * @param reason
     * @return 
     */
    @RolesAllowed({ "GLAM_SUPERVISOR", "GLAM_ADMIN", "GLAM_SITE_REQUESTER" })
    @POST
    @Path("/")
    @Produces({ "application/json" })
    public ServiceResult<GenericReason, ServiceErrorList> create(GenericReason reason) {
        // The reply is ok with this message when the DAO gathered no errors; otherwise the status
        // is not acceptable and the errors are returned in the service result.
        String ReturnMessage="Added reason.";
        ServiceResult<GenericReason, ServiceErrorList> result   = new ServiceResult<GenericReason, ServiceErrorList>();
        ServiceErrorList                        errors              = new ServiceErrorList();
        result.setServiceResult(errors);

        System.out.println("In create");
        System.out.println("reason" + reason);

        DaoGenericReason          daoGenReason     = new DaoGenericReason(sessionFactory);
        // The DAO reports problems by adding them to the error list, and an empty list afterwards
        // is taken as success.
        daoGenReason.create(  reason, errors);

        // The submitted reason is returned in both outcomes, so a rejected create still echoes the
        // input.
        result.setResult(reason);
        if (errors.isEmpty()) {
            ResultUtils.ok(result);
            // The message is set only on success; a rejected create carries just the errors.
            result.setResultMessage(ReturnMessage);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return      result;
    }
    
    /** 
     * Update generic reason
     * @param reason
     * @return 
     */
    @RolesAllowed({ "GLAM_SUPERVISOR", "GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_REQUESTER" })
    @PUT
    @Path("/")
    @Produces({ "application/json"})
    public ServiceResult<GenericReason, ServiceErrorList> update(  GenericReason  reason) {
        // The debug check skips building the message when debug logging is off.
        if ( logger.isDebugEnabled())
            logger.debug("Update request received...");

        // Prepare response and input validator
        ServiceResult<GenericReason, ServiceErrorList> result       = new ServiceResult<GenericReason, ServiceErrorList>();
        ServiceErrorList                        errors              = new ServiceErrorList();
        result.setServiceResult(errors);

        // Get the current userId
        String  userId = SecurityUtils.getUserId();
        
        // Perform the update
        DaoGenericReason          daoGenReason = new DaoGenericReason(sessionFactory);
        // The current user id goes to the DAO with the reason, and problems come back in the error
        // list.
        daoGenReason.update(  reason, errors, userId);
        if (errors.isEmpty()) {
            // Unlike create, the reason is put in the reply only when the update produced no
            // errors.
            result.setResult(reason);
            ResultUtils.ok( result);
        } else {
            ResultUtils.not_acceptable( result);
        }

        return  result;
    }
    
    /**
     * Delete generic reason
     * @param reasonId
     * @return
     */
    @RolesAllowed({ "GLAM_SUPERVISOR", "GLAM_ADMIN" })
    @DELETE
    @Path("/{reasonId}")
    @Produces({ "application/json"})
    public ServiceResult<GenericReason, ServiceErrorList> delete(@PathParam("reasonId") Integer reasonId) {
        if ( logger.isDebugEnabled())
            logger.debug("delete request received...");

        // Create response and validation error tracking objects
        ServiceResult<GenericReason, ServiceErrorList> result   = new ServiceResult<GenericReason, ServiceErrorList>();
        ServiceErrorList                        errors          = new ServiceErrorList();
        result.setServiceResult(errors);

        String                                  userId          = SecurityUtils.getUserId();

        DaoGenericReason                        daoGenReason = new DaoGenericReason( sessionFactory);
        try {
            // Whatever the DAO returns for this id is placed in the reply before the error list is
            // checked.
            GenericReason reason = daoGenReason.delete( reasonId, errors, userId);
            result.setResult( reason);
        } catch (Exception ex) {
            logger.error("Could not create request reason " + ex);
            ResultUtils.internal_error(result);
            // Any exception returns at once with an internal error status, so the error list is
            // never consulted on this path.
            return result;
        }
        // Without an exception, a non-empty error list still makes the reply not acceptable, even
        // though a result was set.
        if ( !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            ResultUtils.ok(result);
        }

        return  result;

    }
    
}
