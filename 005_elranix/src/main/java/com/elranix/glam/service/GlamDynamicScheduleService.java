/*
 * Exposes a JAX-RS resource under /dynamic for dynamic schedules. It covers paged and filtered
 * listing, description autocomplete, create, update, delete, suspend and unsuspend, and adding or
 * removing object holders and access points. It also offers daemon-facing lookups by key serial,
 * soft key id or fingerprint. Each endpoint builds a Result or ServiceResult, hands the work to
 * the injected DAO, and sets the status through ResultUtils. Create and the three lookups first
 * call dynamicSchedulesDisabled, which flags the result not acceptable and stops the request when
 * the system record is absent or its ACL flag is off. The injected restrictInactive,
 * maxFingerprints and messageService values flow only into the lookup calls.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.DynamicSchedule;
import com.elranix.glam.api.DynamicScheduleAp;
import com.elranix.glam.api.DynamicScheduleOh;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.converter.ConverterDynamicSchedule;
import com.elranix.glam.dao.DaoDynamicSchedule;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.result.DynamicScheduleResult;
import com.elranix.glam.dbo.GlamDynamicSchedule;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.glam.fingerprint.FingerprintSchedule;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.sog.recursive.RecursiveDate;
import com.elranix.sog.recursive.exception.RecursiveParseException;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/dynamic")
public class GlamDynamicScheduleService {
	private static final Logger logger = Logger.getLogger(GlamDynamicScheduleService.class);
	/**
	 * Performs all schedule persistence; dynamicSchedulesDisabled also borrows its session factory
	 * to read system details.
	 */
	@InjectParam
	DaoDynamicSchedule daoDynSchedule;
	/**
	 * May be left null by injection; every lookup turns null into false before passing it on.
	 */
	@InjectParam(value = "restrictInactive")
	Boolean restrictInactive;
	/**
	 * Passed unchanged, possibly null, into the fingerprint lookup only.
	 */
	@InjectParam(value = "maxFingerprints")
	Integer maxFingerprints;
	/**
	 * Handed through to the DAO lookups; this class never calls it directly.
	 */
	@InjectParam(value = "messageService")
	IMessageService messageService;

	/**
	 * Builds a fresh SystemDetailDao on the schedule DAO's session factory and reads the single
	 * system record. It returns true, having already marked the result not acceptable, when that
	 * record is null or sysACLEnabled is false. Callers must return the result at once on true,
	 * because the status is already set.
	 */
	private boolean dynamicSchedulesDisabled(Result result) {
		SystemDetailDao daoSys = new SystemDetailDao();
		daoSys.setSessionFactory(daoDynSchedule.getSessionFactory());
		GlamSystemDetails glamSystemDetails = daoSys.findFirstAndOnlyCreate();
		if (glamSystemDetails == null || !glamSystemDetails.isSysACLEnabled()) {
			if (logger.isInfoEnabled())
				logger.info("Dynamic schedules disabled on this system!");
			ResultUtils.not_acceptable(result);
			return true;
		}
		return false;
	}

	/**
	 * API for getting a list of {@link DynamicSchedule}
	 * 
	 * @param limit
	 *            The maximum numbers of elements to be returned
	 * @param offset
	 *            The offset from the beginning of the list
	 * @param orderOn
	 *            The field to order on
	 * @param orderBy
	 *            The order by (ASC/DESC)
	 * @param startDate
	 *            The start date (epoch)
	 * @param endDate
	 *            The end date (epoch)
	 * @param firstName
	 *            The first name of the user
	 * @param lastName
	 *            The last name of the user
	 * @param description
	 *            The description of the dynamic schedule
	 * @param apDescription
	 *            The description of the assigned access point
	 * @param ohId
	 *            The identification of the objectholder
	 * @param apId
	 *            The identification of the access point
	 * @return
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<DynamicSchedule>> getAll(@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("name") @QueryParam("orderon") String orderOn,
			@DefaultValue("ASC") @QueryParam("orderby") String orderBy,
			@DefaultValue("") @QueryParam("startDate") String startDate,
			@DefaultValue("") @QueryParam("endDate") String endDate,
			@DefaultValue("") @QueryParam("firstName") String firstName,
			@DefaultValue("") @QueryParam("lastName") String lastName,
			@DefaultValue("") @QueryParam("description") String description,
			@DefaultValue("") @QueryParam("apDescription") String apDescription,
			@DefaultValue("") @QueryParam("ohId") String ohId, @DefaultValue("") @QueryParam("apId") String apId) {
		// The response starts as ok with an empty list, and offset and limit are echoed back so
		// clients can see which page they got.
		Result<PaginationList<DynamicSchedule>> result = new Result<PaginationList<DynamicSchedule>>();
		PaginationList<DynamicSchedule> scheduleList = new PaginationList<DynamicSchedule>();
		ResultUtils.ok(result);
		result.setResult(scheduleList);
		scheduleList.setQueryOffset(offset);
		scheduleList.setQueryRowCount(limit);
		Integer time = null;
		Integer startTime = null;
		Integer endTime = null;
		// Empty strings mean no bound. If startDate is "1500" and endDate is "abc", startTime
		// stays 1500, endTime stays null, a warning is logged and the query still runs. Values
		// above Integer.MAX_VALUE also fail to parse and leave that bound null.
		try {
			startTime = (startDate != null && !startDate.isEmpty()) ? Integer.parseInt(startDate) : null;
			endTime = (endDate != null && !endDate.isEmpty()) ? Integer.parseInt(endDate) : null;
		} catch (NumberFormatException ex) {
			logger.warn("Could not parse transaction date filter.");
		}
		// Three separate criteria are built: schedule fields, object holder fields and access
		// point fields. The DAO receives all three together, so each filter applies to its own
		// entity.
		Criterion filter = daoDynSchedule.buildFilter(startTime, endTime, description);
		Criterion filterObjholder = daoDynSchedule.buildFilterObjholder(ohId, firstName, lastName);
		Criterion filterAp = daoDynSchedule.buildFilterAccesspoint(apId, apDescription);
		try {
			DynamicScheduleResult dynSchedResult = daoDynSchedule.getDynamicSchedules(limit, offset, orderOn, orderBy,
					filter, filterObjholder, filterAp);
			// A null DAO result sets the teapot status and leaves the list empty. A non-null
			// result with a null schedule list stays ok with no total row count set.
			if (dynSchedResult != null) {
				if (dynSchedResult.getDynamicSchedules() != null) {
					ConverterDynamicSchedule conv = new ConverterDynamicSchedule();
					// The total comes from the DAO count, not from the page size, so paging
					// clients can compute the number of pages.
					scheduleList.setTotRowCount(dynSchedResult.getCount());
					for (GlamDynamicSchedule glamDynSched : dynSchedResult.getDynamicSchedules()) {
						DynamicSchedule dynSched = null;
						dynSched = conv.toAPIInstance(glamDynSched);
						scheduleList.getList().add(dynSched);
					}
				}
			} else
				ResultUtils.teapot(result);
		} catch (HibernateException ex) {
			// Any rows converted before the exception stay in the attached list, but the status
			// becomes internal error.
			ResultUtils.internal_error(result);
		}
		return result;
	}

	/**
	 * Method to do autocomplete on descriptions
	 * 
	 * @param limit
	 *            The limit of records to find
	 * @param offset
	 *            The offset to the beginning of the list
	 * @param filter
	 *            The filter to use
	 * @param match
	 *            The method of matching
	 * @return
	 */
	@GET
	@Path("/auto/description/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<List<String>> autoCompleteDescription(@DefaultValue("25") @QueryParam("limit") int limit,
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("") @QueryParam("filter") String filter,
			@DefaultValue("") @QueryParam("match") String match) {
		Result<List<String>> result = new Result<List<String>>();
		try {
			// The result list is attached only after the DAO call succeeds, so on a
			// HibernateException the response carries no list and an internal error status.
			List<GlamDynamicSchedule> dynScheds = daoDynSchedule.getAutoCompleteDesc(filter, match, limit);
			List<String> descriptions = new ArrayList<String>();
			result.setResult(descriptions);
			for (GlamDynamicSchedule dynSched : dynScheds)
				descriptions.add(dynSched.getDynScheduleDescription());
			// Ok is set only after every description has been copied.
			ResultUtils.ok(result);
		} catch (HibernateException ex) {
			ResultUtils.internal_error(result);
		}
		return result;
	}

	/**
	 * API call to add a new {@link DynamicSchedule}
	 * 
	 * @param dynSchedule
	 *            The instance of {@link DynamicSchedule} to add
	 * @return
	 * @throws IOException
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@POST
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<DynamicSchedule, ServiceErrorList> addDynamicSchedule(DynamicSchedule dynSchedule)
			throws IOException {
		ServiceResult<DynamicSchedule, ServiceErrorList> result = new ServiceResult<DynamicSchedule, ServiceErrorList>();
		// The error list is attached first so that validation and the DAO can append field errors
		// to the same object the client receives.
		result.setServiceResult(new ServiceErrorList());
		// A missing body gives bad request without touching the system details.
		if (dynSchedule != null) {
			// The disabled check runs before validation, so a disabled system reports not
			// acceptable even for an invalid schedule.
			if (dynamicSchedulesDisabled(result)) {
				if (logger.isInfoEnabled())
					logger.info("Dynamic scheduling is disabled on this system!");
				return result;
			}
			// Description is required; a null or empty value yields a single error naming the
			// field "description".
			if (dynSchedule.getDynDescription() == null || dynSchedule.getDynDescription().isEmpty()) {
				ValidationError ve = new ValidationError();
				ve.setFieldName("description");
				result.getServiceResult().add(ve);
				ResultUtils.not_acceptable(result);
				return result;
			}
			// Recursion is optional and is parsed only when present. A parse failure becomes an
			// error naming "recursion" and stops before anything is saved.
			if (dynSchedule.getDynRecursion() != null) {
				RecursiveDate recurDate = new RecursiveDate();
				try {
					recurDate.validate(dynSchedule.getDynRecursion());
				} catch (RecursiveParseException ex) {
					logger.error("Recursive date is NOT valid.");
					ValidationError ve = new ValidationError();
					ve.setFieldName("recursion");
					result.getServiceResult().add(ve);
					ResultUtils.not_acceptable(result);
					return result;
				}
			}
			// The DAO may add errors to the shared list. A null return marks not acceptable, but
			// the null is still set as the result, so the client gets the errors with no schedule.
			DynamicSchedule endResult = daoDynSchedule.createDynamicSchedule(dynSchedule, result.getServiceResult());
			if (endResult != null)
				ResultUtils.ok(result);
			else
				ResultUtils.not_acceptable(result);
			result.setResult(endResult);
		} else
			ResultUtils.bad_request(result);
		return result;
	}

	/**
	 * API method to delete the given {@link List} of {@link DynamicSchedule}
	 * 
	 * @param dynSchedule
	 *            The {@link List} of {@link DynamicSchedule} to delete
	 * @return
	 * @throws IOException
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@DELETE
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicSchedule>, ServiceErrorList> delDynamicSchedule(List<DynamicSchedule> dynSchedule)
			throws IOException {
		ServiceResult<List<DynamicSchedule>, ServiceErrorList> result = new ServiceResult<List<DynamicSchedule>, ServiceErrorList>();
		result.setServiceResult(new ServiceErrorList());
		// A null list gives bad request; an empty list reaches the DAO.
		if (dynSchedule != null) {
			List<DynamicSchedule> deleted = daoDynSchedule.deleteDynamicSchedules(dynSchedule, result.getServiceResult());
			// Failure is reported only when nothing was deleted and errors exist. If the DAO
			// deletes two schedules and records one error, the response is ok, carries the two
			// deleted entries and keeps the error list. An empty input with no errors is ok with
			// an empty list.
			if (deleted.isEmpty() && !result.getServiceResult().isEmpty())
				ResultUtils.not_acceptable(result);
			else {
				result.setResult(deleted);
				ResultUtils.ok(result);
			}
		} else
			ResultUtils.bad_request(result);
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_DAEMON" })
	@GET
	@Path("/for/key")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public Result<DSchedule> findDynamicSchedule(@DefaultValue("") @QueryParam("apRfId") String apRfId,
			@DefaultValue("") @QueryParam("aoSerialNo") String aoSerialNo) throws IOException {
		Result<DSchedule> result = new Result<DSchedule>();
		// Both query parameters must be non-empty; otherwise the result is bad request, and that
		// check comes before the disabled check.
		if (apRfId != null && !apRfId.isEmpty() && aoSerialNo != null && !aoSerialNo.isEmpty()) {
			if (dynamicSchedulesDisabled(result))
				return result;
			// The serial is parsed as an int and the RF id as a long. A serial such as
			// "3000000000" overflows int and ends the request as not acceptable.
			int keySerial = 0;
			long rfId = 0;
			try {
				keySerial = Integer.parseInt(aoSerialNo);
				rfId = Long.parseLong(apRfId);
			} catch (NumberFormatException ex) {
				logger.warn("Could not either the rf or serial." + ex);
				ResultUtils.not_acceptable(result);
				return result;
			}
			// The current time is the moment the schedule is evaluated against, and a null
			// restrictInactive is treated as false.
			DSchedule sched = daoDynSchedule.findDynamicSchedule(keySerial, rfId, Calendar.getInstance().getTime(),
					restrictInactive == null ? false : restrictInactive, messageService);
			// The status is ok whatever the DAO returns, so a null schedule still comes back as ok
			// with an empty result.
			result.setResult(sched);
			ResultUtils.ok(result);
			return result;
		} else
			ResultUtils.bad_request(result);
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_DAEMON" })
	@GET
	@Path("/for/key/by/fingerprint/{keySerialNo}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public Result<FingerprintSchedule> findDynamicSchedule(@PathParam("keySerialNo") Integer keySerial,
			@DefaultValue("") @QueryParam("print") String print,
			@DefaultValue("") @QueryParam("apRfId") String apRfId) throws IOException {
		Result<FingerprintSchedule> result = new Result<FingerprintSchedule>();
		// Only the RF id and key serial are required; an empty print is passed to the DAO as it
		// is.
		if (apRfId != null && !apRfId.isEmpty() && keySerial != null) {
			if (dynamicSchedulesDisabled(result))
				return result;
			long rfId = 0;
			FingerprintSchedule sched = null;
			try {
				rfId = Long.parseLong(apRfId);
			} catch (NumberFormatException ex) {
				logger.warn("Could not either the rf or serial." + ex);
				ResultUtils.not_acceptable(result);
				return result;
			}
			// A TransactionException is mapped to not acceptable. Its message and the code from
			// its subtype's sfc() are copied into the result so the caller can tell failure kinds
			// apart.
			try {
				sched = daoDynSchedule.findDynamicScheduleByFingerprint(keySerial, rfId, Calendar.getInstance()
						.getTime(), restrictInactive == null ? false : restrictInactive, print, maxFingerprints,
						messageService);
			} catch (TransactionException ex) {
				ResultUtils.not_acceptable(result);
				result.setResultMessage(ex.getMessage());
				result.setServiceResultCode(ex.getSubtype().sfc());
				return result;
			}
			result.setResult(sched);
			ResultUtils.ok(result);
			return result;
		} else
			ResultUtils.bad_request(result);
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_DAEMON" })
	@GET
	@Path("/for/softkey/{keyId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public Result<DSchedule> findDynamicScheduleByKeyId(@PathParam("keyId") String keyId,
			@DefaultValue("") @QueryParam("apRfId") String apRfId) throws IOException {
		Result<DSchedule> result = new Result<DSchedule>();
		// The key id is used as a string with no parsing, so only the RF id can fail numeric
		// parsing here. The flow otherwise matches the key-serial lookup.
		if (apRfId != null && !apRfId.isEmpty() && keyId != null && !keyId.isEmpty()) {
			if (dynamicSchedulesDisabled(result))
				return result;
			long rfId = 0;
			try {
				rfId = Long.parseLong(apRfId);
			} catch (NumberFormatException ex) {
				logger.warn("Could not either the rf or serial." + ex);
				ResultUtils.not_acceptable(result);
				return result;
			}
			// This overload takes the string key id, unlike the int serial used by the key-serial
			// endpoint.
			DSchedule sched = daoDynSchedule.findDynamicSchedule(keyId, rfId, Calendar.getInstance().getTime(),
					restrictInactive == null ? false : restrictInactive, messageService);
			result.setResult(sched);
			ResultUtils.ok(result);
			return result;
		} else
			ResultUtils.bad_request(result);
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/ohs/{dynSchedId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicScheduleOh>, ServiceErrorList> addOhToSchedule(
			@PathParam("dynSchedId") String dynSchedId, List<DynamicScheduleOh> ohs) throws IOException {
		ServiceResult<List<DynamicScheduleOh>, ServiceErrorList> result = new ServiceResult<List<DynamicScheduleOh>, ServiceErrorList>();
		// The DAO fills this error list while adding object holders; the identifier is passed as a
		// raw string for the DAO to interpret. None of the membership, update or suspension
		// endpoints call dynamicSchedulesDisabled.
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		List<DynamicScheduleOh> success = daoDynSchedule.addDynSchedOhs(dynSchedId, ohs, errors);
		// Not acceptable only when nothing was added and errors exist. A null result with no
		// errors is still ok, and partial success returns ok with both the added entries and the
		// errors.
		if ((success == null || success.size() == 0) && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@DELETE
	@Path("/ohs/{dynSchedId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicScheduleOh>, ServiceErrorList> delOhFromSchedule(
			@PathParam("dynSchedId") String dynSchedId,
			@DefaultValue("true") @QueryParam("purge") boolean purge, List<DynamicScheduleOh> ohs)
			throws IOException {
		ServiceResult<List<DynamicScheduleOh>, ServiceErrorList> result = new ServiceResult<List<DynamicScheduleOh>, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// purge defaults to true when the query parameter is absent and is passed straight to the
		// DAO.
		List<DynamicScheduleOh> success = daoDynSchedule.delDynSchedOhs(dynSchedId, ohs, purge, errors);
		// Same outcome rule as adding: errors with no removed entries means not acceptable,
		// anything else is ok.
		if ((success == null || success.isEmpty()) && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/aps/{dynSchedId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicScheduleAp>, ServiceErrorList> addApsToSchedule(
			@PathParam("dynSchedId") String dynSchedId, List<DynamicScheduleAp> aps) throws IOException {
		ServiceResult<List<DynamicScheduleAp>, ServiceErrorList> result = new ServiceResult<List<DynamicScheduleAp>, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// Access points follow the same pattern as object holders: the DAO gathers errors and this
		// method only picks the status.
		List<DynamicScheduleAp> success = daoDynSchedule.addDynSchedAps(dynSchedId, aps, errors);
		if ((success == null || success.isEmpty()) && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@DELETE
	@Path("/aps/{dynSchedId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicScheduleAp>, ServiceErrorList> delApsFromSchedule(
			@PathParam("dynSchedId") String dynSchedId,
			@DefaultValue("true") @QueryParam("purge") boolean purge, List<DynamicScheduleAp> ohs)
			throws IOException {
		ServiceResult<List<DynamicScheduleAp>, ServiceErrorList> result = new ServiceResult<List<DynamicScheduleAp>, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// The purge flag, true by default, and the shared error list go to the DAO together with
		// the access points to remove.
		List<DynamicScheduleAp> success = daoDynSchedule.delDynSchedAps(dynSchedId, ohs, purge, errors);
		if ((success == null || success.isEmpty()) && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<DynamicSchedule, ServiceErrorList> manageDynSchedule(DynamicSchedule dynSchedule)
			throws IOException {
		ServiceResult<DynamicSchedule, ServiceErrorList> result = new ServiceResult<DynamicSchedule, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// The body is not null-checked here; whatever arrives, including null, goes to the DAO,
		// which reports problems through the error list.
		DynamicSchedule success = daoDynSchedule.manageDynSchedule(dynSchedule, errors);
		// Only a null schedule together with at least one error counts as failure; a null schedule
		// with no errors comes back as ok with a null result.
		if (success == null && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	/**
	 * Endpoint for suspending the dynamic schedule
	 * 
	 * @param dynSchedule
	 * @return
	 * @throws IOException
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/suspend")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicSchedule>, ServiceErrorList> suspendDynSchedules(List<DynamicSchedule> dynSchedule)
			throws IOException {
		ServiceResult<List<DynamicSchedule>, ServiceErrorList> result = new ServiceResult<List<DynamicSchedule>, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// The true flag asks the DAO to suspend. Unlike the membership endpoints, an empty
		// non-null list with errors still counts as ok, because only null is tested.
		List<DynamicSchedule> success = daoDynSchedule.manageSuspension(dynSchedule, true, errors);
		if (success == null && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

	/**
	 * Endpoint for unsuspending the dynamic schedule
	 * 
	 * @param dynSchedule
	 * @return
	 * @throws IOException
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/unsuspend")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<DynamicSchedule>, ServiceErrorList> unSuspendDynSchedules(
			List<DynamicSchedule> dynSchedule) throws IOException {
		ServiceResult<List<DynamicSchedule>, ServiceErrorList> result = new ServiceResult<List<DynamicSchedule>, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
		result.setServiceResult(errors);
		// The same DAO method with false reverses the suspension, and the status is chosen by the
		// same null-only test as suspend.
		List<DynamicSchedule> success = daoDynSchedule.manageSuspension(dynSchedule, false, errors);
		if (success == null && errors.size() > 0)
			ResultUtils.not_acceptable(result);
		else {
			ResultUtils.ok(result);
			result.setResult(success);
		}
		return result;
	}

}
