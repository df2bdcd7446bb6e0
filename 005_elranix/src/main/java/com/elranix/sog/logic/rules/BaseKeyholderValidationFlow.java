/*
 * Gives keyholder validation flows a transaction wrapper: the SessionFactory overloads open a
 * session, start a transaction, delegate to the abstract Session overloads that subclasses
 * implement, then commit. On a HibernateException the transaction is rolled back and the exception
 * rethrown, and the session is closed in every case.
 */
package com.elranix.sog.logic.rules;

import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.validator.ServiceError;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public abstract class BaseKeyholderValidationFlow implements IKeyholderValidationFlow
{

    @Override
    public ServiceError validate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder) throws HibernateException
    {
        // Stays null when the subclass reports no problem, and is returned only after the commit
        // succeeds.
        ServiceError error = null;
        Session s = null;
        try
        {
            //open a  session
            s = sessionFactory.openSession();
            //start transaction
            s.beginTransaction();
            
            error = validate(s, userId, keyholder);
            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            // Rollback happens only on HibernateException; other runtime exceptions leave through
            // finally, which still closes the session.
            if(null != s && null != s.getTransaction())
            {
                s.getTransaction().rollback();
            }
            throw ex;
        }
        finally
        {
            if( s != null)
            {
                s.close();
            }
        }
        return error;
    }
    
    @Override
    public void invalidate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder) throws HibernateException
    {
        Session s = null;
        try
        {
            //open a  session
            s = sessionFactory.openSession();
            //start transaction
            s.beginTransaction();
            
            // The subclass changes the keyholder inside the open transaction; nothing is returned,
            // so failure shows only as an exception.
            invalidate(s, userId, keyholder);
            s.getTransaction().commit();
        }
        catch (HibernateException ex)
        {
            if(null != s && null != s.getTransaction())
            {
                s.getTransaction().rollback();
            }
            throw ex;
        }
        finally
        {
            if( s != null)
            {
                s.close();
            }
        }
    }

    @Override
    abstract public ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;
    
    @Override
    abstract public void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;


    /**
     * Defaults to true; subclasses can override it to opt out.
     */
    @Override
    public boolean validatedOnCreation()
    {
        return true;
    }    
}
