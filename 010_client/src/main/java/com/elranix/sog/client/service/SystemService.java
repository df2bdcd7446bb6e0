/*
 * Pings the server's system resource and returns its status only when the result code equals
 * StatusCode.OK's code, otherwise null. The URL comes from the factory-wide configuration, while
 * the client and mapper come from the session.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.ServerStatus;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class SystemService extends BaseService
{
	public SystemService(GlamSession session)
	{
		super(session);
	}
	
	/**
	 * Ping the server
	 * @return ServerStatus object
	 * @throws IOException 
	 */
	public ServerStatus ping() throws IOException
	{
		ServerStatus status = null;
		Result<ServerStatus> response = null;

		WebResource webresource = m_Session.getClient().resource(GlamSessionFactory.getUrl())
				.path("/system")
				.path("/ping");

		//execute
		String body = webresource.type(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).get(String.class);
		response =  m_Session.getMapper().readValue(body, new TypeReference<Result<ServerStatus>>(){});
		// A non-OK result code raises no exception here; the caller just receives a null status.
		if (response.getResultCode() == StatusCode.OK.getStatusCode())
			status = response.getResult();

		return(status);
	}
	
}
