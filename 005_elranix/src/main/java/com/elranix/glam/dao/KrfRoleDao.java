/*
 * Looks up KrfRole rows by roleName and, when the name is unknown, inserts a new role and returns
 * its id. The session-less findOrCreateRoleId opens its own session and begins a transaction only
 * when an insert is needed. The Session overload runs in the caller's session, leaving commit and
 * rollback to the caller. Both log and rethrow Hibernate failures rather than returning a
 * fallback.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfRole;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class KrfRoleDao extends Dao<KrfRole> {
    
    private static final Logger logger = Logger.getLogger(KrfRoleDao.class);
    
    public KrfRole findByName(String name) {
        return findBy(KrfRole.class, Expression.eq("roleName", name));
    }
    
    public KrfRole findByName(String name, Session s) {
        return findBy(KrfRole.class, Expression.eq("roleName", name), s);
    }    
    
    /**
     * The lookup runs outside any transaction, and one is begun only for the insert. It returns
     * the existing or newly generated id. A HibernateException of either kind is rolled back and
     * rethrown, so the method never returns null for a failed lookup.
     */
    public String findOrCreateRoleId(String role) {
        if (logger.isDebugEnabled()) logger.debug("Getting entity...");
        Session s = null;
        String appRoleId = null;
        KrfRole appRole;
        try {
            s = sessionFactory.openSession();
            appRole = findByName(role, s);
            if (appRole != null) {
                appRoleId = appRole.getRoleId();
            } else {
                s.beginTransaction();
                // The unknown role is logged at error level before being created.
                logger.error("App role " + role  + " unknown...adding it.");
                appRole = new KrfRole();
                appRole.setRoleName(role);
                // The new role's id comes from the inherited add, and the commit that follows
                // makes the row permanent.
                appRoleId = add(appRole, s);
                s.getTransaction().commit();
            }
        } catch (NonUniqueResultException ex) {
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }            
            appRoleId = null;
            throw ex;                     
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }            
            appRoleId = null;
            throw ex;            
        } finally {
            if (s != null) {
                // clear drops every loaded entity from the session before it is closed, on success
                // and on failure.
                s.clear();
                s.close();
            }
        }
        return appRoleId;
    }
    
    /**
     * The caller owns the session and transaction, so a new role is inserted in whatever
     * transaction is open. Exceptions are rethrown without a rollback, leaving that to the caller.
     */
    public String findOrCreateRoleId(String role, Session s) {
        if (logger.isDebugEnabled()) logger.debug("Getting entity...");
        String appRoleId = null;
        KrfRole appRole;
        try {
            appRole = findByName(role, s);
            if (appRole != null) {
                appRoleId = appRole.getRoleId();
            } else {
                logger.error("App role " + role  + " unknown...adding it.");
                appRole = new KrfRole();
                appRole.setRoleName(role);
                appRoleId = add(appRole, s);
            }
        } catch (NonUniqueResultException ex) {      
            appRoleId = null;
            throw ex;                     
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);      
            appRoleId = null;
            throw ex;            
        }
        return appRoleId;        
    }    

}
