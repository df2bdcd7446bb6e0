/*
 * Exposes action log records over REST under /actionlog: a filtered, paginated listing, creation
 * of a single log, a count of logs after a given time and bulk acknowledgement. Each handler hands
 * filtering and persistence to the injected ActionLogDao and converts between API and database
 * objects with ConverterActionable and ConverterTag. Outcomes are reported by setting a status
 * through ResultUtils on a Result or ServiceResult envelope, not by throwing HTTP exceptions, and
 * Hibernate failures are caught and reported as an internal error. Creation and acknowledgement
 * are limited by role, while the two read endpoints carry no role annotation.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.Tag;
import com.elranix.glam.converter.ConverterActionable;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/actionlog")
public class GlamActionLogService {

    private static final Logger logger = Logger.getLogger(GlamActionLogService.class);

    /**
     * Injected through Jersey's InjectParam, and used by every handler, so it has to be set before
     * any request is served.
     */
    @InjectParam
    ActionLogDao daoActionLog;

    
    /**
     * Omitted filters reach the DAO builders as empty strings, not null. Paging defaults to 25
     * rows from offset 0, ordered on timeActionLogged descending. The tagged flag is passed on to
     * the list query and also switches on conversion of the ap, oh and ao tag collections of each
     * row.
     */
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<ActionableLog>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("timeActionLogged") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("start") String start,
            @DefaultValue("") @QueryParam("end") String end,
            @DefaultValue("") @QueryParam("type") String type,
            @DefaultValue("") @QueryParam("state") String state,
            @DefaultValue("") @QueryParam("keyBoxNo") String keyBoxNo,
            @DefaultValue("") @QueryParam("objHolderFullName") String objHolderFullName,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("lockDescription") String lockDescription,
            @DefaultValue("") @QueryParam("usrId") String usrId,
            @DefaultValue("") @QueryParam("accessObjId") String accessObjId,
            @DefaultValue("") @QueryParam("accessPointId") String accessPointId,
            @DefaultValue("") @QueryParam("eventId") String eventId,
            @DefaultValue("") @QueryParam("nodeType") String nodeType,
            @DefaultValue("") @QueryParam("nodeLabel") String nodeLabel,
            @DefaultValue("false") @QueryParam("tagged") boolean tagged) {

        Result<PaginationList<ActionableLog>> result = new Result<PaginationList<ActionableLog>>();

        PaginationList<ActionableLog> logResult = new PaginationList<ActionableLog>();
        result.setResult(logResult);
        // The requested offset and limit are echoed back so the client can tell which page it got;
        // the total is filled in after the count query.
        logResult.setQueryOffset(offset);
        logResult.setQueryRowCount(limit);

        // The six criteria are built once, and the same objects go to both the count and the list
        // query, so the total row count describes the filtered set the page is drawn from. The
        // type parameter feeds both buildFilter and the type/state filter.
        Criterion filter = daoActionLog.buildFilter(start, end, usrId, accessPointId, accessObjId, type);
        Criterion filterKey = daoActionLog.buildAccessObjFilter(keyBoxNo);
        Criterion filterLock = daoActionLog.buildAccessPointFilter(lockDescription);
        Criterion filterObjHolder = daoActionLog.buildKeyholderFilter(firstName, lastName);
        Criterion logTypeState = daoActionLog.buildActionTypeStateFilter(type, state);
        Criterion filterIoTNode = daoActionLog.buildNodeFilter(nodeType, nodeLabel);
        try {
            int count = daoActionLog.getCount(filter, filterLock, filterKey, filterObjHolder, logTypeState, filterIoTNode);
            if (logger.isDebugEnabled()) {
                logger.debug("Number of action logs: " + count);
            }
            logResult.setTotRowCount(count);
            // Limit, offset and ordering pass straight through to the DAO. A null sits in the
            // fourth filter slot, which the count call has no counterpart for.
            List<GlamActionable> actionlogs = daoActionLog.getList(limit, offset, orderOn, orderBy, filter, filterLock, filterKey, null, filterObjHolder, logTypeState, filterIoTNode, tagged);
            ConverterActionable conv = new ConverterActionable();
            ConverterTag convertTag = new ConverterTag();
            List<Tag> apiTags;
            // A null list is handled like an empty one: the page comes back with no entries and
            // still marked ok.
            if (actionlogs != null) {
                for (GlamActionable actionLog : actionlogs) {
                    ActionableLog apiLog = conv.toAPIInstance(actionLog);
                    
                    // Tags are converted only when tagged is set. A collection that is null on the
                    // database object is left unset on the API object, while an empty one becomes
                    // an empty list.
                    if (tagged) {
                        if (actionLog.getApTags() != null) {
                            // A fresh list is made for each collection, so the three setters never
                            // share one list instance.
                            apiTags = new ArrayList<>();
                            for (GlamTag glamTag : actionLog.getApTags()) {
                                apiTags.add(convertTag.toAPIInstance(glamTag));
                            }
                            apiLog.setApTags(apiTags);
                        }
                        if (actionLog.getOhTags() != null) {
                            apiTags = new ArrayList<>();
                            for (GlamTag glamTag : actionLog.getOhTags()) {
                                apiTags.add(convertTag.toAPIInstance(glamTag));
                            }
                            apiLog.setOhTags(apiTags);
                        }
                        if (actionLog.getAoTags() != null) {
                            apiTags = new ArrayList<>();
                            for (GlamTag glamTag : actionLog.getAoTags()) {
                                apiTags.add(convertTag.toAPIInstance(glamTag));
                            }
                            apiLog.setAoTags(apiTags);
                        }
                    }
                    logResult.getList().add(apiLog);
                }
            }
            ResultUtils.ok(result);
        } catch (HibernateException ex) {
            // A Hibernate failure while counting, fetching or converting puts the exception
            // message on the envelope with an internal-error status; any rows already added to the
            // page stay in it.
            result.setResultMessage(ex.getMessage());
            ResultUtils.internal_error(result);
        }
        return result;
    }

    
    /**
     * Accepts one action log from callers in the GLAM_DAEMON or GLAM_AND role, converts it to its
     * database form and saves it. The DAO's SaveActionLogResult reports either Success or a Fault,
     * and the Fault is mapped to at most one error entry.
     */
    @RolesAllowed({"GLAM_DAEMON", "GLAM_AND"})
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public ServiceResult<ActionableLog, ServiceErrorList> addELStaticLock(ActionableLog actionLog) throws IOException {
        ServiceResult<ActionableLog, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        // The error list is attached before saving, so a successful response still carries an
        // empty list.
        result.setServiceResult(errors);

        // Convert API object into DBO object
        ConverterActionable converter = new ConverterActionable();
        ActionLogDao.SaveActionLogResult saveResult = daoActionLog.save(converter.toDBOInstance(actionLog));

        // Construct response
        if (saveResult.Success) {
            ResultUtils.ok(result);
        } else {
            // Each fault names the field the client has to correct. A missing type becomes a
            // required-field validation error on "type", and each not-found fault becomes an
            // entity-not-found error on the matching id field. Any other fault adds no entry but
            // still ends in not_acceptable.
            switch (saveResult.Fault) {
                case ActionLogTypeRequired:
                    ValidationError ve = new ValidationError();
                    ve.setFieldName("type");
                    ve.setFieldRequiredName("type");
                    ve.setErrorType(ServiceError.eServiceErrorType.VALIDATION);
                    ve.setIsRequired(true);
                    errors.add(ve);
                    break;
                case KeyNotFound:
                    errors.add(new EntityNotFoundError("keyId"));
                    break;
                case LockNotFound:
                    errors.add(new EntityNotFoundError("lockId"));
                    break;
                case KeyholderNotFound:
                    errors.add(new EntityNotFoundError("userId"));
                    break;
                case StakeholderNotFound:
                    errors.add(new EntityNotFoundError("stakeholderId"));
                    break;
                case TransactionNotFound:
                    errors.add(new EntityNotFoundError("transactionId"));
                    break;
                default:
                    break;
            }
            ResultUtils.not_acceptable(result);
        }

        return result;
    }
    
    @GET
    @Path("/count")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<Integer> getCount(@DefaultValue("") @QueryParam("time") String time) {
        Result<Integer> result = new Result<Integer>();
        result.setResult(0);
        if (time == null || time.isEmpty()) {
            ResultUtils.invalid_request(result);
            return result;
        }
        
        try {
            int intTime = 0;
            try {
            intTime = Integer.parseInt(time);
            int count = 0;

            // The parsed number goes unchanged to the DAO, which decides its unit and whether the
            // bound is inclusive.
            count = daoActionLog.countActionLogsAfter(intTime);
            
            result.setResult(count);
            ResultUtils.ok(result);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse specified time: " + time);
                ResultUtils.not_acceptable(result);
            }
        } catch (HibernateException ex) {
            // A Hibernate failure is reported as an internal error with the exception message, and
            // the result stays 0.
            result.setResultMessage(ex.getMessage());
            ResultUtils.internal_error(result);
        }
        
        return result;
    } 
    
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/acknowledge")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> acknowledge(List<ActionableLog> logs) throws IOException {
        ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> result = new ServiceResult<>();
        String lastChangedBy = SecurityUtils.getUserId();

        if (logs != null) {
            try {
                // The DAO builds and returns the whole envelope, replacing the empty one created
                // above. The status is then decided from its result list: empty gives
                // not_acceptable, anything else gives ok.
                result = daoActionLog.acknowledge(logs, lastChangedBy);
                if (((List) result.getResult()).isEmpty()) {
                    ResultUtils.not_acceptable(result);
                } else {
                    ResultUtils.ok(result);
                }
            } catch (HibernateException ex) {
                // If the DAO throws, the assignment never happens, so the original empty envelope
                // is returned with an internal-error status.
                logger.error("Could not acknowledge action logs. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            // A missing body is rejected as bad_request without calling the DAO.
            ResultUtils.bad_request(result);
        }
        return result;
    }
}
