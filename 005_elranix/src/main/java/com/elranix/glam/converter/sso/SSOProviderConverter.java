/*
 * Copies the id, type and abbreviation of a stored SSO provider record into a new API SSOProvider
 * object; a null argument throws a NullPointerException.
 */
package com.elranix.glam.converter.sso;

import com.elranix.glam.api.sso.SSOProvider;
import com.elranix.glam.dbo.sso.GlamSSOProvider;

public class SSOProviderConverter {
	/**
	 * Converts a glamSSOProviderDBO to SSOProvider object 
	 * @param dbo
	 * @return
	 */
	public static SSOProvider toAPI(GlamSSOProvider dbo) {
		SSOProvider api = new SSOProvider();
		
		api.setId(dbo.getProviderId());
		api.setType(dbo.getProviderType());
		api.setAbbreviation(dbo.getProviderAbbreviation());
		
		return api;
	}
}
