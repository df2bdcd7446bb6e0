/*
 * Gives a key sole ownership of its access object and clears that object's stakeholder sharing
 * rows. The overload that takes a session works inside the caller's transaction. The other
 * overload opens its own session, commits on success and rolls back on a HibernateException.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSharedKey
{
	private static final Logger logger = LoggerFactory.getLogger( DaoSharedKey.class );
	private final SessionFactory sessionFactory;

	public DaoSharedKey( SessionFactory sessionFactory )
	{
		super();
		
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * The bulk HQL update sets keyIsOwner on every GlamAccessObjectKeyMin row with this access
	 * object id and bypasses the session's loaded entities. The passed object's flag is therefore
	 * set by hand afterwards to match.
	 */
	private void takeOwnership( Session s, GlamAccessObjectKey glamAccessObjectKey )
	{
		Query q = s.createQuery( "UPDATE GlamAccessObjectKeyMin set keyIsOwner = true WHERE accessObjectId = :accessObjectId" );
		q.setParameter( "accessObjectId", glamAccessObjectKey.getAccessObjectId() );
		q.executeUpdate();
		
		glamAccessObjectKey.setKeyIsOwner( true );
	}
	
	private void removeSharedStatus( Session s, String accessObjectId )
	{
		Query queryCleanShared = s.createQuery( "DELETE FROM GlamSrmStakeholderAccessObject WHERE glamSrmStakeholderAccessObjectPK.accessObjectId = :accessObjectId" );
		queryCleanShared.setParameter( "accessObjectId", accessObjectId );
		queryCleanShared.executeUpdate();
	}
	
	/**
	 * Only HibernateException is caught; it is logged and the method returns normally. Other
	 * runtime exceptions propagate, and the finally block still closes the session.
	 */
	public void takeKeyOwnership( GlamAccessObjectKey glamAccessObjectKey )
	{
		Session s = null;
		Transaction tx = null;
		
		try
		{
	    	s = sessionFactory.openSession();
	    	tx = s.beginTransaction();
	    	
	    	takeKeyOwnership( s, glamAccessObjectKey );
	    	
	    	tx.commit();
		}
		catch ( HibernateException ex )
		{
			logger.error( "Could not take key ownership: " + ex );
			ex.printStackTrace();
			if ( s != null && tx != null && tx.isActive() )
			{
				s.getTransaction().rollback();
			}
		}
		finally
		{
			if ( s != null )
			{
				s.clear();
				s.close();
			}
		}
	}

	/**
	 * Acts only when keyIsOwner is false: false runs the update, then the delete, while true or
	 * null leaves everything untouched.
	 */
	public void takeKeyOwnership( Session s, GlamAccessObjectKey glamAccessObjectKey )
	{
		if ( glamAccessObjectKey.getKeyIsOwner() != null && ! glamAccessObjectKey.getKeyIsOwner() )
		{
			takeOwnership( s, glamAccessObjectKey );
			removeSharedStatus( s, glamAccessObjectKey.getAccessObjectId() );
		}
	}
}
