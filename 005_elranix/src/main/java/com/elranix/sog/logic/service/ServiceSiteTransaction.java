/*
 * Exposes site transactions over JAX-RS at /sitetransaction: paged listing, creation (single or
 * per asset), suspension and unsuspension, and the daemon calls that work out which schedules a
 * key or user may receive. Most handlers build a fresh DaoSiteTransaction from the shared
 * SessionFactory, copy the injected configuration flags onto it, make one DAO call and turn the
 * outcome into a Result or ServiceResult through ResultUtils. The error list is attached to the
 * result before the DAO runs, so errors the DAO adds show up in the response. The caller's roles,
 * read from the SecurityContext, decide which listing query runs and are passed to the suspend DAO
 * calls.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.message.IMessageService;
import com.elranix.glam.services.InstantCommunicationService;
import com.elranix.glam.services.KeyCommunicationService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.client.exception.TransactionException;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.EndpointRequest;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.batch.BatchAssetTransaction;
import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dao.DaoSiteTransaction.FingerprintOptions;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.elranix.sog.logic.validator.ValidatorSiteTransaction;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/sitetransaction")
public class ServiceSiteTransaction {

	private static final Logger logger = LogManager.getLogger(ServiceSiteTransaction.class);

	/**
	 * Shared by all requests; each handler hands it to a new DAO instead of holding a session
	 * itself.
	 */
	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * The injected flags are nullable Booleans; createDaoSiteTransaction and the two key-schedule
	 * handlers treat null as false before passing them to the DAO.
	 */
	@InjectParam("allowSiteNoLocation")
	Boolean allowSiteNoLocation;

	@InjectParam("allowSiteMultipleAccess")
	Boolean allowSiteMultipleAccess;

	@InjectParam("ignoreSiteDistance")
	Boolean ignoreSiteDistance;

	@InjectParam("allowInvalided")
	Boolean allowInvalided;

	@InjectParam("shortenSchedules")
	Boolean shortenSchedules;

	@InjectParam("spanSchedules")
	Boolean spanSchedules;

	@InjectParam("logUserSchedule")
	Boolean logUserSchedule;

	/**
	 * When null, createDaoSiteTransaction uses 300 in its place.
	 */
	@InjectParam("powerDownMin")
	Integer powerDownMin;

	/**
	 * Paired with encryptionKey in a FingerprintOptions object for the key and fingerprint
	 * lookups, and also passed directly to findForUserFingerprint.
	 */
	@InjectParam("maxFingerprints")
	Integer maxFingerprints;

	/**
	 * When true, findForUser and findForKey return an ok result with an empty page and never reach
	 * the DAO.
	 */
	@InjectParam("allowFingerprintOnly")
	Boolean allowFingerprintOnly;

	@InjectParam("messageService")
	IMessageService messageService;

	@InjectParam("encryptionKey")
	String encryptionKey;

	/**
	 * Injected for each request; only isUserInRole is used, to derive the requester/approver flag.
	 */
	@Context
	SecurityContext security;

	/**
	 * Used only by createForAssets, which passes it to createFromEndpoints.
	 */
	@InjectParam("cashManagementEngine")
	ICashMangementEngine cashManagementEngine;

	/**
	 * Used by findForKey and the PUT key handler; keyDepartSite builds its own
	 * InstantCommunicationService instead.
	 */
	@InjectParam
	KeyCommunicationService keyCommunicationService;

	/**
	 * Passed to the DAO as it stands, with no null default, by every handler that sets it;
	 * createForAssets and the listing do not set it.
	 */
	@InjectParam("limitSingleLockAccess")
	Boolean limitSingleLockAccess;

	// API responses codes
	private static final String SFC_OUT_OF_RANGE = "SFC_OUT_OF_RANGE";
	/**
	 * updateResultException puts these codes in the result's service code so clients can tell the
	 * two TransactionException subtypes apart.
	 */
	private static final String SFC_FINGERPRINT_MISMATCH = "SFC_FINGERPRINT_MISMATCH";

	/**
	 * Paged, filtered listing. It takes one of two DAO queries: the endpoint query with asset,
	 * site, keyholder and reason filters, or the point query with only a point-description filter.
	 * Site requesters and approvers are always sent to the point query, whatever endpoint says.
	 */
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC",
		"GLAM_SUPERVISOR",
		"GLAM_CASH_MANAGEMENT",
		"GLAM_USER_ADMIN",
		"GLAM_SITE_REQUESTER",
		"GLAM_SITE_APPROVER"
	})
	@GET
	@Path("/")
	@Produces({
		MediaType.APPLICATION_JSON
	})
	public Result<PaginationList<SiteTransaction>> all(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("description") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("deleted") String deleted,
		@DefaultValue("") @QueryParam("name") String name,
		@DefaultValue("") @QueryParam("pointDescription") String pointDescription,
		@DefaultValue("") @QueryParam("abbreviation") String abbreviation,
		@DefaultValue("") @QueryParam("transactionId") String transactionId,
		@DefaultValue("") @QueryParam("transDate") String transDate,
		@DefaultValue("") @QueryParam("transStart") String transStart,
		@DefaultValue("") @QueryParam("transEnd") String transEnd,
		@DefaultValue("") @QueryParam("userId") String userId,
		@DefaultValue("") @QueryParam("supervisorId") String supervisorId,
		@DefaultValue("") @QueryParam("pointId") String pointId,
		@DefaultValue("") @QueryParam("isSuspended") String isSuspended,
		@DefaultValue("") @QueryParam("jobCardNo") String jobCardNo,
		@DefaultValue("") @QueryParam("firstName") String firstName,
		@DefaultValue("") @QueryParam("lastName") String lastName,
		@DefaultValue("") @QueryParam("assetSerial") String assetSerial,
		@DefaultValue("") @QueryParam("assetName") String assetName,
		@DefaultValue("true") @QueryParam("endpoint") boolean endpoint,
		@DefaultValue("") @QueryParam("spanDate") String spanDate,
		@DefaultValue("false") @QueryParam("includeFeatures") boolean includeFeatures,
		@DefaultValue("") @QueryParam("reasonId") String reasonId,
		@DefaultValue("") @QueryParam("reasonText") String reasonText
	) {

		Result<PaginationList<SiteTransaction>> result = new Result<PaginationList<SiteTransaction>>();
		PaginationList<SiteTransaction> sites = new PaginationList<SiteTransaction>();

		// The page echoes offset and limit; the total row count is filled in only after the query
		// returns.
		result.setResult(sites);
		sites.setQueryOffset(offset);
		sites.setQueryRowCount(limit);

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		Integer startTime = null;
		Integer endTime = null;
		Integer transDay = null;

		// The parses run in order start, end, day and stop at the first bad value. transStart="9x"
		// with transEnd="17" leaves both startTime and endTime null, because the exception skips
		// every assignment after the failing one. A failed parse is only logged, so the query
		// still runs with fewer filters.
		try {
			startTime = transStart != null && !transStart.isEmpty() ?
				Integer.parseInt(transStart) : null;
			endTime = transEnd != null && !transEnd.isEmpty() ?
				Integer.parseInt(transEnd) : null;
			transDay = transDate != null && !transDate.isEmpty() ?
				Integer.parseInt(transDate) : null;
		}
		catch (NumberFormatException ex) {
			logger.warn("Could not parse transaction date filter.");
		}

		boolean spanTransDate;
		// A non-empty spanDate wins: "TRUE" or "true" gives true and any other text gives false.
		// Only an empty value falls back to the spanSchedules setting.
		if (spanDate != null && !spanDate.isEmpty()) {
			spanTransDate = spanDate.toLowerCase().equals("true");
		}
		else {
			spanTransDate = spanSchedules;
		}

		boolean siteRequester = security.isUserInRole("GLAM_SITE_REQUESTER") ||
			security.isUserInRole("GLAM_SITE_APPROVER");

		// Site requesters and approvers always use the point query
		endpoint = siteRequester ? false : endpoint;

		if (endpoint) {

			// The base filter is built the same way in both branches. Each extra Criterion below
			// comes from one query parameter.
			Criterion filter = daoSiteTrans
				.buildFilter(spanTransDate, transactionId, deleted, startTime, endTime,
					transDay, userId, supervisorId, pointId, isSuspended, jobCardNo);

			Criterion filterAsset = daoSiteTrans
				.buildFilterAsset(assetName);

			Criterion filterSite = daoSiteTrans
				.buildFilterSite(pointDescription);
			
			Criterion filterKeyholder = daoSiteTrans
				.buildFilterKeyholder(firstName, lastName);

			Criterion filterAssetApSite = daoSiteTrans
				.buildFilterSiteApAsset(assetSerial);
			
			Criterion filterReason = daoSiteTrans
				.buildFilterReason(reasonId, reasonText);

			// includeFeatures reaches only this query; the point branch ignores it.
			CenterResult<SiteTransaction> serviceResult = daoSiteTrans
				.getAllEndpoint(limit, offset, orderOn, filter, filterAsset, filterSite, 
						filterKeyholder, filterAssetApSite, filterReason, includeFeatures);

			sites.setList(serviceResult.getList());
			sites.setTotRowCount(serviceResult.getCount());

			ResultUtils.ok(result);
		}
		else {

			Criterion filter = daoSiteTrans
				.buildFilter(spanTransDate, transactionId, deleted, startTime, endTime,
					transDay, userId, supervisorId, pointId, isSuspended, jobCardNo);

			// A non-empty name replaces pointDescription. With name="A1" and pointDescription="B2"
			// the point filter uses "A1".
			pointDescription = GeneralUtils.isNullOrEmpty(name) ? pointDescription : name;

			Criterion filterPoint = daoSiteTrans
				.buildPointFilter(pointDescription);

			// getAll takes only the base and point filters, so the asset, keyholder,
			// name-of-keyholder and reason parameters have no effect on this path.
			CenterResult<SiteTransaction> serviceResult = daoSiteTrans
				.getAll(limit, offset, orderOn, filter, filterPoint);

			sites.setList(serviceResult.getList());
			sites.setTotRowCount(serviceResult.getCount());

			ResultUtils.ok(result);
		}

		return result;
	}

	/**
	 * Validation runs first, and the DAO is built only when it passes. In both failure cases the
	 * response is not_acceptable with the errors in the service result.
	 */
	@POST
	@Path("/")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<SiteTransaction, ServiceErrorList> create(SiteTransaction site) {

		ServiceResult<SiteTransaction, ServiceErrorList> result =
			new ServiceResult<SiteTransaction, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		// The error list is attached before it is filled, so errors added later by the validator
		// or the DAO go out with the response.
		result.setServiceResult(errors);

		ValidatorSiteTransaction validate = new ValidatorSiteTransaction();
		ValidationErrorList validateErrors = validate.validate(site);

		if (!validateErrors.getValidationErrorList().isEmpty()) {

			errors.addAll(validateErrors.getValidationErrorList());

			ResultUtils.not_acceptable(result);
		}
		else {

			DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

			// The lock-access flag must be set before create, because create is the call that
			// reads the DAO's settings.
			daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);
			daoSiteTrans.create(site, errors);

			// Success depends only on the DAO adding no errors. The returned body is the same site
			// object that was passed in.
			if (errors.isEmpty()) {

				result.setResult(site);

				ResultUtils.ok(result);
			}
			else {

				ResultUtils.not_acceptable(result);
			}
		}

		return result;
	}
	
	/**
	 * Restricted to cash management. One request creates a batch of transactions over endpoints
	 * chosen from the site's assets, and the cash management engine supplies the rules.
	 */
	@RolesAllowed({ "GLAM_CASH_MANAGEMENT" })
	@POST
	@Path("/using/assets")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<BatchAssetTransaction, ServiceErrorList> createForAssets(SiteTransaction site) {

		ServiceResult<BatchAssetTransaction, ServiceErrorList> result =
			new ServiceResult<BatchAssetTransaction, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		result.setServiceResult(errors);

		ValidatorSiteTransaction validate = new ValidatorSiteTransaction();
		ValidationErrorList validateErrors = validate.validateAsset(site);

		if (!validateErrors.getValidationErrorList().isEmpty()) {

			errors.addAll(validateErrors.getValidationErrorList());

			ResultUtils.not_acceptable(result);
		}
		else {
			
			// Equal start and end pass. Start 10 with end 5 fails with START_GT_END before any
			// database work.
			if (site.getStart() > site.getEnd()) {

				InvalidOperationError inv = new InvalidOperationError("START_GT_END", "Start cannot be after end.");
				errors.add(inv);

				ResultUtils.not_acceptable(result);
			}
			else {

				DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

				BatchAssetTransaction batch = daoSiteTrans.createFromEndpoints(site,
					cashManagementEngine, errors);

				// Success depends on the batch holding at least one transaction, not on the error
				// list. A batch of 2 with 1 rejected endpoint returns ok, and the rejection is
				// still listed in the service result.
				if (!batch.getTransactions().isEmpty()) {

					result.setResult(batch);

					ResultUtils.ok(result);
				}
				else {

					ResultUtils.not_acceptable(result);
				}
			}
		}

		return result;
	}

	/**
	 * Suspends the single transaction described by the request. The role flag lets the DAO apply
	 * requester or approver rules.
	 */
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC",
		"GLAM_SITE_APPROVER"
	})
	@PUT
	@Path("/suspend")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<SiteTransaction, ServiceErrorList> suspend(EndpointRequest epRequest) {

		ServiceResult<SiteTransaction, ServiceErrorList> result =
			new ServiceResult<SiteTransaction, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		result.setServiceResult(errors);
		logger.error("suspend...");
		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		// Among the roles allowed here, only GLAM_SITE_APPROVER makes this true; admins and NOC
		// pass false.
		boolean siteRequester = security.isUserInRole("GLAM_SITE_REQUESTER") ||
			security.isUserInRole("GLAM_SITE_APPROVER");

		SiteTransaction suspendedTrans = daoSiteTrans
			.suspend(siteRequester, epRequest, errors);

		if (errors.isEmpty()) {

			result.setResult(suspendedTrans);

			ResultUtils.ok(result);
		}
		else {

			ResultUtils.not_acceptable(result);
		}

		return result;
	}
	
	/**
	 * Batch version of suspend. Errors are collected per request in a MultiServiceErrorList keyed
	 * by the EndpointRequest that failed.
	 */
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC",
		"GLAM_SITE_APPROVER"
	})
	@PUT
	@Path("/suspend/list")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>> 
	suspendList(List<EndpointRequest> epRequest) {

		ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>> result =
			new ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>>();
		MultiServiceErrorList<EndpointRequest> errors = 
				new MultiServiceErrorList<EndpointRequest>();

		result.setServiceResult(errors);

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		boolean siteRequester = security.isUserInRole("GLAM_SITE_REQUESTER") ||
			security.isUserInRole("GLAM_SITE_APPROVER");

		List<SiteTransaction> suspendedTrans = daoSiteTrans
			.suspendList(siteRequester, epRequest, errors);

		// not_acceptable only when there are errors and nothing was suspended. For 3 requests with
		// 1 failure the answer is ok, with 2 transactions and 1 keyed error. An empty input with
		// no errors is also ok.
		if (!errors.getMultiErrors().isEmpty() && GeneralUtils.isNullOrEmpty(suspendedTrans)) {

			ResultUtils.not_acceptable(result);
		}
		else {

			result.setResult(suspendedTrans);

			ResultUtils.ok(result);
		}

		return result;
	}

	/**
	 * Suspends everything in one DAO call. A false return gives not_acceptable with the result
	 * value left unset.
	 */
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC"
	})
	@PUT
	@Path("/suspend/all")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<Boolean> suspendAll() {

		Result<Boolean> result = new Result<Boolean>();

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		boolean suspendAll = daoSiteTrans.suspendAll();

		if (suspendAll) {

			result.setResult(suspendAll);

			ResultUtils.ok(result);
		}
		else {

			ResultUtils.not_acceptable(result);
		}

		return result;
	}

	/**
	 * Reverses suspend for a single request, with the same role flag and error handling.
	 */
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC",
		"GLAM_SITE_APPROVER"
	})
	@PUT
	@Path("/unsuspend")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<SiteTransaction, ServiceErrorList> unSuspend(EndpointRequest epRequest) {

		ServiceResult<SiteTransaction, ServiceErrorList> result =
			new ServiceResult<SiteTransaction, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		result.setServiceResult(errors);

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		boolean siteRequester = security.isUserInRole("GLAM_SITE_REQUESTER") ||
			security.isUserInRole("GLAM_SITE_APPROVER");

		SiteTransaction suspendedTrans = daoSiteTrans
			.unSuspend(siteRequester, epRequest, errors);

		if (errors.isEmpty()) {

			result.setResult(suspendedTrans);

			ResultUtils.ok(result);
		}
		else {

			ResultUtils.not_acceptable(result);
		}

		return result;
	}
	
	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC",
		"GLAM_SITE_APPROVER"
	})
	@PUT
	@Path("/unsuspend/list")
	@Produces({ MediaType.APPLICATION_JSON })
	public ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>> 
	unSuspendList(List<EndpointRequest> epRequest) {

		ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>> result =
			new ServiceResult<List<SiteTransaction>, MultiServiceErrorList<EndpointRequest>>();
		MultiServiceErrorList<EndpointRequest> errors = 
				new MultiServiceErrorList<EndpointRequest>();

		result.setServiceResult(errors);

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		boolean siteRequester = security.isUserInRole("GLAM_SITE_REQUESTER") ||
			security.isUserInRole("GLAM_SITE_APPROVER");

		// The variable name is shared with suspendList, but it holds the transactions the DAO
		// unsuspended. The partial-success rule is the same as for suspendList.
		List<SiteTransaction> suspendedTrans = daoSiteTrans
			.unSuspendList(siteRequester, epRequest, errors);

		if (!errors.getMultiErrors().isEmpty() && GeneralUtils.isNullOrEmpty(suspendedTrans)) {

			ResultUtils.not_acceptable(result);
		}
		else {

			result.setResult(suspendedTrans);

			ResultUtils.ok(result);
		}

		return result;
	}

	@RolesAllowed({
		"GLAM_ADMIN",
		"GLAM_NOC"
	})
	@PUT
	@Path("/unsuspend/all")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<Boolean> unSuspendAll() {

		Result<Boolean> result = new Result<Boolean>();

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		// True leads to ok with value true; false leads to not_acceptable with no value.
		boolean suspendAll = daoSiteTrans.unSuspendAll();

		if (suspendAll) {

			result.setResult(suspendAll);

			ResultUtils.ok(result);
		}
		else {

			ResultUtils.not_acceptable(result);
		}

		return result;
	}

	/**
	 * Daemon lookup of the schedules a user may receive. DAO TransactionExceptions become
	 * not_acceptable with a message and, where mapped, a service code.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@GET
	@Path("/user/{userId}")
	@Produces({
		MediaType.APPLICATION_JSON
	})
	public Result<PaginationList<SiteTransactionDetails>> findForUser(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("description") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("deleted") String deleted,
		@PathParam("userId") String userId
	) {

		Result<PaginationList<SiteTransactionDetails>> result =
			new Result<PaginationList<SiteTransactionDetails>>();
		PaginationList<SiteTransactionDetails> sites = new PaginationList<SiteTransactionDetails>();

		result.setResult(sites);
		sites.setQueryOffset(offset);
		sites.setQueryRowCount(limit);

		// If only allow fingerprint keys don't allow this API to continue
		if (allowFingerprintOnly) {
			logger.info("Only fingerprint keys are allowed to be used on this system");
			ResultUtils.ok(result);
			return result;
		}

		// The factory supplies the null-safe defaults for the site checks and power-down minutes.
		DaoSiteTransaction daoSiteTrans = createDaoSiteTransaction();

		try {
			CenterResult<SiteTransactionDetails> serviceResult = daoSiteTrans
				.findForUser(limit, offset, userId, shortenSchedules == null ? true : shortenSchedules);

			sites.setList(serviceResult.getList());
			sites.setTotRowCount(serviceResult.getCount());
			ResultUtils.ok(result);
		}
		catch (TransactionException ex) {
			updateResultException(result, ex);
		}

		return result;
	}

	/**
	 * Shared by the three daemon lookups. It always sets not_acceptable and the exception message,
	 * and only the two subtypes in the switch also get a service result code.
	 */
	private void updateResultException(Result<PaginationList<SiteTransactionDetails>> result,
			TransactionException ex) {

		ResultUtils.not_acceptable(result);
		result.setResultMessage(ex.getMessage());

		// Any other subtype leaves the service result code unset, so only the message tells the
		// cases apart.
		switch (ex.getSubtype()) {

			case FINGERPRINT_MISMATCH:
				result.setServiceResultCode(SFC_FINGERPRINT_MISMATCH);
				break;

			case OUT_OF_RANGE:
				result.setServiceResultCode(SFC_OUT_OF_RANGE);
				break;

			default:
				break;
		};
	}

	/**
	 * Same flow as findForUser but keyed by a key serial that arrives as text. It also sets the
	 * fingerprint options and passes the message and key communication services on to the DAO.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@GET
	@Path("/key/{keySerialNo}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<PaginationList<SiteTransactionDetails>> findForKey(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("description") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("deleted") String deleted,
		@PathParam("keySerialNo") String keySerialNo
	) {

		Result<PaginationList<SiteTransactionDetails>> result = new Result<PaginationList<SiteTransactionDetails>>();
		PaginationList<SiteTransactionDetails> sites = new PaginationList<SiteTransactionDetails>();

		result.setResult(sites);
		sites.setQueryOffset(offset);
		sites.setQueryRowCount(limit);

		// If only allow fingerprint keys don't allow this API to continue
		if (allowFingerprintOnly) {
			logger.info("Only fingerprint keys are allowed to be used on this system");
			ResultUtils.ok(result);
			return result;
		}

		int intKeySerial = 0;

		try {
			// Parsing happens inside the try, so a non-numeric serial skips the DAO entirely.
			intKeySerial = Integer.parseInt(keySerialNo);

			DaoSiteTransaction daoSiteTrans = createDaoSiteTransaction();

			// Set after the factory call; createDaoSiteTransaction does not set fingerprint
			// options itself.
			daoSiteTrans
				.setFingerprintOptions(
					new FingerprintOptions(encryptionKey, maxFingerprints));

			CenterResult<SiteTransactionDetails> serviceResult = daoSiteTrans
				.findForKey(limit, offset, intKeySerial, shortenSchedules == null ? true : shortenSchedules, 
						messageService, keyCommunicationService);

			sites.setList(serviceResult.getList());
			sites.setTotRowCount(serviceResult.getCount());
			ResultUtils.ok(result);
		}
		catch (TransactionException ex) {
			updateResultException(result, ex);
		}
		catch (NumberFormatException ex) {
			logger.error("Could not parse key serial: " + keySerialNo);
		}

		return result;
	}

	/**
	 * Builds a DAO for the key and user lookups. A null boolean flag becomes false, and a null
	 * powerDownMin becomes 300 minutes, so the DAO never receives a null for these settings.
	 */
	private DaoSiteTransaction createDaoSiteTransaction() {

		DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

		daoSiteTrans.setAllowSiteMultipleAccess(allowSiteMultipleAccess == null ?
			false : allowSiteMultipleAccess);
		daoSiteTrans.setAllowSiteNoLocation(allowSiteNoLocation == null ?
			false : allowSiteNoLocation);
		daoSiteTrans.setIgnoreSiteDistance(ignoreSiteDistance == null ?
			false : ignoreSiteDistance);
		daoSiteTrans.setAllowInvalided(allowInvalided == null ?
			false : allowInvalided);
		daoSiteTrans.setLogUserScheduleLog(logUserSchedule == null ?
			false : logUserSchedule);
		daoSiteTrans.setPowerDownMin(powerDownMin == null ?
			300 : powerDownMin);

		// Unlike the settings above, this one is passed through as it stands, null included.
		daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

		return daoSiteTrans;
	}

	/**
	 * Finds schedules for a key by fingerprint. This lookup has no fingerprint-only guard, because
	 * it is the path that setting leaves open. keySerial is bound as an int, so the framework
	 * rejects a non-numeric segment before this method runs.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@GET
	@Path("/fingerprint/{keySerial}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<PaginationList<SiteTransactionDetails>> findByFingerprint(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("description") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("deleted") String deleted,
		@PathParam("keySerial") int keySerial,
		@DefaultValue("") @QueryParam("print") String print
	) {

		Result<PaginationList<SiteTransactionDetails>> result =
			new Result<PaginationList<SiteTransactionDetails>>();
		PaginationList<SiteTransactionDetails> sites = new PaginationList<SiteTransactionDetails>();

		result.setResult(sites);
		sites.setQueryOffset(offset);
		sites.setQueryRowCount(limit);

		DaoSiteTransaction daoSiteTrans = createDaoSiteTransaction();

		daoSiteTrans
			.setFingerprintOptions(
				new FingerprintOptions(encryptionKey, maxFingerprints));

		try {
			// The encryption key and fingerprint limit go to the DAO twice: through
			// FingerprintOptions and again as explicit arguments.
			CenterResult<SiteTransactionDetails> serviceResult = daoSiteTrans
				.findForUserFingerprint(limit, offset, keySerial,
					print,
					shortenSchedules == null ? true : shortenSchedules,
					maxFingerprints,
					encryptionKey);

			sites.setList(serviceResult.getList());
			sites.setTotRowCount(serviceResult.getCount());

			ResultUtils.ok(result);
		}
		catch (TransactionException ex) {

			updateResultException(result, ex);
		}

		return result;
	}

	/**
	 * Daemon call that has the DAO decide whether a key has been sent no schedules. With checkOnly
	 * at its default of true the DAO is asked only to check; false asks it to act through the
	 * message and key communication services.
	 */
	@RolesAllowed("GLAM_DAEMON")
	@PUT
	@Path("/key/{keySerialNo}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Result<Boolean> noSchedulesSentToKey(
		@DefaultValue("25") @QueryParam("limit") int limit,
		@DefaultValue("0") @QueryParam("offset") int offset,
		@DefaultValue("description") @QueryParam("orderon") String orderOn,
		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
		@DefaultValue("") @QueryParam("deleted") String deleted,
		@DefaultValue("true") @QueryParam("checkOnly") Boolean checkOnly,
		@PathParam("keySerialNo") String keySerialNo
	) {

		Result<Boolean> result = new Result<Boolean>();

		int intKeySerial = 0;

		try {
			intKeySerial = Integer.parseInt(keySerialNo);

			// Configured by hand rather than through createDaoSiteTransaction, so logUserSchedule
			// and powerDownMin are never set on this DAO.
			DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

			daoSiteTrans
				.setFingerprintOptions(
					new FingerprintOptions(encryptionKey, maxFingerprints));
			daoSiteTrans.setAllowSiteMultipleAccess(allowSiteMultipleAccess == null ?
				false : allowSiteMultipleAccess);
			daoSiteTrans.setAllowSiteNoLocation(allowSiteNoLocation == null ?
				false : allowSiteNoLocation);
			daoSiteTrans.setIgnoreSiteDistance(ignoreSiteDistance == null ?
				false : ignoreSiteDistance);
			daoSiteTrans.setAllowInvalided(allowInvalided == null ?
				false : allowInvalided);

			daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

			// Any return value is discarded. The result becomes true once the call returns without
			// throwing.
			daoSiteTrans
				.noSchedulesSentToKey(
					intKeySerial, 
					messageService, 
					checkOnly,
					keyCommunicationService
				);

			result.setResult(true);
		}
		catch (NumberFormatException ex) {
			logger.error("Could not parse key serial: " + keySerialNo);
		}

		// ok is applied even when the serial failed to parse. In that case the result value is
		// left unset instead of true.
		ResultUtils.ok(result);

		return result;
	}

	/**
	 * Handles a key leaving a site. It runs the same no-schedules step as the PUT key handler, but
	 * with checkOnly fixed at false, a string key id and an InstantCommunicationService. It
	 * returns a JAX-RS Response built by ResultUtils.
	 */
	@RolesAllowed("GLAM_DAEMON")
    @PUT
    @Path("/key/depart/{keyId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response keyDepartSite(
        @PathParam("keyId") String keyId
    ) {
		
		Result<Boolean> result = new Result<Boolean>();
		
		try {
		
			// Fixed at false, so this path always acts instead of only checking.
			boolean checkOnly = false;
			// A new instance is created on every call; the injected keyCommunicationService is not
			// used on this path.
			InstantCommunicationService instantCommunicationService = 
					new InstantCommunicationService();
			DaoSiteTransaction daoSiteTrans = new DaoSiteTransaction(sessionFactory);

			daoSiteTrans.setFingerprintOptions(
				new FingerprintOptions(encryptionKey, maxFingerprints));
			daoSiteTrans.setAllowSiteMultipleAccess(allowSiteMultipleAccess == null ?
				false : allowSiteMultipleAccess);
			daoSiteTrans.setAllowSiteNoLocation(allowSiteNoLocation == null ?
				false : allowSiteNoLocation);
			daoSiteTrans.setIgnoreSiteDistance(ignoreSiteDistance == null ?
				false : ignoreSiteDistance);
			daoSiteTrans.setAllowInvalided(allowInvalided == null ?
				false : allowInvalided);

			daoSiteTrans.setLimitSingleLockAccess(limitSingleLockAccess);

			// Takes the key id as the raw string, so there is no integer parse and no
			// NumberFormatException branch here.
			daoSiteTrans
				.noSchedulesSentToKey(
					keyId, 
					messageService, 
					checkOnly,
					instantCommunicationService
				);

			result.setResult(true);
			
			return ResultUtils.okResponse(result, true);

		}
		catch (Exception ex) {

			// Every exception from building the DAO or from the call ends up here and becomes a
			// general error response.
			ex.printStackTrace();

			return ResultUtils.generalErrorResponse(result, ex);
		}
    }
	
	 /**
     * Updates key arrival at site.
     */
	@RolesAllowed("GLAM_DAEMON")
    @PUT
    @Path("/key/arrive/{keyId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response keyArriveSite(
        @PathParam("keyId") String keyId
    ) {

        // The DaoGlamSite call's return value becomes the body of the ok response, rather than a
        // fixed true.
        Result<Boolean> result = new Result<Boolean>();
        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

        try {
            return ResultUtils.okResponse(result, daoSite.arriveAtSite(keyId));
        }
        catch (GlamException ex) {
            
            ex.printStackTrace();
            
            // GlamException is caught before the general Exception handler, so domain failures
            // return not-acceptable while anything else returns a general error.
            return ResultUtils.notAcceptableResponse(result, ex);
        }
        catch (Exception ex) {

            ex.printStackTrace();

            return ResultUtils.generalErrorResponse(result, ex);
        }
    }
}
