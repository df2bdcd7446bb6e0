/*
 * Looks up an asset by its numeric tag with a GET to scan/{tag} on the session's URL. It returns
 * the asset only when the reply's code is CREATED, OK or ACCEPTED, and null otherwise.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.asset.Asset;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class AssetService extends BaseService
{
	public AssetService (GlamSession session)
	{
		super(session);
	}

	public Asset scanAsset(long tag) throws IOException
	{
		Asset asset = null;
		Result<Asset> result = null;

		WebResource webResource = m_Session.getClient().resource(m_Session.getUrl()).
				path("/scan").
				path(Long.toString(tag));

		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				get(String.class);
		
		// A null parse result or any other status code leaves asset null, so callers must check
		// for null instead of catching an exception.
		result = m_Session.getMapper().readValue(json, new TypeReference<Result<Asset>>(){});
		if (result != null &&
				( (result.getResultCode() == StatusCode.CREATED.getStatusCode()) ||
				  (result.getResultCode() == StatusCode.OK.getStatusCode()) ||
				   (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) ) 
			   )
		{
			asset = result.getResult();
		}
		
		return asset;
	}
	
	
}
