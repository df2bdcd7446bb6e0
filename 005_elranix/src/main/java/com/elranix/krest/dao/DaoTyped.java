package com.elranix.krest.dao;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * The write operations shared by {@link Dao}, {@link DaoNumericId} and {@link DaoNumericLong} for
 * entities of type T. Each write without a Session runs in its own session and transaction, rolled
 * back and rethrown on a HibernateException.
 */
abstract class DaoTyped<T> extends DaoBase {

    protected DaoTyped() {
    }

    /**
     * Saves a new entity and returns its id. An entity with a string key (IPrimaryKey) gets a new
     * GUID as its id first.
     */
    protected Serializable saveNew(Object obj, Session s) throws HibernateException {
        if (obj instanceof IPrimaryKey) {
            ((IPrimaryKey) obj).setId(generateGUID());
        }
        return s.save(obj);
    }

    protected Serializable saveNew(Object obj) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            Serializable id = saveNew(obj, s);
            s.getTransaction().commit();
            return id;
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }

    public void update(T obj, Session s) throws HibernateException {
        s.update(obj);
    }

    public void update(T obj) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            update(obj, s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }

    public void delete(T obj, Session s) throws HibernateException {
        s.delete(obj);
    }

    public void delete(T obj) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            delete(obj, s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }

    /**
     * Saves the entity when it is new, updates it otherwise.
     */
    public void addOrUpdate(T obj, Session s) throws HibernateException {
        s.saveOrUpdate(obj);
    }

    public void addOrUpdate(T obj) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            addOrUpdate(obj, s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }
}
