package com.elranix.glam.service;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.converter.ConverterSupervisorSchedule;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoHistorySupervisorSchedule;
import com.elranix.glam.dao.SupervisorScheduleDao;
import com.elranix.glam.dao.SupervisorScheduleOptionDao;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSupervisorSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.springframework.stereotype.Component;

/**
 * Keyholders' requests for access to locks, waiting for a supervisor to approve them.
 */
@Component
@Path("/supervisor")
public class SupervisorScheduleService {

	private static final Logger logger = LogManager.getLogger(SupervisorScheduleService.class);

	@InjectParam("sessionFactory")
	SessionFactory sessionFactory;

	/**
	 * POST /supervisor/schedule
	 *
	 * Stores each request in its own transaction, so one bad request does not stop the others.
	 * A request fails when its lock or keyholder is unknown, when a chosen option lacks the option
	 * it depends on (reason INVALID_SCHEDULE_OPTIONS, with the option id), or when the keyholder
	 * shares no domain with a lock that has domains; the last makes the whole answer UNAUTHORIZED.
	 * A stored request goes to the supervisor it names, else to the first supervisor of the
	 * keyholder's group, who gets a pending-schedule action log; with neither, the request fails
	 * validation on supervisorId.
	 */
	@POST
	@Path("/schedule")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@RolesAllowed({"GLAM_KEYHOLDER", "GLAM_NOC", "GLAM_ADMIN", "GLAM_DAEMON"})
	public ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> addKeyholderTransactions(
			List<SupervisorSchedule> schedules) throws IOException {

		ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> result = new ServiceResult<>();
		List<SupervisorSchedule> created = new ArrayList<>();
		MultiServiceErrorList<SupervisorSchedule> errors = new MultiServiceErrorList<>();
		result.setResult(created);
		result.setServiceResult(errors);

		if (schedules == null || schedules.isEmpty()) {
			ResultUtils.bad_request(result);
			return result;
		}

		String userId = SecurityUtils.getUserId();
		boolean domainMismatch = false;
		ValidateSupervisorSchedule validator = new ValidateSupervisorSchedule();

		for (SupervisorSchedule schedule : schedules) {
			ServiceErrorList scheduleErrors = new ServiceErrorList();
			ValidationErrorList validationErrors = validator.validateKeyholderRequest(schedule);
			scheduleErrors.addAll(validationErrors.getValidationErrorList());
			if (!scheduleErrors.isEmpty()) {
				errors.add(new MultiServiceError<SupervisorSchedule>(schedule, scheduleErrors));
				continue;
			}

			Session s = null;
			Transaction tx = null;
			try {
				s = sessionFactory.openSession();
				tx = s.beginTransaction();
				eOutcome outcome = addRequest(s, schedule, userId, scheduleErrors);
				if (outcome == eOutcome.CREATED) {
					tx.commit();
					created.add(schedule);
				} else {
					tx.rollback();
					if (outcome == eOutcome.DOMAIN_MISMATCH) {
						domainMismatch = true;
					}
					errors.add(new MultiServiceError<SupervisorSchedule>(schedule, scheduleErrors));
				}
			} catch (HibernateException ex) {
				logger.error("Could not store access request for lock " + schedule.getLockId() + ": " + ex);
				if (tx != null && tx.isActive()) {
					tx.rollback();
				}
				scheduleErrors.add(new InvalidOperationError("SFC_GENERAL_ERROR", "Could not store the request"));
				errors.add(new MultiServiceError<SupervisorSchedule>(schedule, scheduleErrors));
			} finally {
				if (s != null) {
					s.close();
				}
			}
		}

		if (domainMismatch) {
			ResultUtils.unauthorized(result);
		} else if (created.isEmpty()) {
			ResultUtils.not_acceptable(result);
		} else {
			ResultUtils.created(result);
		}
		return result;
	}

