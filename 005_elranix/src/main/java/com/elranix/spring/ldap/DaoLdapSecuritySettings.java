package com.elranix.spring.ldap;

import com.elranix.krest.manager.dbo.GlamSystemLdap;
import com.elranix.krest.manager.dbo.GlamSystemLdapRole;
import com.elranix.sog.logic.dao.DaoLdapSettings;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;

/**
 * Reads the LDAP connection settings and the LDAP to application role mappings that the LDAP
 * login uses.
 */
public class DaoLdapSecuritySettings {

    private static final Logger logger = Logger.getLogger(DaoLdapSecuritySettings.class);

    private SessionFactory sessionFactory;

    public DaoLdapSecuritySettings(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The active settings, which are the stored row with the highest id; null when there is none
     * or it cannot be read.
     */
    public GlamSystemLdap getLdapSettings() {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            // The newest row by id wins, so older stored rows are ignored rather than merged.
            List<?> rows = s.createCriteria(GlamSystemLdap.class)
                    .addOrder(Order.desc("id"))
                    .setMaxResults(1).list();
            return rows.isEmpty() ? null : (GlamSystemLdap) rows.get(0);
        } catch (HibernateException ex) {
            // Logged and swallowed, so callers get null exactly as when no settings are stored.
            logger.error("Could not read LDAP settings: " + ex);
            return null;
        } finally {
            // s is still null when openSession itself threw.
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * All configured role mappings; empty when they cannot be read.
     */
    public List<GlamSystemLdapRole> getLdapRoles() {
        // Uses the same session factory as the settings read above.
        return new DaoLdapSettings(sessionFactory).getLDAPRoles();
    }
}
