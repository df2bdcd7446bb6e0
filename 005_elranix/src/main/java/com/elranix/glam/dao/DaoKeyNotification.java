package com.elranix.glam.dao;

import com.elranix.glam.api.KeyNotification;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.krest.dao.Dao;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

/**
 * Finds notices to show for a key, so far only one warning that the key's holder account is
 * inactive.
 */
public class DaoKeyNotification
	extends Dao<GlamAccessObjectKey>
{
	private static final String NOTIFY_INACTIVE	= "Account inactive";
	private static final Logger logger			= Logger.getLogger( DaoKeyNotification.class );
	/**
	 * The text and colour default here and can be replaced through the setters.
	 */
	private String inactiveKeyholder			= NOTIFY_INACTIVE;
	private String inactiveColour				= "yellow";
	
	public DaoKeyNotification()
	{
		super();
	}
	
	public DaoKeyNotification( SessionFactory sessionFactory )
	{
		super();
		this.sessionFactory = sessionFactory;
	}

	public String getInactiveKeyholder()
	{
		return inactiveKeyholder;
	}

	public void setInactiveKeyholder( String inactiveKeyholder )
	{
		this.inactiveKeyholder = inactiveKeyholder;
	}

	/**
	 * Gets the colour to be used when there is an inactive notification to display.
	 * 
	 * @return a CSS colour to be used, such as 'orange'.
	 */
	public String getInactiveColour()
	{
		return inactiveColour;
	}

	/**
	 * Sets the colour to be used when there is an inactive notification to display.
	 * 
	 * @param inactiveColour is the CSS colour to be used, such as 'orange'. 
	 */
	public void setInactiveColour( String inactiveColour )
	{
		this.inactiveColour = inactiveColour;
	}

	/**
	 * Find notifications for the key with the serial number given. 
	 * 
	 * Notifications are NULL if there are none.
	 * 
	 * @param keySerialNo
	 * @return an object holding the notifications.
	 */
	public KeyNotification findKeyNotification( int keySerialNo )
	{
		Session s;
		KeyNotification notify = null;
		s = null;
		try
		{
			s = sessionFactory.openSession();
			s.beginTransaction();
			
			notify = findKeyNotification( s, keySerialNo );
			
			s.getTransaction().commit();
		}
		catch ( HibernateException ex )
		{
			logger.error( "Could not find key notifications. " + ex );
			if ( s != null && s.getTransaction() != null && s.getTransaction().isActive() )
			{
				s.getTransaction().rollback();
			}
		}
		finally
		{
			if ( s != null )
			{
				// The session is cleared before it is closed so its cached entities are dropped.
				s.clear();
				s.close();
			}
		}
		return notify;
	}

	/**
	 * Returns null unless a holder row exists for the key's user and that row is explicitly marked
	 * inactive.
	 */
	protected KeyNotification notifyInactiveKeyholder( Session s, GlamAccessObjectKey glamKey )
		throws HibernateException
	{
		KeyNotification notifyInactive = null;
		
		// uniqueResult throws if more than one holder row matches the user id.
		GlamObjHolderOnly objHolder = (GlamObjHolderOnly)s.createCriteria( GlamObjHolderOnly.class ).add( Expression.eq( "usrId", glamKey.getUserId() ) ).uniqueResult();
		if ( objHolder != null )
		{
			// A null active flag counts as active, so no warning is raised.
			boolean active = ( objHolder.getObjholderActive() == null ) ? true : objHolder.getObjholderActive();
			if ( ! active )
			{
				notifyInactive = new KeyNotification( getInactiveKeyholder() );
			}
		}
		return notifyInactive;
	}
	
	/**
	 * Runs in the caller's session and transaction. It returns null when the serial number matches
	 * no key or when the holder is active.
	 */
	public KeyNotification findKeyNotification( Session s, int keySerialNo )
		throws HibernateException
	{
		KeyNotification notify = null;
		
		GlamAccessObjectKey glamKey = (GlamAccessObjectKey)s.createCriteria( GlamAccessObjectKey.class )
															.add( Expression.eq( "accessObjSerialNo", keySerialNo ) )
															.uniqueResult();
		if ( glamKey != null )
		{
			notify = notifyInactiveKeyholder( s, glamKey );
			if ( notify != null )
			{
				// The colour is set here, not in the constructor, so it follows the current
				// setting.
				notify.setColour( getInactiveColour() ); 
				if ( logger.isDebugEnabled() )
				{
					logger.debug( "Notify unsafe sites!" );
				}
			}
		}
		
		return notify;
	}
}
