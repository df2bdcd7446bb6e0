package com.elranix.krest.dao;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * DAO for entities with a string key.
 */
public class Dao<T> extends DaoTyped<T> {

    public Dao() {
    }

    /**
     * Saves a new entity and returns its id; an IPrimaryKey entity gets a new GUID as id.
     */
    public String add(T obj, Session s) throws HibernateException {
        return toId(saveNew(obj, s));
    }

    public String add(T obj) throws HibernateException {
        return toId(saveNew(obj));
    }

    /**
     * Saves a new entity under the given id instead of a generated one, in its own transaction.
     */
    public String add(T obj, String id) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            String newId = add(obj, id, s);
            s.getTransaction().commit();
            return newId;
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }

    /**
     * Saves a new entity under the given id instead of a generated one.
     */
    public String add(T obj, String id, Session s) throws HibernateException {
        if (obj instanceof IPrimaryKey) {
            ((IPrimaryKey) obj).setId(id);
        }
        return toId(s.save(obj));
    }

    /**
     * Updates any string-keyed entity, also one of another type than this DAO's.
     */
    public void update(IPrimaryKey obj) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            s.update(obj);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            rollback(s);
            throw ex;
        } finally {
            close(s);
        }
    }

    private static String toId(Serializable id) {
        return id == null ? null : id.toString();
    }
}
