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
    public String add(final T obj, final String id) throws HibernateException {
        return inTransaction(s -> add(obj, id, s));
    }

    /**
     * Saves a new entity under the given id instead of a generated one.
     */
    public String add(T obj, String id, Session s) throws HibernateException {
        // Only IPrimaryKey entities take the given id; for any other type it is ignored and the
        // mapping decides the key.
        if (obj instanceof IPrimaryKey) {
            ((IPrimaryKey) obj).setId(id);
        }
        // No GUID is generated on this path, so the caller's id is the one stored.
        return toId(s.save(obj));
    }

    /**
     * Updates any string-keyed entity, also one of another type than this DAO's.
     */
    public void update(final IPrimaryKey obj) throws HibernateException {
        // Takes any IPrimaryKey rather than T, so one DAO can update entities of other
        // string-keyed types in its own transaction.
        inTransaction(s -> {
            s.update(obj);
            return null;
        });
    }

    /**
     * The saved id comes back as a Serializable and is turned into text; a null id stays null.
     */
    private static String toId(Serializable id) {
        return id == null ? null : id.toString();
    }
}
