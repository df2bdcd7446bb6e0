package com.elranix.glam.service;

import com.elranix.glam.api.TicketResponse;
import com.elranix.glam.dao.DaoWebsocketTicket;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/ticket")
public class TicketController {
    private static final Logger logger = LogManager.getLogger(TicketController.class);

    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Only callers with the GLAM_DAEMON role may request or confirm tickets.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/{userId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<TicketResponse> requestTicket(@PathParam("userId") String userId) {
        Result<TicketResponse> result = new Result<>();

        DaoWebsocketTicket daoTicket = new DaoWebsocketTicket(sessionFactory);
        try {
            // The ticket is tied to the given user, and 300 is passed as the DAO's second
            // argument.
            TicketResponse ticket = daoTicket.requestTicket(userId, 300L);
            result.setResult(ticket);
            ResultUtils.ok(result);
        } catch (GlamException ex) {
            // On failure the result carries no ticket, only the error status.
            ResultUtils.internal_error(result);
        }
        return result;
    }

    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/confirm/{ticketId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Result<Boolean> confirmTicket(@PathParam("ticketId")String ticketId) {
        if (logger.isDebugEnabled()) {
            logger.debug( "Confirm ticket " + ticketId );
        }
        Result<Boolean> result = new Result<>();

        DaoWebsocketTicket daoTicket = new DaoWebsocketTicket(sessionFactory);
        try {
            // False from the DAO means the ticket was not confirmed, and it is reported as a bad
            // request, not as a server error.
            Boolean confirmed = daoTicket.confirmTicket(ticketId);
            result.setResult(confirmed);
            if (confirmed) {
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
