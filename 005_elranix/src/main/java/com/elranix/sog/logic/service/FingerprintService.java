/*
 * Serves REST endpoints under /fingerprint. They list, count, look up, create and update
 * fingerprints, and they list, create, approve, delete and carry out enrolment schedules. Each
 * call builds a fresh DaoFingerprint or DaoEnrolmentSchedule from the injected SessionFactory and
 * passes the encryption key wherever fingerprint data is handled. Each then maps the DAO's
 * exceptions to error entries and a status through ResultUtils. Writing endpoints take the acting
 * user from SecurityUtils and pass it to the DAO. The injected enrolment bounds, default spanning
 * flag and approval workflow shape only the schedule endpoints.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.FingerprintEnrolmentSchedule;
import com.elranix.glam.dao.DaoEnrolmentSchedule;
import com.elranix.sog.logic.dao.DaoFingerprint;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.workflow.IScheduleApprovalFlow;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/fingerprint")
public class FingerprintService {
	private static final Logger logger = LogManager
			.getLogger(FingerprintService.class);

	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * Handed to DaoEnrolmentSchedule.approve, which applies it when an enrolment is approved.
	 */
	@InjectParam("enrolmentApprovalWorkflow")
	IScheduleApprovalFlow enrolmentApprovalWorkflow;

	/**
	 * Fallback for the schedule listing when the spanDate query parameter is absent or empty.
	 */
	@InjectParam("spanSchedules")
	Boolean spanSchedules;

	/**
	 * Lower bound on a schedule's fingerprint count, also used as its default when the request
	 * leaves the count null.
	 */
	@InjectParam("minFingerprintEnrol")
	Integer minFingerprintEnrol;

	/**
	 * Upper bound on a schedule's fingerprint count, checked before the schedule is created.
	 */
	@InjectParam("maxFingerprintEnrol")
	Integer maxFingerprintEnrol;

	/**
	 * Passed to every DaoFingerprint and to enrol wherever fingerprint data is read or written.
	 */
	@InjectParam("encryptionKey")
	String encryptionKey;

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT",
			"GLAM_SITE_APPROVER" })
	@GET
	@Path("/")
	@Produces("application/json")
	public Result<PaginationList<Fingerprint>> all(
			@QueryParam("limit") @DefaultValue("25") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("userId") @DefaultValue("userId") String userId) {
		Result<PaginationList<Fingerprint>> result = new Result<PaginationList<Fingerprint>>();
		DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory,
				encryptionKey);
		// The DAO receives only limit and offset, with null for its last two arguments; a null
		// result leaves the response without a payload.
		CenterResult<Fingerprint> getAllResult = daoFingerprint.getAll(limit,
				offset, null, null);
		if (getAllResult != null) {
			PaginationList<Fingerprint> paginationList = new PaginationList<Fingerprint>(
					getAllResult.getList(), getAllResult.getCount(), limit,
					offset);
			result.setResult(paginationList);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT",
		"GLAM_SITE_APPROVER" })
	@GET
	@Path("/count/{userId}")
	@Produces("application/json")
	public Result<Integer> getFingerpintCount(
			@QueryParam("limit") @DefaultValue("25") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@PathParam("userId") @DefaultValue("") String userId) {
		Result<Integer> result = new Result<Integer>();
		DaoFingerprint daoFingerprintLookup = new DaoFingerprint(sessionFactory,
				encryptionKey);

		// The count depends only on the userId path segment.
		Integer count = daoFingerprintLookup.getFingerprintCount(userId);

		result.setResult(count);
		return result;

	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT",
		"GLAM_SITE_APPROVER", "GLAM_DAEMON" })
	@GET
	@Path("/by/print/{print}")
	@Produces("application/json")
	public Result<Fingerprint> findByPrint(@PathParam("print") String print) {
		DaoFingerprint daoFingerprintLookup = new DaoFingerprint(sessionFactory,
				encryptionKey);

		Result<Fingerprint> getPrintResult = daoFingerprintLookup
				.findByThumprintOnly(print);
		// A lookup with no match returns a fresh not-found result; otherwise the DAO's own result
		// object is marked ok and returned.
		if (getPrintResult.getResult() == null) {
			Result<Fingerprint> result = new Result<Fingerprint>();
			ResultUtils.not_found(result);
			return result;
		}
		ResultUtils.ok(getPrintResult);
		return getPrintResult;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@POST
	@Path("/")
	@Produces("application/json")
	public ServiceResult<Fingerprint, ServiceErrorList> create(Fingerprint site) {
		ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<Fingerprint, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory,
				encryptionKey);
		String userId = SecurityUtils.getUserId();
		try {
			Fingerprint updateResult = daoFingerprint.create(site, userId);
			result.setResult(updateResult);
			ResultUtils.ok(result);
		} catch (HibernateException ex) {
			errors.add(new InternalServerError(ex.getMessage(),
					"SFC_GENERAL_ERROR"));
			ResultUtils.internal_error(result);
		} catch (UnknownEntityException ex) {
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			ResultUtils.not_found(result);
		}
		// Runs after the catch blocks, so any collected error leads to not_acceptable being called
		// last, after internal_error or not_found; an empty list leads to ok.
		if (result.getServiceResult() != null
				&& !result.getServiceResult().isEmpty()) {
			ResultUtils.not_acceptable(result);
		} else {
			ResultUtils.ok(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@PUT
	@Path("/")
	@Produces("application/json")
	public ServiceResult<Fingerprint, ServiceErrorList> update(Fingerprint site) {
		ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<Fingerprint, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory,
				encryptionKey);
		String userId = SecurityUtils.getUserId();
		// Unlike create, there is no final check on the error list, so the status set in the catch
		// blocks is the last one applied.
		try {
			Fingerprint updateResult = daoFingerprint.update(site, userId);
			result.setResult(updateResult);
			ResultUtils.ok(result);
		} catch (HibernateException ex) {
			errors.add(new InternalServerError(ex.getMessage(),
					"SFC_GENERAL_ERROR"));
			ResultUtils.internal_error(result);
		} catch (UnknownEntityException ex) {
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			ResultUtils.not_found(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@GET
	@Path("/schedule")
	@Produces("application/json")
	public Result<PaginationList<FingerprintEnrolmentSchedule>> getScheduleEnrolments(
			@QueryParam("limit") @DefaultValue("25") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("transDate") @DefaultValue("") String transDate,
			@QueryParam("transStart") @DefaultValue("") String transStart,
			@QueryParam("transEnd") @DefaultValue("") String transEnd,
			@QueryParam("firstName") @DefaultValue("") String firstName,
			@QueryParam("lastName") @DefaultValue("") String lastName,
			@QueryParam("boxNo") @DefaultValue("") String boxNo,
			@QueryParam("spanDate") @DefaultValue("") String spanDate) {
		DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(
				sessionFactory);
		Result<PaginationList<FingerprintEnrolmentSchedule>> result = new Result<PaginationList<FingerprintEnrolmentSchedule>>();
		Integer transDateTime = null, startTime = null, endTime = null;
		// All three values are parsed in one try block, in start, end, date order. A bad value
		// stops the rest: with transStart "abc" and transEnd "900", all three filters stay null.
		try {
			startTime = (transStart != null && !transStart.isEmpty()) ? Integer
					.parseInt(transStart) : null;
			endTime = (transEnd != null && !transEnd.isEmpty()) ? Integer
					.parseInt(transEnd) : null;
			transDateTime = (transDate != null && !transDate.isEmpty()) ? Integer
					.parseInt(transDate) : null;
		} catch (NumberFormatException ex) {
			logger.warn("Could not parse transaction start/end filter.");
		}

		boolean spanTransDate;
		// Only "true" in any letter case gives true; any other non-empty text such as "yes" gives
		// false.
		if (spanDate != null && !spanDate.isEmpty()) {
			spanTransDate = spanDate.toLowerCase().equals("true");
		} else {
			spanTransDate = spanSchedules;
		}
		try {
			// The DAO takes offset before limit, the reverse of the PaginationList constructor
			// below.
			CenterResult<FingerprintEnrolmentSchedule> listResult = daoEnrolmentSchedule
					.get(transDateTime, spanTransDate, startTime, endTime,
							boxNo, firstName, lastName, offset, limit);
			PaginationList<FingerprintEnrolmentSchedule> paginationList = new PaginationList<FingerprintEnrolmentSchedule>(
					listResult.getList(), listResult.getCount(), limit, offset);
			result.setResult(paginationList);
			ResultUtils.ok(result);
		} catch (UnknownEntityException ex) {
			logger.error("Unknown entity found [" + ex.getMessage() + "]");
			ResultUtils.not_acceptable(result);
		} catch (InvalidOperationErrorException ex) {
			ResultUtils.not_found(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@POST
	@Path("/schedule")
	@Produces("application/json")
	public ServiceResult<FingerprintEnrolmentSchedule, ServiceErrorList> scheduleEnrolment(
			FingerprintEnrolmentSchedule enrolmentSchedule) {
		ServiceErrorList errors = new ServiceErrorList();
		DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(
				sessionFactory);
		String userId = SecurityUtils.getUserId();
		ServiceResult<FingerprintEnrolmentSchedule, ServiceErrorList> result = new ServiceResult<FingerprintEnrolmentSchedule, ServiceErrorList>();
		result.setServiceResult(errors);
		try {
			// A null count takes the minimum, and a count outside the bounds is thrown and caught
			// below as not_found. For example, with bounds 2 and 10, a count of 1 gives
			// SFC_MIN_ENROL_COUNT and 11 gives SFC_MAX_ENROL_COUNT.
			if (enrolmentSchedule.getFingerprintCount() == null) {
				enrolmentSchedule.setFingerprintCount(minFingerprintEnrol);
			} else if (enrolmentSchedule.getFingerprintCount() < minFingerprintEnrol) {
				InvalidOperationError error = new InvalidOperationError(
						"SFC_VALIDATION_ERROR", "SFC_MIN_ENROL_COUNT",
						"Minimum allowed schedule count is " + minFingerprintEnrol);
				throw new InvalidOperationErrorException(error);
			} else if (enrolmentSchedule.getFingerprintCount() > maxFingerprintEnrol) {
				InvalidOperationError error = new InvalidOperationError(
						"SFC_VALIDATION_ERROR", "SFC_MAX_ENROL_COUNT",
						"Maximum allowed schedule count is " + maxFingerprintEnrol);
				throw new InvalidOperationErrorException(error);
			}
			// The bounds are passed on as well, so the DAO can apply them itself.
			FingerprintEnrolmentSchedule enrolled = daoEnrolmentSchedule.create(
					enrolmentSchedule, userId, minFingerprintEnrol,
					maxFingerprintEnrol);
			result.setResult(enrolled);
			ResultUtils.ok(result);
		} catch (UnknownEntityException ex) {
			logger.error("Unknown entity found [" + ex.getMessage() + "]");
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			ResultUtils.not_acceptable(result);
		} catch (InvalidOperationErrorException ex) {
			errors.add(ex.getError());
			ResultUtils.not_found(result);
		} catch (HibernateException ex) {
			errors.add(new InternalServerError(ex.getMessage(),
					"SFC_GENERAL_ERROR"));
			ResultUtils.internal_error(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@PUT
	@Path("/schedule/approve/{id}")
	@Produces("application/json")
	public ServiceResult<Fingerprint, ServiceErrorList> approveEnrolment(
			@PathParam("id") int id) {
		DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(
				sessionFactory);
		String userId = SecurityUtils.getUserId();
		ServiceErrorList errors = new ServiceErrorList();
		ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<Fingerprint, ServiceErrorList>();
		result.setServiceResult(errors);
		try {
			// The DAO applies the injected workflow to schedule id for the acting user; on success
			// the result carries no payload, only the ok status.
			daoEnrolmentSchedule.approve(enrolmentApprovalWorkflow, id, userId);
			ResultUtils.ok(result);
		} catch (UnknownEntityException ex) {
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			logger.error("Could not find entity " + ex.getProperty()
					+ " for " + ex.getValue());
			ResultUtils.not_found(result);
		} catch (InvalidOperationErrorException ex) {
			errors.add(ex.getError());
			ResultUtils.not_acceptable(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_CASH_MANAGEMENT" })
	@DELETE
	@Path("/schedule/{id}")
	@Produces("application/json")
	public ServiceResult<Fingerprint, ServiceErrorList> deleteEnrolment(
			@PathParam("id") int id) {
		DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(
				sessionFactory);
		String userId = SecurityUtils.getUserId();
		ServiceErrorList errors = new ServiceErrorList();
		ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<Fingerprint, ServiceErrorList>();
		result.setServiceResult(errors);
		try {
			// On success the response carries no payload, only the ok status, and lookup failures
			// become not_found with the missing property recorded.
			daoEnrolmentSchedule.delete(id, userId);
			ResultUtils.ok(result);
		} catch (UnknownEntityException ex) {
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			logger.error("Could not find entity " + ex.getProperty()
					+ " for " + ex.getValue());
			ResultUtils.not_found(result);
		} catch (InvalidOperationErrorException ex) {
			errors.add(ex.getError());
			ResultUtils.not_acceptable(result);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_DAEMON" })
	@PUT
	@Path("/enrol/{keySerial}")
	@Produces("application/json")
	public ServiceResult<Fingerprint, ServiceErrorList> enrolFingerprint(
			@PathParam("keySerial") int keySerial, Fingerprint[] fingerprint) {
		DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(
				sessionFactory);
		String userId = SecurityUtils.getUserId();
		ServiceErrorList errors = new ServiceErrorList();
		ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<Fingerprint, ServiceErrorList>();
		result.setServiceResult(errors);
		try {

			// Only the GLAM_DAEMON role may call this; the whole fingerprint array from the
			// request body is passed with the key serial and encryption key in one DAO call.
			daoEnrolmentSchedule.enrol(keySerial, fingerprint, userId,encryptionKey);
			ResultUtils.ok(result);
		} catch (UnknownEntityException ex) {
			errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue()
					.toString()));
			logger.error("Could not find entity " + ex.getProperty() + " for "
					+ ex.getValue());
			ResultUtils.not_found(result);
		} catch (InvalidOperationErrorException ex) {
			errors.add(ex.getError());
			ResultUtils.not_acceptable(result);
		}
		return result;
	}

}
