package com.elranix.glam.service;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyAlarm;
import com.elranix.glam.api.KeyCertificate;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.KeyNotification;
import com.elranix.glam.api.KeySession;
import com.elranix.glam.api.KeyTelemetry;
import com.elranix.glam.api.NotificationSubscription;
import com.elranix.glam.api.ValidationResult;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.DaoKeyNotification;
import com.elranix.glam.dao.DaoNotificationSubscription;
import com.elranix.glam.dao.DaoSharedKey;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.TagDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.domain.Pagination;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.glam.services.KeyBatteryService;
import com.elranix.glam.services.KeyService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.glam.validater.ValidateAddKey;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.stereotype.Component;

/**
 * Key service.
 *
 * Provides services for managing keys.
 */
@Component
@Path("/key")
public class GlamKeyService {

    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(GlamKeyService.class);

    /**
     * DAO.
     */
    @InjectParam
    KeyDao daoKey;

    /**
     * Security context.
     */
    @Context
    SecurityContext security;

    /**
     * JMS template.
     */
    @InjectParam
    JmsTemplate jmsTemplate;

    /**
     * When true, a newly added key whose comms interface is not BT starts with keyValidated false;
     * null or false adds it already validated.
     */
    @InjectParam("validateNormal")
    Boolean validateNormal;

    /**
     * Same switch as validateNormal, but read only for keys whose comms interface is BT when
     * addKey stores them.
     */
    @InjectParam("validateBTLockController")
    Boolean validateBT;

    /**
     * Handed to DaoKeyNotification as its inactive-keyholder setting each time keyNotification
     * builds a notification.
     */
    @InjectParam("notifyInactive")
    String notifyInactive;

    /**
     * Handed to DaoKeyNotification as its inactive colour, together with notifyInactive.
     */
    @InjectParam("notifyInactiveColour")
    String notifyInactiveColour;

    /**
     * Gates keyNotification: null or false skips the lookup and returns an OK result whose body is
     * null.
     */
    @InjectParam("notificationEnabled")
    Boolean notificationEnabled;

    /**
     * Builds each key for allForRequester and handles certificate, CA and session generation.
     */
    @InjectParam
    KeyService keyService;
    
	/**
	 * Passed to KeyService both when populating keys for allForRequester and when generating a key
	 * session.
	 */
	@InjectParam("encryptionKey")
    String encryptionKey;
    
	/**
	 * Handles battery telemetry logging, telemetry queries and key alarm queries.
	 */
	@InjectParam
	KeyBatteryService keyBatteryService;
	
	/**
	 * Age limit in seconds, compared with a key's last communication time in noGpsCoordinates;
	 * null or not positive turns that endpoint into a no-op.
	 */
	@InjectParam("noGpsLockResetTimeout")
	private Integer noGpsLockResetTimeout;


    /**
     * GET /key/blah has no role restriction. It prints the caller id, serialises an empty Key to
     * JSON twice (once into an in-memory stream, once to a string for printing), sends one JMS
     * text message, and returns the caller id as the response body.
     */
    @GET
    @Path("/blah")
    @Produces(MediaType.APPLICATION_JSON)
    public Response all2() {

        System.out.println(SecurityUtils.getUserId());

        try {
            Key k = new Key();
            final ObjectMapper mapper = new ObjectMapper();
            final ByteArrayOutputStream bais = new ByteArrayOutputStream();
            mapper.writeValue(bais, k);
            System.out.println("JSON MAPPED: " + mapper.writeValueAsString(k));

            // JmsTemplate calls createMessage with its own JMS session; the payload is a fixed
            // text, not the JSON built above.
            jmsTemplate.send(new MessageCreator() {

                @Override
                public Message createMessage(Session sn)
                        throws JMSException {
                    System.out.flush();
                    TextMessage message = sn.createTextMessage("blah");
                    return message;
                }
            });

        } catch (IOException e) {
        } catch (JmsException ex) {
            // An IOException from the mapper and a JmsException from sending are both caught here,
            // so the response below is 200 with the user id in either case.
            logger.error(ex);
        }
        return Response.ok(SecurityUtils.getUserId()).build();
    }

