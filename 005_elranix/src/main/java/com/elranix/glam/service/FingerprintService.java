/*
 * Serves fingerprint records and fingerprint enrolment schedules as JSON REST endpoints under
 * /fingerprint, each limited to certain roles. Each handler builds a new DAO over the shared
 * injected SessionFactory and hands the work to it. It then turns the DAO's return value or
 * checked exceptions into a Result or ServiceResult status; writes also carry a ServiceErrorList.
 * Schedule creation checks the requested fingerprint count against injected bounds before saving,
 * and approval passes the injected workflow down to the DAO. Writes take the acting user from
 * SecurityUtils.getUserId() and pass it to the DAO.
 */
package com.elranix.glam.service;

import com.elranix.glam.dao.DaoEnrolmentSchedule;
import com.elranix.glam.dao.DaoFingerprint;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.FingerprintEnrolmentSchedule;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.workflow.IScheduleApprovalFlow;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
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
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

/**
 *
 * REST service for fingerprint objects
 */
@Component
@Path("/fingerprint")
public class FingerprintService {
    
    private static final Logger logger = LogManager.getLogger(FingerprintService.class);

    /**
     * Shared by every handler; each request wraps it in its own DaoFingerprint or
     * DaoEnrolmentSchedule instead of keeping a DAO in a field.
     */
    @InjectParam
    SessionFactory sessionFactory;
    
    /**
     * Not called here directly; approveEnrolment passes it to DaoEnrolmentSchedule.approve along
     * with the schedule id.
     */
    @InjectParam(value="enrolmentApprovalWorkflow")
    IScheduleApprovalFlow enrolmentApprovalWorkflow;
    
    /**
     * Fallback for the schedule listing's span flag, used only when the spanDate query parameter
     * is absent or empty.
     */
    @InjectParam(value="spanSchedules")
    Boolean spanSchedules;
    
    /**
     * Lower bound for a schedule's fingerprint count and the value used when a request leaves the
     * count null.
     */
    @InjectParam(value="minFingerprintEnrol")
    Integer minFingerprintEnrol;

    /**
     * Upper bound for a schedule's fingerprint count; a count equal to this bound is still
     * accepted.
     */
    @InjectParam(value="maxFingerprintEnrol")
    Integer maxFingerprintEnrol;

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    public Result<PaginationList<Fingerprint>> all(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("userId") @QueryParam("userId") String userId) {
        // If the DAO returns null, this Result goes back with no payload and no ResultUtils status
        // applied.
        Result<PaginationList<Fingerprint>> result = new Result<>();
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
        // Only limit and offset go to the DAO; the two trailing arguments are passed as null.
        CenterResult<Fingerprint> getAllResult = daoFingerprint.getAll(limit, offset, null, null);
        if (getAllResult != null) {
            // The page wrapper echoes the requested limit and offset next to the total count, so a
            // client can work out further pages.
            PaginationList<Fingerprint> paginationList = new PaginationList<>(getAllResult.getList(), getAllResult.getCount(), limit, offset);
            result.setResult(paginationList);
        }
        return result;
    }
    
    @GET
    @Path("/count/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    public Result<Integer> getFingerpintCount( @DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("") @PathParam("userId") String userId) {
        Result<Integer> result = new Result<>();
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
        // The count comes straight from the DAO for the path userId. No ResultUtils status is
        // applied, whatever the DAO returns.
        Integer count = daoFingerprint.getFingerprintCount(userId);
        result.setResult(count);
        return result;
    }
    
