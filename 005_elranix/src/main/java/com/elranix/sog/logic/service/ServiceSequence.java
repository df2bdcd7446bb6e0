/*
 * Exposes an admin-only POST endpoint under /sequence that creates an asset info group through
 * DaoSequence. The DAO reports problems by adding them to an error list rather than by throwing.
 * Whether that list is empty decides the outcome: ok with the group, or not acceptable.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.dao.DaoSequence;
import com.elranix.sog.logic.sequence.AssetInfoGroup;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/sequence")
public class ServiceSequence {

	private final static Logger logger = LogManager.getLogger(ServiceSequence.class);

	@InjectParam
	SessionFactory sessionFactory;
	
	@RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<AssetInfoGroup, ServiceErrorList> create(AssetInfoGroup group) {

		ServiceResult<AssetInfoGroup, ServiceErrorList> result = new ServiceResult<AssetInfoGroup, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		// The error list is attached before the DAO runs, so any errors it gathers appear in the
		// response in both outcomes.
		result.setServiceResult(errors);
		DaoSequence daoSequence = new DaoSequence();
		// Each request gets a new DAO, which needs the session factory set before create is
		// called.
		daoSequence.setSessionFactory(sessionFactory);
		
		daoSequence.create(group, errors);
		if (errors.isEmpty()) {
			result.setResult(group);
			ResultUtils.ok(result);
		} else {
			ResultUtils.not_acceptable(result);
		}
		
		return result;
	}

}
