package com.elranix.glam.dbo;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 *
 * All logical write operations on the database that are expected to change the state must inherit from this method their session
 * 
 */
public abstract class BaseCommand {
    
    @FunctionalInterface
    public static interface IDatabaseTransaction<E>
    {
        E execute(Session dbSession, Transaction tx);
    }
    
    protected final Session session;
    
    public BaseCommand(org.hibernate.Session session) {
        this.session = session;
    }
    
    /**
     * The transaction is begun and committed on this command's own session; dbSession is only
     * handed to work, so work should use the same session to fall inside it.
     */
    public <E> E transact (org.hibernate.Session dbSession, IDatabaseTransaction<E> work)
    {
        try {
            org.hibernate.Transaction tx = session.beginTransaction();
            E result = work.execute(dbSession, tx);
            session.getTransaction().commit();
            return result;
        } catch (HibernateException ex) {
                ex.printStackTrace();
                // Roll back only when a transaction exists and is still active, so this cleanup
                // does not throw a second time.
                if (null != session && null != session.getTransaction() && session.getTransaction().isActive()) {
                    session.getTransaction().rollback();
                }
                // A failure is rethrown to the caller after the rollback.
                // Exceptions other than HibernateException propagate without this rollback.
                throw ex;
        }
    }        
}
