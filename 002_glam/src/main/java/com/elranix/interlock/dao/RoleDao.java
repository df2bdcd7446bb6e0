package com.elranix.interlock.dao;

import com.elranix.glam.service.IGlamConstants;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.dbo.InterlockUserRole;

import org.hibernate.criterion.Restrictions;

/**
 * DAO of the roles of the interlock users.
 */
public class RoleDao extends DaoBase {

	/**
	 * Only a no-argument constructor; the DaoBase(SessionFactory) form is not offered here.
	 */
	public RoleDao() {
	}

	/**
	 * Gives the user the keyholder role unless the user has it already.
	 */
	public void assignRoleKeyholder(InterlockUser user) {
		assignRole(user.getUserId(), IGlamConstants.GLAM_KEYHOLDER);
	}

	protected void assignRole(final String userId, final String roleName) {
		// The lookup and the insert share one transaction, so repeated calls leave a single role
		// row.
		inTransaction(s -> {
			Object existing = s.createCriteria(InterlockUserRole.class)
					.add(Restrictions.eq("userId", userId))
					.add(Restrictions.eq("roleName", roleName))
					.setMaxResults(1).uniqueResult();
			if (existing == null) {
				InterlockUserRole role = new InterlockUserRole();
				role.setUserId(userId);
				role.setRoleName(roleName);
				s.save(role);
			}
			return null;
		});
	}
}
