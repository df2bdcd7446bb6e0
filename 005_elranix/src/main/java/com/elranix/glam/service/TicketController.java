package com.elranix.glam.service;

import com.sun.jersey.api.core.InjectParam;

import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

/**
 * Left out of the scan: its endpoints (PUT /{userId}, PUT /confirm/{ticketId}) were moved into
 * InterlockTicketService, which serves /ticket.
 */
@Component
@Path("/ticket")
public class TicketController {
    private static final Logger logger = LogManager.getLogger(TicketController.class);

    @InjectParam
    SessionFactory sessionFactory;
}
