/*
 * Translates SSO provider settings between the stored record and the API object. toAPI copies
 * every field and derives a base URL from the response URLs. updateDBO writes back only the API
 * fields that were supplied and leaves the rest of the stored record as it was. On that path, a
 * pasted certificate is reduced to its bare body before it is stored.
 */
package com.elranix.glam.converter.sso;

import com.elranix.glam.api.sso.SSOProviderSetting;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
import com.elranix.glam.utils.GeneralUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class SSOProviderSettingConverter {
	/**
	 * Converts a GlamSSOProviderSetting to SSOProviderSetting object
	 * @param dbo
	 * @return
	 */
	public static SSOProviderSetting toAPI(GlamSSOProviderSetting dbo) {
		SSOProviderSetting api = new SSOProviderSetting();
		
		api.setId(dbo.getPsId());
		api.setName(dbo.getProviderName());
		api.setEnabled(dbo.getProviderEnabled());
		api.setRealm(dbo.getProviderRealm());
		api.setMapEmail(dbo.getProviderMapEmail());
		api.setMapFirstname(dbo.getProviderMapFirstname());
		api.setMapLastname(dbo.getProviderMapLastname());
		api.setMapUsername(dbo.getProviderMapUsername());
		api.setMapRole(dbo.getProviderMapRole());
		api.setMapUserId(dbo.getProviderMapGuid());
		api.setUseRoles(dbo.getProviderUseRoles());
		api.setGlamEntityId(dbo.getProviderGlamEntityId());
		api.setIdpEntityId(dbo.getProviderIdpEntityId());
		api.setIdpPublicCertificate(dbo.getProviderIdpPublicCertificate());
		api.setLoginUrl(dbo.getProviderLoginURL());
		api.setLoginUrlResponse(dbo.getProviderLoginURLResponse());
		api.setLogoutUrl(dbo.getProviderLogoutURL());
		api.setLogoutUrlResponse(dbo.getProviderLogoutURLResponse());
		api.setApplicationUrl(dbo.getProviderApplicationURL());
		api.setLogOutFromIdp(dbo.getProviderLogoutFromIdp());
		
		// The login response URL is preferred, and the logout response URL is used only when the
		// login one is null; when both are null no base URL is set.
		String responseURL = dbo.getProviderLoginURLResponse() == null ? dbo.getProviderLogoutURLResponse() : dbo.getProviderLoginURLResponse();
		if (responseURL != null) {
			try {
				// A string that is not a valid URI throws URISyntaxException, which is ignored, so
				// baseUrl stays unset.
				URI uri = new URI(responseURL);
				if (uri.getPort() < 0) {
					api.setBaseUrl(String.format("%s://%s", uri.getScheme(), uri.getHost()));
				}
				else {
					api.setBaseUrl(String.format("%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort()));
				}
			} catch (URISyntaxException e) {
			}
		}
		
		return api;
	}
	
	/**
	 * Only updates what was set by the API. If something is new that must be added here as well!
	 * @param api
	 * @param dbo
	 */
	public static void updateDBO(SSOProviderSetting api, GlamSSOProviderSetting dbo) {
		// Only non-null API values are copied, so a partial update leaves unsent fields as stored.
		// String fields such as the name, entity ids, certificate and URLs go through
		// GeneralUtils.isNotNullOrEmpty instead of a plain null check.
		if (GeneralUtils.isNotNullOrEmpty(api.getName())) {
			dbo.setProviderName(api.getName());
		}
		if (api.getEnabled() != null) {
			dbo.setProviderEnabled(api.getEnabled());
		}
		if (api.getRealm() != null) {
			dbo.setProviderRealm(api.getRealm());
		}
		if (api.getMapEmail() != null) {
			dbo.setProviderMapEmail(api.getMapEmail());
		}
		if (api.getMapFirstname() != null) {
			dbo.setProviderMapFirstname(api.getMapFirstname());
		}
		if (api.getMapLastname() != null) {
			dbo.setProviderMapLastname(api.getMapLastname());
		}
		if (api.getMapUsername() != null) {
			dbo.setProviderMapUsername(api.getMapUsername());
		}
		if (api.getMapRole() != null) {
			dbo.setProviderMapRole(api.getMapRole());
		}
		if (api.getMapUserId() != null) {
			dbo.setProviderMapGuid(api.getMapUserId());
		}
		if (api.getUseRoles() != null) {
			dbo.setProviderUseRoles(api.getUseRoles());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getGlamEntityId())) {
			dbo.setProviderGlamEntityId(api.getGlamEntityId());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getIdpEntityId())) {
			dbo.setProviderIdpEntityId(api.getIdpEntityId());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getIdpPublicCertificate())) {
			// The stored certificate is the bare PEM body. Every header and footer marker and
			// every line feed is removed, so a pasted block of a header line, two body lines and a
			// footer line becomes one unbroken base64 string.
			String temp = api.getIdpPublicCertificate();
			if (temp.contains("-----BEGIN CERTIFICATE-----")) { 
				temp = temp.replace("-----BEGIN CERTIFICATE-----","");
			}

			if (temp.contains("-----END CERTIFICATE-----")) { 
				temp = temp.replace("-----END CERTIFICATE-----","");
			}

			temp = temp.replace("\n","");

			dbo.setProviderIdpPublicCertificate(temp);
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getLoginUrl())) {
			dbo.setProviderLoginURL(api.getLoginUrl());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getLoginUrlResponse())) {
			dbo.setProviderLoginURLResponse(api.getLoginUrlResponse());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getLogoutUrl())) {
			dbo.setProviderLogoutURL(api.getLogoutUrl());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getLogoutUrlResponse())) {
			dbo.setProviderLogoutURLResponse(api.getLogoutUrlResponse());
		}
		if (GeneralUtils.isNotNullOrEmpty(api.getApplicationUrl())) {
			dbo.setProviderApplicationURL(api.getApplicationUrl());
		}
		if (api.getLogOutFromIdp() != null) {
			dbo.setProviderLogoutFromIdp(api.getLogOutFromIdp());
		}
	}
}
