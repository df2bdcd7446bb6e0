/*
 * Builds unsaved history records for sites and for site–access point links, tagging each with
 * CREATED, UPDATED or DELETED and the acting user's id. Every public method delegates to one of
 * two private from overloads, which fill a new history object. The caller must persist it, and the
 * instance holds no state.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSiteAccessPointHistory;
import com.elranix.glam.dbo.GlamSiteHistory;
import com.elranix.krest.dao.DaoNumericLong;

public class DaoHistorySite
	extends DaoNumericLong<GlamSiteAccessPointHistory>
{
	public static final String CREATED	= "CREATED";
	public static final String UPDATED	= "UPDATED";
	public static final String DELETED	= "DELETED";

	/**
	 * A link is recorded by its two key ids alone, both taken from the composite key; a null key
	 * throws NullPointerException.
	 */
	private GlamSiteAccessPointHistory from( GlamSiteAccessPoint domain, String userId, String hisAction )
	{
		GlamSiteAccessPointHistory dbo = new GlamSiteAccessPointHistory();

		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		dbo.setAccessPointId( domain.getGlamSiteAccessPointPK().getAccessPointId() );
		dbo.setSiteId( domain.getGlamSiteAccessPointPK().getSiteId() );

		return dbo;
	}

	public GlamSiteAccessPointHistory created( GlamSiteAccessPoint domain, String userId )
	{
		return from( domain, userId, CREATED );
	}

	public GlamSiteAccessPointHistory updated( GlamSiteAccessPoint domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}

	public GlamSiteAccessPointHistory deleted( GlamSiteAccessPoint domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
	
	/**
	 * The site's deleted flag is copied with the descriptive fields. The history therefore keeps
	 * that flag's value at the time of each action, separately from the action label.
	 */
	private GlamSiteHistory from( GlamSite domain, String userId, String hisAction )
	{
		GlamSiteHistory dbo = new GlamSiteHistory();
		
		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		
		dbo.setSiteAddress( domain.getSiteAddress() );
		dbo.setSiteCode( domain.getSiteCode() );
		dbo.setSiteCoordinates( domain.getSiteCoordinates() );
		dbo.setSiteDeleted( domain.getSiteDeleted() );
		dbo.setSiteDescription( domain.getSiteDescription() );
		dbo.setSiteId( domain.getSiteId() );
		dbo.setSiteName( domain.getSiteName() );
		
		return dbo;
	}

	public GlamSiteHistory created( GlamSite site, String userId )
	{
		return from( site, userId, CREATED );
	}

	public GlamSiteHistory updated( GlamSite site, String userId )
	{
		return from( site, userId, UPDATED );
	}

	public GlamSiteHistory deleted( GlamSite site, String userId )
	{
		return from( site, userId, DELETED );
	}
}
