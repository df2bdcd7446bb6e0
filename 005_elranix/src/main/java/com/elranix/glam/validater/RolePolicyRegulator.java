package com.elranix.glam.validater;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.dbo.KrfApplicationRole;

import java.util.Iterator;

/**
 * <pre>
 * Regulates the requested roles: requester and supervisor roles mark the user as keyholder,
 * and for cash management users the user admin role is removed.
 * </pre>
 */
public class RolePolicyRegulator
{
	public void regulate(RolePolicyInfo policyInfo)
	{
		KrfApplicationRole attachedSystemUser = null;

		// An explicit iterator is used so GLAM_USER_ADMIN can be removed during the walk without a
		// ConcurrentModificationException.
		Iterator<KrfApplicationRole> iRole = policyInfo.getRoles().iterator();
		while(iRole.hasNext())
		{
			KrfApplicationRole requestRole = iRole.next();
			if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SITE_REQUESTER"))
				policyInfo.setIsKeyholder(true);
			
            if (GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SUPERVISOR"))
                policyInfo.setIsKeyholder(true);
			
			// GLAM_NOC roles skip the cash management check below, so they are never removed.
			if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_NOC"))
				continue;
			
			// Only cash management users lose GLAM_USER_ADMIN; the keyholder flag is set above
			// either way.
			if(policyInfo.isCashManagement)
		    {
			    if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_USER_ADMIN"))
			        iRole.remove();
		    }
		}
		
		// attachedSystemUser is never assigned in this method, so this block never runs.
		if(attachedSystemUser != null)
		{
			policyInfo.getRoles().clear();
			policyInfo.getRoles().add(attachedSystemUser);
			
			policyInfo.setIsSytemuser(false);
		}
	}
}
