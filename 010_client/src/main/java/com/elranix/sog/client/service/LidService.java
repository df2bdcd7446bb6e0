/*
 * Creates a lid by POSTing it as JSON to lid/ on the URL from GlamSessionFactory.getUrl(). It
 * returns the server's parsed ServiceResult without checking its result code, so callers must
 * inspect that code themselves.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.Lid;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class LidService extends BaseService
{
	public LidService (GlamSession session)
	{
		super(session);
	}
	
	public ServiceResult<Lid, ServiceErrorList> addLid(Lid lid) throws IOException
	{
		ServiceResult<Lid, ServiceErrorList> result = null;

		// Unlike the keyholder lookups, there is no fallback to the session's URL when that URL is
		// unset.
		WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl()).
				path("/lid").
				path("/");


		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				post(String.class, lid);
		
		result = m_Session.getMapper().readValue(json, 
				new TypeReference<ServiceResult<Lid, ServiceErrorList>>(){});
		
		return result;
	}
}
