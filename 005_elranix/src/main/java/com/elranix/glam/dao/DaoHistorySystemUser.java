package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.krest.manager.dbo.KrfUser;


/**
 * Converts GlamSystemuser to GlamHisSystemuser. The history action is left for the caller to set.
 */
public class DaoHistorySystemUser extends DaoHistoryUserBase<GlamHisSystemuser> {

	public static final String ADDED	= "ADDED";
	public static final String UPDATED	= "UPDATED";
	public static final String DELETED	= "DELETED";

	public DaoHistorySystemUser() {
	}

	/**
	 * Builds an unsaved history row holding the user's current values, changed by the given user.
	 * The user may be any KrfUser (SystemUserDao.checkSystemUser records the system user row it adds
	 * for a keyholder); the version is only taken from a GlamSystemuser.
	 */
	public GlamHisSystemuser fromSysUser(KrfUser sysUser, String byUserId) {
		GlamHisSystemuser his = new GlamHisSystemuser();
		his.setUsrId(sysUser.getUsrId());
		his.setUsrUsername(sysUser.getUsrUsername());
		his.setUsrPassword(sysUser.getUsrPassword());
		his.setUsrFirstname(sysUser.getUsrFirstname());
		his.setUsrLastname(sysUser.getUsrLastname());
		his.setUsrContactCellNo(sysUser.getUsrContactCellNo());
		his.setUsrContactWorkNo(sysUser.getUsrContactWorkNo());
		his.setUsrContactEmail(sysUser.getUsrContactEmail());
		his.setUsrEmployeeNo(sysUser.getUsrEmployeeNo());
		his.setUsrIsActive(sysUser.getUsrIsActive());
		his.setUsrLastLogin(sysUser.getUsrLastLogin());
		his.setIsDeleted(sysUser.getIsDeleted());
		if (sysUser instanceof GlamSystemuser) {
			his.setVersion(((GlamSystemuser) sysUser).getVersion());
		}
		his.setPasswordChangeRequired(sysUser.getPasswordChangeRequired());
		his.setUserCreatedBy(sysUser.getUserCreatedBy());
		his.setUserCreatedOn(sysUser.getUserCreatedOn());
		his.setUserValidatedByA(sysUser.getUserValidatedByA());
		his.setUserValidatedOnByA(sysUser.getUserValidatedOnByA());
		his.setUserValidatedByB(sysUser.getUserValidatedByB());
		his.setUserValidatedOnByB(sysUser.getUserValidatedOnByB());
		his.setUserLastPwdChange(sysUser.getUserLastPwdChange());
		his.setLastChangedBy(byUserId);
		return his;
	}
}
