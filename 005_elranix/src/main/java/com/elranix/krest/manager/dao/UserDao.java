/*
 * Reads pages of KrfUser rows through the inherited sessionFactory, opening and closing one
 * session per call.
 */
package com.elranix.krest.manager.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUser;

import java.util.List;

import org.hibernate.Session;

public class UserDao extends Dao<KrfUser> {

    public UserDao() {

    }

    public List<KrfUser> getAllUsers(int limit, int offset, String orderon, String orderby) {
        System.out.println("Getting all users...");
        Session s = sessionFactory.openSession();
        List<KrfUser> users = s.createQuery("from KrfUser").setMaxResults(limit).setFirstResult(offset).list();
        // Once the session is closed, any lazy associations on the returned users can no longer be
        // loaded.
        s.close();
        return users;
    }
}
