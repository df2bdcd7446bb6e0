/*
 * Common base for the REST service classes, holding the session they call through and a default
 * page size of 100.
 */
package com.elranix.sog.client.service;

import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;
import com.elranix.sog.client.session.GlamSession;

public abstract class BaseService {
	
	public static final int DEFAULT_LIMIT = 100;

	protected GlamSession m_Session = null;
	
	public BaseService(GlamSession session)
	{
		m_Session = session;
	}
	
	/**
	 * True only for OK, ACCEPTED or CREATED. The result must not be null, because its code is read
	 * directly.
	 */
	public boolean success(Result result)
	{
		boolean success = false;

		if ( (result.getResultCode() == StatusCode.OK.getStatusCode()) ||
			  (result.getResultCode() == StatusCode.ACCEPTED.getStatusCode()) ||
		      (result.getResultCode() == StatusCode.CREATED.getStatusCode())
			 )
		{
			success = true;
		}
		
		return success;
	}
}
