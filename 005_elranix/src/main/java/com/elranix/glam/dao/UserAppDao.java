package com.elranix.glam.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserApplication;

import java.util.List;

import org.hibernate.HibernateException;

/**
 * Data Access Object, for accessing user applications.
 *
 */
public class UserAppDao extends Dao<KrfUserApplication>
{
    /**
     * Whether the user admin holding these roles may lose one of them: true while at least two
     * other users hold GLAM_USER_ADMIN.
     */
    public boolean checkUserAdminRoles(final String userId, List<KrfUserApplication> roles) throws HibernateException {
        Number others = inSession(s -> (Number) s.createQuery("select count(distinct u.krfUserApplicationPK.usrId) from KrfUserApplication u"
                + " where u.appRoleId.appRoleName = ? and u.krfUserApplicationPK.usrId <> ?")
                .setString(0, "GLAM_USER_ADMIN").setString(1, userId).uniqueResult());
        return others.intValue() >= 2;
    }
}
