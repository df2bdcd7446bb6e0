/*
 * Registers a Spring-managed Jersey resource under /report whose two fields receive the birtURL
 * and birtRequestTimeout values by injection.
 */
package com.elranix.glam.service;

import com.sun.jersey.api.core.InjectParam;

import javax.ws.rs.Path;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/report")
public class GlamReportService {

    private static final Logger logger = Logger.getLogger(GlamReportService.class);

    @InjectParam("birtURL")
    String birtURL;
    
    @InjectParam("birtRequestTimeout")
    Integer birtRequestTimeout;

}
