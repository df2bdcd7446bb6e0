/*
 * Turns one access request into keyholder schedules, one per known lock, and reports the outcome
 * of each item in a single response. The system details name two option groups whose selected
 * values fill schedule fields A and B. The requested option ids are resolved first. Then a key in
 * the given key box is optionally assigned to the caller with a history entry. A schedule is then
 * built for each lock and submitted on its own to SupervisorScheduleService. Unknown options,
 * unknown locks and service rejections go into the failures list, created request ids are gathered
 * as successes, and the overall result is marked ok either way.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.AccessRequest;
import com.elranix.glam.api.AccessRequestFailure;
import com.elranix.glam.api.AccessRequestResponse;
import com.elranix.glam.api.ISharedAccessRequestEnums;
import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.api.TransactionOption;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.DaoScheduleOption;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.utils.IntegerUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ValidationError;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/access-request")
public class AccessRequestController
{
	public static final Logger logger = LogManager.getLogger(AccessRequestController.class);
	
	/**
	 * Shared by every DAO this controller creates per call; each DAO receives it through its
	 * setter or constructor before it is used.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sessionFactory;
	
	@InjectParam
	SupervisorScheduleService supervisorScheduleService;
	
	/**
	 * Options and locks are resolved before anything is submitted, so every schedule carries the
	 * same option list and the same field A and B values.
	 */
	@POST
	@Path("/")
	@Produces( "application/json" )
	@Consumes( "application/json" )
	@RolesAllowed( { "GLAM_KEYHOLDER", "GLAM_NOC", "GLAM_ADMIN" } )
	public Result<AccessRequestResponse> addGroups( @HeaderParam("user-agent") String userAgent, AccessRequest accessRequest )
	{
		Result<AccessRequestResponse> result = new ServiceResult();
   
		List<AccessRequestFailure> failures = new ArrayList<>();
		List<Integer> successSchedules = new ArrayList<>();
		// The response wraps the two lists filled in below, so adding to successSchedules or
		// failures changes what is returned.
		AccessRequestResponse response = new AccessRequestResponse(successSchedules, failures);
		
		String userId = SecurityUtils.getUserId();
		// duration is given in hours
		Integer end = accessRequest.getStart() + (int)( accessRequest.getDuration() * 3600.0f );
		
		List<SupervisorSchedule> schedules = new ArrayList<SupervisorSchedule>();
		
		String scheduleFieldA = null;
		String scheduleFieldB = null;

		SystemDetailDao daoSystemDetail = new SystemDetailDao();
		daoSystemDetail.setSessionFactory( sessionFactory );
		GlamSystemDetails systemDetails = daoSystemDetail.findFirstAndOnly();
	
		// These group ids decide which selected option values become schedule fields A and B.
		Integer fieldA = IntegerUtils.parse( systemDetails.getScheduleFieldA() );
		Integer fieldB = IntegerUtils.parse( systemDetails.getScheduleFieldB() );
		
		List<GlamScheduleOption> glamScheduleOptions = new ArrayList<GlamScheduleOption>();
		
		DaoScheduleOption daoScheduleOption = new DaoScheduleOption( sessionFactory );
		for ( Integer optionId : accessRequest.getOptions() )
		{
			GlamScheduleOption glamScheduleOption = daoScheduleOption.findBy( GlamScheduleOption.class, org.hibernate.criterion.Expression.eq("optionid", optionId ) );
			if ( glamScheduleOption != null )
			{
				glamScheduleOptions.add( glamScheduleOption );
				// If more than one requested option belongs to the same group, the value of the
				// last one in request order wins.
				if ( Objects.equals( glamScheduleOption.getGlamScheduleOptionGroup().getGroupId(), fieldA ) )
				{
					scheduleFieldA = glamScheduleOption.getOptionValue();
				}
				
				if ( Objects.equals( glamScheduleOption.getGlamScheduleOptionGroup().getGroupId(), fieldB ) )
				{
					scheduleFieldB = glamScheduleOption.getOptionValue();
				}			
			}
			else
			{
				// An unknown option id is reported but does not stop the request; the remaining
				// options and locks are still processed.
				failures.add(AccessRequestFailure.unkownOption(optionId));
			}
		}
		
		// The key assignment runs once per request, before the locks and independent of them, so
		// it happens even when every lock turns out unknown; a box with no key is skipped without
		// any failure entry.
		if ( !StringUtils.isEmpty( accessRequest.getKeyBoxNo() ) )
		{
			KeyDao daoKey = new KeyDao();
			daoKey.setSessionFactory( sessionFactory );
			GlamAccessObjectKey glamKey = daoKey.findFirstByBox( accessRequest.getKeyBoxNo() );
			if ( glamKey != null )
			{
				glamKey.assignKeyholder( userId );
				daoKey.update( glamKey );
				
				DaoHistoryAccessObject daoKeyHistory = new DaoHistoryAccessObject();
				daoKeyHistory.setSessionFactory( sessionFactory );
				String glamAndUserId = "1bd19303-8da9-4813-9b73-fe9723472ef7";
				// The history entry records the assignment to the calling user with action
				// ASSIGNED, after the key itself has been updated.
				GlamHisAccessObjectKey history = daoKeyHistory.fromAccessObjectKey( glamKey, userId );
				history.setHisAction("ASSIGNED");
				daoKeyHistory.add( history );
				
			}
		}
	
		LockDao daoLock = new LockDao();
		daoLock.setSessionFactory( sessionFactory );
		for ( String lockId : accessRequest.getLocks() )
		{
			GlamAccessPoint accessPoint = daoLock.findLockById( lockId );
			// An unknown lock is logged, reported as a failure and gets no schedule.
			if ( accessPoint == null )
			{
				logger.warn( "Unknown lock for " + lockId );
				failures.add(AccessRequestFailure.unkownLock(lockId));
				continue;
			}
			
			SupervisorSchedule supervisorSchedule = new SupervisorSchedule();
			supervisorSchedule.setObjHolderId(userId);
			supervisorSchedule.setTranStart(accessRequest.getStart());
			supervisorSchedule.setTransEnd(end);
			supervisorSchedule.setJobCard(accessRequest.getJobCard());
			supervisorSchedule.setSchedFieldA(scheduleFieldA);
			supervisorSchedule.setSchedFieldB(scheduleFieldB);
			supervisorSchedule.setLockId( lockId );
			// The request method is derived from the caller's user-agent header.
			supervisorSchedule.setRequestMethod( ISharedAccessRequestEnums.getRequestMethod( userAgent ) );
		
			if ( !StringUtils.isEmpty( accessRequest.getKeyBoxNo() ) )
			{
				supervisorSchedule.setKeyBoxNo( accessRequest.getKeyBoxNo() );
			}

			for ( GlamScheduleOption glamScheduleOption : glamScheduleOptions )
			{
				// The option list is created only when at least one option was resolved, and every
				// resolved option is copied onto each lock's schedule.
				if ( supervisorSchedule.getTransOptions() == null )
				{
					supervisorSchedule.setTransOptions( new ArrayList<TransactionOption>() );
				}

				TransactionOption transactionOption = new TransactionOption();
				transactionOption.setGroupId( glamScheduleOption.getGroupId() );
				transactionOption.setOptionId( glamScheduleOption.getOptionId() );
				
				supervisorSchedule.getTransOptions().add( transactionOption );
			}
			
			schedules.add( supervisorSchedule );
		}
		
		try
		{
			for ( SupervisorSchedule supervisorSchedule : schedules )
			{
				// Each schedule is sent alone in a one-element list, so the errors and created ids
				// that come back can be tied to that schedule's lock.
				List<SupervisorSchedule> _temp = new ArrayList<SupervisorSchedule>();
				_temp.add( supervisorSchedule );
				
				ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> scheduleResult = supervisorScheduleService.addKeyholderTransactions( _temp );
				if ( scheduleResult == null )
				{
					// A null result counts as neither a success nor a failure for that lock.
					continue;
				}
				
				// A 401 from the service is reported as a domain mismatch for the lock, and the
				// rest of this result is still examined.
				if ( scheduleResult.getResultCode() == StatusCode.UNAUTHORIZED.getStatusCode() ) // 401
				{
					failures.add(AccessRequestFailure.domainDiffer(supervisorSchedule.getLockId()));
				}
				
				if ( scheduleResult.getServiceResult() != null && scheduleResult.getServiceResult().getMultiErrors() != null )
				{
					for ( MultiServiceError multiError : scheduleResult.getServiceResult().getMultiErrors() )
					{
						for ( ServiceError serviceError : multiError.getErrors().getServiceErrorList() )
						{
							if ( serviceError instanceof InvalidOperationError )
							{
								InvalidOperationError invalidError = (InvalidOperationError)serviceError;
								// A rejected option combination reports the option id when the
								// error carries an Integer; otherwise the failure holds null.
								if ( invalidError.getM_ReasonCode().equals( "INVALID_SCHEDULE_OPTIONS" ) )
								{
									Integer optionId = null;
									if ( invalidError.getObject() != null && invalidError.getObject() instanceof Integer )
									{
										optionId = (Integer)invalidError.getObject();
									}
									failures.add( AccessRequestFailure.unknownDependent( optionId ) );
								}
							}
							else if ( serviceError instanceof ValidationError && "supervisorId".equals( serviceError.getFieldName() ) )
							{
								failures.add( AccessRequestFailure.noSupervisor( supervisorSchedule.getLockId() ) );
							}
						}
					}
				}
				
				// Ids of the schedules the service actually created become the successes.
				for ( SupervisorSchedule createdSched : scheduleResult.getResult() )
				{
					successSchedules.add(createdSched.getRequestId());
				}
			}
		}
		catch (IOException e)
		{
			// An IOException ends the request as an unchecked exception; schedules submitted
			// before it are not undone here.
			throw new RuntimeException( e );
		}
		
		// The status is ok regardless of failures, so clients must inspect the failures list.
		result.setResult( response );
		ResultUtils.ok( result );
		return result;
	}
}
