/*
 * Administers key firmware and over-the-air schedules under /key-firmware for admin and NOC roles,
 * with a few calls also open to keyholder or daemon roles. It lists and uploads firmware, deletes
 * or prefers a firmware, manages schedules through list, create, update, enable and disable, and
 * links firmware or certificate pairs to schedules. Listing calls turn offset, limit and ordering
 * into a Pagination, pass it with filters to KeyFirmwareService, KeyOtaScheduleService or
 * FirmwareUpdateService, and wrap count and page with ResultUtils. Write calls map a GlamException
 * either through ResultUtils or directly onto 404 or 500 responses, depending on the handler.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.CertificatePairUploadResult;
import com.elranix.glam.api.Firmware;
import com.elranix.glam.api.FirmwareType;
import com.elranix.glam.dao.iot.dto.FirmwareUploadResult;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaSchedule;
import com.elranix.glam.api.OtaScheduleFirmware;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.OtaScheduleLinkResponse;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.services.CertificateService;
import com.elranix.glam.services.CertificateUpdateService;
import com.elranix.glam.services.FirmwareUpdateService;
import com.elranix.glam.services.KeyFirmwareService;
import com.elranix.glam.services.KeyOtaScheduleService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS resource; the services and the two injected strings are supplied
 * through Jersey's InjectParam.
 */
@Component
@Path("/key-firmware")
public class KeyFirmwareController {

    // Inject class logger
    private static final Logger logger = LogManager.getLogger(GlamSystemService.class);

    @InjectParam
    KeyFirmwareService keyFirmwareService;

    @InjectParam
    KeyOtaScheduleService keyOtaScheduleService;

    @InjectParam
    FirmwareUpdateService firmwareUpdateService;

    // Inject the string injectable
    @InjectParam("systemTimezone")
    String systemTimezone;

    /**
     * Used by both upload paths: the firmware upload and the certificate pair upload.
     */
    @InjectParam("encryptionKey")
  	String encryptionKey;

	@InjectParam
	CertificateUpdateService certificateUpdateService;

