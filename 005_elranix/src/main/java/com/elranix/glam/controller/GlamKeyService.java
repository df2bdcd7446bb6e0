/*
 * Exposes key records over REST under /key: paged listing with filters, lookup by id or serial,
 * create, update, delete, assignment to keyholders, bulk validation and invalidation, and
 * device-reported position, download status, notification and config. Every endpoint except all2
 * builds a fresh Result or ServiceResult and sets its status either through ResultUtils or
 * directly from StatusCode. The injected KeyDao is the shared entry point, and its session factory
 * is handed to helper DAOs created inside each call (system details, history, action log,
 * keyholder, transaction, schedule). Writes follow a fixed order: the key row is saved first, then
 * a history record, then an action-log entry. Assignment and de-assignment are passed to
 * KeyAssignmentRules through RestHandler.updated. deleteKey alone opens its own Hibernate session
 * and transaction.
 */
package com.elranix.glam.controller;

import com.elranix.glam.flow.KeyAssignmentRules;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.flow.UserInfo;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.handler.RestHandler;
import com.elranix.glam.services.KeyService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateAddKey;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.glam.api.KeyNotification;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.annotation.security.RolesAllowed;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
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
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

/**
 * Spring component served as a JAX-RS resource; it holds only injected collaborators and
 * configuration strings, and each request keeps its own result objects as local variables.
 */
@Component
@Path("/key")
public class GlamKeyService {

    private static final Logger logger = LogManager.getLogger(GlamKeyService.class);

    /**
     * Central key DAO; its getSessionFactory() result is also given to each helper DAO created in
     * this class so that they all read and write the same database.
     */
    @InjectParam
    KeyDao daoKey;
    /**
     * Caller's security context, read for role checks in the UserInfo callback in all(), for the
     * GLAM_DAEMON check in updateKey, and handed to RestHandler.updated by the assign endpoints.
     */
    @Context
    SecurityContext security;
    /**
     * Used only by all2, which sends a text message to the template's default destination.
     */
    @InjectParam
    JmsTemplate jmsTemplate;

    /**
     * Comma-separated key type names, each compared exactly (no trimming) with
     * glamKey.getAoType().toString() in addKey; a listed type is created invalidated, any other
     * type is created already validated, and a null value invalidates every new key. Spaces around
     * commas become part of the name, so "A, B" does not match type B.
     */
    @InjectParam("invalidateOnKeyCreate")
    String invalidateOnKeyCreate;
    
    /**
     * Builds the API Key in getKeyBySerial when a single match is found, including optional
     * certificate and session data.
     */
    @InjectParam
    KeyService keyService;
    
	/**
	 * Not read here except to be passed to keyService.populateKey.
	 */
	@InjectParam("encryptionKey")
    String encryptionKey;

    /**
     * GET /key/blah has no role restriction; it prints the caller id, serialises an empty Key to
     * JSON, sends a "blah" text message and returns the caller id as the body.
     */
    @GET
    @Path("/blah")
    @Produces(MediaType.APPLICATION_JSON)
    public Response all2() {
        System.out.println(SecurityUtils.getUserId());
        // An IOException from the JSON mapping is swallowed without logging, and a JmsException is
        // logged; in both cases execution continues to the 200 response.
        try {

            Key key = new Key();
            ObjectMapper mapper = new ObjectMapper();
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            mapper.writeValue(bais, key);
            System.out.println("JSON MAPPED: " + mapper.writeValueAsString(key));

            // JmsTemplate.send calls createMessage with its own session and sends the message to
            // the template's default destination.
            jmsTemplate.send(new MessageCreator() {
                @Override
                public Message createMessage(Session session) throws JMSException {
                    System.out.flush();
                    TextMessage message = session.createTextMessage("blah");
                    return message;
                }
            });
        } catch (IOException e) {
        } catch (JmsException ex) {
            logger.error("{}", ex);
        }

        // Reached whether or not the mapping or the send failed, so the response is 200 with the
        // user id either way.
        return Response.ok(SecurityUtils.getUserId()).build();
    }

