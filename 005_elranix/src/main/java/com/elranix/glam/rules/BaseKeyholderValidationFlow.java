/*
 * Runs each keyholder validate or invalidate in its own Hibernate session and transaction, so
 * subclasses only write the session-level rules. The factory overloads open a session, begin a
 * transaction, call the abstract session overload and commit. A HibernateException is rolled back
 * and rethrown, and the session is closed on every path. validatedOnCreation defaults to true.
 */
package com.elranix.glam.rules;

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
		ServiceError error = null;

		Session s = null;

		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();

			// Whatever error the subclass returns is committed along with its changes; an error
			// result does not by itself cause a rollback.
			error = validate(s, userId, keyholder);

			s.getTransaction().commit();
		}
		catch (HibernateException ex)
		{
			// The null check covers a failure inside openSession, where there is no session to
			// roll back yet.
			if (s != null)
			{
				if (s.getTransaction() != null)
				{
					s.getTransaction().rollback();
				}
			}
			throw ex;
		}
		finally
		{
			if (s != null)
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
			s = sessionFactory.openSession();
			s.beginTransaction();

			invalidate(s, userId, keyholder);

			s.getTransaction().commit();
		}
		catch (HibernateException ex)
		{
			if (s != null)
			{
				if (s.getTransaction() != null)
				{
					s.getTransaction().rollback();
				}
			}
			throw ex;
		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
		}
	}

	@Override
	public abstract ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;

	@Override
	public abstract void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;

	@Override
	public boolean validatedOnCreation()
	{
		return true;
	}

}