	@InjectParam
	CertificateService certificateService;


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<Firmware>> all(
			@QueryParam("limit") @DefaultValue("1000") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("orderon") @DefaultValue("keyBoxNo") String orderOn,
			@QueryParam("orderby") @DefaultValue("ASC") String orderBy,
			@QueryParam("name") @DefaultValue("") String firmwareName,
			@QueryParam("type") @DefaultValue("") String firmwareType,
			@QueryParam("isActive") @DefaultValue("") String firmwareIsActive
			){

		// Name, type and active flag arrive as strings that are empty when not given, and they
		// reach the service unparsed, so their filtering rules are decided there.
		CenterResult<Firmware> details = keyFirmwareService
				.getKeyFirmware(
						Pagination.build(offset, limit, orderOn, orderBy),firmwareName, firmwareType, firmwareIsActive);

		// Count and page are combined with offset and limit; e.g. offset 1000 and limit 1000 with
		// a total of 1500 means this page carries the last 500.
		Result<PaginationList<Firmware>> result = ResultUtils.createPaginationResult(offset, limit, details.getCount(), details.getList());

		// No exception handling here, so anything the service throws goes to the container.
		return ResultUtils.ok(result);

	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@GET
	@Path("/type/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<FirmwareType>> allFirmwareTypes(
			@QueryParam("limit") @DefaultValue("1000") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("orderon") @DefaultValue("keyBoxNo") String orderOn,
			@QueryParam("orderby") @DefaultValue("ASC") String orderBy,
			@QueryParam("name") @DefaultValue("") String firmwareName,
			@QueryParam("type") @DefaultValue("") String firmwareType,
			@QueryParam("isActive") @DefaultValue("") String firmwareIsActive
			){

		CenterResult<FirmwareType> details = keyFirmwareService
				.getFirmwareTypes(
						Pagination.build(offset, limit, orderOn, orderBy));

		Result<PaginationList<FirmwareType>> result = ResultUtils.createPaginationResult(offset, limit, details.getCount(), details.getList());

		return ResultUtils.ok(result);

	}




	/**
	 * Handle an uploaded firmware file.
	 * @param req the requesting http request
	 * @param uploadStream the http stream to read the firmware data from
	 */
	@RolesAllowed("GLAM_ADMIN")
	@POST
	@Path("/upload")
	@Consumes({ MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED })
	public Response uploadDeviceFirmware(@Context HttpServletRequest req, @FormDataParam("file") InputStream uploadStream, @FormDataParam("fileData") FormDataContentDisposition fileData ) {

		// The ServiceResult carries the upload outcome only on success; a failure sends no
		// ServiceResult at all.
		ServiceResult<FirmwareUploadResult, ServiceErrorList> result = new ServiceResult<FirmwareUploadResult, ServiceErrorList>();

		try {
			// The raw multipart stream goes straight to the service along with the encryption key.
			FirmwareUploadResult outcome = keyFirmwareService.upload(encryptionKey, uploadStream);
			result.setResult(outcome);

		} catch (GlamException e) {
			// A GlamException becomes a 500 with an empty body, whereas schedule create and update
			// attach a ServiceResult built from the exception.
			return Response.serverError().build();
		}
		return Response.ok(result, MediaType.APPLICATION_JSON).build();

	}


	@RolesAllowed("GLAM_ADMIN")
	@DELETE
	@Path("/{id}")
	@Consumes({ MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED })
	public Response delete(@PathParam("id") Integer firmwareId) {

		ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();

		try {
			result.setResult(keyFirmwareService.delete(firmwareId));
		} catch (EntityNotFoundException e) {
			// A missing firmware gives 404; if EntityNotFoundException extends GlamException, this
			// catch has to stay above the next one for the code to compile.
			return Response.status(Status.NOT_FOUND).build();
		} catch (GlamException e) {
			return Response.serverError().build();
		}
		return Response.ok(result, MediaType.APPLICATION_JSON).build();

	}


	@RolesAllowed("GLAM_ADMIN")
	@PUT
	@Path("/prefer/{id}")
	@Consumes({ MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED })
	public Response prefer(@PathParam("id") Integer firmwareId) {

		ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();

		try {
			// Same flow as delete: the service's Boolean is the payload, a missing id gives 404,
			// and other failures give 500.
			result.setResult(keyFirmwareService.prefer(firmwareId));
		} catch (EntityNotFoundException e) {
			return Response.status(Status.NOT_FOUND).build();
		} catch (GlamException e) {
			return Response.serverError().build();
		}
		return Response.ok(result, MediaType.APPLICATION_JSON).build();

	}


	/**
	 * Get a list of defined schedules
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@GET
	@Path("/ota/schedule")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<Firmware>> allOtaTimeslots(@QueryParam("limit") @DefaultValue("1000") int limit,
															 @QueryParam("offset") @DefaultValue("0") int offset,
															 @QueryParam("orderon") @DefaultValue("keyBoxNo") String orderOn,
															 @QueryParam("orderby") @DefaultValue("ASC") String orderBy,
															 @QueryParam("name") @DefaultValue("") String name,
															 @QueryParam("description") @DefaultValue("") String description,
															 @QueryParam("isEnabled") @DefaultValue("") String enabled){

		// Name, description and enabled filters are passed as raw strings in that order, with
		// empty strings as defaults.
		CenterResult<OtaSchedule> details = keyOtaScheduleService.all(Pagination.build(offset, limit, orderOn, orderBy),
				 															name,
																			description,
																			enabled);


		// Count and page are wrapped as in the firmware listing; no exceptions are caught here.
		Result<PaginationList<OtaSchedule>> result = ResultUtils.createPaginationResult(offset,limit,details.getCount(),details.getList());
		return ResultUtils.ok(result);

	}


	@RolesAllowed({ "GLAM_ADMIN" })
	@POST
	@Path("/ota/schedule")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createOtaSchedule(OtaSchedule otaSchedule) {

		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		OtaSchedule resultSchedule = null;

		try {
			// The schedule returned by the service, not the submitted one, becomes the payload.
			resultSchedule = keyOtaScheduleService.create(otaSchedule);

			result.setResult(resultSchedule);
		} catch (GlamException e) {
			// A failure returns 500 carrying a ServiceResult built from the exception, so the
			// error detail reaches the caller.
			return Response.serverError().entity(ResultUtils.createServiceResult(e)).build();
		}

		return Response.ok(result, MediaType.APPLICATION_JSON).build();

	}


	@RolesAllowed({ "GLAM_ADMIN" })
	@PUT
	@Path("/ota/schedule")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateOtaSchedule(OtaSchedule otaSchedule) {

		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		OtaSchedule resultSchedule = null;

		try {
			resultSchedule = keyOtaScheduleService.update(otaSchedule);

			result.setResult(resultSchedule);

		} catch (EntityNotFoundException e) {
			// A schedule that cannot be found yields 404 with the same kind of ServiceResult body,
			// while other failures yield 500.
			return Response.status(Status.NOT_FOUND).entity(ResultUtils.createServiceResult(e)).build();

		} catch (GlamException e) {
			return Response.serverError().entity(ResultUtils.createServiceResult(e)).build();

		}

		return Response.ok(result, MediaType.APPLICATION_JSON).build();

	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/ota/schedule/{id}/disable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response disableOtaSchedule(@PathParam("id") Integer id) {
		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		try {
			// Disable and enable use the ResultUtils not-acceptable mapping instead of 404 or 500,
			// and return the schedule from the service.
			OtaSchedule created = keyOtaScheduleService.disable(id);
			return ResultUtils.okResponse(result, created);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}
	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/ota/schedule/{id}/enable")
	@Produces(MediaType.APPLICATION_JSON)
	public Response enableOtaSchedule(@PathParam("id") Integer id) {
		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		try {
			OtaSchedule created = keyOtaScheduleService.enable(id);
			return ResultUtils.okResponse(result, created);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}
	}


	/**
	 * The daemon role may also read links. Filters reach the service as keyId, scheduleId,
	 * firmwareId, type, state, outcome, an order that differs from the query parameters, so keep
	 * it when editing.
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON" })
	@GET
	@Path("/ota/schedule/link")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<OtaScheduleLink>> getOtaScheduleLinks(

			@QueryParam("limit") @DefaultValue("25") int limit, @QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("orderon") @DefaultValue("name") String orderOn, @QueryParam("orderby") @DefaultValue("DESC") String orderBy,
			@QueryParam("keyId") @DefaultValue("") String keyId, @QueryParam("scheduleId") @DefaultValue("") String scheduleId,
			@QueryParam("firmwareId") @DefaultValue("") String firmwareId,
			@QueryParam("outcome") @DefaultValue("PENDING") String outcome,
			@QueryParam("state") @DefaultValue("") String state,
			@QueryParam("type") @DefaultValue("") String type) {

		// Outcome defaults to PENDING, so with no filter only pending links are listed.
		CenterResult<OtaScheduleLink> details = firmwareUpdateService.all(Pagination.build(offset, limit, orderOn, orderBy),
				  keyId,
				  scheduleId,
				  firmwareId,
				  type,
				  state,
				  outcome);


		// Wrapped with offset and limit; the default page size here is 25, against 1000 for the
		// firmware and schedule lists.
		Result<PaginationList<OtaScheduleLink>> result = ResultUtils.createPaginationResult(offset, limit, details.getCount(),
				details.getList());


		return ResultUtils.ok(result);

	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@PUT
	@Path("/ota/schedule/link/firmware")
	@Produces(MediaType.APPLICATION_JSON)
	public Response linkUpdate(List<OtaScheduleFirmware> newLinks) {
		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		try {
			// create the link resource via service
			OtaScheduleLinkResponse response = firmwareUpdateService.create(systemTimezone, newLinks);

			// Partial success counts as success: the error path is taken only when failures
			// outnumber successes. For example 2 succeeded and 3 failed gives the general error,
			// while 3 and 3, or 0 and 0, give ok. Both branches send the full link response as
			// payload.
			if(response.getSucceeded() < response.getFailed()) {
				return ResultUtils.generalErrorResponse(result, response);
			} else {
				return ResultUtils.okResponse(result, response);
			}


		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}


	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@DELETE
	@Path("/ota/schedule/link/firmware/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteOtaLinkFirmware(@PathParam("id") Integer id) {
		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		try {
			// delete the link resource via service
			OtaScheduleLink response = firmwareUpdateService.delete(id, true);

			// The link returned by the service is the payload; the second argument to delete is
			// fixed to true.
			return ResultUtils.okResponse(result, response);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}


	}



	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@DELETE
	@Path("/ota/schedule/link/certificate/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteOtaLinkCertificate(@PathParam("id") Integer id) {
		ServiceResult<OtaSchedule, ServiceErrorList> result = new ServiceResult<OtaSchedule, ServiceErrorList>();

		try {
			// delete the link resource via service
			OtaScheduleLink response = certificateUpdateService.delete(id, true);

			// Same shape as the firmware link delete above, but routed through the certificate
			// update service.
			return ResultUtils.okResponse(result, response);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}


	}


	@RolesAllowed( {"GLAM_ADMIN", "GLAM_NOC", "GLAM_KEYHOLDER"})
	@GET
	@Path("/compatible")
	public Response getKeyCompatibleFirmware(
			@QueryParam("limit") @DefaultValue("25") int limit,
			@QueryParam("offset") @DefaultValue("0") int offset,
			@QueryParam("orderon") @DefaultValue("name") String orderOn,
			@QueryParam("orderby") @DefaultValue("DESC") String orderBy,
			@QueryParam("aoId") @DefaultValue("") String aoId
			) {

		Result<PaginationList<Firmware>> result = new Result<PaginationList<Firmware>>();
		CenterResult<Firmware> details = new CenterResult<Firmware>();

		try {
			// aoId reaches the service as an empty string when the query omits it.
			details = keyFirmwareService.getKeyFirmwareByKey(
					Pagination.build(offset, limit, orderOn, orderBy),aoId);

			result = ResultUtils.createPaginationResult(offset, limit, details.getCount(), details.getList());

			// The payload here is the CenterResult itself, while result holds the paginated list
			// built just above.
			return ResultUtils.okResponse(result, details);

		} catch (GlamException ex) {

			// print detailed stack trace
			ex.printStackTrace();

			// return a detailed error state description to the caller,
			// including any violated validation rules
			return ResultUtils.notAcceptableResponse(result, ex);

		} catch (Exception ex) {

			// print detailed stack trace
			ex.printStackTrace();

			return ResultUtils.generalErrorResponse(result, ex);

		}
	}


	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
	@POST
	@Path("/ota/schedule/link/certificate")
	@Consumes({ MediaType.MULTIPART_FORM_DATA, MediaType.APPLICATION_FORM_URLENCODED })
	public Response linkUpdateCertificate(@FormDataParam("certificate") InputStream certificateStream, @FormDataParam("key") InputStream keyStream, @FormDataParam("keyId") String keyId, @FormDataParam("scheduleId") String scheduleId) {
		ServiceResult<CertificatePairUploadResult, ServiceErrorList> result = new ServiceResult<CertificatePairUploadResult, ServiceErrorList>();

		try {
			// Validate the uploaded certificate and key pair, get validation
			// result list - manager also throws exception if key or certificate
			// is invalid!
			CertificateService.CertificateValidationResult v = certificateService.upload(certificateStream, keyStream);

			// The user path validates the uploaded streams with certificateService.upload, whereas
			// forced renewal uses pkiRequested; here the caller's scheduleId is kept and the
			// source is USER.
			CertificatePairUploadResult response = certificateUpdateService.upload(encryptionKey,keyId, scheduleId, systemTimezone, ICertificateShared.eSource.USER, v);

			return ResultUtils.okResponse(result, response);

		} catch (GlamException e) {
			// Validation and upload failures that surface as GlamException both end up as a
			// not-acceptable response.
			return ResultUtils.notAcceptableResponse(result, e);
		}

	}




}
