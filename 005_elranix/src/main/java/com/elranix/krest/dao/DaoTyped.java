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
        // Any id already set is overwritten by the GUID; Dao.add(obj, id) is the path that keeps a
        // given id.
        if (obj instanceof IPrimaryKey) {
            ((IPrimaryKey) obj).setId(generateGUID());
        }
        // Returns the id the session assigns, so for an IPrimaryKey entity it is the GUID set just
        // above.
        return s.save(obj);
    }

    protected Serializable saveNew(final Object obj) throws HibernateException {
        return inTransaction(s -> saveNew(obj, s));
    }

    public void update(T obj, Session s) throws HibernateException {
        s.update(obj);
    }

    public void update(final T obj) throws HibernateException {
        inTransaction(s -> {
            update(obj, s);
            return null;
        });
    }

    public void delete(T obj, Session s) throws HibernateException {
        s.delete(obj);
    }

    public void delete(final T obj) throws HibernateException {
        inTransaction(s -> {
            delete(obj, s);
            return null;
        });
    }

    /**
     * Saves the entity when it is new, updates it otherwise.
     */
    public void addOrUpdate(T obj, Session s) throws HibernateException {
        // Unlike saveNew, no GUID is assigned here, so a string-keyed entity keeps whatever id it
        // already holds.
        s.saveOrUpdate(obj);
    }

    public void addOrUpdate(final T obj) throws HibernateException {
        inTransaction(s -> {
            addOrUpdate(obj, s);
            return null;
        });
    }
}