    /**
     * Retrieves all keys.
     *
     * Can be filtered and searched in multiple ways.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT", "GLAM_DAEMON", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Key>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("") @QueryParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("boxNo") String keyBoxNo,
            @DefaultValue("") @QueryParam("serialNo") String keySerialNo,
            @DefaultValue("") @QueryParam("isAssigned") String assignedStatus,
            @DefaultValue("") @QueryParam("userId") String userId,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("fullName") String fullName,
            @DefaultValue("") @QueryParam("tagId") String tagId,
            @DefaultValue("") @QueryParam("notTagId") String notTagId,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue(value = "false") @QueryParam("incValidation") boolean incValidation,
            @DefaultValue(value = "false") @QueryParam("includeCertificate") boolean includeCertificate,
            @DefaultValue("") @QueryParam("validated") String validated,
            @DefaultValue(value = "false") @QueryParam("includeMeta") boolean includeMeta
    ) {
        // Pagination values are echoed back so the client can tell which page this is; for example
        // limit 25 and offset 50 gives the third page, while totRowCount holds the number of all
        // matches.
        Result<PaginationList<Key>> result = new Result<>();
        PaginationList<Key> keyResult = new PaginationList();
        keyResult.setQueryOffset(offset);
        keyResult.setQueryRowCount(limit);

        // The key, keyholder and tag conditions are built as three separate criteria and passed to
        // both getCount and getKeys, so the count and the page are filtered the same way.
        Criterion filterKey = daoKey.buildFilter(keyBoxNo, keySerialNo, assignedStatus, keyId, isOwner, validated);

        Criterion filterHolder = daoKey.buildKeyholderFilter(firstName, lastName, fullName, userId);

        Criterion filterTag = daoKey.buildTagFilter(tagId, notTagId);

        // The role callback asks SecurityContext only when hasRole is called, so getKeys can check
        // any role name it needs without a fixed role list being passed in.
        UserInfo userInfo = new UserInfo(SecurityUtils.getUserId(), new UserInfo.IRoleRetriever() {
            @Override
            public boolean hasRole(String checkRole) {
                return security.isUserInRole(checkRole);
            }
        });

        // getCount takes no UserInfo and no limit or offset, so the total depends on the filters
        // alone and not on the page or the caller.
        int cnt = daoKey.getCount(filterKey, filterHolder, filterTag);
        keyResult.setTotRowCount(cnt);
        List<Key> keys = daoKey.getKeys(userInfo, limit, offset, orderOn, orderBy, filterKey, filterHolder, filterTag, tagged, incValidation, includeCertificate, includeMeta);
        // When getKeys returns null the list keeps PaginationList's default and the response is
        // still OK.
        if (keys != null) {
            keyResult.setList(keys);
        }
        result.setResult(keyResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        return result;
    }

    @GET
    @Path("/auto/boxNo/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteBoxNo(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("userId") String userId
    ) {
        // No role restriction here; the offset parameter is accepted but only limit, filter, match
        // and userId reach the DAO.
        Result<List<String>> result = new Result<>();
        List<GlamAccessObjectKey> glamKeys = daoKey.getAutoCompleteDesc(filter, match, limit, userId);
        List<String> lockDesc = new ArrayList<>();
        // The list is attached before it is filled; because the Result holds the same reference,
        // the box numbers added by the loop appear in the response.
        result.setResult(lockDesc);
        for (GlamAccessObjectKey glamKey : glamKeys) {
            // Only the box number of each matched entity is returned, in the order the DAO gives
            // them.
            lockDesc.add(glamKey.getKeyBoxNo());
        }
        ResultUtils.ok(result);
        return result;
    }

    @GET
    @Path("/find/by/id/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> getKey(@PathParam("keyId") String keyId) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Find key via its unique id.");
        }
        Result<Key> result = new Result<>();

        // An unknown id still answers OK, with a null result rather than an error code.
        Key key = null;
        GlamAccessObjectKey systemKey = daoKey.findKeyById(keyId);
        if (systemKey != null) {
            key = new ConverterKey().toAPIInstance(systemKey);
        }
        result.setResult(key);
        ResultUtils.ok(result);
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> addKey(Key key) throws IOException {
        // Creation runs in three phases: field validation, a duplicate check, and then the write,
        // which happens only when no errors were collected and addKey is true. With a keyId, only
        // existence by id is checked; an existing id leaves addKey false, so the request is
        // rejected with not_acceptable even though no uniqueness error is recorded. Without a
        // keyId, serial and box number are each checked for uniqueness.
        ServiceResult<Key, ServiceErrorList> result = new ServiceResult<>();
        if (key != null) {
            // The request object itself is the response payload, so the validated flag and
            // generated id set on it later are returned to the caller.
            result.setResult(key);
            ValidationErrorList validationErrors = new ValidateAddKey().validate(key);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            GlamAccessObjectKey storedKey = null;
            boolean addKey = false;
            if (GeneralUtils.isNotNullOrEmpty(key.getKeyId())) {
                storedKey = daoKey.findKeyById(key.getKeyId());
                addKey = storedKey == null;
            } else {
                try {
                    // A serial that already exists produces a keySerialNo uniqueness error and the
                    // code SFC_ERR_VALIDATION.
                    storedKey = daoKey.findKeyBySerial(key.getKeySerialNo());
                    if (storedKey == null) {
                        addKey = true;
                    } else {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("keySerialNo");
                        serviceErrorList.add(err);
                    }

                    // The box number is checked even when the serial check has already failed, so
                    // both uniqueness errors can be reported in one response.
                    GlamAccessObjectKey keyBoxCheck = daoKey.findKeyByBoxNo(key.getKeyBoxNo());
                    if (keyBoxCheck != null) {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("boxNo");
                        serviceErrorList.add(err);
                    }
                } catch (NonUniqueResultException ex) {
                    logger.error("Key already exists.");
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("keySerialNo");
                    serviceErrorList.add(err);
                } catch (HibernateException ex) {
                    logger.error("Could not add new key. " + ex);
                }
            }

            if (serviceErrorList.getServiceErrorList().isEmpty() && addKey) {
                //Create the Access Object.
                ConverterKey conv = new ConverterKey();
                // The converted entity is a new object; request fields that are changed below
                // (serial, validation) are set on this entity and not on the request.
                GlamAccessObjectKey glamKey = conv.toDBOInstance(key);
                try {
                    // A serial number of 0 means none was given, and it is stored as null rather
                    // than 0.
                    if (key.getKeySerialNo() == 0) {
                        glamKey.setAccessObjSerialNo(null);
                    }
                    
                    SystemDetailDao daoSysDetails = new SystemDetailDao();
                    daoSysDetails.setSessionFactory(daoKey.getSessionFactory());
                    // The helper DAO uses the same session factory as daoKey; the returned details
                    // supply the login-logging flag copied onto the new key.
                    GlamSystemDetails systemDetails = daoSysDetails.findFirstAndOnlyCreate();
                    
                    glamKey.setKeyLogLogin(systemDetails.isLogKeyLogin());
                    
                    // Example: with "TYPE_A,TYPE_B" configured, a key whose type string is TYPE_B
                    // is invalidated, while TYPE_C is marked validated by the caller in both
                    // validator slots.
                    if (invalidateOnKeyCreate != null) {
                        String[] invalidateTypes = invalidateOnKeyCreate.split(",");
                        boolean invalidate = false;
                        for (String keyType : invalidateTypes) {
                            if (Objects.equals(keyType, glamKey.getAoType().toString())) {
                                invalidate = true;
                                break;
                            }
                        }

                        if (invalidate) {
                            glamKey.invalidate();
                        } else {
                            String userId = SecurityUtils.getUserId();
                            // Whole seconds since the epoch, cast to int, shared by both
                            // validation timestamps.
                            int now = (int) (System.currentTimeMillis() / 1000);

                            glamKey.setAoValidated(true);
                            glamKey.setAoValidatedByA(userId);
                            glamKey.setAoValidatedOnbyA(now);
                            glamKey.setAoValidatedByB(userId);
                            glamKey.setAoValidatedOnbyB(now);
                            // Keeps the response in line with the stored entity, because the
                            // request object is what the caller gets back.
                            key.setValidated(true);
                        }
                    } else {
                        glamKey.invalidate();
                    }

                    glamKey.setLastChangedBy(SecurityUtils.getUserId());
                    glamKey.setLastChangedOn(Calendar.getInstance().getTime());
                    String id = key.getKeyId();
                    // A client-supplied id is stored as given; otherwise the DAO creates the id
                    // and returns it, and it is copied onto the response after the history and log
                    // steps.
                    if (GeneralUtils.isNotNullOrEmpty(key.getKeyId())) {
                        daoKey.add(glamKey, id);
                    } else {
                        id = daoKey.add(glamKey);
                    }

                    DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                    daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                    // The second argument is null here, while updateKey and deleteKey pass the
                    // caller's id.
                    GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(glamKey, null);
                    hisAo.setHisAction("ADDED");
                    daoHisAo.add(hisAo);

                    //Log the creation of this key.
                    ActionLogDao daoActionLog = new ActionLogDao();
                    // Records the creation as a key-discovered event in the action log.
                    daoActionLog.setSessionFactory(daoKey.getSessionFactory());
                    daoActionLog.keyDiscovered(glamKey, null);
                    ResultUtils.created(result);
                    // The id is set on the response only after the key, history and log writes
                    // have all succeeded; a HibernateException in any of them reports
                    // internal_error instead.
                    key.setKeyId(id);
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            } else {
                // Validation failures, duplicates and an existing id all end here, with the
                // collected error list attached; the success path does not attach the list.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            // A missing request body is a bad request.
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> updateKey(Key key) throws IOException {
        // Uses the same validator as creation, but does not check whether a changed serial or box
        // number is already used by another key.
        ServiceResult<Key, ServiceErrorList> result = new ServiceResult<>();
        if (key != null) {
            result.setResult(key);
            ValidationErrorList validationErrors = new ValidateAddKey().validate(key);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            ConverterKey conv = new ConverterKey();
            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Valid key details to update.");
                }
                GlamAccessObjectKey systemKey = null;

                // The id takes priority; the serial is used only when the id is null or empty.
                if (key.getKeyId() != null && !key.getKeyId().isEmpty()) {
                    systemKey = daoKey.findKeyById(key.getKeyId());
                } else {
                    systemKey = daoKey.findKeyBySerial(key.getKeySerialNo());
                }

                if (systemKey == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not find key...cannot update.");
                    }
                    // A key that cannot be found is reported through ResultUtils.teapot, with the
                    // request echoed back.
                    ResultUtils.teapot(result);
                    result.setResult(key);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating key details as follows: " + key.getKeyAPNUsername() + "Operational Mode: " + key.getKeyMode().toString());
                    }
                    // Change detection must run before updateDBOIntance copies the request onto
                    // the stored entity, because after the copy the values would compare equal;
                    // fields the request leaves null are ignored. For example, request box "B2"
                    // against stored "B1" sets the flag.
                    boolean keySystemDetailChange = false;
                    
                    if (key.getKeyBoxNo() != null && !GeneralUtils.equals(key.getKeyBoxNo(), systemKey.getKeyBoxNo())) {
                        keySystemDetailChange = true;
                    }

                    if (key.getKeySWVersion() != null && !GeneralUtils.equals(key.getKeySWVersion(), systemKey.getKeySwVersion())) {
                        keySystemDetailChange = true;
                    }
                    
                    // Copies the request fields onto the loaded entity, which is then saved by
                    // daoKey.update.
                    conv.updateDBOIntance(key, systemKey);

                    try {
                        String lastId = SecurityUtils.getUserId();
                        systemKey.setLastChangedBy(lastId);
                        systemKey.setLastChangedOn(Calendar.getInstance().getTime());
                        daoKey.update(systemKey);

                        // Daemon callers get a history record only when the box number or software
                        // version changed; every other caller gets an UPDATED history record on
                        // each successful update.
                        if (security.isUserInRole("GLAM_DAEMON")) {
                            if (keySystemDetailChange) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Glamd detected box number/version change. Creating history audit log.");
                                }
                                DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                                daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                                GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, lastId);
                                hisAo.setHisAction("UPDATED");
                                daoHisAo.add(hisAo);
                            }
                        } else {
                            DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                            daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                            GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, lastId);
                            hisAo.setHisAction("UPDATED");
                            daoHisAo.add(hisAo);
                        }

                        //Log the update of this key.
                        ActionLogDao daoActionLog = new ActionLogDao();
                        // The action-log entry is written for every successful update, whatever
                        // the caller's role.
                        daoActionLog.setSessionFactory(daoKey.getSessionFactory());
                        daoActionLog.keyUpdated(systemKey, null);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not update the key. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            logger.error("Invalid key to update.");
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN"})
    @DELETE
    @Path("/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> deleteKey(
            @PathParam("keyId") String keyId
    ) throws IOException {
        // The result value stays null on every path; success is signalled only by the status code.
        Result<Key> result = new Result<>();
        Key key = null;
        if (keyId != null) {
            org.hibernate.Session session = null;
            try {
                // Uses its own session so that the delete and its history record share one
                // transaction and commit or roll back together.
                session = daoKey.getSessionFactory().openSession();
                GlamAccessObjectKey systemKey = daoKey.findKeyById(keyId, session);
                if (systemKey != null) {
                    session.beginTransaction();
                    // Bulk HQL delete on the GlamAccessObject entity by id; the key loaded before
                    // the delete is still in memory and is used to build the history record.
                    Query q = session.createQuery("DELETE FROM GlamAccessObject WHERE accessObjectId=:accessObjectId");
                    q.setString("accessObjectId", keyId);
                    q.executeUpdate();

                    DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                    // This history DAO gets no session factory; it writes through the explicit
                    // session passed to add.
                    GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, SecurityUtils.getUserId());
                    hisAo.setHisAction("DELETED");
                    daoHisAo.add(hisAo, session);

                    session.getTransaction().commit();
                    result.setResult(key);
                    ResultUtils.ok(result);
                } else {
                    ResultUtils.teapot(result);
                    result.setResult(null);
                }
            } catch (HibernateException ex) {
                logger.error("Could not delete key. " + ex);
                // Rolls back only when a transaction was started and is still active; a failure
                // during the lookup leaves nothing to roll back.
                if (session != null && session.getTransaction() != null && session.getTransaction().isActive()) {
                    session.getTransaction().rollback();
                }
                ResultUtils.internal_error(result);
            } finally {
                if (session != null) {
                    // The session is flushed and closed on every path once it has been opened,
                    // including after a rollback.
                    session.flush();
                    session.close();
                }
            }
        } else {
            // Reached only when no key id was passed.
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
    @PUT
    @Path("/assign_orig")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> assignKeyToKeyholderOrig(
            @QueryParam("keyId") String keyId,
            @QueryParam("userId") String usrId,
            @DefaultValue("false") @QueryParam("confirm") boolean confirm,
            @DefaultValue("false") @QueryParam("keepUserSchedule") boolean keepUserSchedule,
            @DefaultValue("false") @QueryParam("keepKeySchedule") boolean keepKeySchedule
    ) throws IOException {

        // Looks up the key and the keyholder, optionally deletes schedules of the key, clears the
        // user from any key they already hold, and assigns the user to this key; the confirm flag
        // is not read.
        Result<Key> result = new Result<>();
        if (usrId != null && keyId != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Assign keholder: " + usrId + " to key: " + keyId);
            }
            GlamAccessObjectKey sysKey = daoKey.findKeyById(keyId);
            if (sysKey == null) {
                ResultUtils.teapot(result);
                logger.error("Could not find system key with id: " + keyId);
            } else {
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoKey.getSessionFactory());
                GlamObjholder sysKeyholder = daoKeyholder.findKeyholderById(usrId);
                if (sysKeyholder == null) {
                    result.setResult(new ConverterKey().toAPIInstance(sysKey, null));
                    ResultUtils.teapot(result);
                    logger.error("Could not find keyholder with id: " + usrId);
                } else {
                    // The key currently linked to this user, if any; its user id is cleared before
                    // the new assignment is saved.
                    GlamAccessObjectKey previousOwnerKey = daoKey.findKeyByUserId(sysKeyholder.getUsrId());
                    List<GlamTransaction> activeTransactions = null;
                    TransactionDao daoTrans = null;
                    ScheduleDao daoSched = null;
                    // The transaction and schedule DAOs and the active transactions are loaded
                    // only under the conditions the two loops below need: not keeping user
                    // schedules, or keeping key schedules.
                    if (!keepUserSchedule || keepKeySchedule) {
                        daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoKey.getSessionFactory());

                        daoSched = new ScheduleDao();
                        daoSched.setSessionFactory(daoKey.getSessionFactory());
                        Calendar.getInstance().getTime();
                        activeTransactions = daoTrans.getActiveTransactions();
                    }

                    // When the key already has a holder and user schedules are not kept, every
                    // schedule of this key in every active transaction is deleted; a failed delete
                    // marks internal_error and the loop moves on to the next schedule.
                    if (sysKey.getObjHolder() != null && !keepUserSchedule) {
                        //If we have to change the schedules on the user's currently assigned key remove their lock schedules.
                        for (GlamTransaction trans : activeTransactions) {
                            List<GlamTransactionSchedule> lockSchedules = daoTrans.getSchedulesForKeyAndTrans(sysKey.getAccessObjectId(), trans.getTransactionId());
                            if (lockSchedules != null) {
                                for (GlamTransactionSchedule sched : lockSchedules) {
                                    try {
                                        daoSched.delete(sched);
                                    } catch (HibernateException ex) {
                                        logger.error("Could not add domain access point. " + ex);
                                        ResultUtils.internal_error(result);
                                    }
                                }
                            }
                        }
                    }

                    if (previousOwnerKey != null && keepKeySchedule) {
                        for (GlamTransaction trans : activeTransactions) {
                            List<GlamTransactionSchedule> lockSchedules = daoTrans.getSchedulesForKeyAndTrans(previousOwnerKey.getAccessObjectId(), trans.getTransactionId());
                            if (lockSchedules != null) {
                                for (GlamTransactionSchedule schedule : lockSchedules) {

                                }
                            }
                        }
                    }

                    // The assignment is made in memory first; the previous key is saved with no
                    // user before this key is saved, so the user ends up linked to one key.
                    sysKey.assignKeyholder(sysKeyholder.getUsrId());
                    try {
                        if (previousOwnerKey != null) {
                            previousOwnerKey.setUserId(null);
                            daoKey.update(previousOwnerKey);
                        }
                        daoKey.update(sysKey);

                        // Re-read after saving so the response shows the stored state, converted
                        // without a keyholder argument.
                        sysKey = daoKey.findKeyById(keyId);
                        Key key = new ConverterKey().toAPIInstance(sysKey);
                        ResultUtils.updated(result);
                        result.setResult(key);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER", "GLAM_DAEMON"})
    @PUT
    @Path("/assign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> assignKeyToKeyholder(
            @QueryParam("keyId") final String keyId,
            @QueryParam("userId") final String usrId,
            @DefaultValue("false") @QueryParam("confirm") boolean confirm,
            @DefaultValue("false") @QueryParam("keepUserSchedule") boolean keepUserSchedule,
            @DefaultValue("false") @QueryParam("keepKeySchedule") boolean keepKeySchedule
    ) throws IOException {

        // The confirm and keep flags are accepted but not used; keyId and usrId are final so the
        // anonymous handler can read them.
        Result<Key> result = new Result<>();

        RestHandler.IRestHandler<Key> handler = new RestHandler.IRestHandler<Key>() {

            @Override
            public Key perform(UserInfo userInfo) throws GlamException {
                // RestHandler.updated supplies the UserInfo built from the security context and
                // sets the result status from what perform returns or throws.
                KeyAssignmentRules assignment = new KeyAssignmentRules(daoKey.getSessionFactory(), userInfo);
                return assignment.assign(keyId, usrId);
            }
        };

        return RestHandler.updated(result, security, handler);
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_SITE_APPROVER"})
    @PUT
    @Path("/deassign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> deAssignKeyFromKeyholder(
            @QueryParam("keyId") final String keyId
    ) throws IOException {

        // Uses the same handler pattern as assignKeyToKeyholder, calling deassign with only the
        // key id.
        Result<Key> result = new Result<>();
        RestHandler.IRestHandler<Key> handler = new RestHandler.IRestHandler<Key>() {

            @Override
            public Key perform(UserInfo userInfo) throws GlamException {
                KeyAssignmentRules assignment = new KeyAssignmentRules(daoKey.getSessionFactory(), userInfo);
                return assignment.deassign(keyId);
            }
        };

        return RestHandler.updated(result, security, handler);
    }

    @RolesAllowed(value = {"GLAM_ADMIN"})
    @PUT
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<List<KeyMinimal>, ServiceErrorList> validateKeys(List<KeyMinimal> keys) {
        // The error list is attached before the DAO call, so errors the DAO adds show up in the
        // response.
        ServiceResult<List<KeyMinimal>, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        List<KeyMinimal> vResult = daoKey.validateKeys(keys, errors);
        // OK when at least one key was validated or there were no errors at all; for example, 3
        // keys with 1 failure still returns OK with the 2 validated keys and the one error.
        // not_acceptable is used only when there are errors and nothing was validated.
        if ((vResult != null && !vResult.isEmpty()) || errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN"})
    @PUT
    @Path("/invalidate")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<List<KeyMinimal>, ServiceErrorList> invalidateKeys(List<KeyMinimal> keys) {
        // Same structure as validateKeys, with the same rule for OK versus not_acceptable, but
        // calls invalidateKeys.
        ServiceResult<List<KeyMinimal>, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        List<KeyMinimal> vResult = daoKey.invalidateKeys(keys, errors);
        if ((vResult != null && !vResult.isEmpty()) || errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/updatePos")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> updateKeyPosition(
            @QueryParam("keyserialno") int keyId,
            @QueryParam("lon") double longitude,
            @QueryParam("lat") double latitude
    ) throws IOException {
        // The keyserialno value is looked up by serial number; a missing value becomes 0 under
        // JAX-RS primitive binding and is rejected as a bad request.
        Result<Key> result = new Result<>();
        if (keyId != 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Update key: " + keyId + " position. Longitude: " + longitude + " Latitude: " + latitude);
            }
            GlamAccessObjectKey sysKey = daoKey.findKeyBySerial(keyId);
            if (sysKey == null) {
                // Status fields are set directly here rather than through ResultUtils, each with
                // its own service result code.
                result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
                result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
                result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
            } else {
                try {
                    ConverterKey conv = new ConverterKey();
                    // The converter writes the coordinates onto the loaded entity, which is then
                    // saved and returned as ACCEPTED; missing lon or lat values bind to 0.0 and
                    // are stored.
                    conv.updateKeyCoordinates(longitude, latitude, sysKey);
                    daoKey.update(sysKey);

                    Key key = new ConverterKey().toAPIInstance(sysKey);
                    result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
                    result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
                    result.setResult(key);
                } catch (HibernateException ex) {
                    logger.error("Could not update key coordinates. " + ex);
                    result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                    result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_GENERAL");
                }
            }
        } else {
            result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
            result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
            result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
        }
        return result;
    }

    /**
     * Update key file transaction download status.
     *
     * @param keySerialNo
     * @param status
     * @return
     * @throws java.io.IOException
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/update/transstatus/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> updateKeyTransactionStatus(
            @PathParam("keySerialNo") int keySerialNo,
            @QueryParam("status") String status
    ) throws IOException {
        // A serial of 0 or a missing status is a bad request.
        Result<Key> result = new Result<>();
        if (keySerialNo != 0 && status != null) {
            GlamAccessObjectKey sysKey = daoKey.findKeyBySerial(keySerialNo);
            if (sysKey == null) {
                ResultUtils.teapot(result);
            } else {
                try {
                    ConverterKey conv = new ConverterKey();
                    // Any status other than "updated" (case-insensitive) stores PENDING; for
                    // example "Updated" gives UPDATED and "done" gives PENDING.
                    Key.eKeyDownloadState transDownState = Key.eKeyDownloadState.PENDING;

                    if (status.toLowerCase().equals("updated")) {
                        transDownState = Key.eKeyDownloadState.UPDATED;
                    }
                    sysKey.setKeyTransactionDownloadStatus(transDownState);
                    daoKey.update(sysKey);

                    Key key = new ConverterKey().toAPIInstance(sysKey);
                    ResultUtils.updated(result);
                    result.setResult(key);
                } catch (HibernateException ex) {
                    logger.error("Could not remove key from keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @GET
    @Path("/find/by/serial/{keyserialno}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> getKeyBySerial(@PathParam("keyserialno") int keySerialNo,
    		@DefaultValue("false") @QueryParam("includeCertificate") boolean includeCertificate, 
    		@DefaultValue("false") @QueryParam("includeSession") boolean includeSession) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Find key via its serial number.");
        }
        Result<Key> result = new Result<>();

        // A single match is built through keyService, with the optional certificate and session
        // data; an unknown serial answers OK with a null result.
        Key key = null;
        GlamAccessObjectKey systemKey = null;
        boolean duplicate = false;
        try {
            systemKey = daoKey.findKeyBySerial(keySerialNo);
            if (systemKey != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found key.");
                }
                key = keyService.populateKey(systemKey, encryptionKey, includeCertificate, includeSession);
            }
            result.setResult(key);
            result.setServiceResultCode("SFC_OK");
            result.setResultCode(StatusCode.OK.getStatusCode());
            result.setResultMessage(StatusCode.OK.getStatusMsg());
        } catch (NonUniqueResultException ex) {
            logger.warn("Duplicate key detected. Falling back to first entry. " + ex.getMessage());
            duplicate = true;
        } catch (HibernateException ex) {
            logger.error("getKeyBySerial - Could not perform search query. " + ex);
            result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
            result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
            result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
            // Returns early so that a database failure never reaches the duplicate fallback.
            return result;
        }

        if (duplicate) {
            if (logger.isInfoEnabled()){
                logger.info("Duplicate key serial detected, retrieving first instance.");
            }
            try {
                // The fallback takes the first matching row and converts it with ConverterKey
                // instead of keyService, so includeCertificate and includeSession have no effect
                // on this path; SFC_OK_DUPLICATES tells the caller duplicates exist.
                systemKey = daoKey.findKeyBySerialFirst(keySerialNo);
                if (systemKey != null) {
                    key = new ConverterKey().toAPIInstance(systemKey);
                }
                result.setResult(key);
                result.setServiceResultCode("SFC_OK_DUPLICATES");
                result.setResultCode(StatusCode.OK.getStatusCode());
                result.setResultMessage(StatusCode.OK.getStatusMsg());

            } catch (HibernateException ex) {
                logger.error("getKeyBySerial - Could not perform search query. " + ex);
                result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
            }
        }
        return result;
    }

    @RolesAllowed(value = {"GLAM_DAEMON"})
    @GET
    @Path("/notification/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyNotification> keyNotification(@PathParam("keySerialNo") int keySerialNo) throws IOException {
        // Whatever the DAO returns, null included, is returned with OK.
        Result<KeyNotification> result = new Result<>();
        KeyNotification notification = daoKey.findKeyNotification(keySerialNo);
        result.setResult(notification);
        ResultUtils.ok(result);
        return result;
    }

    @RolesAllowed(value = {"GLAM_DAEMON"})
    @GET
    @Path("/config/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyConfig> keyConfig(@PathParam("keySerialNo") int keySerialNo)  throws IOException {
        // An unknown serial is reported as not_found, while a database error is reported as
        // internal_error.
        Result<KeyConfig> result = new Result<>();
        try{
	    KeyConfig keyConfig = daoKey.findKeyConfig(keySerialNo);
	    result.setResult(keyConfig);
	    ResultUtils.ok(result);
        }
	catch(HibernateException ex){
	    ResultUtils.internal_error(result);
	}
        catch(UnknownEntityException ex) {
	    ResultUtils.not_found(result);
        }
        return result;
    }

}
