/*
 * Uploads battery trend data with JSON PUTs to the URL from GlamSessionFactory.getUrl(): a single
 * trend goes to key/telemetry/log and a list goes to key/telemetry/logs. Both overloads return the
 * server's parsed ServiceResult as is and leave the result-code check to the caller.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class KeyTelemetryService extends BaseService 
{	
	public KeyTelemetryService (GlamSession session)
	{
		super(session);
	}
	
	public ServiceResult<BatteryTrend, ServiceError> log(BatteryTrend trend) throws IOException
	{
		ServiceResult<BatteryTrend, ServiceError> result = null;
		
		WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl()).
				path("/key").
				path("/telemetry").
				path("/log");

		// The trend is sent as the request body, and the reply is read as text before it is
		// parsed.
		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
                put(String.class, trend);
		
        // No status check is done, so a null or failed result reaches the caller unchanged.
        result = m_Session.getMapper().readValue(json, 
                new TypeReference<ServiceResult<BatteryTrend, ServiceError>>(){});
		
		return result;
	}

	public ServiceResult<List<BatteryTrend>, ServiceErrorList> log(List<BatteryTrend> trends) throws IOException
	{
		ServiceResult<List<BatteryTrend>, ServiceErrorList> result = null;
		
		WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl()).
				path("/key").
				path("/telemetry").
				path("/logs");

		// The whole list is sent in one request to the plural logs path, and the reply is parsed
		// into a list result with an error list.
		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
                put(String.class, trends);
		
        result = m_Session.getMapper().readValue(json, 
                new TypeReference<ServiceResult<List<BatteryTrend>, ServiceErrorList>>(){});
		
		return result;
	}

}
