/*
 * Builds unsaved history records for keyholder groups and for group–supervisor links, tagging each
 * with an action label and the acting user's id. Each public method passes its fixed label to one
 * of two private from overloads. That overload copies the identifying fields, plus the name and
 * description for groups, into a new history object. The caller must persist the result, and
 * nothing is kept on the instance between calls.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupHistory;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisorHistory;
import com.elranix.krest.dao.DaoNumericLong;

public class DaoHistoryKeyholderGroup
	extends DaoNumericLong<GlamKeyholderGroupHistory>
{
	/**
	 * These strings are written as the record's action text, so changing a value changes what new
	 * history rows hold for that action.
	 */
	public static final String CREATED		= "CREATED";
	public static final String UPDATED		= "UPDATED";
	public static final String DELETED		= "DELETED";
	public static final String ASSIGNED		= "ASSIGNED";
	public static final String DEASSIGNED	= "DEASSIGNED";
	public static final String VALIDATED	= "VALIDATED";
	public static final String INVALIDATED	= "INVALIDATED";
	
	/**
	 * Records only the two parts of the link's composite key, the group id and the user id; a null
	 * domain or key throws NullPointerException.
	 */
	private GlamKeyholderGroupSupervisorHistory from( GlamKeyholderGroupSupervisor domain, String userId, String hisAction )
	{
		GlamKeyholderGroupSupervisorHistory dbo = new GlamKeyholderGroupSupervisorHistory();
		dbo.setHisAction( hisAction ); 
		dbo.setLastChangedBy( userId );
		
		dbo.setGroupId( domain.getGlamKeyholderGroupSupervisorPK().getGroupId() );
		dbo.setUsrId( domain.getGlamKeyholderGroupSupervisorPK().getUsrId() );
		
		return dbo;
	}
	
	public GlamKeyholderGroupSupervisorHistory created( GlamKeyholderGroupSupervisor domain, String userId )
	{
		return from( domain, userId, CREATED );
	}
	
	public GlamKeyholderGroupSupervisorHistory updated( GlamKeyholderGroupSupervisor domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}
	
	public GlamKeyholderGroupSupervisorHistory deleted( GlamKeyholderGroupSupervisor domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
	
	/**
	 * Records the group's id, name and description; any other group fields are left out of the
	 * snapshot.
	 */
	private GlamKeyholderGroupHistory from( GlamKeyholderGroup domain, String userId, String hisAction )
	{
		GlamKeyholderGroupHistory dbo = new GlamKeyholderGroupHistory();
		dbo.setHisAction( hisAction ); 
		dbo.setLastChangedBy( userId );
		
		dbo.setGroupDescription( domain.getGroupDescription() );
		dbo.setGroupId( domain.getGroupId() );
		dbo.setGroupName( domain.getGroupName() );
		
		return dbo;
	}

	public GlamKeyholderGroupHistory created( GlamKeyholderGroup domain, String userId )
	{
		return from( domain, userId, CREATED );
	}

	public GlamKeyholderGroupHistory updated( GlamKeyholderGroup domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}

	public GlamKeyholderGroupHistory deleted( GlamKeyholderGroup domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
}
