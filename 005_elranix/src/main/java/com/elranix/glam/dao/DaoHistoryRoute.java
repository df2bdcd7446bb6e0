/*
 * Builds unsaved history records for routes and for route-to-point links, each tagged CREATED,
 * UPDATED or DELETED with the acting user's id. The public methods only choose the label and
 * delegate to a private from overload, which fills a new history object. The caller must persist
 * that object, and the instance keeps no state.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisRoute;
import com.elranix.glam.dbo.GlamHisRouteHasGlamPoint;
import com.elranix.glam.dbo.GlamRoute;
import com.elranix.glam.dbo.GlamRouteHasPoint;
import com.elranix.krest.dao.DaoNumericLong;

@SuppressWarnings("serial")
public class DaoHistoryRoute
	extends DaoNumericLong<GlamHisRoute>
{
	public static final String CREATED	= "CREATED";
	public static final String UPDATED	= "UPDATED";
	public static final String DELETED	= "DELETED";
	
	/**
	 * Stores the point and route ids from the link's key together with the point's sequence
	 * number, so a history row shows where in the route the point sat. A null key throws
	 * NullPointerException.
	 */
	private GlamHisRouteHasGlamPoint from( GlamRouteHasPoint domain, String userId, String hisAction )
	{
		GlamHisRouteHasGlamPoint dbo = new GlamHisRouteHasGlamPoint();
		
		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		
		dbo.setPointId( domain.getGlamRouteHasPointpk().getPointId() );
		dbo.setRouteId( domain.getGlamRouteHasPointpk().getRouteId() );
		dbo.setRoutePointSeqNum( domain.getRoutePointSeqNum() );
		
		return dbo;
	}
	
	public GlamHisRouteHasGlamPoint created( GlamRouteHasPoint domain, String userId )
	{
		return from( domain, userId, CREATED );
	}
	
	public GlamHisRouteHasGlamPoint updated( GlamRouteHasPoint domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}
	
	public GlamHisRouteHasGlamPoint deleted( GlamRouteHasPoint domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
	
	/**
	 * Copies only the route's id, name and description.
	 */
	private GlamHisRoute from( GlamRoute domain, String userId, String hisAction )
	{
		GlamHisRoute dbo = new GlamHisRoute();
		
		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		
		dbo.setRouteDesc( domain.getRouteDesc() );
		dbo.setRouteId( domain.getRouteId() );
		dbo.setRouteName( domain.getRouteName() );
		
		return dbo;
	}

	public GlamHisRoute created( GlamRoute route, String userId )
	{
		return from( route, userId, CREATED );
	}

	public GlamHisRoute updated( GlamRoute route, String userId )
	{
		return from( route, userId, UPDATED );
	}

	public GlamHisRoute deleted( GlamRoute route, String userId )
	{
		return from( route, userId, DELETED );
	}
}