    @GET
    @Path("/by/print/{print}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON"})
    public Result<Fingerprint> findByPrint(@PathParam("print") String print) {
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
        Result<Fingerprint> getPrintResult = daoFingerprint.findByThumprintOnly(print);
        // The DAO's Result is assumed to be non-null; only its payload is checked. A null payload
        // means no match.
        if (getPrintResult.getResult() == null) {
            // A new, empty Result is returned for the not-found case, so nothing else from the
            // DAO's Result reaches the client.
            Result<Fingerprint> result = new Result<>();
            ResultUtils.not_found(result);
            return result;
        } else {
            // On a match the DAO's own Result object is marked ok and returned as is.
            ResultUtils.ok(getPrintResult);    
        }
        
        return getPrintResult;
    }
    
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<Fingerprint, ServiceErrorList> create(Fingerprint fingerprint) {
        ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        // The error list is attached up front, so the catch blocks below fill the same list the
        // client receives.
        result.setServiceResult(errors);
                
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
        String userId = SecurityUtils.getUserId();
        
        try {
            Fingerprint updateResult = daoFingerprint.create(fingerprint, userId);
            result.setResult(updateResult);
            // The ok status set here is decided again by the check after the try block.
            ResultUtils.ok(result);
        } catch (HibernateException ex) {
            errors.add(new InternalServerError(ex.getMessage(), "SFC_GENERAL_ERROR"));
            ResultUtils.internal_error(result);
        } catch (UnknownEntityException ex) {
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            ResultUtils.not_found(result);
        }
        
        // This check runs after the catch blocks and overrides their status. For example, a
        // HibernateException first applies internal_error; the list then holds one error, so
        // not_acceptable is the status returned. A DAO failure that isn't an error that's been
        // caught escapes before this point.
        if (result.getServiceResult() == null || result.getServiceResult().isEmpty()) {
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        
        return result;
    }
    
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<Fingerprint, ServiceErrorList> update(Fingerprint fingerprint) {
        ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
                
        DaoFingerprint daoFingerprint = new DaoFingerprint(sessionFactory);
        String userId = SecurityUtils.getUserId();
        
        try {
            // Unlike create, nothing re-checks the status afterwards, so whatever the catch block
            // applied is what is returned.
            Fingerprint updateResult = daoFingerprint.update(fingerprint, userId);
            result.setResult(updateResult);
            ResultUtils.ok(result);
        } catch (HibernateException ex) {
            errors.add(new InternalServerError(ex.getMessage(), "SFC_GENERAL_ERROR"));
            ResultUtils.internal_error(result);
        } catch (UnknownEntityException ex) {
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            ResultUtils.not_found(result);
        }
        
        return result;
    }
    
    @GET
    @Path("/schedule")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public Result<PaginationList<FingerprintEnrolmentSchedule>> getScheduleEnrolments(
            @DefaultValue("25") @QueryParam("limit") int limit, 
            @DefaultValue("0") @QueryParam("offset") int offset, 
            @DefaultValue("") @QueryParam("transDate") String transDate,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("boxNo") String boxNo,
            @DefaultValue("") @QueryParam("spanDate") String spanDate) {

        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(sessionFactory);
        
        // This plain Result carries no error list; failures are reported only through the status
        // helpers.
        Result<PaginationList<FingerprintEnrolmentSchedule>> result = new Result();
        
        Integer transDateTime = null;
        Integer startTime = null;
        Integer endTime = null;
        
        // The three parses share one try block and run in this order, so the first bad value
        // leaves the later ones null. For example, transStart "5" and transEnd "x" give startTime
        // 5 and null for both endTime and transDateTime, even when transDate is valid. A bad value
        // is logged and the request carries on unfiltered by it.
        try {
            startTime = (transStart == null || transStart.isEmpty()) ? null : Integer.parseInt(transStart);
            endTime = (transEnd == null || transEnd.isEmpty()) ? null : Integer.parseInt(transEnd);
            transDateTime = (transDate == null || transDate.isEmpty()) ? null : Integer.parseInt(transDate);
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse transaction start/end filter.");
        }
        
        boolean spanTransDate;
        // An absent spanDate falls back to the injected spanSchedules default. Any given value is
        // compared case-insensitively to "true", so "TRUE" gives true and "yes" or "1" give false.
        if (spanDate == null || spanDate.isEmpty()) {
            spanTransDate = spanSchedules;
        } else {
            spanTransDate = spanDate.toLowerCase().equals("true") ? true : false;
        }
        
        try {
            // The DAO takes offset before limit, the reverse of the PaginationList constructor
            // below; keep this order if the signature changes.
            CenterResult<FingerprintEnrolmentSchedule> listResult = daoEnrolmentSchedule.get(transDateTime, spanTransDate, startTime, endTime, boxNo,
                firstName, lastName,
                offset, limit);
            PaginationList<FingerprintEnrolmentSchedule> paginationList = new PaginationList<>(listResult.getList(), listResult.getCount(), limit, offset);
            result.setResult(paginationList);
            ResultUtils.ok(result);
        } catch (UnknownEntityException ex) {
            logger.error("Unknown entity found [" + ex.getMessage() + "]");
            ResultUtils.not_acceptable(result);
        } catch(InvalidOperationErrorException ex) {
            ResultUtils.not_found(result);
        }
        return result;
    }
    
    @POST
    @Path("/schedule")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<FingerprintEnrolmentSchedule, ServiceErrorList> scheduleEnrolment(FingerprintEnrolmentSchedule enrolmentSchedule) {
        ServiceErrorList errors = new ServiceErrorList();
        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(sessionFactory);
        
        String userId = SecurityUtils.getUserId();
        
        ServiceResult<FingerprintEnrolmentSchedule, ServiceErrorList> result = new ServiceResult<>();
        result.setServiceResult(errors);
        
        try {
            // A missing count is filled with the minimum and skips the range checks. A given count
            // must lie within min..max inclusive. For example, with min 2 and max 10, a count of 1
            // fails SFC_MIN_ENROL_COUNT, 11 fails SFC_MAX_ENROL_COUNT, and 2 or 10 pass. The
            // minimum is checked first, so a value that fails both reports only the minimum error.
            if (enrolmentSchedule.getFingerprintCount() == null) {
                enrolmentSchedule.setFingerprintCount(minFingerprintEnrol);
            } else {
                if (enrolmentSchedule.getFingerprintCount() < minFingerprintEnrol) {
                    InvalidOperationError error = new InvalidOperationError("SFC_VALIDATION_ERROR", "SFC_MIN_ENROL_COUNT", "Minimum allowed schedule count is " + minFingerprintEnrol);
                    // The exception is thrown inside the try, so the
                    // InvalidOperationErrorException handler below adds this error to the list and
                    // applies not_found. The DAO is never reached.
                    throw new InvalidOperationErrorException(error);
                }
                
                if (enrolmentSchedule.getFingerprintCount() > maxFingerprintEnrol) {
                    InvalidOperationError error = new InvalidOperationError("SFC_VALIDATION_ERROR", "SFC_MAX_ENROL_COUNT", "Maximum allowed schedule count is " + maxFingerprintEnrol);
                    throw new InvalidOperationErrorException(error);
                }
            }
            // The bounds are passed again, so the DAO receives the same limits that were checked
            // here.
            FingerprintEnrolmentSchedule enrolled = daoEnrolmentSchedule.create(enrolmentSchedule, userId, minFingerprintEnrol, maxFingerprintEnrol);
            // The persisted schedule returned by the DAO becomes the payload, rather than the
            // request object.
            result.setResult(enrolled);
            ResultUtils.ok(result);
        } catch (UnknownEntityException ex) {
            logger.error("Unknown entity found [" + ex.getMessage() + "]");
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            ResultUtils.not_acceptable(result);
        } catch (InvalidOperationErrorException ex) {
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        } catch(HibernateException ex) {
            errors.add(new InternalServerError(ex.getMessage(), "SFC_GENERAL_ERROR"));
            ResultUtils.internal_error(result);
        }
        return result;
    }
    
    @PUT
    @Path("/schedule/approve/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<Fingerprint, ServiceErrorList> approveEnrolment(@PathParam("id") int id) {
        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(sessionFactory);
        
        String userId = SecurityUtils.getUserId();
        ServiceErrorList errors = new ServiceErrorList();
        ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<>();
        result.setServiceResult(errors);
        
        try {
            // No payload is set on success; the client gets only the status and an empty error
            // list. The acting user and the injected workflow both go to the DAO, which handles
            // approval.
            daoEnrolmentSchedule.approve(enrolmentApprovalWorkflow, id, userId);
            ResultUtils.ok(result);
        } catch (UnknownEntityException ex) {
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            logger.error("Could not find entity " + ex.getProperty() + " for " + ex.getValue());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            // Errors raised by the DAO here are reported as not_acceptable, not not_found.
            errors.add(ex.getError());
            ResultUtils.not_acceptable(result);
        }
        
        return result;
    }
    
    @DELETE
    @Path("/schedule/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<Fingerprint, ServiceErrorList> deleteEnrolment(@PathParam("id") int id) {
        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(sessionFactory);
        
        String userId = SecurityUtils.getUserId();
        ServiceErrorList errors = new ServiceErrorList();
        ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<>();
        result.setServiceResult(errors);
        
        try {
            // As in approval, success returns only a status. Deletion is keyed by the numeric
            // schedule id and records the acting user.
            daoEnrolmentSchedule.delete(id, userId);
            ResultUtils.ok(result);
        } catch (UnknownEntityException ex) {
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            logger.error("Could not find entity " + ex.getProperty() + " for " + ex.getValue());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            errors.add(ex.getError());
            ResultUtils.not_acceptable(result);
        }
        
        return result;
    }
    
    @PUT
    @Path("/enrol/{keySerial}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_DAEMON"})
    public ServiceResult<Fingerprint, ServiceErrorList> enrolFingerprint(@PathParam("keySerial") int keySerial, Fingerprint[] fingerprint) {
        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule(sessionFactory);
        
        String userId = SecurityUtils.getUserId();
        ServiceErrorList errors = new ServiceErrorList();
        ServiceResult<Fingerprint, ServiceErrorList> result = new ServiceResult<>();
        result.setServiceResult(errors);
        
        try {
            // The whole array goes to the DAO at once. Any failure it reports comes back as a
            // single error, with no per-print results.
            daoEnrolmentSchedule.enrol(keySerial, fingerprint, userId);
            ResultUtils.ok(result);
        } catch (UnknownEntityException ex) {
            errors.add(new EntityNotFoundError(ex.getProperty(), ex.getValue().toString()));
            logger.error("Could not find entity " + ex.getProperty() + " for " + ex.getValue());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            errors.add(ex.getError());
            ResultUtils.not_acceptable(result);
        }
        
        return result;
    }

}
