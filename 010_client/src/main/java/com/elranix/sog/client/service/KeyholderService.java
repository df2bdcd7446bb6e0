/*
 * Calls the keyholder endpoints. It creates a keyholder with a POST and adds domain operations
 * with a PUT. It also offers three GET lookups: by user id, by user name and cell phone, and by
 * user name with paging. Create and add return the parsed ServiceResult for the caller to check,
 * while the lookups return null unless the code passes BaseService.success. The two writes always
 * use GlamSessionFactory.getUrl(). The lookups use that URL when it is non-empty and fall back to
 * the session's URL otherwise.
 */
package com.elranix.sog.client.service;

import com.elranix.glam.api.DomainOperation;
import com.elranix.glam.api.Keyholder;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.type.TypeReference;

public class KeyholderService extends BaseService
{
	public KeyholderService (GlamSession session)
	{
		super(session);
	}

	/**
	 * Returns the server's reply without checking its code, so a null or error result reaches the
	 * caller.
	 */
	public ServiceResult<Keyholder, ServiceErrorList> createKeyholder(Keyholder keyholder) throws IOException
	{
		ServiceResult<Keyholder, ServiceErrorList> result = null;

		// Unlike the lookups below, there is no fallback to the session's URL here.
		WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl()).
				path("/keyholder").
				path("/");

		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				post(String.class, keyholder);
		
		result = m_Session.getMapper().readValue(json, 
				new TypeReference<ServiceResult<Keyholder, ServiceErrorList>>(){});
		
		return result;
	}
	
	public ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>> addKeyholderToDomain(List<DomainOperation> domains) throws IOException
	{
		ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>> result = null;

		// The path segments join to domain/add/to/oh/, and the whole list is sent as the body of a
		// single PUT.
		WebResource webResource = m_Session.getClient().resource(GlamSessionFactory.getUrl()).
				path("/domain").
				path("/add").
				path("/to").
				path("/oh").
				path("/");

		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				put(String.class, domains);
		
		result = m_Session.getMapper().readValue(json, 
				new TypeReference<ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>>>(){});
		
		return result;
	}
	
	public Keyholder findKeyholderById(String ohId, boolean returnKeyInfo) throws IOException
	{
		Keyholder keyholder = null;
		Result<PaginationList<Keyholder>> result = null;

		/* Override the main session url if a different one has been set */
		String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty()) ?
				GlamSessionFactory.getUrl() : m_Session.getUrl();

		// keyed carries returnKeyInfo as the text true or false.
		WebResource webResource = m_Session.getClient().resource(url).
				path("/keyholder").
				path("/")
				.queryParam("userId", ohId)
				.queryParam("keyed", Boolean.toString(returnKeyInfo));

		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				get(String.class);
		
		result = m_Session.getMapper().readValue(json, 
				new TypeReference<Result<PaginationList<Keyholder>>>(){});
		// Only the first keyholder on the returned page is given back. A null result, a
		// non-success code, or a null or empty list all give null.
		if (result != null && success(result))
		{
			if ( (((PaginationList)result.getResult()).getList() != null) &&
				  (((PaginationList)result.getResult()).getList().size() > 0) 
			  )
			{
				keyholder = (Keyholder)((PaginationList)result.getResult()).getList().get(0);
			}
		}
		
		return keyholder;
	}

	public List<Keyholder> findKeyholderByContact(String userName, String cellPhone) throws IOException
	{
		List<Keyholder> keyholders = null;
		Result<PaginationList<Keyholder>> result = null;

		/* Override the main session url if a different one has been set */
		String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty()) ?
				GlamSessionFactory.getUrl() : m_Session.getUrl();

		WebResource webResource = m_Session.getClient().resource(url).
				path("/keyholder").
				path("/")
				.queryParam("userName", userName)
				.queryParam("contactCell", cellPhone);

		String json = webResource.
				type(MediaType.APPLICATION_JSON).
				accept(MediaType.APPLICATION_JSON).
				get(String.class);
		
		result = m_Session.getMapper().readValue(json, 
				new TypeReference<Result<PaginationList<Keyholder>>>(){});
		if (result != null && success(result))
		{
			// Returns the page's list as is, which may be empty or null. A non-success code gives
			// null.
			keyholders = (List<Keyholder>)((PaginationList)result.getResult()).getList();
		}
		
		return keyholders;
	}
	
	public List<Keyholder> findKeyholderByUsername(String userName) throws IOException
	{
		// Delegates with limit 100 and offset 0, so only one page of matches is asked for.
		return findKeyholderByUsername(userName, DEFAULT_LIMIT, 0);
	}
	
	public List<Keyholder> findKeyholderByUsername(String userName, int limit, int offset) throws IOException
	{
		List<Keyholder> keyholders = null;
		/* Override the main session url if a different one has been set */
		String url = (GlamSessionFactory.getUrl() != null && !GlamSessionFactory.getUrl().isEmpty()) ?
				GlamSessionFactory.getUrl() : m_Session.getUrl();

		Result<PaginationList<Keyholder>> result = null;
		
		WebResource webResource = m_Session.getClient().resource(url).
				path("/keyholder").
				path("/")
				.queryParam("userName", userName)
				.queryParam("limit", Integer.toString(limit))
				.queryParam("offset", Integer.toString(offset));
			
		String json = webResource.
					type(MediaType.APPLICATION_JSON).
					accept(MediaType.APPLICATION_JSON).
					get(String.class);
			
		result = m_Session.getMapper().readValue(json, 
					new TypeReference<Result<PaginationList<Keyholder>>>(){});
		if (result != null && success(result))
		{
			// A failed call gives null, which callers can tell apart from an empty match list.
			keyholders = (List<Keyholder>)((PaginationList)result.getResult()).getList();
		}
		return keyholders;
	}
}
