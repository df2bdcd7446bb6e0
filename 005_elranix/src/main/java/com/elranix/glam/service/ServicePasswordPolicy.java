/*
 * Exposes the system password policy as a JAX-RS resource under /pwdpolicy, with reading,
 * updating, bulk password checking and per-id validation. Each request builds its own
 * DaoSystemPasswordPolicy from the injected SessionFactory, so no state is shared between calls
 * beyond the injected fields. Each endpoint fills a Result or ServiceResult and marks it with
 * ResultUtils; every endpoint except the read one also attaches a ServiceErrorList.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Policy;
import com.elranix.glam.dao.DaoSystemPasswordPolicy;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.PolicyDetail;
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

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/pwdpolicy")
public class ServicePasswordPolicy {

	private static final Logger logger = Logger.getLogger(ServicePasswordPolicy.class);
	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * Raw list injected by name and handed unchanged, together with the user list, to the DAO's
	 * password check.
	 */
	@InjectParam("exemptPasswordChangeRoles") 
	private List exemptPasswordChangeRoles;
	
	@InjectParam("exemptPasswordChangeUsers") 
	private List exemptPasswordChangeUsers;
	
	@RolesAllowed({"GLAM_ADMIN"})
	@GET
	@Path("/")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<Policy> all(
			@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset) {
		Result<Policy> result = new Result<Policy>();
		
		DaoSystemPasswordPolicy daoPolicy = new DaoSystemPasswordPolicy(sessionFactory);
		// The reply carries the single system policy from the DAO.
		Policy detail = daoPolicy.getSystemPolicy();
		result.setResult(detail);
				
		ResultUtils.ok(result);
		return result;
	}

	@RolesAllowed({"GLAM_ADMIN"})
	@PUT
	@Path("/")
	@Produces({MediaType.APPLICATION_JSON })
	public ServiceResult<Policy, ServiceErrorList> update(Policy policy) {
		ServiceResult<Policy, ServiceErrorList> result = new ServiceResult<Policy, ServiceErrorList>();
		
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		// The lengths become the password length rule: neither may be negative, nor the minimum
		// above the maximum.
		Integer min = policy.getLengthMin(), max = policy.getLengthMax();
		// A null bound skips its checks, so min 8 with max null passes, while min 8 with max 6
		// fails because 8 > 6.
		if ((min != null && min < 0) || (max != null && (max < 0 || (min != null && min > max)))) {
			errors.add(new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_INVALID_ARGUMENTS", "Password lengths are inconsistent."));
		}
		DaoSystemPasswordPolicy daoPolicy = new DaoSystemPasswordPolicy(sessionFactory);
		// Nothing is written when validation failed, so a rejected request leaves the stored
		// policy unchanged.
		if (errors.isEmpty()) daoPolicy.createUpdate(policy);
		// The policy is re-read even on failure, but it is only placed in the reply when there are
		// no errors, so the caller sees exactly what was stored.
		Policy detail = daoPolicy.getSystemPolicy();
				
		if (errors.isEmpty()) {
			result.setResult(detail);
			ResultUtils.ok(result);
		} else {
			// A rejected reply carries the error list but no policy.
			ResultUtils.not_acceptable(result);
		}
		return result;
	}
	
	@RolesAllowed({"GLAM_DAEMON", "GLAM_AND"})
	@PUT
	@Path("/check/passwords")
	@Produces({MediaType.APPLICATION_JSON })
	public ServiceResult<Boolean, ServiceErrorList> checkPasswords() {
		ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();
		
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		
		DaoSystemPasswordPolicy daoPolicy = new DaoSystemPasswordPolicy(sessionFactory);
		daoPolicy.checkPasswordsAgainstPolicy(exemptPasswordChangeRoles,exemptPasswordChangeUsers);
		// The reply is true whenever the DAO call returns; the check's own outcome is not
		// reported.
		result.setResult(true);
				
		ResultUtils.ok(result);
		return result;
	}

	@RolesAllowed({"GLAM_USER_ADMIN"})
	@PUT
	@Path("/validate/{id}")
	@Produces({"application/json"})
	public ServiceResult<PolicyDetail,ServiceErrorList> validate( @PathParam("id") Integer id ) {
		ServiceResult<PolicyDetail,ServiceErrorList> result=new ServiceResult(); // result of request
		ServiceErrorList errors=new ServiceErrorList();
		result.setServiceResult(errors);
		// Dao
		DaoSystemPasswordPolicy daoPolicy=new DaoSystemPasswordPolicy(sessionFactory);

		// Both a null result and a non-empty error list count as failure. The DAO may report a
		// problem either way, so both are checked.
		PolicyDetail validated =daoPolicy.validate(id,errors); //validate policy detail

		if (validated != null && errors.isEmpty()){
			result.setResult(validated);
			ResultUtils.ok(result);
		}
		else {
			// The reply carries whatever errors the DAO added, with no policy detail.
			ResultUtils.not_acceptable(result);
		}

		return result;
	}
}
