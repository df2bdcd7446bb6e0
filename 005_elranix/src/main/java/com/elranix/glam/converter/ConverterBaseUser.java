/*
 * Maps between the KrfUser database row and the SystemUser API object in three ways: reading a row
 * into an API object, building a new row from an API object, and applying an API object's edits to
 * an existing row. Reading fills the caller's object when one is passed, otherwise a new
 * Keyholder, so callers get a SystemUser subtype either way. Updates treat a null contact field as
 * leave-unchanged, but always overwrite the active flag and the change stamp.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Keyholder;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.dbo.KrfUser;

import java.util.Calendar;
import java.util.Objects;

public class ConverterBaseUser extends ConverterBase<KrfUser, SystemUser>{

    @Override
    public SystemUser toAPIInstance(KrfUser user, SystemUser base) {
        // When base is given it is filled in place and returned, so the caller's instance and the
        // result are the same object.
        SystemUser sysUser = null;
        if (base == null) {
            sysUser = new Keyholder();
        } else {
            sysUser = base;
        }
        sysUser.setUserId(user.getUsrId());
        sysUser.setUserName(user.getUsrUsername());
        sysUser.setFirstName(user.getUsrFirstname());
        sysUser.setLastName(user.getUsrLastname());
        sysUser.setCellNo(user.getUsrContactCellNo());
        sysUser.setWorkNo(user.getUsrContactWorkNo());
        sysUser.setEmail(user.getUsrContactEmail());
        sysUser.setLastLogin(user.getUsrLastLogin());
        // A null active flag on the row reads as inactive instead of passing null through.
        if (user.getUsrIsActive() == null) {
            sysUser.setIsActive(false);
        } else {
            sysUser.setIsActive(user.getUsrIsActive());
        }
        return sysUser;
    }

    @Override
    public KrfUser toDBOInstance(SystemUser keyholder) {
        // Only username, password, name and contact fields are copied; user id, active flag and
        // last login are not set here.
        KrfUser systemUser = new KrfUser();
        
        systemUser.setUsrUsername(keyholder.getUserName());
        systemUser.setUsrPassword(keyholder.getPassword());
        systemUser.setUsrFirstname(keyholder.getFirstName());
        systemUser.setUsrLastname(keyholder.getLastName());
        systemUser.setUsrContactCellNo(keyholder.getCellNo());
        systemUser.setUsrContactWorkNo(keyholder.getWorkNo());
        systemUser.setUsrContactEmail(keyholder.getEmail());
        return systemUser;
    }

    @Override
    public void updateDBOIntance(SystemUser api, KrfUser dbo) {
        System.out.println("UPDATING DOD");
        // The stored first or last name may be null; it is replaced when it differs.
        if (!Objects.equals(dbo.getUsrFirstname(), api.getFirstName())) {
            dbo.setUsrFirstname(api.getFirstName());
        }
        if (!Objects.equals(dbo.getUsrLastname(), api.getLastName())) {
            dbo.setUsrLastname(api.getLastName());
        }
        // Contact fields are overwritten only with non-null values, so a request with a null cell
        // number keeps the stored one.
        if (api.getCellNo() != null) {
            dbo.setUsrContactCellNo(api.getCellNo());
        }
        if (api.getWorkNo() != null) {
            dbo.setUsrContactWorkNo(api.getWorkNo());
        }
        if (api.getEmail() != null) {
            dbo.setUsrContactEmail(api.getEmail());
        }
        // Unlike the contact fields, the active flag is copied unconditionally, so the request's
        // value always wins.
        dbo.setUsrIsActive(api.isActive());
        // The change time is stamped on every call, even when no field differed.
        dbo.setLastChangedOn(Calendar.getInstance().getTime());
    }
}
