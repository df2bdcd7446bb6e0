/*
 * Reads and writes user records through Hibernate. It finds users by username, id or
 * password-change token, loads a user's application-role links and looks up an application role by
 * name. Each write also saves a history row. Every write comes in two forms. One opens its own
 * session and transaction, commits, and on HibernateException rolls back and rethrows. The other
 * runs on a caller's session and leaves the transaction to the caller. History rows are built by
 * one private mapper that copies the user's fields and adds an action label, the acting user id
 * and the current time.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/**
 *Placeholder class for dao functions used to enrich different user services.
 * 
 *
 */
public class BaseUserDao extends Dao<KrfUser> {

    private static final Logger logger = Logger.getLogger(BaseUserDao.class);

    /**
     * Returns user application roles based on specific user id
     * @param usrId
     * @return List<KrfUserApplication> List of user application roles based on user id
     */
    public List<KrfUserApplication> getUserApplicationRoles(String usrId) {

        // Starts as an empty list, so when a HibernateException is logged and swallowed below, the
        // caller gets an empty list rather than null and cannot tell a failure from a user with no
        // roles.
        List<KrfUserApplication> usrAppRoles = new ArrayList<KrfUserApplication>();

        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholders...");
        }

        Session s = null;

        try {
            s = sessionFactory.openSession();
            // Matches on the usrId part of the composite key, so every application-role row for
            // that user is returned.
            Criteria critMain = s.createCriteria(KrfUserApplication.class)
                    .add(Expression.eq("krfUserApplicationPK.usrId", usrId));


            usrAppRoles = critMain.list();
            if (logger.isDebugEnabled()) {
                logger.debug("Number of application roles: " + usrAppRoles.size());
            }

        } catch (HibernateException ex) {
            logger.error("Could not retrieve user roles.");
        } finally {
            // s is still null if openSession itself failed, so the check keeps close from being
            // called on nothing.
            if (s != null) {
                s.close();
            }
        }

        return usrAppRoles;
    }

    /**
     * Returns user based on specific username
     * @param username
     * @return KrfUser
     */
    public KrfUser findByUsername(String username) {
        return this.findBy(KrfUser.class, Expression.eq("usrUsername", username));
    }

    /**
     * Same lookup, but on the caller's session, so the result stays attached to that session and
     * its transaction.
     */
    public KrfUser findByUsername(String username, Session s) {
        return this.findBy(KrfUser.class, Expression.eq("usrUsername", username), s);
    }
    
    /**
     * Returns user based on specific user id
     * @param usrId
     * @return KrfUser
     */
    public KrfUser findById(String usrId) {
        return this.findBy(KrfUser.class, Expression.eq("usrId", usrId));
    }

    public KrfUser findById(String usrId, Session s) {
        return this.findBy(KrfUser.class, Expression.eq("usrId", usrId), s);
    }
    
    /**
     * Return application role object based on specific application role name as string
     * @param appRoleName
     * @return KrfApplicationRole
     * @throws HibernateException
     */
    public KrfApplicationRole findApplicatoinRole(String appRoleName) throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }
        Session s = null;
        KrfApplicationRole entity = null;
        try {
            s = sessionFactory.openSession();

            // At most ten rows are fetched and only the first is kept, so with duplicate role
            // names the one returned depends on the order the database gives.
            List<KrfApplicationRole> listResult = s.
                    createCriteria(KrfApplicationRole.class).
                    add(Expression.eq("appRoleName", appRoleName)).
                    setMaxResults(10).list();

            if (!listResult.isEmpty()) {
                entity =  listResult.get(0);
            }

        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            // No transaction is begun in this method, so a rollback only happens if the session
            // already had an active one. Unlike getUserApplicationRoles, the error is rethrown to
            // the caller.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw (ex);
        } finally {
            if (s != null) {
                // Detaches any loaded entities before the session is closed.
                s.clear();
                s.close();
            }
        }
        return entity;
    }
    
    /**
     * Snapshots the user as it is when this is called, with lastChangedOn set from the clock at
     * that moment. For example, updated(user, "u1") gives hisAction "UPDATED" and lastChangedBy
     * "u1", with the user's other fields copied over.
     */
    private GlamHisSystemuser from(KrfUser shUser, String action, String userId) {
        GlamHisSystemuser hsys = new GlamHisSystemuser();
        hsys.setLastChangedOn(Calendar.getInstance().getTime());
        hsys.setIsDeleted(shUser.getIsDeleted());
        hsys.setLastChangedBy(userId);
        hsys.setHisAction(action);
        hsys.setUsrContactCellNo(shUser.getUsrContactCellNo());
        hsys.setUsrContactEmail(shUser.getUsrContactEmail());
        hsys.setUsrContactWorkNo(shUser.getUsrContactWorkNo());
        hsys.setUsrEmployeeNo(shUser.getUsrEmployeeNo());
        hsys.setUsrFirstname(shUser.getUsrFirstname());
        hsys.setUsrId(shUser.getUsrId());
        hsys.setUsrIsActive(shUser.getUsrIsActive());
        hsys.setUsrLastLogin(shUser.getUsrLastLogin());
        hsys.setUsrLastname(shUser.getUsrLastname());
        hsys.setUsrPassword(shUser.getUsrPassword());
        hsys.setUsrUsername(shUser.getUsrUsername());
        return hsys;
    }

    public GlamHisSystemuser created(KrfUser user, String userId) {
        return from(user, "ADDED", userId);
    }

    public GlamHisSystemuser updated(KrfUser user, String userId) {
        return from(user, "UPDATED", userId);
    }

    public GlamHisSystemuser deleted(KrfUser user, String userId) {
        return from(user, "DELETED", userId);
    }

    public String addWithHistory(KrfUser dbo, String userId) throws HibernateException {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // The id is the one returned by the inherited add, passed back unchanged once the
            // commit succeeds.
            String id = addWithHistory(s, dbo, userId);
            s.getTransaction().commit();
            return id;
        } catch (HibernateException ex) {
            // The user row and its history row share one transaction, so the rollback undoes both.
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Does not begin or commit a transaction; the caller must have one open on s. The user is
     * written first and the history row second, so a failure in add saves no history.
     */
    public String addWithHistory(Session s, KrfUser dbo, String userId) throws HibernateException {
        String id = add(dbo, s);
        s.save(created(dbo, userId));

        return id;
    }

    public void updateWithHistory(KrfUser dbo, String userId) throws HibernateException {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            updateWithHistory(s, dbo, userId);
            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Same order as addWithHistory: the user is updated, then an UPDATED history row is saved,
     * both inside the caller's transaction.
     */
    public void updateWithHistory(Session s, KrfUser user, String userId) throws HibernateException {
        update(user, s);
        s.save(updated(user, userId));
    }
    public void deleteWithHistory(KrfUser user, String userId) throws HibernateException {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            deleteWithHistory(s, user, userId);
            s.getTransaction().commit();

            } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * The history row is built from the user object passed in, so it keeps the field values the
     * user had at the time of deletion.
     */
    public void deleteWithHistory(Session s, KrfUser user, String userId) throws HibernateException {
        delete(user, s);
        s.save(deleted(user, userId));
    }
    
    /**
     * Looks the user up by passwordChangeToken through the inherited findBy, which opens its own
     * session like the other single-argument finders.
     */
    public KrfUser findByToken(String token) {
        return this.findBy(KrfUser.class, Expression.eq("passwordChangeToken", token));
    }
}
