/*
 * Sets a status code on a Result, along with the matching status message from StatusCode and a
 * service result code string. Every method changes the Result it is given and returns that same
 * instance, so callers such as SystemService.ping may ignore the return value.
 */
package com.elranix.glam.utils;

import com.elranix.krest.base.Result;
import com.elranix.krest.base.StatusCode;

/**
 * The methods take a raw Result, so any Result<T> can be passed in without a cast.
 */
public class ResultUtils {

	/**
	 * ok, created and updated share the service code SFC_OK and differ only in the status taken
	 * from StatusCode.
	 */
	public static Result ok(Result result) {

		result.setResultCode(StatusCode.OK.getStatusCode());
		result.setResultMessage(StatusCode.OK.getStatusMsg());
		result.setServiceResultCode("SFC_OK");
		
		return result;
	}
	
	public static Result created(Result result) {

		result.setResultCode(StatusCode.CREATED.getStatusCode());
		result.setResultMessage(StatusCode.CREATED.getStatusMsg());
		result.setServiceResultCode("SFC_OK");
		
		return result;
	}

	public static Result updated(Result result) {

		result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
		result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
		result.setServiceResultCode("SFC_OK");
		
		return result;
	}
	
	/**
	 * internal_error and dulpicate both report INTERNAL_SERVER_ERROR, and only the service code,
	 * SFC_ERR_GENERAL or SFC_DUPLICATE, tells them apart.
	 */
	public static Result internal_error(Result result) {
		
		result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
		result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
		result.setServiceResultCode("SFC_ERR_GENERAL");
		
		return result;
	}

	public static Result dulpicate(Result result) {
		
		result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
		result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
		result.setServiceResultCode("SFC_DUPLICATE");
		
		return result;
	}
	
	/**
	 * not_owner, invalid_request and not_acceptable all use NOT_ACCEPTABLE and are told apart only
	 * by their service codes.
	 */
	public static Result not_owner(Result result) {
		
		result.setResultCode(StatusCode.NOT_ACCEPTABLE.getStatusCode());
		result.setResultMessage(StatusCode.NOT_ACCEPTABLE.getStatusMsg());
		result.setServiceResultCode("SFC_NOT_OWNER");
		
		return result;
	}
	
	public static Result invalid_request(Result result) {
		
		result.setResultCode(StatusCode.NOT_ACCEPTABLE.getStatusCode());
		result.setResultMessage(StatusCode.NOT_ACCEPTABLE.getStatusMsg());
		result.setServiceResultCode("SFC_INVALID_REQUEST");
		
		return result;
	}
	
	/**
	 * Pairs the IM_A_TEAPOT status with the service code SFC_ERR_NULL_INSTANCE.
	 */
	public static Result teapot(Result result) {
		
		result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
		result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
		result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
		
		return result;
	}
	
	/**
	 * Clients that check only the status code see BAD_REQUEST here, and SFC_INVALID_ARGUMENTS
	 * gives the finer reason.
	 */
	public static Result bad_request(Result result) {
		
		result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
		result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
		result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
		
		return result;
	}
	
	public static Result not_acceptable(Result result) {
		
		result.setResultCode(StatusCode.NOT_ACCEPTABLE.getStatusCode());
		result.setResultMessage(StatusCode.NOT_ACCEPTABLE.getStatusMsg());
		result.setServiceResultCode("SFC_ERR_REQ_FIELDS");
		
		return result;
	}

	public static Result unauthorized(Result result) {
		
		result.setResultCode(StatusCode.UNAUTHORIZED.getStatusCode());
		result.setResultMessage(StatusCode.UNAUTHORIZED.getStatusMsg());
		result.setServiceResultCode("SFC_ERR_AUTH");
		
		return result;
	}
}