	/**
	 * GET /supervisor/schedule
	 *
	 * One page of the stored requests, only the one with the given request id when one is given;
	 * the client library's ScheduleRequestService reads requests back this way.
	 */
	@GET
	@Path("/schedule")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_DAEMON"})
	public Result<PaginationList<SupervisorSchedule>> getSchedules(
			@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("") @QueryParam("requestId") String requestId) {
		Result<PaginationList<SupervisorSchedule>> result = new Result<>();
		PaginationList<SupervisorSchedule> page = new PaginationList<>();
		page.setQueryRowCount(limit);
		page.setQueryOffset(offset);
		result.setResult(page);

		SupervisorScheduleDao dao = new SupervisorScheduleDao();
		dao.setSessionFactory(sessionFactory);
		Criterion filter = dao.buildFilterTransaction(null, null, null, null, null, requestId);
		page.setTotRowCount(dao.getCount(filter, null, null));
		List<SupervisorSchedule> schedules = dao.getSchedules(limit, offset, null, "DESC", true, true, filter, null, null);
		if (schedules == null) {
			ResultUtils.internal_error(result);
			return result;
		}
		page.getList().addAll(schedules);
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * PUT /supervisor/schedule/purge
	 *
	 * Deletes in one transaction the stored requests that ended at or before now (end in seconds,
	 * as the monitor's cleanup reads it), each with a DELETED history row; the client library's
	 * ScheduleRequestService.purge calls it.
	 */
	@PUT
	@Path("/schedule/purge")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_DAEMON"})
	@SuppressWarnings("unchecked")
	public Result<Boolean> purge() {
		Result<Boolean> result = new Result<>();
		String userId = SecurityUtils.getUserId();
		int now = (int) (System.currentTimeMillis() / 1000);
		Session s = null;
		Transaction tx = null;
		try {
			s = sessionFactory.openSession();
			tx = s.beginTransaction();
			List<GlamSupervisorSchedule> ended = s.createCriteria(GlamSupervisorSchedule.class)
					.add(Expression.le("transactionDateEnd", now))
					.list();
			for (GlamSupervisorSchedule schedule : ended) {
				s.save(new DaoHistorySupervisorSchedule().deleted(schedule, userId));
				s.delete(schedule);
			}
			tx.commit();
			result.setResult(true);
			ResultUtils.ok(result);
		} catch (HibernateException ex) {
			logger.error("Could not purge ended access requests: " + ex);
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			ResultUtils.internal_error(result);
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return result;
	}

	private enum eOutcome {
		CREATED,
		REJECTED,
		DOMAIN_MISMATCH
	}

	private eOutcome addRequest(Session s, SupervisorSchedule schedule, String userId, ServiceErrorList errors) {
		GlamAccessPoint lock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
				.add(Expression.eq("accessPointId", schedule.getLockId()))
				.uniqueResult();
		if (lock == null) {
			errors.add(new EntityNotFoundError("lockId", schedule.getLockId()));
			return eOutcome.REJECTED;
		}
		GlamObjholder keyholder = (GlamObjholder) s.createCriteria(GlamObjholder.class)
				.add(Expression.eq("usrId", schedule.getObjHolderId()))
				.uniqueResult();
		if (keyholder == null) {
			errors.add(new EntityNotFoundError("objHolderId", schedule.getObjHolderId()));
			return eOutcome.REJECTED;
		}

		if (!sharesDomain(s, lock.getAccessPointId(), keyholder.getUsrId())) {
			logger.warn("Keyholder " + keyholder.getUsrId() + " shares no domain with lock " + lock.getAccessPointId());
			errors.add(new InvalidOperationError("SFC_DOMAIN_DIFFER", "Keyholder and lock are in different domains"));
			return eOutcome.DOMAIN_MISMATCH;
		}

		GlamObjholder supervisor = findSupervisor(s, keyholder, schedule.getSupervisorId());
		if (supervisor == null && (schedule.getSupervisorId() == null || schedule.getSupervisorId().isEmpty())) {
			errors.addAll(new ValidateSupervisorSchedule().validate(schedule).getValidationErrorList());
			return eOutcome.REJECTED;
		}

		GlamSupervisorSchedule glamSchedule = new ConverterSupervisorSchedule().toDBOInstance(schedule);
		glamSchedule.setSupervisorId(supervisor == null ? schedule.getSupervisorId() : supervisor.getUsrId());
		glamSchedule.setSupervisorJobCard(schedule.getJobCard());
		glamSchedule.setFieldA(schedule.getSchedFieldA());
		glamSchedule.setFieldB(schedule.getSchedFieldB());
		glamSchedule.setKeyBoxNo(schedule.getKeyBoxNo());
		if (schedule.getRequestMethod() != null) {
			glamSchedule.setRequestMethod(schedule.getRequestMethod());
		}
		glamSchedule.setTransactionIsDeclined(false);
		s.save(glamSchedule);

		if (schedule.getTransOptions() != null && !schedule.getTransOptions().isEmpty()) {
			Integer missingParent = new SupervisorScheduleOptionDao(s, userId).validateAndCreate(glamSchedule, schedule.getTransOptions());
			if (missingParent != null) {
				InvalidOperationError error = new InvalidOperationError("INVALID_SCHEDULE_OPTIONS", "Option needs an option it depends on");
				error.setObject(missingParent);
				errors.add(error);
				return eOutcome.REJECTED;
			}
		}

		s.save(new DaoHistorySupervisorSchedule().created(glamSchedule, userId));

		if (supervisor != null) {
			ActionLogDao actionLogDao = new ActionLogDao();
			actionLogDao.setSessionFactory(sessionFactory);
			actionLogDao.supervisorSchedule(supervisor, userId, s);
		}

		schedule.setRequestId(glamSchedule.getSupervisorScheduleId());
		schedule.setSupervisorId(glamSchedule.getSupervisorId());
		return eOutcome.CREATED;
	}

	/**
	 * True when the lock is in no domain, or the keyholder is in one of the lock's domains.
	 */
	@SuppressWarnings("unchecked")
	private boolean sharesDomain(Session s, String lockId, String keyholderId) {
		List<Integer> lockDomains = s.createCriteria(GlamDomainAccessPoint.class)
				.add(Expression.eq("glamDomainAccessPointPK.accessPointId", lockId))
				.setProjection(Projections.property("glamDomainAccessPointPK.domainId"))
				.list();
		if (lockDomains.isEmpty()) {
			return true;
		}
		List<Integer> keyholderDomains = s.createCriteria(GlamDomainObjholder.class)
				.add(Expression.eq("glamDomainObjholderPK.usrId", keyholderId))
				.setProjection(Projections.property("glamDomainObjholderPK.domainId"))
				.list();
		Set<Integer> shared = new HashSet<>(lockDomains);
		shared.retainAll(keyholderDomains);
		return !shared.isEmpty();
	}

	/**
	 * The requested supervisor when given and known, else the first supervisor of the keyholder's
	 * group; null when there is neither.
	 */
	@SuppressWarnings("unchecked")
	private GlamObjholder findSupervisor(Session s, GlamObjholder keyholder, String requestedSupervisorId) {
		String supervisorId = requestedSupervisorId;
		if (supervisorId != null && !supervisorId.isEmpty()) {
			GlamObjholder requested = (GlamObjholder) s.createCriteria(GlamObjholder.class)
					.add(Expression.eq("usrId", supervisorId))
					.uniqueResult();
			if (requested != null) {
				return requested;
			}
			supervisorId = null;
		}
		if ((supervisorId == null || supervisorId.isEmpty()) && keyholder.getObjHolderGroup() != null) {
			List<GlamKeyholderGroupSupervisor> groupSupervisors = s.createCriteria(GlamKeyholderGroupSupervisor.class)
					.add(Expression.eq("glamKeyholderGroupSupervisorPK.groupId", keyholder.getObjHolderGroup().getGroupId()))
					.setMaxResults(1)
					.list();
			if (!groupSupervisors.isEmpty()) {
				supervisorId = groupSupervisors.get(0).getGlamKeyholderGroupSupervisorPK().getUsrId();
			}
		}
		if (supervisorId == null || supervisorId.isEmpty()) {
			return null;
		}
		return (GlamObjholder) s.createCriteria(GlamObjholder.class)
				.add(Expression.eq("usrId", supervisorId))
				.uniqueResult();
	}
}
