/*
 * Builds an API SSOProviderRole from a stored provider role mapping. It copies the ids and the
 * mapped role name and, when one is linked, the names of the application role.
 */
package com.elranix.glam.converter.sso;

import com.elranix.glam.api.sso.SSOProviderRole;
import com.elranix.glam.dbo.sso.GlamSSOProviderRole;
import com.elranix.krest.manager.dbo.KrfApplicationRole;

public class SSOProviderRoleConverter {
	/**
	 * Converts a glamSSOProviderRole to SSOProviderRole object
	 * @param dbo
	 * @return
	 */
	public static SSOProviderRole toAPI(GlamSSOProviderRole dbo) {
		SSOProviderRole api = new SSOProviderRole();
		
		api.setId(dbo.getPrId());
		api.setPsId(dbo.getPsId());
		api.setAppRoleId(dbo.getAppRoleId());
		api.setRoleName(dbo.getMapRole());
		// Without a linked application role, glamRole and glamDisplayName keep whatever defaults
		// the new SSOProviderRole has.
		if (dbo.getGlamApplicationRole() != null) {
			KrfApplicationRole dboAppRole = dbo.getGlamApplicationRole();
			api.setGlamRole(dboAppRole.getAppRoleName());
			api.setGlamDisplayName(dboAppRole.getAppRoleHumanName());
		}
		
		return api;
	}
}
