/*
 * Serves the system password policy over REST under /pwdpolicy to the GLAM_USER_ADMIN role. A GET
 * reads the stored policy. A PUT checks the requested length bounds, writes the policy and reads
 * it back. Each request builds its own DaoSystemPasswordPolicy over the injected Hibernate
 * SessionFactory, and ResultUtils sets the status on the returned wrapper.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.Policy;
import com.elranix.sog.logic.api.PolicyDetail;
import com.elranix.sog.logic.dao.DaoSystemPasswordPolicy;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

/**
 * Service to path admin password policy api,retrieving,updating..
 *
 */
@Component
@Path("/pwdpolicy")
public class ServicePasswordPolicy {

    private static final Logger logger = LogManager.getLogger(ServicePasswordPolicy.class);
    
    /**
     * Supplied by Jersey injection; both handlers hand this factory to a new DAO on every request.
     */
    @InjectParam
    SessionFactory sessionFactory;
    
    @RolesAllowed({"GLAM_USER_ADMIN"})
    @GET
    @Path("/")
    @Produces({"application/json"})
    public Result<PolicyDetail> all( @DefaultValue("25") @QueryParam("limit") int limit,
                        @DefaultValue("0") @QueryParam("offset") int offset
                        ) {
        Result<PolicyDetail> result=new Result();//result of request
        DaoSystemPasswordPolicy daoPolicy=new DaoSystemPasswordPolicy(sessionFactory);

        // The single system policy is read without any filter and returned with an ok status.
        PolicyDetail detail=daoPolicy.getSystemPolicy();
        result.setResult(detail);
        ResultUtils.ok(result);
        return result;
    }
    
    @RolesAllowed({"GLAM_USER_ADMIN"})    
    @PUT
    @Path("/")
    @Produces({"application/json"})
    public ServiceResult<PolicyDetail,ServiceErrorList> update( Policy policy) {
        // The error list is attached before any check, so a rejected request still carries it in
        // its response.
        ServiceResult<PolicyDetail,ServiceErrorList> result=new ServiceResult(); // result of request
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        // Dao
        DaoSystemPasswordPolicy daoPolicy=new DaoSystemPasswordPolicy(sessionFactory);

        // The lengths become the password length rule: neither may be negative, nor the minimum
        // above the maximum; an inconsistent policy is not written and is reported not acceptable.
        Integer min = policy.getLengthMin(), max = policy.getLengthMax();
        // For example, min 8 with max 6 fails on min > max, and min 8 with max null passes because
        // a missing bound is never compared. Min -1 fails on its own.
        if ((min != null && min < 0) || (max != null && (max < 0 || (min != null && min > max)))) {
            errors.add(new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_INVALID_ARGUMENTS", "Password lengths are inconsistent."));
        }
        // Writing only when the list is empty keeps an inconsistent policy out of the database.
        if (errors.isEmpty()) daoPolicy.createUpdate(policy); //set policy
        
        // The read-back runs on both paths, but its detail reaches the caller only when nothing
        // was rejected. The response therefore shows what is stored after the write.
        PolicyDetail detail=daoPolicy.getSystemPolicy();
        if (errors.isEmpty()){
            result.setResult(detail);
            ResultUtils.ok(result);
        }
        else {
            ResultUtils.not_acceptable(result);
        }
                     
        return result;
    }
}
