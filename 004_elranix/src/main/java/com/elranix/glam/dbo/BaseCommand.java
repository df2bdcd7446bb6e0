package com.elranix.glam.dbo;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Base for commands that share one Hibernate session, given once in the constructor.
 */
public abstract class BaseCommand {
	
	private final static Logger logger = LogManager.getLogger(BaseCommand.class);

    protected final Session session;

    @FunctionalInterface
    public interface IDatabaseTransaction<E> {
        E execute(Session s, Transaction transaction);
    }
    
    public BaseCommand(Session session) {
        this.session = session;
    }

    /**
     * Begins and commits on the field session; s is only passed on to x. On HibernateException it
     * logs, rolls back if still active, and rethrows. Other exceptions propagate without
     * rollback.
     */
    public <E> E transact(Session s, IDatabaseTransaction<E> x) {
        try {
            final Transaction transaction = session.beginTransaction();
            E result = x.execute(s, transaction);
            session.getTransaction().commit();
            return result;
        } catch(HibernateException ex) {
        	logger.error("Base command transaction failed. " + ex);
        	ex.printStackTrace();
            if(session != null && session.getTransaction() != null && session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
            throw ex;
        }
    }
}
