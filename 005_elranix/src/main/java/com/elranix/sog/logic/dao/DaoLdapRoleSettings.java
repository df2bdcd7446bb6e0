/*
 * Gives numeric-id data access to GlamSystemLdapRole rows through the inherited DaoNumericId
 * operations. It adds no queries of its own, only constructors that optionally set the session
 * factory.
 */
package com.elranix.sog.logic.dao;

import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;

public class DaoLdapRoleSettings extends DaoNumericId<GlamSystemLdapRole> {

    private static final Logger logger = LogManager.getLogger(DaoLdapRoleSettings.class);

    public DaoLdapRoleSettings() {
        super();
    }

    public DaoLdapRoleSettings(SessionFactory factory) {
        super();
        this.sessionFactory = factory;
    }
}
