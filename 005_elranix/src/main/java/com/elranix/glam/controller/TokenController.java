/*
 * Exposes refresh-token endpoints under /token, open only to the GLAM_DAEMON role, for issuing,
 * redeeming and deleting a user's tokens. Each handler builds a new DaoToken from the injected
 * SessionFactory and delegates to it. It then reports the outcome through ResultUtils: ok on
 * success, bad_request when the DAO returns false, internal_error on a GlamException.
 */
package com.elranix.glam.controller;

import com.elranix.glam.dao.DaoToken;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component 
@Path("/token")
public class TokenController {

	/**
	 * The logger.
	 */
	private static final Logger logger = LogManager.getLogger(TokenController.class);
	/**
	 * Filled by Jersey injection; each handler hands it to a new DaoToken, so it has to be set
	 * before any request arrives.
	 */
	@InjectParam
	SessionFactory sessionFactory;
	
	/**
	 * Issues a refresh token for userId that lasts expireSeconds, which is 3600 when the query
	 * parameter is absent; ?expireSeconds=60 gives 60.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@PUT
	@Path("/refresh/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Result<String> requestToken(@PathParam("userId") String userId,
		@DefaultValue("3600") @QueryParam("expireSeconds") int expireSeconds) {	  
		Result<String> result = new Result<String>();
		DaoToken daoTicket = new DaoToken(sessionFactory);
		try {
			String ticket = daoTicket.requestRefreshToken(userId, expireSeconds);	
			result.setResult(ticket);
			ResultUtils.ok(result);
		} catch (GlamException ex) {
			// The payload stays unset here, so the caller gets only the error status.
			ResultUtils.internal_error(result);
		}
		
		return result;
	} 

	/**
	 * Redeems refreshToken for userId; the DAO's Boolean is both the payload and the status
	 * choice, true giving ok and false bad_request.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@PUT
	@Path("/refresh/{userId}/{refreshToken}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Result<Boolean> confirmTicket(@PathParam("userId") String userId,
		@PathParam("refreshToken") String refreshToken) {	  
		Result<Boolean> result = new Result<Boolean>();
		DaoToken daoTicket = new DaoToken(sessionFactory);
		try {
			Boolean success = daoTicket.refreshToken(userId, refreshToken);
			result.setResult(success);
			if (success == true) {
				ResultUtils.ok(result);
			} else {
				ResultUtils.bad_request(result);
			}
		} catch (GlamException ex) {
			ResultUtils.internal_error(result);
		}

		return result;
	}
	
	/**
	 * Uses the same true-to-ok, false-to-bad_request mapping as confirmTicket.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@DELETE
	@Path("/refresh/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Result<Boolean> deleteRefreshTokens(@PathParam("userId") String userId) {
		Result<Boolean> result = new Result<Boolean>();
		DaoToken daoTicket = new DaoToken(sessionFactory);
		try
		{
			Boolean success = daoTicket.deleteRefreshTokens(userId);
			result.setResult(success);
			if(success==true)
			{
				ResultUtils.ok(result);
			}
			else
			{
				ResultUtils.bad_request(result);
			}
		}
		catch (GlamException ex)
		{
			ResultUtils.internal_error(result);
		}
		return result;
	}
}
