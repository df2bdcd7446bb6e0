/*
 * Exposes certificate maintenance for keys over REST under /key-certificate. It offers a
 * daemon-only listing of expiring certificates, a daemon-only forced renewal from a supplied
 * certificate and key, and an admin call that schedules a renewal. Each handler delegates to
 * CertificateService or CertificateUpdateService and wraps the outcome in a Result through
 * ResultUtils, which turns a GlamException into a not-acceptable response. Renewal runs in two
 * steps: the pair is validated first, and the validation result then goes to the update service
 * together with the injected encryption key and system timezone.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.CertificatePairUploadResult;
import com.elranix.glam.api.CertificateRenewal;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.KeyCertificate;
import com.elranix.glam.api.ScheduleRenewal;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.services.CertificateService;
import com.elranix.glam.services.CertificateUpdateService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS resource rooted at /key-certificate; its fields are filled through
 * Jersey's InjectParam.
 */
@Component
@Path("/key-certificate")
public class KeyCertificateController {

	// Inject class logger
	private static final Logger logger = LogManager
			.getLogger(GlamSystemService.class);

	// Inject the string injectable
	@InjectParam("systemTimezone")
	String systemTimezone;

	/**
	 * Handed, together with the system timezone above, to the certificate update service on each
	 * forced renewal.
	 */
	@InjectParam("encryptionKey")
	String encryptionKey;

	@InjectParam
	CertificateUpdateService certificateUpdateService;

	@InjectParam
	CertificateService certificateService;

	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@GET
	@Path("/expiring/certificates")
	public Response getExpiringCertificates(
			@QueryParam("limit") @DefaultValue("250") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("orderon") @DefaultValue("name") String orderOn,
			@QueryParam("orderby") @DefaultValue("DESC") String orderBy,
			@QueryParam("aoId") @DefaultValue("") String aoId) {

		Result<PaginationList<KeyCertificate>> result = new Result<PaginationList<KeyCertificate>>();
		CenterResult<KeyCertificate> details = new CenterResult<KeyCertificate>();

		try {
			details = certificateService.findExpiringCertificates(
					Pagination.build(offset, limit, orderOn, orderBy),90);

			// The service's total and current page are combined with offset and limit into a
			// paginated result, e.g. offset 0 and limit 250 with 600 matches gives a page of up to
			// 250 items and a count of 600.
			result = ResultUtils.createPaginationResult(offset, limit, details.getCount(), details.getList());

			// The paginated list is passed as the payload, while result serves as the envelope.
			return ResultUtils.okResponse(result, result.getResult());

		} catch (GlamException ex) {

			// print detailed stack trace
			ex.printStackTrace();

			// return a detailed error state description to the caller,
			// including any violated validation rules
			return ResultUtils.notAcceptableResponse(result, ex);

		} catch (Exception ex) {

			// print detailed stack trace
			ex.printStackTrace();

			// Any other failure, such as a runtime error from the service, gets the general error
			// response instead of not-acceptable.
			return ResultUtils.generalErrorResponse(result, ex);

		}
	}

	// Force renewal of a keys certificate
	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@PUT
	@Path("/renew")
	public Response renewCertificate(CertificateRenewal renewal) {

		Result<CertificatePairUploadResult> result = new Result<CertificatePairUploadResult>();
		try {

			// A forced renewal passes a null schedule id to the upload below.
			String scheduleId = null;

			// Validate the uploaded certificate and key pair, get validation
			// result list - manager also throws exception if key or certificate
			// is invalid!
			CertificateService.CertificateValidationResult v = certificateService.pkiRequested(
					renewal.getCertificate(), renewal.getKey());

			// This call takes the validation result from pkiRequested as input, so validation must
			// run first; the source is marked SYSTEM, whereas the user certificate upload in the
			// firmware controller uses USER.
			CertificatePairUploadResult response = certificateUpdateService.upload(encryptionKey,
					renewal.getKeyId(), scheduleId, systemTimezone, ICertificateShared.eSource.SYSTEM, v);

			return ResultUtils.okResponse(result, response);

		} catch (GlamException e) {
			// Only GlamException is mapped here; any other exception leaves the method and is
			// handled by the container.
			return ResultUtils.notAcceptableResponse(result, e);

		}

	}


	/**
	 * Admin-only, unlike the two daemon calls above; the Boolean from the service is returned as
	 * the payload.
	 */
	@RolesAllowed("GLAM_ADMIN")
	@PUT
	@Path("/schedule/renew")
	public Response scheduleRenewal(ScheduleRenewal renewal) {

		Result<Boolean> result = new Result<Boolean>();
		try {
			Boolean response = certificateUpdateService.scheduleRenewal(renewal);
			return ResultUtils.okResponse(result, response);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);

		}

	}


}