    /**
     * Pages through keys. Three separate Criterion filters are built from the query parameters
     * (key fields, keyholder fields, tags); the same three drive both the total count and the page
     * fetch, so totRowCount describes the whole filtered set while the list holds at most limit
     * rows from offset on.
     */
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
            @DefaultValue("") @QueryParam("isOwner") String isOwner) {
        // Offset and limit are echoed into the pagination wrapper so the client can tell which
        // slice it received.
        Result<PaginationList<Key>> result = new Result<>();
        PaginationList<Key> keyResult = new PaginationList<>();
        keyResult.setQueryOffset(offset);
        keyResult.setQueryRowCount(limit);
        /*Filter*/
        Criterion filterKey = daoKey.buildFilter(keyBoxNo, keySerialNo, assignedStatus, keyId, isOwner);
        /*Filter on Keyholder*/
        Criterion filterHolder = daoKey.buildKeyholderFilter(firstName, lastName, fullName, userId);
        /*Filter on Tag*/
        Criterion filterTag = daoKey.buildTagFilter(tagId, notTagId);

        // Example: 60 matching keys with limit 25 and offset 50 gives totRowCount 60 and a list of
        // the last 10 keys.
        int cnt = daoKey.getCount(filterKey, filterHolder, filterTag);
        keyResult.setTotRowCount(cnt);

        List<GlamAccessObjectKey> keys = daoKey.getKeys(limit, offset, orderOn, orderBy, filterKey, filterHolder, filterTag);

        ConverterKey conv = new ConverterKey();
        ConverterTag convTag = new ConverterTag();
        TagDao daoTag = new TagDao();
        daoTag.setSessionFactory(daoKey.getSessionFactory());
        // If getKeys returns null, the list stays empty but the count computed above is still
        // reported.
        if (keys != null) {
            boolean admin = false;
            // SIM card number, PIN and PUK are copied onto the API key here only when the caller
            // is in GLAM_ADMIN.
            if (security.isUserInRole("GLAM_ADMIN")) {
                admin = true;
            }

            for (GlamAccessObjectKey key : keys) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Key details: " + key.getKeyBoxNo());
                }
                Key sysKey = conv.toAPIInstance(key);
                if (admin) {
                    sysKey.setKeySimCardNo(key.getKeySimCardNo());
                    sysKey.setKeySimPin(key.getKeySimPin());
                    sysKey.setKeySimPuk(key.getKeySimPuk());
                }
                // With tagged set to false (it defaults to true), this loop is skipped and no tag
                // from the key's tag collection is added to the API key here.
                if (tagged) {
                    for (GlamTag glamTag : key.getGlamTagCollection()) {
                        sysKey.getTags().add(convTag.toAPIInstance(glamTag));
                    }
                }

                keyResult.getList().add(sysKey);
            }
        }

        // The status is always OK; an empty page is still a success.
        result.setResult(keyResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());

        return result;
    }

    /**
     * Returns only the box numbers of the keys the DAO matches for filter, match, owner, limit and
     * userId.
     */
    @GET
    @Path("/auto/boxNo/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>>
            autoCompleteBoxNo(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("userId") String userId,
            @DefaultValue("true") @QueryParam("owner") String owner) {
        Result<List<String>> result = new Result<>();
        List<GlamAccessObjectKey> glamKeys = daoKey.getAutoCompleteDesc(filter, match, owner, limit, userId);
        List<String> boxNumbers = new ArrayList<>();
        // The list is attached before it is filled; it is the same object, so the box numbers
        // added below show up in the result.
        result.setResult(boxNumbers);
        for (GlamAccessObjectKey glamKey : glamKeys) {
            boxNumbers.add(glamKey.getKeyBoxNo());
        }
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Looks a key up by its id. An unknown id does not produce an error status: the body is null
     * and the status is OK.
     */
    @GET
    @Path("/find/by/id/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> getKey(@PathParam("keyId") String keyId) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Find key via its unique id.");
        }
        Result<Key> result = new Result<>();
        Key key = null;
        GlamAccessObjectKey systemKey = daoKey.findKeyById(keyId);
        if (systemKey != null) {
            key = new ConverterKey().toAPIInstance(systemKey);
        }
        result.setResult(key);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Adds a key. Field validation runs first, then uniqueness checks: by id when the client
     * supplies one, otherwise by serial number and box number. The key is stored only if no error
     * was collected and the lookups cleared it (addKey). A stored key gets a history row and an
     * action-log entry.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> addKey(final Key key) throws IOException {
        ServiceResult<Key, ServiceErrorList> result = new ServiceResult<>();

        if (key != null) {
            result.setResult(key);

            // ValidateAddKey is also used by updateKey, so add and update share the same field
            // rules.
            ValidationErrorList validationErrors = new ValidateAddKey().validate(key);

            /*Check for uniqueness*/
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            // Validator errors seed the list, and any entry here blocks the insert at the check
            // further down.
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            GlamAccessObjectKey storedKey = null;
            boolean addKey = false;

            //If we have a user supplied id then search for it.
            if (GeneralUtils.isNotNullOrEmpty(key.getKeyId())) {
                // With a client-supplied id, an existing key with that id leaves addKey false but
                // adds no error. The request then ends not_acceptable with an empty error list,
                // and the serial and box number checks are not run.
                storedKey = daoKey.findKeyById(key.getKeyId());
                if (storedKey == null) {
                    addKey = true;
                }
            } else {
                try {
                    // A NonUniqueResultException from this lookup means more than one stored key
                    // already has the serial; it is reported as the same keySerialNo uniqueness
                    // error as a single match.
                    storedKey = daoKey.findKeyBySerial(key.getKeySerialNo());
                    if (storedKey == null) {
                        addKey = true;
                    } else {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("keySerialNo");
                        serviceErrorList.add(err);
                    }

                    // The box number check runs even if the serial check already failed, so one
                    // request can report both keySerialNo and boxNo errors.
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
                    // A HibernateException is only logged. If it came from the box number lookup
                    // after the serial lookup found nothing, addKey is already true and the list
                    // is still free of uniqueness errors, so the insert below still runs.
                    logger.error("Could not add new key. " + ex);
                }
            }

            // Both conditions are needed: no validation or uniqueness error, and a lookup that set
            // addKey.
            if (serviceErrorList.getServiceErrorList().isEmpty() && addKey) {
                ConverterKey conv = new ConverterKey();
                GlamAccessObjectKey glamKey = conv.toDBOInstance(key);

                try {
                    glamKey.setLastChangedBy(SecurityUtils.getUserId());
                    glamKey.setLastChangedOn(Calendar.getInstance().getTime());

                    // Any validator fields sent by the client are cleared, so a new key never
                    // arrives already marked as validated by someone.
                    glamKey.setKeyValidatedBy(null);
                    glamKey.setKeyValidatedOn(null);

                    // The starting validation state depends on the comms interface. Example: a BT
                    // key with validateBT true starts unvalidated; a non-BT key with
                    // validateNormal null starts validated.
                    if (glamKey.getKeyCommsInterface() == Key.eKeyCommsInterface.BT) {
                        if (validateBT != null && validateBT) {
                            glamKey.setKeyValidated(false);
                        } else {
                            glamKey.setKeyValidated(true);
                        }
                    } else {
                        if (validateNormal != null && validateNormal) {
                            glamKey.setKeyValidated(false);
                        } else {
                            glamKey.setKeyValidated(true);
                        }
                    }

                    // With a client id, the two-argument add stores the key under that id;
                    // otherwise the DAO creates the id and returns it, and it is written back onto
                    // the request key further down so the response carries it.
                    String id = key.getKeyId();
                    if (GeneralUtils.isNotNullOrEmpty(key.getKeyId())) {
                        daoKey.add(glamKey, id);
                    } else {
                        id = daoKey.add(glamKey);
                    }

                    // The ADDED history row is built with a null user, unlike the update and
                    // assign paths, which pass the caller id.
                    DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                    daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                    GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(glamKey, null);
                    hisAo.setHisAction("ADDED");
                    daoHisAo.add(hisAo);

                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoKey.getSessionFactory());
                    daoActionLog.keyDiscovered(glamKey, null);

                    // The created status and the new id are set on the same key object that was
                    // placed in the result at the start, so the caller sees the stored id.
                    ResultUtils.created(result);
                    key.setKeyId(id);
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            } else {
                // On this path the response carries every collected error; for an already-existing
                // client id the list can be empty.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            // A missing request body gives bad_request with no error list.
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Updates an existing key from the request body. It applies the same validation as addKey,
     * finds the key by id (or by serial when no id is given), copies the request fields onto the
     * stored entity, stamps the change, saves it, and logs it.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> updateKey(final Key key) throws IOException {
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
                // An id that is null or empty falls back to the serial lookup; no uniqueness check
                // is made on update.
                if (key.getKeyId() != null && !key.getKeyId().isEmpty()) {
                    systemKey = daoKey.findKeyById(key.getKeyId());
                } else {
                    systemKey = daoKey.findKeyBySerial(key.getKeySerialNo());
                }
                if (systemKey == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not find key...cannot update.");
                    }
                    // An unknown key yields the teapot status, with the request key echoed back as
                    // the result.
                    ResultUtils.teapot(result);
                    result.setResult(key);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating key details as follows: " + key.getKeyAPNUsername() + "Operational Mode: " + key.getKeyMode().toString());
                    }
                    // The converter copies request fields onto the managed entity before the try,
                    // so the stamp and save below act on the merged state.
                    conv.updateDBOIntance(key, systemKey);
                    try {
                        String lastId = SecurityUtils.getUserId();

                        systemKey.setLastChangedBy(lastId);
                        systemKey.setLastChangedOn(Calendar.getInstance().getTime());
                        daoKey.update(systemKey);
                        // Updates made by GLAM_DAEMON callers get no history row; the action-log
                        // entry below is written for every caller.
                        if (!security.isUserInRole("GLAM_DAEMON")) {
                            DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                            daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                            GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, lastId);
                            hisAo.setHisAction("UPDATED");
                            daoHisAo.add(hisAo);
                        }

                        ActionLogDao daoActionLog = new ActionLogDao();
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

    /**
     * Marks the listed keys as validated by the caller through the DAO, and returns the entities
     * the DAO reports, converted to API keys. A null body or an empty DAO result still gives OK
     * with an empty list.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @PUT
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Key>, ServiceErrorList> validateKeys(final List<KeyMinimal> keys) throws IOException {
        ServiceResult<List<Key>, ServiceErrorList> result = new ServiceResult<>();
        List<Key> resultKeys = new ArrayList<>();
        result.setResult(resultKeys);
        if (keys != null) {
            String userId = SecurityUtils.getUserId();
            List<GlamAccessObjectKey> validatedKeys = daoKey.validateKeys(userId, keys);
            ConverterKey conv = new ConverterKey();
            if (validatedKeys != null && !validatedKeys.isEmpty()) {
                for (GlamAccessObjectKey glamKey : validatedKeys) {
                    resultKeys.add(conv.toAPIInstance(glamKey));
                }
            }
        }
        ResultUtils.ok(result);

        return result;
    }

    /**
     * Mirror of validateKeys: the DAO marks the listed keys unvalidated for the caller, and the
     * keys it returns come back converted. The status is always OK.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @PUT
    @Path("/invalidate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Key>, ServiceErrorList> inValidateKeys(final List<KeyMinimal> keys) throws IOException {
        ServiceResult<List<Key>, ServiceErrorList> result = new ServiceResult<>();
        List<Key> resultKeys = new ArrayList<>();
        result.setResult(resultKeys);
        if (keys != null) {

            String userId = SecurityUtils.getUserId();
            List<GlamAccessObjectKey> validatedKeys = daoKey.inValidateKeys(userId, keys);
            ConverterKey conv = new ConverterKey();
            if (validatedKeys != null && !validatedKeys.isEmpty()) {
                for (GlamAccessObjectKey glamKey : validatedKeys) {
                    resultKeys.add(conv.toAPIInstance(glamKey));
                }
            }
        }
        ResultUtils.ok(result);

        return result;
    }

    /**
     * Deletes a key by id and records a DELETED history row. The lookup happens before the null
     * check, and on success the result body stays null because key is never assigned.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @DELETE
    @Path("/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> deleteKey(
            @PathParam("keyId") final String keyId) throws IOException {
        Result<Key> result = new Result<>();
        Key key = null;
        GlamAccessObjectKey systemKey = daoKey.findKeyById(keyId);
        if (keyId == null) {
            ResultUtils.bad_request(result);
        } else if (systemKey == null) {
            ResultUtils.teapot(result);
            result.setResult(null);
        } else {
            try {
                // The history row is built from the in-memory entity after the delete, so it
                // records the key's last state with the caller id.
                daoKey.delete(systemKey);

                DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, SecurityUtils.getUserId());
                hisAo.setHisAction("DELETED");
                daoHisAo.add(hisAo);
                result.setResult(key);
                ResultUtils.ok(result);
            } catch (HibernateException ex) {
                logger.error("Could not add the keyholder. " + ex);
                ResultUtils.internal_error(result);
            }
        }
        return result;
    }

    /**
     * Older assignment flow under /assign_orig. Besides setting the keyholder, it can delete this
     * key's schedules in active transactions and clears the user from any key the keyholder
     * previously held. No change stamp or history row is written here.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/assign_orig")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> assignKeyToKeyholderOrig(
            @QueryParam("keyId") final String keyId,
            @QueryParam("userId") final String usrId,
            @DefaultValue("false") @QueryParam("confirm") boolean confirm,
            @DefaultValue("false") @QueryParam("keepUserSchedule") boolean keepUserSchedule,
            @DefaultValue("false") @QueryParam("keepKeySchedule") boolean keepKeySchedule) throws IOException {
        Result<Key> result = new Result<>();
        if (usrId == null || keyId == null) {
            ResultUtils.bad_request(result);
        } else {

            if (logger.isDebugEnabled()) {
                logger.debug("Assign keholder: " + usrId + " to key: " + keyId);
            }
            GlamAccessObjectKey sysKey = daoKey.findKeyById(keyId);

            if (sysKey == null) {
                ResultUtils.teapot(result);
                logger.error("Could not find system key with id: " + keyId);
            } else {

                // A keyIsOwner value of null is treated as owned; only an explicit false refuses
                // the assignment. Here the check runs before the keyholder lookup, the reverse of
                // the order in /assign.
                if (sysKey.getKeyIsOwner() != null && !sysKey.getKeyIsOwner()) {
                    logger.error("This system is NOT the owner of " + sysKey.getKeyBoxNo());
                    ResultUtils.bad_request(result);

                    return result;
                }

                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoKey.getSessionFactory());
                GlamObjholder sysKeyholder = daoKeyholder.findKeyholderById(usrId);

                if (sysKeyholder == null) {
                    result.setResult(
                            new ConverterKey().toAPIInstance(sysKey, null));
                    ResultUtils.teapot(result);
                    logger.error("Could not find keyholder with id: " + usrId);
                } else {

                    // This key is found by the keyholder's user id; if present, its user id is
                    // cleared further down so the keyholder ends up on the requested key.
                    GlamAccessObjectKey previousOwnerKey = daoKey.findKeyByUserId(sysKeyholder.getUsrId());
                    List<GlamTransaction> activeTransactions = null;
                    TransactionDao daoTrans = null;
                    ScheduleDao daoSched = null;
                    // The transaction and schedule DAOs and the active transactions are loaded
                    // only when one of the schedule blocks below may need them. Example: with the
                    // defaults (both flags false) they are loaded; with keepUserSchedule true and
                    // keepKeySchedule false they stay null.
                    if (!keepUserSchedule || keepKeySchedule) {
                        daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoKey.getSessionFactory());
                        daoSched = new ScheduleDao();
                        daoSched.setSessionFactory(daoKey.getSessionFactory());

                        Calendar.getInstance().getTime();
                        activeTransactions = daoTrans.getActiveTransactions();
                    }

                    //There may not be a change to the key holder, but the owner may have been changed.  In this case
                    //the assignee schedule should be removed.
                    if (sysKey.getObjHolder() != null && !keepUserSchedule) {
                        for (GlamTransaction trans : activeTransactions) {
                            //Find all schedules for the key in this transaction.
                            List<GlamTransactionSchedule> lockSchedules = daoTrans.getSchedulesForKeyAndTrans(sysKey.getAccessObjectId(), trans.getTransactionId());
                            if (lockSchedules != null) {
                                for (GlamTransactionSchedule sched : lockSchedules) {
                                    try {
                                        // A failed delete marks the result internal_error but the
                                        // loop continues with the next schedule.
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
                            //Find all schedules for the key in this transaction.
                            List<GlamTransactionSchedule> lockSchedules = daoTrans.getSchedulesForKeyAndTrans(previousOwnerKey.getAccessObjectId(), trans.getTransactionId());
                            if (lockSchedules != null) {
                                for (GlamTransactionSchedule schedule : lockSchedules) {
                                }
                            }
                        }
                    }

                    // The new holder is set on the entity before the try, so the save below
                    // carries it.
                    sysKey.assignKeyholder(sysKeyholder.getUsrId());
                    try {
                        // The previous key is saved with its user cleared before this key is saved
                        // with the new holder.
                        if (previousOwnerKey != null) {
                            previousOwnerKey.setUserId(null);
                            daoKey.update(previousOwnerKey);
                        }
                        daoKey.update(sysKey);

                        // The key is reloaded after the save so the response reflects what was
                        // persisted rather than the in-memory object.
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
        }
        return result;
    }

    /**
     * Assigns a keyholder to a key. It checks that both exist and that this system owns the key,
     * sets the holder, stamps and saves the key, writes an ASSIGNED history row, and returns the
     * reloaded key. Unlike /assign_orig it leaves schedules and any other key held by the user
     * untouched.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON"})
    @PUT
    @Path("/assign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> assignKeyToKeyholder(
            @QueryParam("keyId") final String keyId,
            @QueryParam("userId") final String usrId,
            @DefaultValue("false") @QueryParam("confirm") boolean confirm,
            @DefaultValue("false") @QueryParam("keepUserSchedule") boolean keepUserSchedule,
            @DefaultValue("false") @QueryParam("keepKeySchedule") boolean keepKeySchedule) throws IOException {
        Result<Key> result = new Result<>();
        if (usrId == null || keyId == null) {
            ResultUtils.bad_request(result);
        } else {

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
                // When the keyholder is missing, the response still carries the key, converted
                // with a null second argument, alongside the teapot status.
                if (sysKeyholder == null) {
                    result.setResult(
                            new ConverterKey().toAPIInstance(sysKey, null));
                    ResultUtils.teapot(result);
                    logger.error("Could not find keyholder with id: " + usrId);
                } else {

                    // Ownership is checked only after both lookups succeed; null counts as owned,
                    // and an explicit false gives bad_request and stops here.
                    if (sysKey.getKeyIsOwner() != null && !sysKey.getKeyIsOwner()) {
                        logger.error("This system is NOT the owner of " + sysKey.getKeyBoxNo());
                        ResultUtils.bad_request(result);

                        return result;
                    }

                    sysKey.assignKeyholder(sysKeyholder.getUsrId());
                    try {
                        String lastId = SecurityUtils.getUserId();

                        sysKey.setLastChangedBy(lastId);
                        sysKey.setLastChangedOn(Calendar.getInstance().getTime());
                        daoKey.update(sysKey);

                        DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                        daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                        GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(sysKey, lastId);
                        hisAo.setHisAction("ASSIGNED");
                        daoHisAo.add(hisAo);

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
        }
        return result;
    }

    /**
     * Removes the keyholder from a key by clearing its user id, subject to the same ownership rule
     * as assignment, and records a DEASSIGNED history row.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON"})
    @PUT
    @Path("/deassign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> deAssignKeyFromKeyholder(
            @QueryParam("keyId") final String keyId) throws IOException {
        Result<Key> result = new Result<>();
        if (keyId == null) {
            ResultUtils.bad_request(result);
        } else {
            GlamAccessObjectKey sysKey = daoKey.findKeyById(keyId);

            if (sysKey == null) {
                ResultUtils.teapot(result);
            } else {

                if (sysKey.getKeyIsOwner() != null && !sysKey.getKeyIsOwner()) {
                    logger.error("This system is NOT the owner of " + sysKey.getKeyBoxNo());
                    ResultUtils.bad_request(result);

                    return result;
                }

                // Clearing the user id is all that de-assignment does here; the key is not
                // reloaded, and the response is built from the in-memory entity.
                sysKey.setUserId(null);

                try {
                    String lastId = SecurityUtils.getUserId();

                    sysKey.setLastChangedBy(lastId);
                    sysKey.setLastChangedOn(Calendar.getInstance().getTime());
                    daoKey.update(sysKey);

                    DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                    daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                    GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(sysKey, lastId);
                    hisAo.setHisAction("DEASSIGNED");
                    daoHisAo.add(hisAo);

                    Key key = new ConverterKey().toAPIInstance(sysKey);
                    ResultUtils.updated(result);
                    result.setResult(key);
                } catch (HibernateException ex) {
                    logger.error("Could not remove key from keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        return result;
    }

    /**
     * Updates the coordinates of a key, looked up by its id or, if no id is
     * given, by its serial number.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/updatePos")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> updateKeyPosition(
            @QueryParam("keyserialno") final int keyId,
            @QueryParam("keyId") final String id,
            @QueryParam("lon") final double longitude,
            @QueryParam("lat") final double latitude) throws IOException {

        // The keyserialno query value arrives as an int, so an absent value binds to 0 and counts
        // as not given; a non-empty keyId takes priority over it.
        Result<Key> result = new Result<>();

        boolean searchedKey = false;
        GlamAccessObjectKey sysKey = null;
        // searchedKey records whether either lookup ran, which separates "not found" from "nothing
        // to search by". Example: empty id and serial 0 gives bad_request; serial 1234 with no
        // match gives teapot.
        if (GeneralUtils.isNotNullOrEmpty(id)) {
            searchedKey = true;
            sysKey = daoKey.findKeyById(id);
        } else if (keyId != 0) {
            searchedKey = true;
            sysKey = daoKey.findKeyBySerial(keyId);
        }

        if (sysKey != null) {

            if (logger.isDebugEnabled()) {
                logger.debug("Update key: [" + sysKey.getAccessObjectId() + "] position. Longitude: " + longitude + " Latitude: " + latitude);
            }
            try {
                ConverterKey conv = new ConverterKey();
                // The converter writes the new coordinates into the entity, which is then saved
                // and returned; the success path returns right away.
                conv.updateKeyCoordinates(longitude, latitude, sysKey);
                daoKey.update(sysKey);
                Key key = new ConverterKey().toAPIInstance(sysKey);
                ResultUtils.updated(result);
                result.setResult(key);
                return result;
            } catch (HibernateException ex) {
                logger.error("Could not update key coordinates. " + ex);
                // After a save failure, control falls through to the searchedKey check below,
                // which is true here, so teapot is also applied to the same result.
                ResultUtils.internal_error(result);
            }
        }
        if (searchedKey) {
            ResultUtils.teapot(result);
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Shared by both transaction-status endpoints. The key's ownership is taken first, then the
     * status is mapped: "updated" (any case) sets UPDATED, saves the key and acknowledges its
     * schedules; any other status either saves PENDING on the key when updateToPending is true, or
     * negatively acknowledges the schedules and leaves the key's status unchanged.
     */
    private void updateTransactionStatus(final GlamAccessObjectKey sysKey,
            final String status, final Result<Key> result,
            final boolean updateToPending) {
        try {
            DaoSharedKey daoSharedKey = new DaoSharedKey(daoKey.getSessionFactory());
            // Ownership is taken before any status change, so even a status that ends in a
            // negative acknowledgement still claims the key.
            daoSharedKey.takeKeyOwnership(sysKey);

            Key.eKeyDownloadState transDownState = Key.eKeyDownloadState.PENDING;

            // Example: "Updated" becomes UPDATED; "failed" with updateToPending true becomes
            // PENDING and leaves the schedules alone; "failed" with updateToPending false leaves
            // the key as it is and calls nacknowledgeSchedules.
            if (status.equalsIgnoreCase("updated")) {
                transDownState = Key.eKeyDownloadState.UPDATED;
            }

            TransactionDao daoTrans = new TransactionDao();
            daoTrans.setSessionFactory(daoKey.getSessionFactory());

            if (transDownState == Key.eKeyDownloadState.UPDATED) {
                sysKey.setKeyTransactionDownloadStatus(transDownState);
                daoKey.update(sysKey);
                daoTrans.acknowledgeSchedules(sysKey);
            } else {
                if (updateToPending) {
                    sysKey.setKeyTransactionDownloadStatus(transDownState);
                    daoKey.update(sysKey);
                } else {
                    daoTrans.nacknowledgeSchedules(sysKey);
                }
            }

            ConverterKey conv = new ConverterKey();
            Key key = conv.toAPIInstance(sysKey);

            ResultUtils.updated(result);
            result.setResult(key);
        } catch (HibernateException ex) {
            logger.error("Could not remove key from keyholder. " + ex);
            ResultUtils.internal_error(result);
        }
    }

    /**
     * Lookup by serial number. A serial of 0 or a missing status gives bad_request, and
     * updateToPending is always false here, so any status other than "updated" negatively
     * acknowledges the schedules.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/update/transstatus/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> updateKeyTransactionStatus(
            @PathParam("keySerialNo") final int keySerialNo,
            @QueryParam("status") final String status) throws IOException {

        Result<Key> result = new Result<>();

        if (keySerialNo == 0 || status == null) {
            ResultUtils.bad_request(result);
        } else {
            GlamAccessObjectKey sysKey = daoKey.findKeyBySerial(keySerialNo);

            if (sysKey == null) {
                ResultUtils.teapot(result);
            } else {
                updateTransactionStatus(sysKey, status, result, false);
            }
        }

        return result;
    }

    /**
     * Lookup by key id. updateToPending defaults to true, so unless the caller turns it off, a
     * status other than "updated" marks the key PENDING.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/update/transstatus/by/id/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> updateKeyTransactionStatusById(
            @PathParam("id") final String id,
            @QueryParam("status") final String status,
            @DefaultValue("true") @QueryParam("updateToPending") final boolean updateToPending) throws IOException {

        Result<Key> result = new Result<>();

        GlamAccessObjectKey sysKey = daoKey.findKeyById(id);

        if (sysKey == null) {
            ResultUtils.teapot(result);
        } else {
            updateTransactionStatus(sysKey, status, result, updateToPending);
        }

        return result;
    }

    /**
     * Looks up a key by serial and sets a service code alongside the HTTP status. SFC_OK covers a
     * single match or none (null body). When duplicates are found, the first stored entry is
     * fetched instead and reported as SFC_OK_DUPLICATES. Query failures give 500 with
     * SFC_ERR_NULL_INSTANCE.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_DAEMON", "GLAM_NOC"})
    @GET
    @Path("/find/by/serial/{keyserialno}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Key> getKeyBySerial(@PathParam("keyserialno") final int keyId) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Find key via its serial number.");
        }
        Result<Key> result = new Result<>();
        Key key = null;
        GlamAccessObjectKey systemKey = null;
        boolean duplicate = false;

        try {
            systemKey = daoKey.findKeyBySerial(keyId);

            if (systemKey != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found key.");
                }
                key = new ConverterKey().toAPIInstance(systemKey);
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
            return result;
        }

        if (duplicate) {

            if (logger.isInfoEnabled()) {
                logger.info("Duplicate key serial detected, retrieving first instance.");
            }

            try {
                // findKeyBySerialFirst picks one of the duplicate rows; its result code overwrites
                // nothing because no status was set on the duplicate path before this point.
                systemKey = daoKey.findKeyBySerialFirst(keyId);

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

    /**
     * Returns the configuration the DAO builds for a key serial. An UnknownEntityException maps to
     * not_found and a Hibernate failure maps to internal_error.
     */
    @RolesAllowed(value = {"GLAM_DAEMON"})
    @GET
    @Path("/config/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyConfig> keyConfig(@PathParam("keySerialNo") final int keySerialNo) throws IOException {
        Result<KeyConfig> result = new Result<>();
        try {
            KeyConfig keyConfig = daoKey.findKeyConfig(keySerialNo);
            result.setResult(keyConfig);
            ResultUtils.ok(result);
        } catch (HibernateException ex) {
            ResultUtils.internal_error(result);
        } catch (UnknownEntityException ex) {
            ResultUtils.not_found(result);
        }

        return result;
    }

    /**
     * Builds a key notification only when notificationEnabled is true, configuring the
     * notification DAO with the inactive-keyholder settings first. In every other case the status
     * is OK with a null body.
     */
    @RolesAllowed(value = {"GLAM_DAEMON"})
    @GET
    @Path("/notification/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyNotification> keyNotification(@PathParam("keySerialNo") final int keySerialNo) throws IOException {
        Result<KeyNotification> result = new Result<>();
        result.setResult(null);

        if (notificationEnabled != null && notificationEnabled) {
            DaoKeyNotification daoKeyNotification = new DaoKeyNotification(daoKey.getSessionFactory());
            daoKeyNotification.setInactiveKeyholder(notifyInactive);
            daoKeyNotification.setInactiveColour(notifyInactiveColour);

            KeyNotification notification = daoKeyNotification.findKeyNotification(keySerialNo);
            result.setResult(notification);
        }

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Same filtering and paging as the plain listing, with two differences: an extra keyValidated
     * condition taken from the validated parameter, and each key built by KeyService using
     * encryptionKey and includeCertificate. The returned keys therefore depend on that service and
     * not on ConverterKey.
     */
    @GET
    @Path("/for/supervisor")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Key>> allForRequester(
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
            @DefaultValue("") @QueryParam("validated") String validated,
            @DefaultValue(value = "true") @QueryParam("includeCertificate") boolean includeCertificate,
            @DefaultValue(value = "false") @QueryParam("includeMeta") boolean includeMeta
    ) {
        Result<PaginationList<Key>> result = new Result<>();
        PaginationList<Key> keyResult = new PaginationList();
        keyResult.setQueryOffset(offset);
        keyResult.setQueryRowCount(limit);

        // isTrue wraps the basic key filter with a keyValidated condition driven by the validated
        // string, so the count and the page below both respect it.
        Criterion filterKey = daoKey.isTrue(daoKey.buildFilter(keyBoxNo, keySerialNo, assignedStatus, keyId, isOwner), "keyValidated", validated);

        Criterion filterHolder = daoKey.buildKeyholderFilter(firstName, lastName, fullName, userId);

        Criterion filterTag = daoKey.buildTagFilter(tagId, notTagId);

        int cnt = daoKey.getCount(filterKey, filterHolder, filterTag);
        keyResult.setTotRowCount(cnt);
        List<Key> keys = new ArrayList<>();
        for (GlamAccessObjectKey glamKey : daoKey.getKeys(limit, offset, orderOn, orderBy, filterKey, filterHolder, filterTag)) {
            // The fourth argument is fixed at false for every key in this listing.
            keys.add(keyService.populateKey(glamKey, encryptionKey, includeCertificate, false));
        }
        if (keys != null) {
            keyResult.setList(keys);
        }
        result.setResult(keyResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        return result;
    }

    /**
     * Daemon sync of a key's site data. The key is found by id or serial, its last-communication
     * time is set to now, its location is merged with the request coordinates, the request fields
     * are copied onto it, and it is saved. The coordinates the DAO says still need syncing for
     * that serial are returned.
     */
    @RolesAllowed(value = {"GLAM_DAEMON"})
    @PUT
    @Path("/sync/site")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<PointCoordinates> updateKeyWithSyncSite(Key key) throws IOException {
        Result<PointCoordinates> result = new Result<>();
        if (key != null) {
        	 result.setResult(null);
            if (logger.isDebugEnabled()) {
                logger.debug("Valid key details to update.");
            }
            GlamAccessObjectKey systemKey = null;

            if (key.getKeyId() != null && !key.getKeyId().isEmpty()) {
                systemKey = daoKey.findKeyById(key.getKeyId());
            } else {
                systemKey = daoKey.findKeyBySerial(key.getKeySerialNo());
            }

            if (systemKey == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Could not find key...cannot update.");
                }
                // A key that cannot be found gives teapot; a null body returns the result without
                // any status set by this method.
                ResultUtils.teapot(result);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating key details as follows: " + key.getKeyAPNUsername() + "Operational Mode: " + key.getKeyMode().toString());
                }

                try {
                    String lastId = SecurityUtils.getUserId();
                    systemKey.setLastChangedBy(lastId);
                    systemKey.setLastChangedOn(Calendar.getInstance().getTime());
                    // Stored as whole seconds since the epoch in an int, the same unit
                    // noGpsCoordinates compares against TimeUtils.unixTimeInSeconds.
                    systemKey.setLastCommunication((int) (Calendar.getInstance().getTimeInMillis() / 1000));
                    
                    Point keyLoc = systemKey.getKeyLocation();
    				// With no stored location, the request coordinates are used as given, even
    				// when they are 0.
    				if(keyLoc==null) {
    					Coordinate coor=new Coordinate(key.getKeyLongitude(),key.getKeyLatitude());
    					systemKey.setKeyLocation(new GeometryFactory().createPoint(coor));
    				} else {
    					double longitude=keyLoc.getX();
    					double latitude=keyLoc.getY();
    					
    					// With a stored location, each axis is replaced only when the request
    					// value is non-zero and differs. Example: stored (10.0, 20.0) and request
    					// (0, 21.5) give (10.0, 21.5).
    					if(key.getKeyLongitude()!=0 && keyLoc.getX()!=key.getKeyLongitude()) {
    						longitude=key.getKeyLongitude();
    					}
    					
    					if(key.getKeyLatitude()!=0 && keyLoc.getY()!=key.getKeyLatitude()) {
    						latitude=key.getKeyLatitude();
    					}
    					
    					Coordinate coor=new Coordinate(longitude,latitude);
    					systemKey.setKeyLocation(new GeometryFactory().createPoint(coor));
    				}

                    ConverterKey conv = new ConverterKey();
                    // The converter runs after the location merge, on the same entity, just before
                    // the save.
                    conv.updateDBOIntance(key, systemKey);

                    daoKey.update(systemKey);

                    if (!security.isUserInRole("GLAM_DAEMON")) {
                        DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
                        daoHisAo.setSessionFactory(daoKey.getSessionFactory());
                        GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, lastId);
                        hisAo.setHisAction("UPDATED");
                        daoHisAo.add(hisAo);
                    }

                    // The coordinates to sync are looked up by the key's stored serial number,
                    // after the save.
                    PointCoordinates syncCoor=daoKey.syncCoordinatesRequired(systemKey.getAccessObjSerialNo());
                    result.setResult(syncCoor);
                    
                    //Log the update of this key.
                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoKey.getSessionFactory());
                    daoActionLog.keyUpdated(systemKey, null);

                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update the key. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        } 
        return result;
    }
    
    /**
     * Clears a key's stored location once it has not communicated for longer than
     * noGpsLockResetTimeout seconds, and records the change as an UPDATED history row. The body is
     * true on every path except a missing id or an unknown key, where it is false.
     */
    @RolesAllowed(value = {"GLAM_DAEMON"})
    @PUT
    @Path("/{keyId}/no/gps/lock")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Boolean> noGpsCoordinates(@PathParam("keyId") String keyId) {
        Result<Boolean> result = new Result<>();
        // An unset or non-positive timeout answers OK with true and touches nothing, so the daemon
        // can call this endpoint whether or not the feature is configured.
        if (noGpsLockResetTimeout == null || noGpsLockResetTimeout <= 0) {
        	// Will not perform action as parameter not configured.
    		result.setResult(true);
    		return ResultUtils.ok(result);
        }
        
        // If the key has not communicated within the timeout, clear its stored location.
        if (StringUtils.isEmpty(keyId)) {
			result.setResult(false);
			return ResultUtils.bad_request(result);
		}

		GlamAccessObjectKey systemKey = daoKey.findKeyById(keyId);
		if (systemKey == null) {
			result.setResult(false);
			return ResultUtils.teapot(result);
		}
		
		String lastId = SecurityUtils.getUserId();
		// A missing last-communication time counts as 0, so any stored location of such a key
		// counts as expired.
		Integer lastLogin = (systemKey.getLastCommunication() == null) ? 0 : systemKey.getLastCommunication();
		Integer now = TimeUtils.unixTimeInSeconds();
		// Example: last communication 1000, timeout 600 and now 1700 gives 1700 > 1600, so the
		// location is cleared; with now 1500 it is kept. A location that is already null is not
		// saved again.
		if (now > lastLogin + noGpsLockResetTimeout && systemKey.getKeyLocation() != null) {
			// Time has expired.
			systemKey.setKeyLocation(null);
			daoKey.update(systemKey);
			DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
			daoHisAo.setSessionFactory(daoKey.getSessionFactory());
			GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(systemKey, lastId);
			hisAo.setHisAction("UPDATED");
			daoHisAo.add(hisAo);
		}
		result.setResult(true);
		return ResultUtils.ok(result);
    }

    /**
     * Asks the DAO to switch login events on and returns the minimal keys it reports; a null DAO
     * result gives not_acceptable.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/login/event/enable")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<List<KeyMinimal>> enableLoginEvents(
    ) throws IOException {

        Result<List<KeyMinimal>> result = new Result<>();
        SecurityUtils.getUserId();

        List<KeyMinimal> keys = daoKey.enableDisableLoginEvents(true);
        if (keys != null) {
            result.setResult(keys);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Counterpart of the enable endpoint, passing false to the same DAO method with the same null
     * handling.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/login/event/disable")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<List<KeyMinimal>> disableLoginEvents(
    ) throws IOException {

        Result<List<KeyMinimal>> result = new Result<>();
        SecurityUtils.getUserId();

        List<KeyMinimal> keys = daoKey.enableDisableLoginEvents(false);
        if (keys != null) {
            result.setResult(keys);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Validates every key currently marked unvalidated: all such keys are fetched in one list,
     * reduced to minimal form, and passed to validateKeys under the caller's id. The body is the
     * number of keys the DAO returns.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @PUT
    @Path("/validate/all")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Integer, ServiceErrorList> validateAllKeys() {
        ServiceResult<Integer, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        List<KeyMinimal> keys = new ArrayList<>();
        // Integer.MAX_VALUE with offset 0 and no ordering fetches every matching row in one query.
        for (GlamAccessObjectKey glamKey : daoKey.getList(GlamAccessObjectKey.class, Integer.MAX_VALUE, 0, null, Expression.eq("keyValidated", false))) {
            keys.add(glamKey.toMinimalApi());
        }
        Integer vResult = daoKey.validateKeys(SecurityUtils.getUserId(), keys).size();
        if ((vResult != null && vResult > 0) || errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Mirror of validateAllKeys: every validated key is passed to inValidateKeys, and the number
     * of keys returned is the body.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @PUT
    @Path("/invalidate/all")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Integer, ServiceErrorList> invalidateAllKeys() {
        ServiceResult<Integer, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        List<KeyMinimal> keys = new ArrayList<>();
        for (GlamAccessObjectKey glamKey : daoKey.getList(GlamAccessObjectKey.class, Integer.MAX_VALUE, 0, null, Expression.eq("keyValidated", true))) {
            keys.add(glamKey.toMinimalApi());
        }
        Integer vResult = daoKey.inValidateKeys(SecurityUtils.getUserId(), keys).size();
        if ((vResult != null && vResult > 0) || errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Resets a key through the DAO, which may add errors to the list attached to the result. The
     * response is not_acceptable only when the DAO returns null and errors were recorded; a null
     * result with no errors still gives OK with a null body.
     */
    @RolesAllowed(value = {"GLAM_ADMIN"})
    @PUT
    @Path("/reset/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<ValidationResult<Key>, ServiceErrorList> resetKey(@PathParam("keyId") String keyId) {
        ServiceResult<ValidationResult<Key>, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        ValidationResult<Key> vResult = daoKey.resetKey(keyId, 2, errors);
        if (vResult == null && !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(vResult);
            ResultUtils.ok(result);
        }
        return result;
    }

    /**
     * Reports the coordinates the DAO says a key serial needs synced. A serial of 0 (including an
     * unparsable default) gives bad_request with a null body.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @GET
    @Path("/sync/site/coordinates/{keySerialNo}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<PointCoordinates> syncSiteCoordinates(@PathParam("keySerialNo") int keySerialNo) throws IOException {
        Result<PointCoordinates> result = new Result<>();
        result.setResult(null);
        if (keySerialNo != 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Sync key coordinates: " + keySerialNo);
            }
            PointCoordinates sysKey = daoKey.syncCoordinatesRequired(keySerialNo);
            result.setResult(sysKey);
            ResultUtils.ok(result);
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
    
    /**
     * Stores a notification subscription linking a key and a user. Key id, user id and token must
     * all be non-empty or the request gets bad_request; a GlamException from the DAO add maps to
     * internal_error.
     */
    @RolesAllowed(value = {"GLAM_DAEMON"})
    @PUT
    @Path("/subscribe/notification")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<NotificationSubscription> linkKeyUserSubscription(NotificationSubscription subscription) throws IOException {
        Result<NotificationSubscription> result = new Result<>();
        if (StringUtils.isEmpty(subscription.getKeyId()) ||
        	StringUtils.isEmpty(subscription.getUserId()) ||
        	StringUtils.isEmpty(subscription.getToken())) {
        	ResultUtils.bad_request(result);
        	return result;
        }
        DaoNotificationSubscription dao = new DaoNotificationSubscription();
        dao.setSessionFactory(daoKey.getSessionFactory());
        try {
			dao.add(subscription);
	        result.setResult(subscription);
	        ResultUtils.ok(result);
		}
		catch (GlamException e) {
			ResultUtils.internal_error(result);
		}
        return result;
    }
    
    /**
     * Passes the certificate to KeyService and returns the updated one. EntityNotFoundException
     * maps to not-found, GlamException to not-acceptable, and any other exception to a general
     * error response.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @PUT
    @Path("/certificate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateKeyCertificate(KeyCertificate certificate) {
    	ServiceResult<KeyCertificate, ServiceError> result = new ServiceResult<>();
    	try {
    		KeyCertificate updatedCertificate = keyService.updateCertificate(certificate);
    		return ResultUtils.okResponse(result, updatedCertificate);
    	}
    	catch (EntityNotFoundException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notFoundResponse(result, ex);
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}    	
    }
    
    /**
     * Same flow and error mapping as the certificate endpoint, but the CA is updated through
     * KeyService.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @PUT
    @Path("/ca")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateKeyCA(KeyCertificate certificate) {
    	ServiceResult<KeyCertificate, ServiceError> result = new ServiceResult<>();
    	try {
    		KeyCertificate updatedCertificate = keyService.updateCA(certificate);
    		return ResultUtils.okResponse(result, updatedCertificate);
    	}
    	catch (EntityNotFoundException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notFoundResponse(result, ex);
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}    	
    }
    
    /**
     * Overload of updateKeyCA bound to /session/{keyId}/generate: it asks KeyService for a new
     * session for the key, using encryptionKey, and maps errors the same way as the certificate
     * endpoints.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @PUT
    @Path("/session/{keyId}/generate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateKeyCA(@PathParam("keyId") String keyId) {
    	ServiceResult<KeySession, ServiceError> result = new ServiceResult<>();
    	try {
    		KeySession keySession = keyService.generateSession(encryptionKey, keyId);
    		return ResultUtils.okResponse(result, keySession);
    	}
    	catch (EntityNotFoundException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notFoundResponse(result, ex);
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}    	
    }
    
    /**
     * Logs one battery trend and returns what the battery service stored. GlamException maps to
     * not-acceptable and anything else to a general error.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @PUT
    @Path("/telemetry/log")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response logKeyTelemetry(BatteryTrend batteryTrend) {
    	ServiceResult<BatteryTrend, ServiceError> result = new ServiceResult<>();
    	try {
    		BatteryTrend updatedTrend = keyBatteryService.logTelemetry(batteryTrend);
    		return ResultUtils.okResponse(result, updatedTrend);
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}    	
    }
    
    /**
     * Logs a batch of trends one at a time. The first failure ends the loop and returns an error
     * response whose result is createdList, holding only the trends logged before it.
     */
    @RolesAllowed(value= {"GLAM_DAEMON"})
    @PUT
    @Path("/telemetry/logs")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response logKeyTelemetry(List<BatteryTrend> batteryTrends) {
    	ServiceResult<List<BatteryTrend>, ServiceErrorList> result = new ServiceResult<>();
    	List<BatteryTrend> createdList = new ArrayList<BatteryTrend>();
    	ServiceErrorList errors = new ServiceErrorList();
    	// The list and error container are attached before the loop, so an early error response
    	// still carries the entries processed so far.
    	result.setResult(createdList);
    	result.setServiceResult(errors);
    	for (BatteryTrend trend : batteryTrends) {
	    	try {
	    		BatteryTrend updatedTrend = keyBatteryService.logTelemetry(trend);
	    		createdList.add(updatedTrend);
	    	}
	    	catch(GlamException ex) {
	    		ex.printStackTrace();
	    		return ResultUtils.notAcceptableResponse(result, ex);	
	    	}
	    	catch (Exception ex) {
	    		ex.printStackTrace();
	    		return ResultUtils.generalErrorResponse(result, ex);  		
	    	}
    	}
    	return ResultUtils.okResponse(result, createdList);   	
    }
    
    /**
     * Returns battery telemetry for one key over a time window in Unix seconds. Of all the query
     * parameters, only start, end and keyId are used.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT", "GLAM_DAEMON", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/telemetry")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTelemetryLogs(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("start") String start,
            @DefaultValue("") @QueryParam("end") String end,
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
        Result<List<KeyTelemetry>> result = new Result<List<KeyTelemetry>>();
        
        // The default window is the last 86400 seconds (24 hours) up to now.
        Integer startTime = TimeUtils.unixTimeInSeconds() - 86400;
        Integer endTime = TimeUtils.unixTimeInSeconds();
    	try {
    		if (StringUtils.isNotEmpty(start))
    			startTime = Integer.parseInt(start);
    		if (StringUtils.isNotEmpty(end))
    			endTime = Integer.parseInt(end);
    	}
    	catch (NumberFormatException ex) {
    		logger.warn("Could not parse transaction date filter.");
    	}

    	try {
    		List<KeyTelemetry> items = keyBatteryService.getTelemetryLogs(startTime, endTime, keyId);
    		return ResultUtils.okResponse(result, items);
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}
    	
    }
    
    /**
     * Pages through key alarms for an optional key id and alarm type. The battery service returns
     * a total count and one page, and createPaginationResult wraps them with the offset and limit.
     * The result variable is reassigned inside the try, so an error response uses whichever result
     * was last assigned.
     */
    @RolesAllowed(value = {"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT", "GLAM_DAEMON", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/alarm")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKeyAlarms(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("triggeredOn") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("alarmType") String alarmType
    ) {
        Result<PaginationList<KeyAlarm>> result = new Result<PaginationList<KeyAlarm>>();
    	try {
            // Offset, limit and ordering go to the service as one Pagination value, with
            // triggeredOn as the default sort field.
            Pagination pagination = Pagination.build(offset, limit, orderOn, orderBy);
    		CenterResult<KeyAlarm> items = keyBatteryService.getKeyAlarms(pagination, keyId, alarmType);
    		result = ResultUtils.createPaginationResult(offset, limit, items.getCount(), items.getList());
    		return ResultUtils.okResponse(result, result.getResult());
    	}
    	catch(GlamException ex) {
    		ex.printStackTrace();
    		return ResultUtils.notAcceptableResponse(result, ex);	
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return ResultUtils.generalErrorResponse(result, ex);  		
    	}    	
    }

}
