/*
 * Fetches the dynamic schedule for the given aoSerialNo and apRfId with a GET to dynamic/for/key
 * on the URL from GlamSessionFactory.getUrl(). It returns the schedule only when the code is OK,
 * and null otherwise.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jackson.type.TypeReference;

public class DynamicScheduleService extends BaseService
{
	private static final Logger logger = Logger.getLogger(DynamicScheduleService.class);
	
	public DynamicScheduleService (GlamSession session)
	{
		super(session);
	}

    public DSchedule findDynamicSchedule(int aoSerialNo, long apRfId) throws IOException 
    {
    	DSchedule schedule =  null;
    	
        // The base URL comes from GlamSessionFactory.getUrl(), not from the session's own getUrl.
        // Both numbers are sent as decimal query parameters.
        WebResource webResource = m_Session.getClient()
        		.resource(GlamSessionFactory.getUrl())
        		.path("/dynamic")
        		.path("/for/key")
        		.queryParam("aoSerialNo", Integer.toString(aoSerialNo))
        		.queryParam("apRfId", Long.toString(apRfId));
        
        String json = webResource.
				accept(MediaType.APPLICATION_JSON).get(String.class);

        Result<DSchedule> response = m_Session.getMapper().readValue(json, 
                new TypeReference<Result<DSchedule>>(){});

		if (response != null)
		{
			// Only OK counts here. BaseService.success also accepts CREATED and ACCEPTED, but it
			// is not used.
			if (response.getResultCode() == StatusCode.OK.getStatusCode())
			{
				schedule = response.getResult();
			}
			else
			{
				// Any other code is logged at info level together with the server's message, and
				// the method still returns null.
				if (logger.isInfoEnabled())
				{
					logger.info("Dynamic scheduling might be disabled. "+response.getResultMessage());
				}
			}
		}
		
		return schedule;		
    }
}
