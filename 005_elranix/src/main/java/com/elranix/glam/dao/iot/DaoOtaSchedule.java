package com.elranix.glam.dao.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.converter.OtaScheduleConverter;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dao.iot.dto.OtaSchedule;
import com.elranix.glam.dbo.iot.GlamDeviceOtaSchedule;
import com.elranix.glam.dbo.iot.GlamLRTDeviceOTASchedule;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.job.JobHandler;
import com.elranix.sog.recursive.RecursiveDate;
import com.elranix.sog.recursive.exception.RecursiveParseException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;


/**
 * API OTA Schedule DAO implementation.
 * <p>
 *
 */public class DaoOtaSchedule extends DaoBase {
	private Logger logger = Logger.getLogger(DaoOtaSchedule.class);
	private final String userId;
	/**
	 * Constructor with User ID (for record update history).
	 * @param userId Swingflight Central's user with which to associate
	 *                          actions performed by this DAO.
	 */
	public DaoOtaSchedule(SessionFactory sessionFactory, String userId) {
		this.sessionFactory = sessionFactory;
		// userId is written as lastChangedBy on every schedule and task row this DAO saves.
		this.userId = userId;
	}

	/**
	 * Get OTA Schedules.
	 * <p>
	 *
	 * @param offset starting index of list.
	 * @param limit number of items per output page.
	 * @return list of schedules
	 * @throws GlamException if thrown by inner function.
	 */
	public CenterResult<OtaSchedule> getSchedules(int offset, int limit) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.session(session -> {
			CenterResult<OtaSchedule> result = new CenterResult<>();
			List<OtaSchedule> profiles = new ArrayList<>();
			result.setList(profiles);

			Criteria crit = session.createCriteria(GlamDeviceOtaSchedule.class)
					.add(Expression.eq("isDeleted",false))
					.add(Expression.eq("scheduleEnabled",true));
			// The first pass runs a distinct count of ids over the same filter; the same Criteria
			// is reused below for the page itself.
			Number num = (Number)crit
					.setProjection(Projections.countDistinct(Projections.id().toString()))
					.uniqueResult();
			// When the count query returns null, the result keeps an empty list and no count is
			// set.
			if (num != null) {
				// Total count of matching schedules.
				result.setCount(num.intValue());
				// Get actual list.
				crit.setProjection(null);
				crit.setResultTransformer(Criteria.ROOT_ENTITY);
				// offset and limit are applied after filtering and ordering. For example, offset
				// 20 and limit 10 return rows 21 to 30, by scheduleName descending.
				List<GlamDeviceOtaSchedule> dboItems = crit
						.setFirstResult(offset)
						.setMaxResults(limit)
						.addOrder(Order.desc("scheduleName"))
						.list();
				for (GlamDeviceOtaSchedule dboItem : dboItems) {
					profiles.add(OtaScheduleConverter.toApi(dboItem));
				}
			}

			return result;
		});
	}

	/**
	 * Save new API OtaSchedule to database.
	 * <p>
	 *
	 * @param api OtaSchedule to save.
	 * @return Created OtaSchedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule create(OtaSchedule api) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceOtaSchedule glamDeviceOtaSchedule = new GlamDeviceOtaSchedule();
			// New schedules always start enabled and are not flagged deleted, so they are listed
			// by getSchedules.
			glamDeviceOtaSchedule.setScheduleEnabled(true);
			glamDeviceOtaSchedule.setScheduleName(api.getName());
			glamDeviceOtaSchedule.setScheduleDescription(api.getDescription());
			// A null cron leaves the schedule's cron unset. A non-null cron must pass
			// RecursiveDate validation, or a GlamException with code SFC_INVALID_TIMESPAN is
			// thrown and nothing is saved.
			if (api.getCron() != null) {
				RecursiveDate recursiveDate = new RecursiveDate();
				try {
					recursiveDate.validate(api.getCron());
				}
				catch (RecursiveParseException e) {
					throw new GlamException("Invalid time span","SFC_INVALID_TIMESPAN");
				}
				glamDeviceOtaSchedule.setScheduleCron(api.getCron());
			}

			glamDeviceOtaSchedule.setLastChangedBy(userId);
			session.save(glamDeviceOtaSchedule);
			// The generated id is copied back onto the caller's object, and that same object is
			// returned.
			api.setId(glamDeviceOtaSchedule.getScheduleId());
			return api;
		});
	}

	/**
	 * Update an Existing OTA Schedule
	 * <p>
	 *
	 * @param api Updated configuration info to persist.
	 * @return Updated schedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule update(OtaSchedule api) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceOtaSchedule dboItem = getGlamDeviceOtaSchedule(api.getId(), session);
			if (dboItem == null) {
				throw new GlamException("Unknown schedule", "SFC_UNKNOWN_SCHEDULE");
			}

			// Initialize or resume longRunTask
			GlamLRTDeviceOTASchedule lrt = handleLongRunningTask(session, dboItem.getScheduleId(), IOT_Enums.eLongRunningTaskOtaSchedule.UPDATE);
			// Queue job to process the schedule change
			JobHandler jobHandler = new JobHandler();
			// The job is queued before the name, description and cron are applied, and before the
			// commit. Whatever runs the job must therefore read the schedule only after this
			// transaction has committed.
			jobHandler.longRunningUpdateOtaSchedule("update", dboItem.getScheduleId(),userId);

			// Only non-null fields replace stored values, so null means keep the current one; an
			// empty string still overwrites.
			if (api.getName() != null) {
				dboItem.setScheduleName(api.getName());
			}
			if (api.getDescription() != null) {
				dboItem.setScheduleDescription(api.getDescription());
			}
			if (api.getCron() != null) {
				RecursiveDate recursiveDate = new RecursiveDate();
				try {
					recursiveDate.validate(api.getCron());
				}
				catch (RecursiveParseException e) {
					throw new GlamException("Invalid time span","SFC_INVALID_TIMESPAN");
				}
				dboItem.setScheduleCron(api.getCron());
			}

			dboItem.setLastChangedBy(userId);
			session.update(dboItem);
			// Set back to Pending
			lrt.setTaskState(IOT_Enums.eLongRunningTaskState.PENDING);
			session.update(lrt);
			return api;
		});
	}

	/**
	 * Delete an existing OTA Schedule. This also queues a job which will clear
	 * the assignments of this Schedule.
	 * <p>
	 *
	 * @param id ID of schedule to delete.
	 * @return Deleted schedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule delete(Integer id) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceOtaSchedule dboItem = getGlamDeviceOtaSchedule(id, session);
			if (dboItem == null) {
				throw new GlamException("Unknown schedule", "SFC_UNKNOWN_SCHEDULE");
			}
			// Initialize or resume longRunTask
			GlamLRTDeviceOTASchedule lrt = handleLongRunningTask(session, dboItem.getScheduleId(), IOT_Enums.eLongRunningTaskOtaSchedule.DELETE);

			// This is a soft delete: the row stays but is flagged deleted and drops out of
			// getSchedules. It can still be fetched by id through getGlamDeviceOtaSchedule.
			dboItem.setDeleted(true);
			dboItem.setLastChangedBy(userId);
			session.update(dboItem);

			// Queue job to unlink assignments
			JobHandler jobHandler = new JobHandler();
			// The job is queued after the schedule is flagged deleted, but within the same
			// uncommitted transaction.
			jobHandler.longRunningClearOtaSchedule("delete", dboItem.getScheduleId(),userId);

			// Set back to Pending
			lrt.setTaskState(IOT_Enums.eLongRunningTaskState.PENDING);
			session.update(lrt);

			return OtaScheduleConverter.toApi(dboItem);
		});
	}

	/**
	 * Complete the long running task of an OTA schedule by resetting and removing it.
	 * <p>
	 *
	 * @param id ID of OTA Schedule.
	 * @return OTA schedule
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule completeLongRunningTask(Integer id) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {

			GlamDeviceOtaSchedule dboItem = getGlamDeviceOtaSchedule(id, session);
			if (dboItem == null) {
				throw new GlamException("Unknown schedule", "SFC_UNKNOWN_SCHEDULE");
			}

			// Only the schedule's own task row is looked up here, with no busy check, so
			// completion always goes ahead. uniqueResult() expects at most one task row per
			// scheduleId and fails if there are more.
			GlamLRTDeviceOTASchedule lrt = (GlamLRTDeviceOTASchedule)session.createCriteria(GlamLRTDeviceOTASchedule.class)
					.add(Expression.eq("scheduleId", dboItem.getScheduleId()))
					.uniqueResult();
			if (lrt != null) {
				// Set back to none
				lrt.setTaskState(IOT_Enums.eLongRunningTaskState.NONE);
				lrt.setTaskType(IOT_Enums.eLongRunningTaskOtaSchedule.NONE);
				session.update(lrt);
				session.delete(lrt);
			}
			return OtaScheduleConverter.toApi(dboItem);
		});
	}


	/**
	 * Enable an Existing OTA Schedule.
	 * This queues a job to update the schedule's assignments.
	 * <p>
	 *
	 * @param id ID of OTA Schedule.
	 * @return Enabled OTA Schedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule enable(Integer id) throws GlamException {
		return setEnabled(id, true);
	}

	/**
	 * Disable an Existing OTA Schedule.
	 * This queues a job to clear the schedule's assignments.
	 * <p>
	 *
	 * @param id ID of OTA Schedule.
	 * @return Disabled OTA Schedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	public OtaSchedule disable(Integer id) throws GlamException {
		return setEnabled(id, false);
	}

	////////////////////
	//@ Long Run Task //
	////////////////////


	/**
	 * Initialize or resume a long running task on a schedule
	 * @param session current database session
	 * @param scheduleId ID of schedule being updated
	 * @param taskType Task type
	 * @return task
	 * @throws GlamException if schedule busy.
	 */
	private GlamLRTDeviceOTASchedule handleLongRunningTask(
			Session session,
			int scheduleId,
			IOT_Enums.eLongRunningTaskOtaSchedule taskType
	) throws GlamException {
		// Handle in-flight long running jobs
		GlamLRTDeviceOTASchedule lrt = (GlamLRTDeviceOTASchedule)session.createCriteria(GlamLRTDeviceOTASchedule.class)
				.add(Expression.eq("scheduleId", scheduleId))
				.uniqueResult()
				;


		// When no task row exists, one is saved with the requested type. When a row already
		// exists, its stored task type is kept and the taskType argument is ignored.
		if (lrt == null) {
			// Start new long run task
			lrt = new GlamLRTDeviceOTASchedule();
			lrt.setScheduleId(scheduleId);
			lrt.setTaskType(taskType);
			lrt.setLastChangedBy(userId);
			session.save(lrt);
		}

		// The busy check comes after the lookup-or-create, so a row created just above is also
		// checked. A schedule whose task is busy rejects every update, delete, enable or disable
		// until completeLongRunningTask removes the row.
		if (lrt.isBusy()) {
			throw new GlamException("Busy updating schedule", "SFC_BUSY_UPDATING");
		}

		return lrt;
	}

	//////////////////
	//@ Setters //////
	//////////////////
	/**
	 * Either enable or disable an Existing Schedule.
	 * This queues a job to deal with the assignments related to the Schedule updates
	 * <p>
	 *
	 * @param id ID of Schedule.
	 * @param state enabled or disabled state.
	 * @return Updated schedule.
	 * @throws GlamException if thrown by inner functions.
	 */
	private OtaSchedule setEnabled(Integer id,
								   boolean state
	) throws GlamException {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			GlamDeviceOtaSchedule dboItem = getGlamDeviceOtaSchedule(id, session);
			if (dboItem == null) {
				throw new GlamException("Unknown schedule", "SFC_UNKNOWN_SCHEDULE");
			}

			// Handle in-flight long running jobs with task type
			GlamLRTDeviceOTASchedule lrt = handleLongRunningTask(session, dboItem.getScheduleId(),state ? IOT_Enums.eLongRunningTaskOtaSchedule.UNSUSPEND : IOT_Enums.eLongRunningTaskOtaSchedule.SUSPEND);

			JobHandler jobHandler = new JobHandler();
			// Enabling queues an update job to rebuild the schedule's assignments, and disabling
			// queues a clear job to remove them.
			if(state == true) {
				jobHandler.longRunningUpdateOtaSchedule("unsuspend", dboItem.getScheduleId(),userId);
			} else {
				jobHandler.longRunningClearOtaSchedule("suspend",dboItem.getScheduleId(),userId);
			}

			dboItem.setScheduleEnabled(state);
			dboItem.setLastChangedBy(userId);
			session.update(dboItem);

			// Set back to Pending
			lrt.setTaskState(IOT_Enums.eLongRunningTaskState.PENDING);
			session.update(lrt);

			return OtaScheduleConverter.toApi(dboItem);
		});
	}

	/**
	 * Returns null when no schedule has this id. The result also includes soft-deleted schedules,
	 * since there is no isDeleted filter.
	 */
	public GlamDeviceOtaSchedule getGlamDeviceOtaSchedule(Integer id, Session session) {
		return (GlamDeviceOtaSchedule)session.createCriteria(GlamDeviceOtaSchedule.class)
				.add(Expression.eq("scheduleId",id))
				.uniqueResult();
	}
}
