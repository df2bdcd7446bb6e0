/*
 * Builds unsaved tag history records labelled CREATED, UPDATED or DELETED with the acting user's
 * id. All three go through the private fromTag and are returned for the caller to persist.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagHistory;
import com.elranix.krest.dao.DaoNumericLong;

public class DaoHistoryTag
	extends DaoNumericLong<GlamTagHistory>
{
	public static final String ADDED		= "ADDED";
	public static final String CREATED		= "CREATED";
	public static final String UPDATED		= "UPDATED";
	public static final String DELETED		= "DELETED";
	public static final String ASSIGNED		= "ASSIGNED";
	public static final String DEASSIGNED	= "DEASSIGNED";
	public static final String VALIDATED	= "VALIDATED";
	public static final String INVALIDATED	= "INVALIDATED";
	
	/**
	 * Copies the tag's id, name, description, colour and deleted flag into a new history object; a
	 * null tag throws NullPointerException.
	 */
	private GlamTagHistory fromTag( GlamTag domain, String userId, String hisAction )
	{
		GlamTagHistory dbo = new GlamTagHistory();
		dbo.setHisAction( hisAction ); 
		dbo.setLastChangedBy( userId );
		
		dbo.setIsDeleted( domain.getIsDeleted() );
		dbo.setTagColour( domain.getTagColour() );
		dbo.setTagDescription( domain.getTagDescription() );
		dbo.setTagId( domain.getTagId() );
		dbo.setTagName( domain.getTagName() );
		
		return dbo;
	}

	public GlamTagHistory created( GlamTag domain, String userId )
	{
		return fromTag( domain, userId, CREATED );
	}

	public GlamTagHistory updated( GlamTag domain, String userId )
	{
		return fromTag( domain, userId, UPDATED );
	}

	public GlamTagHistory deleted( GlamTag domain, String userId )
	{
		return fromTag( domain, userId, DELETED );
	}
}
