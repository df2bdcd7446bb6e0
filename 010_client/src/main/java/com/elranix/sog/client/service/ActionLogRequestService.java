/*
 * Sends a JSON PUT with no body to siterequest/check/action/requests on the session's URL. It
 * reports whether the server's result code counts as success.
 */
package com.elranix.sog.client.service;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class ActionLogRequestService extends BaseService
{
	public ActionLogRequestService (GlamSession session)
	{
		super(session);
	}
	
	public boolean check() throws IOException
	{
		ServiceResult<Boolean, ServiceErrorList> result = null;
		
		WebResource webResource = m_Session.getClient().resource(m_Session.getUrl()).
				path("/siterequest").
				path("/check").
				path("/action").
				path("/requests");
		
		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				put(String.class);
		
		// The reply text is parsed with the session's shared mapper. A malformed reply makes the
		// mapper throw an IOException.
		result = m_Session.getMapper().readValue(json, new TypeReference<ServiceResult<Boolean, ServiceErrorList>>(){});
		
		// CREATED, OK and ACCEPTED count as success; any other code, or a null parse result, gives
		// false.
		return (result != null && 
				( (result.getResultCode() == StatusCode.CREATED.getStatusCode()) ||
				   (result.getResultCode() == StatusCode.OK.getStatusCode()) ||
				    (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) ) 
				);
	}
}
