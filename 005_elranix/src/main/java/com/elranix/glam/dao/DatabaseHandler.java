package com.elranix.glam.dao;

import com.elranix.sog.logic.exception.GlamException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Runs a piece of database work in a session of its own, with or without a transaction.
 * <p>
 * A GlamException thrown by the work reaches the caller as it is; a HibernateException is
 * handed on as a GlamException; any other runtime exception is handed on unchanged. A
 * transaction is rolled back whenever the work ends with an exception, and committed otherwise.
 * Sessions opened here are always closed here.
 */
public class DatabaseHandler {
    private static final Logger logger = Logger.getLogger(DatabaseHandler.class);

    /** Work done inside a transaction. */
    public interface IDatabaseTransaction<T> {
        T execute(Session s, Transaction t) throws GlamException;
    }

    /** Work done in a session, without a transaction begun for it. */
    public interface IDatabaseSession<T> {
        T execute(Session s) throws GlamException;
    }

    /** Work with no result, done inside a transaction on a session the caller holds. */
    public interface IDatabaseWrapped {
        void execute(Session s) throws GlamException;
    }

    private final SessionFactory sessionFactory;

    public DatabaseHandler(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public static DatabaseHandler create(SessionFactory sessionFactory) {
        return new DatabaseHandler(sessionFactory);
    }

    /**
     * Opens a session, runs the work in it and closes the session. No transaction is begun.
     */
    public <T> T session(IDatabaseSession<T> work) throws GlamException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            return work.execute(s);
        } catch (HibernateException ex) {
            throw new GlamException("Database error: " + ex.getMessage(), ex);
        } finally {
            close(s);
        }
    }

    /**
     * Opens a session, runs the work in one transaction and closes the session.
     */
    public <T> T transactOnce(IDatabaseTransaction<T> work) throws GlamException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            return transact(s, work);
        } catch (HibernateException ex) {
            throw new GlamException("Database error: " + ex.getMessage(), ex);
        } finally {
            close(s);
        }
    }

    /**
     * Runs the work in one transaction on the given session, which stays open.
     */
    public <T> T transact(Session s, IDatabaseTransaction<T> work) throws GlamException {
        Transaction tx = null;
        try {
            tx = s.beginTransaction();
            T result = work.execute(s, tx);
            if (tx.isActive()) {
                tx.commit();
            }
            return result;
        } catch (GlamException ex) {
            rollback(tx);
            throw ex;
        } catch (HibernateException ex) {
            rollback(tx);
            throw new GlamException("Database error: " + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            rollback(tx);
            throw ex;
        }
    }

    /**
     * Runs the work in one transaction on the given session, which stays open.
     */
    public void wrappedTransaction(Session s, IDatabaseWrapped work) throws GlamException {
        transact(s, (ss, tx) -> {
            work.execute(ss);
            return null;
        });
    }

    private static void rollback(Transaction tx) {
        try {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
        } catch (HibernateException ex) {
            logger.error("Rollback failed", ex);
        }
    }

    private static void close(Session s) {
        try {
            if (s != null && s.isOpen()) {
                s.close();
            }
        } catch (HibernateException ex) {
            logger.error("Closing session failed", ex);
        }
    }
}
