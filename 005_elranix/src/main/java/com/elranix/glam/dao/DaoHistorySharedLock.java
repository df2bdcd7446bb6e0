/*
 * Turns a shared access point into an unsaved history record tagged CREATED, UPDATED or DELETED,
 * along with the acting user's id. The three public methods differ only in the label they pass to
 * the private from. That method fills a new object and returns it for the caller to persist.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPointHistory;
import com.elranix.krest.dao.DaoNumericLong;

public class DaoHistorySharedLock
	extends DaoNumericLong<GlamSrmSharedAccessPointHistory>
{
	public static final String CREATED		= "CREATED";
	public static final String UPDATED		= "UPDATED";
	public static final String DELETED		= "DELETED";
	
	/**
	 * The composite key supplies the access point id and the share id. The status, transaction
	 * policy, creator, creation time and last-changed time are passed across unchanged, so the
	 * record reflects the domain object at call time.
	 */
	private GlamSrmSharedAccessPointHistory from( GlamSrmSharedAccessPoint domain, String userId, String hisAction )
	{
		GlamSrmSharedAccessPointHistory dbo = new GlamSrmSharedAccessPointHistory();
		
		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		
		dbo.setAccessPointId( domain.getGlamSrmSharedAccessPointPK().getAccessPointId() );
		dbo.setGlamSrmLastChanged( domain.getGlamSrmLastChanged() );
		dbo.setGlamSrmShId( domain.getGlamSrmSharedAccessPointPK().getGlamSrmShId() );
		dbo.setGlamSrmShTransactionPolicy( domain.getGlamSrmShTransactionPolicy() );
		dbo.setGlamSrmShareCreatedBy( domain.getGlamSrmShareCreatedBy() );
		dbo.setGlamSrmShareCreatedOn( domain.getGlamSrmShareCreatedOn() );
		dbo.setGlamSrmShareStatus( domain.getGlamSrmShareStatus() );
		
		return dbo;
	}
	
	public GlamSrmSharedAccessPointHistory created( GlamSrmSharedAccessPoint domain, String userId )
	{
		return from( domain, userId, CREATED );
	}
	
	public GlamSrmSharedAccessPointHistory updated( GlamSrmSharedAccessPoint domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}
	
	public GlamSrmSharedAccessPointHistory deleted( GlamSrmSharedAccessPoint domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
}
