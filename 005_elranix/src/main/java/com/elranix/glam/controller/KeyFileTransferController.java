/*
 * Serves the daemon side of over-the-air transfers under /key-transfer. A daemon asks the service
 * to evaluate pending updates into schedule updates, fetches the scheduled updates for one key by
 * id or by serial number, and reports transfer progress or completion back. All work is delegated
 * to FirmwareUpdateService; the handlers only map its result or its GlamException onto a Result,
 * and an unknown key is answered as not found.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.OtaScheduleUpdate;
import com.elranix.glam.api.OtaTransferUpdate;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.services.FirmwareUpdateService;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS resource; every handler in it is limited to the GLAM_DAEMON role.
 */
@Component
@Path("/key-transfer")
public class KeyFileTransferController {

    // Inject class logger
    private static final Logger logger = LogManager.getLogger(GlamSystemService.class);

    @InjectParam
    FirmwareUpdateService firmwareUpdateService;

    // Inject the string injectable
    @InjectParam("systemTimezone")
    String systemTimezone;

    /**
     * Passed to the service on both download lookups, together with the key id or the serial
     * number.
     */
    @InjectParam("encryptionKey")
	String encryptionKey;

    /**
     * Evaluate pending updates and turn them into ota schedule updates
     */
	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@PUT
	@Path("/evaluate")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<Integer> evaluateOtaUpdates() {

		Result<Integer> result = new Result<Integer>();
		try {
			// The Integer the service returns is stored as the payload unchanged.
			Integer created = firmwareUpdateService.evaluate(systemTimezone);
			ResultUtils.ok(result, created);

		} catch (GlamException e) {
			ResultUtils.notAcceptable(result, e);
		}

		// Unlike the other handlers, this returns the Result itself instead of a Response, so
		// success and failure are both written into the body by ResultUtils and no status code is
		// chosen here.
		return result;
	}


	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@GET
	@Path("/pending/by/id/{keyId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadScheduledUpdates(@PathParam("keyId") String keyId) {

		Result<List<OtaScheduleUpdate>> result = new Result<List<OtaScheduleUpdate>>();

		try {
			// The list for the given key id is built by the service and becomes the payload.
			return ResultUtils.okResponse(result, firmwareUpdateService.downloadScheduledUpdates(encryptionKey, keyId));
		} catch (UnknownEntityException e) {
			// If UnknownEntityException extends GlamException, this catch must stay above the next
			// one or the compiler rejects it; it turns an unknown key into a not-found answer.
			return ResultUtils.notFoundResponse(result, e);
		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}

	}

	/**
	 * The serial is bound as an int, so a path segment that is not a number is rejected by JAX-RS
	 * with 404 before this method runs; the service's int overload handles the lookup.
	 */
	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@GET
	@Path("/pending/by/serial/{keySerialNo}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadScheduledUpdatesSerial(@PathParam("keySerialNo") int keySerialNo) {

		Result<List<OtaScheduleUpdate>> result = new Result<List<OtaScheduleUpdate>>();

		try {
			return ResultUtils.okResponse(result, firmwareUpdateService.downloadScheduledUpdates(encryptionKey, keySerialNo));
		} catch (UnknownEntityException e) {
			return ResultUtils.notFoundResponse(result, e);
		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);
		}
	}


	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@PUT
	@Path("/update")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDownloadState(OtaTransferUpdate updateInfo) {

		// Reports receipt on standard output rather than through the class logger.
		System.out.println("Received ota transfer update");

		Result<Boolean> result = new Result<Boolean>();

		try {
			// The Boolean from the service is returned as is, without being checked here.
			Boolean updateResult = firmwareUpdateService.updateTransferState(updateInfo);

			return ResultUtils.okResponse(result, updateResult);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);

		}
	}


	/**
	 * Shares its Java name with the method above but is a separate overload on its own path,
	 * taking a list of update ids instead of one transfer update.
	 */
	@RolesAllowed("GLAM_DAEMON") // only system service should call this method
	@PUT
	@Path("/update/complete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateDownloadState(List<String> updateIds) {

		Result<Boolean> result = new Result<Boolean>();

		try {
			// The whole id list goes to the service in one call, and its Boolean becomes the
			// payload.
			Boolean updateResult = firmwareUpdateService.transferSucceeded(updateIds);

			return ResultUtils.okResponse(result, updateResult);

		} catch (GlamException e) {
			return ResultUtils.notAcceptableResponse(result, e);

		}
	}


}
