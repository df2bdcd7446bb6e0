package com.elranix.glam.dao;

import com.elranix.glam.dbo.KrfHisUserApplication;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;

/**
 * Data Access Object, for accessing user applications, with history of changes.
 *
 *
 */
public class UserApplicationDao extends Dao<KrfUserApplication>
{
    private static final Logger logger = Logger.getLogger(UserApplicationDao.class);

    /**
     * Find application user by its pk
     *
     * @param pk Primary key to find by
     * @return Application user
     */
    public KrfUserApplication findByPk(KrfUserApplicationPK pk)
    {
        // All three key parts must match; a null part makes eq compare against null, which matches
        // no row.
        Criterion crit = Expression.conjunction()
                .add(Expression.eq("krfUserApplicationPK.appId", pk.getAppId()))
                .add(Expression.eq("krfUserApplicationPK.usrId", pk.getUsrId()))
                .add(Expression.eq("krfUserApplicationPK.appRoleId", pk.getAppRoleId()));

        return findBy(KrfUserApplication.class, crit);
    }

    /**
     * Find application user by its pk
     *
     * @param pk Primary key to find by
     * @param s Session to use
     * @return Application user
     */
    public KrfUserApplication findByPk(KrfUserApplicationPK pk, Session s)
    {
        Criterion crit = Expression.conjunction()
                .add(Expression.eq("krfUserApplicationPK.appId", pk.getAppId()))
                .add(Expression.eq("krfUserApplicationPK.usrId", pk.getUsrId()))
                .add(Expression.eq("krfUserApplicationPK.appRoleId", pk.getAppRoleId()));

        return findBy(KrfUserApplication.class, crit, s);
    }

    /**
     * Find application for a user.
     *
     * @param userId User id to find by
     * @return Application user
     * @throws HibernateException Any persistence error
     */
    public List<KrfUserApplication> findForUserId(String userId) throws HibernateException
    {
        // Unlike the session overload, errors here are logged and swallowed, and an empty list is
        // returned.
        Session s = null;
        List<KrfUserApplication> roles = new ArrayList<>();

        try
        {
            s = sessionFactory.openSession();

            Criterion filter = Expression.eq("krfUserApplicationPK.usrId", userId);
            Criteria critMain = s.createCriteria(KrfUserApplication.class).add(filter);
            roles = critMain.list();

        } catch (HibernateException ex)
        {
            logger.error("Get apnd caused error: " + ex);
            // If openSession itself throws, s is still null here.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
            {
                s.getTransaction().rollback();
            }
            return roles;
        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }
        return roles;
    }

    /**
     * Find application for a user.
     *
     * @param userId User id to find by
     * @param s UOW session to use
     * @return Application user
     * @throws HibernateException Any persistence error
     */
    public List<KrfUserApplication> findForUserId(String userId, Session s) throws HibernateException
    {
        List<KrfUserApplication> roles = new ArrayList<>();

        try
        {
            Criterion filter = Expression.eq("krfUserApplicationPK.usrId", userId);
            Criteria critMain = s.createCriteria(KrfUserApplication.class).add(filter);
            roles = critMain.list();

        } catch (HibernateException ex)
        {
            logger.error("Get apnd caused error: " + ex);
            throw ex;
        }

        return roles;
    }

    /**
     * Adds a user application and a history of that addition.
     *
     * @param dboUserApplication User application to add
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void addWithHistory(KrfUserApplication dboUserApplication, String userId) throws HibernateException
    {
        Session s = null;

        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();

            // The row and its history record are written in one transaction, so both commit or
            // neither does.
            addWithHistory(s, dboUserApplication, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex)
        {
            // Rolls back without checking isActive(), unlike the other DAOs here.
            if (s != null && s.getTransaction() != null)
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }

    /**
     * Adds a user application and a history of that addition.
     *
     * @param s Session to use
     * @param dboUserApplication User application to add
     * @param lastChangedBy Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void addWithHistory(Session s, KrfUserApplication dboUserApplication, String lastChangedBy) throws
          HibernateException
    {
        // The history entry is saved after the add, so it records the values as they were stored.
        add(dboUserApplication, s);
        s.save(KrfHisUserApplication.created(dboUserApplication, lastChangedBy));

    }

    /**
     * Adds or updates a user application and a history of that change.
     *
     * @param dboUserApplication User application to add or update
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void saveOrUpdateWithHistory(KrfUserApplication dboUserApplication, String userId) throws HibernateException
    {
        Session s = null;

        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();

            saveOrUpdateWithHistory(s, dboUserApplication, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex)
        {
            if (s != null && s.getTransaction() != null)
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }

    /**
     * Adds or updates a user application and a history of that change.
     *
     * @param s Session to use
     * @param dboUserApplication User application to add or update
     * @param lastChangedBy Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void saveOrUpdateWithHistory(Session s, KrfUserApplication dboUserApplication, String lastChangedBy) throws
          HibernateException
    {
        // The history is always recorded as created, even when the call updates an existing row.
        addOrUpdate(dboUserApplication, s);
        s.save(KrfHisUserApplication.created(dboUserApplication, lastChangedBy));
    }

    /**
     * Updates a user application and a history of that change.
     *
     * @param dboUserApplication User application to update
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void updateWithHistory(KrfUserApplication dboUserApplication, String userId) throws HibernateException
    {
        Session s = null;

        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();

            updateWithHistory(s, dboUserApplication, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex)
        {
            if (s != null && s.getTransaction() != null)
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }

    /**
     * Updates a user application and a history of that change.
     *
     * @param s Session to use
     * @param dboUserApplication User application to update
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void updateWithHistory(Session s, KrfUserApplication dboUserApplication, String userId) throws
          HibernateException
    {
        // The row is updated first and its history is then saved as an updated entry.
        update(dboUserApplication, s);
        s.save(KrfHisUserApplication.updated(dboUserApplication, userId));
    }

    /**
     * Delete a user application and a history of that deletion.
     *
     * @param dboUserApplication User application to delete
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void deleteWithHistory(KrfUserApplication dboUserApplication, String userId) throws HibernateException
    {
        Session s = null;

        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();

            deleteWithHistory(s, dboUserApplication, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex)
        {
            if (s != null && s.getTransaction() != null)
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }

    /**
     * Delete a user application and a history of that deletion.
     *
     * @param s Session to use
     * @param dboUserApplication User application to delete
     * @param userId Current logged in user
     * @throws HibernateException Any persistence error
     */
    public void deleteWithHistory(Session s, KrfUserApplication dboUserApplication, String userId) throws
          HibernateException
    {
        // The history is built from the same object after the delete, so it still carries the
        // deleted values.
        delete(dboUserApplication, s);
        s.save(KrfHisUserApplication.deleted(dboUserApplication, userId));
    }

}
