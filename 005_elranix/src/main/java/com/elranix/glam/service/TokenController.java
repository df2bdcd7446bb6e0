/*
 * Exposes refresh-token operations under /token for callers in the GLAM_DAEMON role: issuing a
 * token for a user, checking a user's token and deleting a user's tokens. Each handler builds a
 * fresh DaoToken from the injected SessionFactory and hands the work to it. It then turns the
 * outcome into a Result: ok on success, bad_request when the DAO answers false and internal_error
 * when it throws GlamException. Beyond the SessionFactory, the handlers share no state between
 * calls.
 */
package com.elranix.glam.service;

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
    private static final Logger logger = LogManager.getLogger(TokenController.class);

    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Asks the DAO for a refresh token for userId and passes expireSeconds through unchanged. When
     * the query parameter is absent, expireSeconds defaults to 3600, which is one hour.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/refresh/{userId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<String> requestToken(@PathParam("userId") String userId,
                                        @DefaultValue("3600") @QueryParam("expireSeconds") int expireSeconds) {
        Result<String> result = new Result<>();

        DaoToken daoTicket = new DaoToken(sessionFactory);
        try {
            String ticket = daoTicket.requestRefreshToken(userId, expireSeconds);
            result.setResult(ticket);
            ResultUtils.ok(result);
        } catch (GlamException ex) {
            // On failure the result holds no token, and only the error status is set.
            ResultUtils.internal_error(result);
        }
        return result;
    }

    /**
     * Despite the method name, this checks the given refresh token for userId. The DAO's boolean
     * chooses between ok and bad_request and is also returned as the result body.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/refresh/{userId}/{refreshToken}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<Boolean> confirmTicket(@PathParam("userId") String userId,
                                        @PathParam("refreshToken") String refreshToken) {
        Result<Boolean> result = new Result<>();

        DaoToken daoTicket = new DaoToken(sessionFactory);
        try {
            Boolean success = daoTicket.refreshToken(userId, refreshToken);
            result.setResult(success);
            if (success) {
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
     * Removes the refresh tokens the DAO holds for userId. A false answer becomes bad_request, and
     * that false is still returned as the body.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @DELETE
    @Path("/refresh/{userId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<Boolean> deleteRefreshTokens(@PathParam("userId") String userId) {
        Result<Boolean> result = new Result<>();

        DaoToken daoTicket = new DaoToken(sessionFactory);
        try {
            Boolean success = daoTicket.deleteRefreshTokens(userId);
            result.setResult(success);
            if (success) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.bad_request(result);
            }
        } catch (GlamException ex) {
            ResultUtils.internal_error(result);
        }
        return result;
    }
}
