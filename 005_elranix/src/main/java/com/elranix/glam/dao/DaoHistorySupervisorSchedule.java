/*
 * Snapshots a supervisor schedule entry into an unsaved history record, labelled with one of five
 * actions and the acting user's id. Besides created, updated and deleted, approved and declined
 * let callers log review outcomes. All five call the same private from, so every entry carries the
 * full field set whatever the action. The record is returned for the caller to persist, and
 * nothing is held between calls.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.dbo.GlamSupervisorScheduleHistory;
import com.elranix.krest.dao.DaoNumericLong;

public class DaoHistorySupervisorSchedule
	extends DaoNumericLong<GlamSupervisorScheduleHistory>
{
	public static final String CREATED		= "CREATED";
	public static final String UPDATED		= "UPDATED";
	/**
	 * These two labels name review outcomes. The declined state of the entry itself is carried
	 * separately, in the copied transactionIsDeclined field.
	 */
	public static final String APPROVED		= "APPROVED";
	public static final String DECLINED		= "DECLINED";
	public static final String DELETED		= "DELETED";
	
	
	/**
	 * Copies the schedule field by field, including the start and end dates, the GPS radius and
	 * the key box number. A field added to the schedule is not recorded until a matching line is
	 * added here.
	 */
	private GlamSupervisorScheduleHistory from( GlamSupervisorSchedule domain, String userId, String hisAction )
	{
		GlamSupervisorScheduleHistory dbo = new GlamSupervisorScheduleHistory();
		
		dbo.setHisAction( hisAction );
		dbo.setLastChangedBy( userId );
		
		dbo.setAccessPointId( domain.getAccessPointId() );
		dbo.setTransasctionOperation( domain.getTransasctionOperation() );
		dbo.setUserId( domain.getUserId() );
		dbo.setFieldA( domain.getFieldA() );
		dbo.setFieldB( domain.getFieldB() );
		dbo.setSupervisorId( domain.getSupervisorId() );
		dbo.setSupervisorJobCard( domain.getSupervisorJobCard() );
		dbo.setSupervisorScheduleId( domain.getSupervisorScheduleId() );
		dbo.setTransactionDateEnd( domain.getTransactionDateEnd() );
		dbo.setTransactionDateStart( domain.getTransactionDateStart() );
		dbo.setTransactionDescription( domain.getTransactionDescription() );
		dbo.setTransactionGpsRadius( domain.getTransactionGpsRadius() );
		dbo.setTransactionIsDeclined( domain.getTransactionIsDeclined() );
		dbo.setTransactionLocation( domain.getTransactionLocation() );
		dbo.setTransactionType( domain.getTransactionType() );
		dbo.setKeyBoxNo( domain.getKeyBoxNo() );
		dbo.setRequestMethod( domain.getRequestMethod() );
		
		return dbo;
	}
	
	public GlamSupervisorScheduleHistory created( GlamSupervisorSchedule domain, String userId )
	{
		return from( domain, userId, CREATED );
	}
	
	public GlamSupervisorScheduleHistory updated( GlamSupervisorSchedule domain, String userId )
	{
		return from( domain, userId, UPDATED );
	}
	
	public GlamSupervisorScheduleHistory approved( GlamSupervisorSchedule domain, String userId )
	{
		return from( domain, userId, APPROVED );
	}
	
	public GlamSupervisorScheduleHistory declined( GlamSupervisorSchedule domain, String userId )
	{
		return from( domain, userId, DECLINED );
	}
	
	public GlamSupervisorScheduleHistory deleted( GlamSupervisorSchedule domain, String userId )
	{
		return from( domain, userId, DELETED );
	}
}
