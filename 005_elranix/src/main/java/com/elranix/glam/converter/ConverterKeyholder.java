/*
 * Maps keyholders between the API Keyholder and the GlamObjholder row, and rebuilds Keyholder
 * objects from the two history tables. Reading a current row fills a passed-in object or a new
 * one, including the group id when the row has a group. Writing builds a new row from any
 * SystemUser, and the Keyholder overload delegates to it. Updating merges an edited Keyholder into
 * a stored row. A null active flag reads as false on every read path, and contact fields left null
 * in a request leave the stored values untouched.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Keyholder;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.base.SystemUser;

import java.util.Calendar;
import java.util.Objects;

public class ConverterKeyholder extends ConverterBase<GlamObjholder, Keyholder>{

    @Override
    public Keyholder toAPIInstance(GlamObjholder user, Keyholder base) {
        Keyholder sysUser = null;
        if (base == null) {
            sysUser = new Keyholder();
        } else {
            sysUser = base;
        }
        // Every field on base is overwritten, including with nulls from the row, except groupId,
        // which keeps base's value when the row has no group.
        sysUser.setUserId(user.getUsrId());
        sysUser.setFirstName(user.getUsrFirstname());
        sysUser.setLastName(user.getUsrLastname());
        sysUser.setCellNo(user.getUsrContactCellNo());
        sysUser.setWorkNo(user.getUsrContactWorkNo());
        sysUser.setEmail(user.getUsrContactEmail());
        sysUser.setUserName(user.getUsrUsername());
        if (user.getObjHolderGroup() != null) {
            sysUser.setGroupId(user.getObjHolderGroup().getGroupId());
        }
        // The row's active flag is a nullable Boolean; null reads as inactive.
        if (user.getObjholderActive() == null) {
            sysUser.setIsActive(false);
        } else {
            sysUser.setIsActive(user.getObjholderActive());
        }
        sysUser.setLastLogin(user.getUsrLastLogin());
        return sysUser;
    }

    @Override
    public GlamObjholder toDBOInstance(Keyholder keyholder) {
        // The cast selects the SystemUser overload below; without it, overload resolution would
        // pick this same method and recurse endlessly.
        return toDBOInstance((SystemUser) keyholder);
    }

    /**
     * The keyholder row of any user account (DaoRoleManager and GlamSystemUserService create the
     * keyholder account of a system user this way); only SystemUser fields are read.
     */
    public GlamObjholder toDBOInstance(SystemUser keyholder) {
        // No user id, group or last login is set on the new row.
        GlamObjholder glamKeyholder = new GlamObjholder();
        glamKeyholder.setUsrFirstname(keyholder.getFirstName());
        glamKeyholder.setUsrLastname(keyholder.getLastName());
        glamKeyholder.setUsrContactCellNo(keyholder.getCellNo());
        glamKeyholder.setUsrContactWorkNo(keyholder.getWorkNo());
        glamKeyholder.setUsrContactEmail(keyholder.getEmail());
        glamKeyholder.setObjholderActive(keyholder.isActive());
        glamKeyholder.setUsrUsername(keyholder.getUserName());
        glamKeyholder.setUsrPassword(keyholder.getPassword());
        return glamKeyholder;
    }

    @Override
    public void updateDBOIntance(Keyholder api, GlamObjholder dbo) {
        System.out.println("UPDATING DOD");
        // A null stored first or last name is compared like any other value.
        if (!Objects.equals(dbo.getUsrFirstname(), api.getFirstName())) {
            dbo.setUsrFirstname(api.getFirstName());
        }
        if (!Objects.equals(dbo.getUsrLastname(), api.getLastName())) {
            dbo.setUsrLastname(api.getLastName());
        }
        // A null contact field means no change; any non-null value is written, even one equal to
        // the stored value.
        if (api.getCellNo() != null) {
            dbo.setUsrContactCellNo(api.getCellNo());
        }
        if (api.getWorkNo() != null) {
            dbo.setUsrContactWorkNo(api.getWorkNo());
        }
        if (api.getEmail() != null) {
            dbo.setUsrContactEmail(api.getEmail());
        }
        // Both branches store the request's flag, so after this block the stored flag always
        // equals api.isActive().
        if (dbo.getObjholderActive() == null) {
            dbo.setObjholderActive(api.isActive());
        } else if (api.isActive() != dbo.getObjholderActive()) {
            dbo.setObjholderActive(api.isActive());
        }
        // The change time is stamped on every call, whether or not any field changed.
        dbo.setLastChangedOn(Calendar.getInstance().getTime());
    }

    /**
     * The keyholder as its history row recorded it, for a keyholder whose current row is gone;
     * maps the same fields as toAPIInstance.
     */
    public Keyholder fromKeyholderHistory(GlamHisObjholder history) {
        Keyholder keyholder = new Keyholder();
        keyholder.setUserId(history.getUsrId());
        keyholder.setFirstName(history.getUsrFirstname());
        keyholder.setLastName(history.getUsrLastname());
        keyholder.setCellNo(history.getUsrContactCellNo());
        keyholder.setWorkNo(history.getUsrContactWorkNo());
        keyholder.setEmail(history.getUsrContactEmail());
        keyholder.setUserName(history.getUsrUsername());
        // The group is copied only when the history row recorded one.
        if (history.getGroupId() != null) {
            keyholder.setGroupId(history.getGroupId());
        }
        // The short-circuit makes a null stored flag read as false without unboxing null.
        keyholder.setIsActive(history.getObjholderActive() != null && history.getObjholderActive());
        keyholder.setLastLogin(history.getUsrLastLogin());
        return keyholder;
    }

    /**
     * A system user's history row seen as a keyholder (for users that were never keyholders).
     */
    public Keyholder fromSystemUserHistory(GlamHisSystemuser history) {
        Keyholder keyholder = new Keyholder();
        keyholder.setUserId(history.getUsrId());
        keyholder.setFirstName(history.getUsrFirstname());
        keyholder.setLastName(history.getUsrLastname());
        keyholder.setCellNo(history.getUsrContactCellNo());
        keyholder.setWorkNo(history.getUsrContactWorkNo());
        keyholder.setEmail(history.getUsrContactEmail());
        keyholder.setUserName(history.getUsrUsername());
        // No group id is set here, and a null active flag reads as false through the same
        // short-circuit.
        keyholder.setIsActive(history.getUsrIsActive() != null && history.getUsrIsActive());
        keyholder.setLastLogin(history.getUsrLastLogin());
        return keyholder;
    }
}
