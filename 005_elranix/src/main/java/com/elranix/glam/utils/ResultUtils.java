/*
 * Fills in the status fields of a Result envelope and, in the Response variants, wraps it as a
 * JAX-RS JSON response with a matching HTTP status. Each Result helper changes the Result passed
 * in: it sets the result code and message from a StatusCode constant plus a service result code
 * string, then returns that same object so calls can be nested. The exception variants first apply
 * the plain helper and then overwrite the message and service code from the exception, so the
 * order of those steps decides which values win. createPaginationResult and createServiceResult
 * build new envelopes instead of filling one.
 */
package com.elranix.glam.utils;

import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ResultUtils {
    
    /**
     * Sets only the status fields; any payload already on the envelope is kept.
     */
    public static Result ok(Result result) {
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        return result;
    }
    
    /**
     * Same as ok(Result), but also stores item as the payload, replacing any earlier one.
     */
    public static Result ok(Result result, Object item) {
        result.setResult(item);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        return result;
    }
    
    /**
     * Response.ok gives HTTP 200, which matches the OK code that ok(result, item) writes into the
     * body.
     */
    public static Response okResponse(Result result, Object item) {
        result = ok(result, item);
        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * No payload is set here, so the caller sets one separately if the body should carry the
     * created item.
     */
    public static Result created(Result result) {
        result.setResultCode(StatusCode.CREATED.getStatusCode());
        result.setResultMessage(StatusCode.CREATED.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        return result;
    }
    
    /**
     * Updates are reported with the ACCEPTED status rather than OK, while the service code stays
     * SFC_OK.
     */
    public static Result updated(Result result) {
        result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
        result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        return result;
    }
    
    /**
     * The caller's message replaces the standard ACCEPTED text and is stored as given, even if it
     * is null.
     */
    public static Result updated(Result result, String customMessage) {
        result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
        result.setResultMessage(customMessage);
        result.setServiceResultCode("SFC_OK");
        return result;
    }
    
    public static Result internal_error(Result result) {
        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
        result.setServiceResultCode("SFC_ERR_GENERAL");
        return result;
    }
    
    /**
     * Reuses the INTERNAL_SERVER_ERROR code and message; only the service code SFC_DUPLICATE tells
     * this apart from internal_error.
     */
    public static Result dulpicate(Result result) {
        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
        result.setServiceResultCode("SFC_DUPLICATE");
        return result;
    }
    
    /**
     * not_owner, invalid_request and not_acceptable share the NOT_ACCEPTABLE code and message and
     * differ only in their service code.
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
    
    public static Result teapot(Result result) {
        result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
        result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
        result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
        return result;
    }
    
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
    
    /**
     * not_acceptable runs first to set the NOT_ACCEPTABLE code. Its message and SFC_ERR_REQ_FIELDS
     * are then replaced by the exception's message and service code, even when either of those is
     * null.
     */
    public static Result notAcceptable(Result result, GlamException e) {
        not_acceptable(result);
        result.setResultMessage(e.getMessage());
        result.setServiceResultCode(e.getSfc());
        return result;
    }
    
    /**
     * The HTTP status of the Response is set separately from the result code in the body; here
     * both are NOT_ACCEPTABLE.
     */
    public static Response notAcceptableResponse(Result result, GlamException e) {
        result = ResultUtils.notAcceptable(result, e);
        return Response.status(Response.Status.NOT_ACCEPTABLE).entity(result).type(MediaType.APPLICATION_JSON).build();
    }
    
    public static Result unauthorized(Result result) {
        result.setResultCode(StatusCode.UNAUTHORIZED.getStatusCode());
        result.setResultMessage(StatusCode.UNAUTHORIZED.getStatusMsg());
        result.setServiceResultCode("SFC_ERR_AUTH");
        return result;
    }
    
    /**
     * Like unauthorized(Result), but with the caller's message in place of the standard text.
     */
    public static Result unauthorized(Result result, String customMessage) {
        result.setResultCode(StatusCode.UNAUTHORIZED.getStatusCode());
        result.setResultMessage(customMessage);
        result.setServiceResultCode("SFC_ERR_AUTH");
        return result;
    }
    
    /**
     * Calls the one-argument overload to set the code, then overwrites the message and
     * SFC_ERR_AUTH with the exception's values.
     */
    public static Result unauthorized(Result result, GlamException e) {
        unauthorized(result);
        result.setResultMessage(e.getMessage());
        result.setServiceResultCode(e.getSfc());
        return result;
    }
    
    public static Response unauthorizedResponse(Result result, GlamException e) {
        result = ResultUtils.unauthorized(result, e);
        return Response.status(Response.Status.UNAUTHORIZED).entity(result).type(MediaType.APPLICATION_JSON).build();
    }
    
    public static Result not_found(Result result) {
        result.setResultCode(StatusCode.NOT_FOUND.getStatusCode());
        result.setResultMessage(StatusCode.NOT_FOUND.getStatusMsg());
        result.setServiceResultCode("SFC_NOT_FOUND");
        return result;
    }
    
    /**
     * Follows the same pattern as notAcceptable: not_found sets NOT_FOUND, then the exception's
     * message and service code replace the defaults.
     */
    public static Result notFound(Result result, UnknownEntityException e) {
        not_found(result);
        result.setResultMessage(e.getMessage());
        result.setServiceResultCode(e.getSfc());
        return result;
    }
    
    public static Response notFoundResponse(Result result, UnknownEntityException e) {
        result = notFound(result, e);
        return Response.status(Response.Status.NOT_FOUND).entity(result).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * LOCKED shares the SFC_ERR_AUTH service code with unauthorized, so clients must read the
     * result code to tell the two apart.
     */
    public static Result locked(Result result) {
        result.setResultCode(StatusCode.LOCKED.getStatusCode());
        result.setResultMessage(StatusCode.LOCKED.getStatusMsg());
        result.setServiceResultCode("SFC_ERR_AUTH");
        return result;
    }
    
    /**
     * Delegates with SFC_ERR_GENERAL, the same code internal_error sets. The result is therefore
     * internal_error plus the exception's message.
     */
    public static Response generalError(Result result, Exception e) {
        return generalError(result, e, "SFC_ERR_GENERAL".toString());
    }
    
    /**
     * src replaces the service code that internal_error set. The message comes from the exception
     * and may be null.
     */
    public static Response generalError(Result result, Exception e, String src) {
        result = ResultUtils.internal_error(result);
        result.setResultMessage(e.getMessage());
        result.setServiceResultCode(src);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Forbidden: the caller is known but may not do this; sfc is the service code to report.
     */
    public static Result forbidden(Result result, String sfc) {
        result.setResultCode(StatusCode.FORBIDDEN.getStatusCode());
        result.setResultMessage(StatusCode.FORBIDDEN.getStatusMsg());
        // A null sfc is stored as it is; no default service code is applied.
        result.setServiceResultCode(sfc);
        return result;
    }

    /**
     * The account exists but is not active (not validated yet); reported as unauthorized with its
     * own service code.
     */
    public static Result account_not_validated(Result result) {
        result.setResultCode(StatusCode.UNAUTHORIZED.getStatusCode());
        result.setResultMessage(StatusCode.UNAUTHORIZED.getStatusMsg());
        result.setServiceResultCode("SFC_ACCOUNT_NOT_VALIDATED");
        return result;
    }

    /**
     * A result holding one page of a list: the offset and limit asked for, the total count and the
     * rows of the page.
     */
    public static <T> Result<PaginationList<T>> createPaginationResult(int offset, int limit, int count, List<T> list) {
        // The limit is stored as the query row count, so the page reports what was asked for, not
        // list.size(). For example, offset 20, limit 10 and count 25 with five rows gives
        // queryRowCount 10.
        PaginationList<T> page = new PaginationList<T>();
        page.setQueryOffset(offset);
        page.setQueryRowCount(limit);
        page.setTotRowCount(count);
        page.setList(list);
        // Only the payload is set. The result code, message and service code stay unset until a
        // status helper such as ok is applied.
        Result<PaginationList<T>> result = new Result<PaginationList<T>>();
        result.setResult(page);
        return result;
    }

    /**
     * A result describing a failed call: the exception's message and service code and, when it
     * carries one, its error. A missing entity gives NOT_FOUND, anything else
     * INTERNAL_SERVER_ERROR.
     */
    public static ServiceResult<Object, ServiceErrorList> createServiceResult(GlamException e) {
        ServiceResult<Object, ServiceErrorList> result = new ServiceResult<Object, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        // With no error attached, the list stays empty rather than holding a null entry.
        if (e.getError() != null) {
            errors.add(e.getError());
        }
        result.setServiceResult(errors);
        // instanceof is false for null, so an exception without an error falls through to
        // INTERNAL_SERVER_ERROR.
        if (e.getError() instanceof EntityNotFoundError) {
            not_found(result);
        } else {
            internal_error(result);
        }
        // Runs after the status helper so that the exception's message replaces the standard text.
        result.setResultMessage(e.getMessage());
        // Unlike notAcceptable and notFound, a null service code here keeps the helper's default,
        // e.g. SFC_NOT_FOUND.
        if (e.getSfc() != null) {
            result.setServiceResultCode(e.getSfc());
        }
        return result;
    }

    /**
     * HTTP 500 with the exception's message, as generalError.
     */
    public static Response generalErrorResponse(Result result, Exception e) {
        return generalError(result, e);
    }

    /**
     * HTTP 500 whose body carries the given item as result, for failures that still return data.
     */
    public static Response generalErrorResponse(Result result, Object item) {
        result = internal_error(result);
        result.setResult(item);
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(result).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * HTTP 404 for a missing entity, with the exception's message and service code.
     */
    public static Response notFoundResponse(Result result, EntityNotFoundException e) {
        // Takes the same steps as the UnknownEntityException overload; the compile-time type of
        // the exception decides which overload runs.
        not_found(result);
        result.setResultMessage(e.getMessage());
        result.setServiceResultCode(e.getSfc());
        return Response.status(Response.Status.NOT_FOUND).entity(result).type(MediaType.APPLICATION_JSON).build();
    }

}
