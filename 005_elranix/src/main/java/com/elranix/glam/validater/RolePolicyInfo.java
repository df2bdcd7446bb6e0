/*
 * Mutable holder of a role list and three flags that RolePolicyRegulator reads and changes in
 * place; the regulator reads isCashManagement directly through package access and removes entries
 * through the list's iterator, so any list given to setRoles must support removal.
 */
package com.elranix.glam.validater;

import com.elranix.krest.manager.dbo.KrfApplicationRole;

import java.util.ArrayList;
import java.util.List;

/**
 * A data structure to hold info for regulating between RoleModel
 *
 */
public class RolePolicyInfo
{
	/**
	 * Starts as an empty list, so it is never null unless setRoles is given null.
	 */
	List<KrfApplicationRole> roles = new ArrayList<KrfApplicationRole>();
	boolean isCashManagement=false;
	boolean isKeyholder=false;
	boolean isSytemuser=false;
	
	public List<KrfApplicationRole> getRoles() {
		return roles;
	}

	public void setRoles(List<KrfApplicationRole> roles) {
		this.roles = roles;
	}

	public boolean isIsCashManagement() {
		return isCashManagement;
	}

	public void setIsCashManagement(boolean isCashManagement) {
		this.isCashManagement = isCashManagement;
	}

	public boolean isIsKeyholder() {
		return isKeyholder;
	}

	public void setIsKeyholder(boolean isKeyholder) {
		this.isKeyholder = isKeyholder;
	}

	public boolean isIsSytemuser() {
		return isSytemuser;
	}

	public void setIsSytemuser(boolean isSytemuser) {
		this.isSytemuser = isSytemuser;
	}

}
