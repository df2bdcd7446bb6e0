/*
 * REST resource under /elstaticlock that reports notification types and static-lock event logs and
 * records new lock events sent by a daemon. The GET handlers read through the injected event-log
 * DAO and turn each database row into an API object. The two POST handlers validate the posted
 * event, resolve its key, lock and keyholder, map its notification (25 may become 9), store the
 * row, and then publish it and fan it out to SRM stakeholder logs. Every other DAO is built per
 * request and shares the session factory of daoELStaticLock, so that field must be injected before
 * any handler runs.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Notification;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.ConverterSrmLog;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.NotificationDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderAccessPointDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.glam.validater.ValidateDaemonELStaticLock;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.sog.logic.dao.DaoSiteCashManagement;
import com.elranix.sog.logic.dao.DaoUserScheduleLog;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.sog.srm.SrmActionLogEvent;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS resource; Jersey fills the InjectParam fields, so the no-arg
 * constructor leaves them null until injection has run.
 */
@Component
@Path("/elstaticlock")
public class GlamELStaticLockService {

    /**
     * Shared log4j logger; the debug messages are built only after an isDebugEnabled check, apart
     * from the asset message in all().
     */
    private static final Logger logger = Logger.getLogger(GlamELStaticLockService.class);

    /**
     * Injected by type; besides its own queries it supplies the session factory for each DAO that
     * the POST handlers create.
     */
    @InjectParam
    EventLogStaticLockDao daoELStaticLock;

    /**
     * Optional: each handler checks it for null, so without a bean named messageService events are
     * stored but not published.
     */
    @InjectParam("messageService")
    IMessageService messageService;

    /**
     * Boxed Boolean that may be null; addSecureLockLog writes cash management logs only when it is
     * non-null and true.
     */
    @InjectParam("logCashManagementLogs")
    Boolean logCashManagementLogs;

    /**
     * Passed to the DAO at the start of each all() call, before the count and list queries that it
     * may affect.
     */
    @InjectParam("useLockHistory")
    Boolean useLockHistory;

    /*Notification IDs*/
    public static final byte EVENT_KEY_OPEN_ATTEMPT = 9;
    /**
     * Open (9) and close (10) attempts are the events that all() labels "Unknown lock" when no
     * access point id was stored; 9 is also the id that event 25 is changed to.
     */
    public static final byte EVENT_KEY_CLOSE_ATTEMPT = 10;
    public static final byte EVENT_KEY_LATCH_MISMATCH = 18;
    /**
     * Compared with the posted notification id in both POST handlers, where it sets off the
     * maintenance-schedule check.
     */
    public static final int LOCK_COMMS_INIT_ERROR = 25;

    public GlamELStaticLockService() {
    }
    
    /**
     * List notifications
     * @return notifications with an id below 58
     */
    @GET
    @Path("/notifications/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<Notification>> events() {

        // The empty list is attached before filling, so a null DAO result still returns an OK
        // result with an empty list rather than a null payload.
        Result<List<Notification>> result = new Result<>();
        List<Notification> success = new ArrayList<>();
        result.setResult(success);
        List<GlamNotification> notifications = daoELStaticLock.getNotifications();

        if (notifications != null) { //Convert!

            for (GlamNotification notification : notifications) {
                // Ids 0 to 57 are listed, so 57 is kept and 58 or above is dropped.
                if (notification.getNotificationId() >= 58) {
                    continue; //Don't add these
                }

                // Only the id and description are copied, and the description is exposed as the
                // name.
                Notification notify = new Notification();
                notify.setNotificationId(notification.getNotificationId());
                notify.setName(notification.getNotificationDesc());
                success.add(notify);
            }

        }

        // Sets the OK status code and message; all() sets the same two values by hand.
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Lists static lock event logs as per filter
     *
     * @param limit limit results returned
     * @param offset for pagination
     * @param orderOn field to order on
     * @param orderBy sort
     * @param returnChildren not used
     *
     * @param start limit logs over this time period
     * @param end limit logs over this time period
     * @param keyBoxNo filter by specific key
     * @param objHolderFullName not used
     * @param firstName filter by keyholder first name
     * @param lastName filter by keyholder last name
     * @param lockDescription filter by keyword
     * @param usrId filter by keyholder
     * @param accessObjId filter by key
     * @param accessPointId filter by access point
     * @param eventId filter by an event
     * @param tagAp return access point tags
     * @param tagOh return objectholder tags
     * @param tagAo return access object tags
     * @param includeAsset used to disable including the asset (if not required)
     * @param assetName filter by asset
     * @return list of logs
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<EventLogStaticLock>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("keyLogTime") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("") @QueryParam("start") String start,
            @DefaultValue("") @QueryParam("end") String end,
            @DefaultValue("") @QueryParam("keyBoxNo") String keyBoxNo,
            @DefaultValue("") @QueryParam("objHolderFullName") String objHolderFullName,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("lockDescription") String lockDescription,
            @DefaultValue("") @QueryParam("usrId") String usrId,
            @DefaultValue("") @QueryParam("accessObjId") String accessObjId,
            @DefaultValue("") @QueryParam("accessPointId") String accessPointId,
            @DefaultValue("") @QueryParam("eventId") String eventId,
            @DefaultValue("false") @QueryParam("tagAp") boolean tagAp,
            @DefaultValue("false") @QueryParam("tagOh") boolean tagOh,
            @DefaultValue("false") @QueryParam("tagAo") boolean tagAo,
            @DefaultValue("true") @QueryParam("includeAsset") boolean includeAsset,
            @DefaultValue("") @QueryParam("assetName") String assetName
    ) {

        // Builds one page of the log list; the total row count comes from a separate count query
        // with the same filters, so clients can page with offset and limit.
        Result<PaginationList<EventLogStaticLock>> result = new Result<PaginationList<EventLogStaticLock>>();
        PaginationList<EventLogStaticLock> logResult = new PaginationList<EventLogStaticLock>();

        // The page echoes the requested window, e.g. limit 25 and offset 50 asks for rows 51 to 75
        // of the total.
        logResult.setQueryOffset(offset);
        logResult.setQueryRowCount(limit);

        // Each filter is built from its own query parameters; with the defaults most are empty
        // strings, and the DAO decides what an empty value means.
        Criterion filter = daoELStaticLock.buildFilter(start, end, lockDescription, usrId, accessPointId, accessObjId);
        Criterion accessPointFilter = daoELStaticLock.buildAccessPointFilter(lockDescription);
        Criterion accessObjFilter = daoELStaticLock.buildAccessObjFilter(keyBoxNo);
        Criterion eventIdFilter = daoELStaticLock.buildEventTypeFilter(eventId);
        Criterion objHolderFilter = daoELStaticLock.buildKeyholderFilter(firstName, lastName);
        Criterion assetFilter = daoELStaticLock.buildAssetFilter(assetName);
        // Must come before getCount and getList, which both run on this DAO instance and may read
        // this setting.
        daoELStaticLock.setUseLockHistory(useLockHistory);
        // Same six criteria as the list query below, so the total matches the rows that paging
        // walks through.
        int cnt = daoELStaticLock.getCount(filter, accessPointFilter, accessObjFilter, eventIdFilter, objHolderFilter, assetFilter);
        logResult.setTotRowCount(cnt);

        // The three tag flags are passed to the query as well as checked in the loop below, which
        // only reads the tag collections when a flag is set.
        List<GlamAccessPointLog> logs = daoELStaticLock.getList(limit, offset, orderOn, orderBy, filter, accessPointFilter, accessObjFilter, eventIdFilter, objHolderFilter, assetFilter, tagAp, tagOh, tagAo);

        // One tag converter is shared by the whole loop for access point, key and keyholder tags.
        ConverterTag conv = new ConverterTag();
        if (logs != null) {
            for (GlamAccessPointLog evtLog : logs) {
                EventLogStaticLock log = new EventLogStaticLock();

                Lock lock = null;
                // The lock fields are filled only when the row stores an access point id and the
                // related access point loads; otherwise the lock id stays unset.
                if (evtLog.getAccessPointId() != null) {
                    GlamAccessPoint glamLock = evtLog.getGlamAccessPoint();

                    if (glamLock != null) {
                        log.setLockId(glamLock.getAccessPointId());

                        // Description order: the row's alternate description first, then the
                        // access point description if it is not empty, then the RF id as text,
                        // e.g. an empty description and RF id 1234 give "1234".
                        if (evtLog.getAltApDescription() == null) {
                            if (glamLock.getAccessPointDescription() != null && !glamLock.getAccessPointDescription().isEmpty()) {
                                log.setLockDesc(glamLock.getAccessPointDescription());
                            } else {
                                log.setLockDesc(Long.toString(glamLock.getAccessPointRfId()));
                            }

                        } else {
                            log.setLockDesc(evtLog.getAltApDescription());
                        }

                        // A null deleted flag counts as not deleted.
                        log.setIsApDeleted(glamLock.getIsDeleted() == null ? false : glamLock.getIsDeleted());

                        if (tagAp && evtLog.getGlamAccessPoint().getGlamTagCollection() != null) {
                            for (GlamTag glamTag : evtLog.getGlamAccessPoint().getGlamTagCollection()) {
                                log.getApTags().add(conv.toAPIInstance(glamTag));
                            }
                        }

                    }

                } else {
                    //Check if the notification id was open or close
                    if (evtLog.getLogNotificationId() != null && (evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_OPEN_ATTEMPT
                            || evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_CLOSE_ATTEMPT)) {
                        // A row with no access point id gets this label only for open (9) or close
                        // (10) attempts; other events keep no lock description.
                        log.setLockDesc("Unknown lock");
                    }
                }

                // The raw RF id is copied whether or not a lock record was found, so unmatched
                // locks can still be told apart.
                log.setLockRfId(evtLog.getLockRfId());

                Key key = null;
                // Key box number, key id and key tags are set only when the row has a key id and
                // the key entity loads.
                if (evtLog.getAccessObjectId() != null) {
                    GlamAccessObjectKey glamKey = evtLog.getGlamAccessObjectKey();

                    if (glamKey != null) {
                        log.setKeyBoxNo(glamKey.getKeyBoxNo());
                        log.setKeyId(glamKey.getAccessObjectId());

                        if (tagAo && glamKey.getGlamTagCollection() != null) {
                            for (GlamTag glamTag : glamKey.getGlamTagCollection()) {
                                log.getAoTags().add(conv.toAPIInstance(glamTag));
                            }
                        }
                    }
                }

                //Add keyholder information
                if (evtLog.getKeyholderId() != null) {
                    // Keyholder data comes from the entity linked to the row; if the row has an id
                    // but no entity loads, it is shown like a row with no keyholder.
                    GlamObjholder objHolder = evtLog.getGlamObjHolder();

                    if (objHolder != null) {
                        // Name is "first, last", e.g. "First, Last"; a null part is shown as the
                        // text "null" by string concatenation.
                        String fullName = objHolder.getUsrFirstname() + ", " + objHolder.getUsrLastname();
                        log.setKeyholderFullName(fullName);
                        log.setKeyholderId(objHolder.getUsrId());
                        // A null active flag counts as active, the same default as for unknown
                        // keyholders below.
                        log.setIsActive(objHolder.getObjholderActive() == null ? true : objHolder.getObjholderActive());

                        if (tagOh && evtLog.getGlamObjHolder().getGlamTagCollection() != null) {
                            for (GlamTag glamTag : evtLog.getGlamObjHolder().getGlamTagCollection()) {
                                log.getObjHolderTags().add(conv.toAPIInstance(glamTag));
                            }
                        }

                        // A null owner flag counts as not an owner.
                        if (objHolder.getObjholderIsOwner() != null && objHolder.getObjholderIsOwner()) {
                            log.setOhIsOwner(true);
                        } else {
                            log.setOhIsOwner(false);
                        }

                    } else {
                        // Unknown keyholder: fixed name, null id and active, the same as the
                        // branch for rows with no keyholder id.
                        log.setKeyholderFullName("Unknown Keyholder");
                        log.setKeyholderId(null);
                        log.setIsActive(true);
                    }
                } else {
                    log.setKeyholderFullName("Unknown Keyholder");
                    log.setKeyholderId(null);
                    log.setIsActive(true);
                }

                //Does this event have an asset, if so attach it
                if (includeAsset && evtLog.getAssetLog() != null) {
                    ConverterAsset convAsset = new ConverterAsset();
                    // Reads the asset name through getGlamAsset(), so this line and the conversion
                    // expect the asset log to hold an asset.
                    logger.debug("Event had asset associated with it " + evtLog.getAssetLog().getGlamAsset().getName());
                    log.setAsset(convAsset.toAPIInstance(evtLog.getAssetLog().getGlamAsset()));
                }

                // Event time is copied straight from the stored key log time.
                log.setEvtTime(evtLog.getKeyLogTime());

                //Get the location
                Point p = evtLog.getApLogLocation();
                // The point was stored with longitude as X and latitude as Y, so X goes back out
                // as longitude.
                if (p != null) {
                    log.setEvtLongitude(p.getX());
                    log.setEvtLatitude(p.getY());
                }

                // -1 marks a row with no notification; the message falls back to "Unknown event"
                // when either the notification or its description is missing.
                log.setEvtType(evtLog.getLogNotificationId() == null ? -1 : evtLog.getLogNotificationId().getNotificationId());
                log.setEvtMessage(evtLog.getLogNotificationId() == null || evtLog.getLogNotificationId().getNotificationDesc() == null ? "Unknown event" : evtLog.getLogNotificationId().getNotificationDesc());

                // Rows are added in the order the DAO returned them, so the orderOn and orderBy
                // sort is kept.
                logResult.getList().add(log);
            }
        }

        // The OK code and message are set even when the DAO returned no rows, giving an empty
        // page.
        result.setResult(logResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());

        return result;
    }

    /**
     * Stores one static-lock event posted as JSON and returns the same object with its new log id,
     * or a status that explains why nothing was stored. Order matters: key and lock are resolved
     * first, the keyholder is derived from the key and the log time, notification 25 may be
     * rewritten, and only a known notification leads to the save, the message publish and the SRM
     * logs.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> addELStaticLock(DEventLogStaticLock evtLog) throws IOException {

        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<DEventLogStaticLock, ServiceErrorList>();
        // The posted object is returned as the payload so the caller gets back the log id and any
        // rewritten notification id.
        result.setResult(evtLog);

        // A null body skips all work and returns a bad request with no error list.
        if (evtLog != null) {

            //Step 1: Validate event
            ValidationErrorList validationErrors = new ValidateDaemonELStaticLock().validate(evtLog);
            ServiceErrorList serviceErrorList = new ServiceErrorList();

            //Check for validation errors
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            //If no validation errors, continue
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                evtLog.getNotificationId();

                GlamAccessObjectKey glamKey = null;

                //Does the key exist in the system?
                KeyDao daoKey = new KeyDao();
                // Sharing the session factory puts this lookup in the same Hibernate setup as the
                // save below.
                daoKey.setSessionFactory(daoELStaticLock.getSessionFactory());

                // A non-empty key id wins; the serial is used only when the id is absent.
                if (GeneralUtils.isNotNullOrEmpty(evtLog.getKeyId())) {
                    glamKey = daoKey.findKeyById(evtLog.getKeyId());
                } else {
                    //Lookup by serial if keyId is not present
                    boolean duplicate = false;
                    try {
                        glamKey = daoKey.findKeyBySerial(evtLog.getKeySerialNo());
                    } catch (NonUniqueResultException ex) {
                        // More than one key with this serial: handled below by taking the first
                        // match instead of failing the event.
                        duplicate = true;
                    } catch (HibernateException ex) {
                        // On a query error the key stays null and the event is still processed; a
                        // later save sets the code to ACCEPTED, while the service result code set
                        // here remains.
                        logger.error("getKeyBySerial - Could not perform search query. " + ex);
                        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                        result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
                    } 

                    if (duplicate) {
                        //Fall back to the first matching key
                        if (logger.isInfoEnabled()) {
                            logger.info("Duplicate key serial detected, retrieving first instance.");
                        }
                        try {
                            // Takes the first key with a duplicate serial, so which key it is
                            // depends on the DAO's query order.
                            glamKey = daoKey.findKeyBySerialFirst(evtLog.getKeySerialNo());
                        } catch (HibernateException ex) {
                            logger.error("getKeyBySerial - Could not perform search query. " + ex);
                            ResultUtils.internal_error(result);
                            result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                            result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                            result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
                        }
                    }
                }

                //Step 2: Check if the lock exists, if not, just log the lock id in the history
                GlamAccessPoint glamFixedLock = null;

                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoELStaticLock.getSessionFactory());

                // Lookup order: lock id if present, else serial when the event asks for
                // USE_LOCK_SERIAL, else the RF tag; a lock not found leaves the access point id
                // empty but the RF id is still stored.
                if (GeneralUtils.isNotNullOrEmpty(evtLog.getLockId())) {
                    glamFixedLock = daoLock.findLockById(evtLog.getLockId());
                } else if (evtLog.getLogaction() == DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Rather use the lock serial to try and find it...");
                    }
                    glamFixedLock = daoLock.findLockBySerial(evtLog.getLockSerialNo());
                } else {
                    glamFixedLock = daoLock.findLockByRfTag(evtLog.getLockRfId());
                }

                // The new history row that is filled from the resolved key, lock and event fields
                // and then saved.
                GlamAccessPointLog glamLog = new GlamAccessPointLog();

                //Parse out the log values
                String keyholderId = null;

                if (glamKey != null) {
                    glamLog.setAccessObjectId(glamKey.getAccessObjectId());
                    if (StringUtils.isEmpty(keyholderId)) {
                        // Converts the assignment time from milliseconds to seconds so it can be
                        // compared with the logged time, e.g. 1,700,000,000,000 ms becomes
                        // 1,700,000,000; a missing date gives 0.
                        int assignedOn = glamKey.getAssignedOn() == null ? 0 : (int) (glamKey.getAssignedOn().getTime() / 1000);
                        // History is consulted when the key has no assignment date or the event is
                        // older than the current assignment, since the key may then have belonged
                        // to someone else.
                        if (glamKey.getAssignedOn() == null || evtLog.getLoggedTime() < assignedOn) {
                            // The log time is less than the key "assigned on" - so
                            // get the key assignment from history using the log time.
                            DaoHistoryAccessObject daoKeyHistory = new DaoHistoryAccessObject(daoELStaticLock.getSessionFactory());
                            // Finds who held the key with this serial at the logged time.
                            String historyUserId = daoKeyHistory.getAssignedUser(glamKey.getAccessObjSerialNo(), evtLog.getLoggedTime());
                            // If the history doesn't have a record for the log time return the userId
                            // from the access object (key) record - instead of null/empty.
                            keyholderId = StringUtils.isEmpty(historyUserId) ? glamKey.getUserId() : historyUserId;
                        } else {
                            keyholderId = glamKey.getUserId();
                        }
                    }
                }
                // Stays null when no key was resolved, which all() later shows as "Unknown
                // Keyholder".
                glamLog.setKeyholderId(keyholderId);

                if (glamFixedLock != null) {
                    glamLog.setAccessPointId(glamFixedLock.getAccessPointId());
                }

                // The posted serial is stored even when no key record matched it.
                glamLog.setAccessObjectSerialNo(evtLog.getKeySerialNo());

                //Convert the location
                Coordinate coor = new Coordinate(evtLog.getLongitude(), evtLog.getLatitude());
                // Longitude is X and latitude is Y, the order all() reads back.
                glamLog.setApLogLocation(new GeometryFactory().createPoint(coor));
                glamLog.setKeyLogTime(evtLog.getLoggedTime());
                glamLog.setLockRfId(evtLog.getLockRfId());

                // Created before the notification-25 check, but queried only after it, so a
                // rewrite to 9 is looked up.
                NotificationDao daoNotify = new NotificationDao();
                daoNotify.setSessionFactory(daoELStaticLock.getSessionFactory());

                //There is a special case for notification id 25
                if (evtLog.getNotificationId() == LOCK_COMMS_INIT_ERROR) {
                    //If the keyholder had a maintenance schedule at the log time, use notification 9

                    if (logger.isDebugEnabled()) {
                        logger.debug("Check if keyholder was not scheduled for latch replacement.");
                    }

                    if (glamKey != null) {
                        TransactionDao daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoELStaticLock.getSessionFactory());
                        // The check uses the key's current user and needs a resolved key; with no
                        // key the event stays as 25.
                        boolean hadMaintenance = daoTrans.hadMaintenanceSchedule(glamKey.getUserId(), evtLog.getLoggedTime());
                        if (hadMaintenance) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Changing this to unauthorized access.");
                            }
                            // Rewrites the posted object itself, so the response carries 9 and the
                            // lookup below loads notification 9.
                            evtLog.setNotificationId(EVENT_KEY_OPEN_ATTEMPT);
                        }

                    }
                }

                // The notification must exist; an unknown id stores nothing.
                GlamNotification glamNotification = daoNotify.findNotificationById(evtLog.getNotificationId());
                if (glamNotification == null) {
                    logger.warn("Unknown notification...skipping this event.");
                    // The payload is cleared so the caller can tell a skipped event from a stored
                    // one.
                    result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
                    result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_UNK_EVENT");
                    result.setResult(null);
                } else {
                    // The notification entity is attached as the row's event type before the save.
                    glamLog.setLogNotificationId(glamNotification);

                    try {
                        // The save runs first; the publish and SRM steps below run only if it
                        // succeeds, and an exception from them skips the rest.
                        String id = daoELStaticLock.add(glamLog);
                        result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
                        result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
                        // The new id goes back to the caller on the posted object.
                        evtLog.setLogId(id);

                        // The related entities are attached after the save so subscribers get key,
                        // lock and keyholder data; the keyholder comes from the key's current
                        // holder, not the history lookup.
                        if (messageService != null) {
                            glamLog.setGlamAccessObjectKey(glamKey);
                            glamLog.setGlamAccessPoint(glamFixedLock);
                            if (glamKey != null && glamKey.getObjHolder() != null) {
                                glamLog.setGlamObjHolder(glamKey.getObjHolder());
                            }
                            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                        }

                        /*
                         * Do SRM interface stuff.
                         */
                        if (glamFixedLock != null) {
                            // A lock shared to other stakeholders writes one SRM action log per
                            // share record; a lock shared by another owner writes one per owner
                            // record.
                            if (glamFixedLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {

                                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                daoShared.setSessionFactory(daoELStaticLock.getSessionFactory());
                                ConverterSrmLog conv = new ConverterSrmLog();

                                // A null or empty list writes no SRM logs.
                                List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(glamFixedLock.getAccessPointId());
                                if (sharedWith != null && !sharedWith.isEmpty()) {
                                    //Add an action log message for each stakeholder the lock is shared with
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                    // The log is converted again for each stakeholder so each
                                    // action log gets its own SRM log object.
                                    for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                        SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                        logEvent.setLog(conv.toSrm(glamLog));
                                        GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();
                                        GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);
                                        daoActionLog.add(log);
                                    }
                                }

                            } else if (glamFixedLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                SrmStakeholderAccessPointDao daoShared = new SrmStakeholderAccessPointDao();
                                daoShared.setSessionFactory(daoELStaticLock.getSessionFactory());
                                ConverterSrmLog conv = new ConverterSrmLog();

                                // Owner records are read for a lock that another stakeholder
                                // shared into this system.
                                List<GlamSrmStakeholderAccessPoint> sharedWith = daoShared.findLockOwner(glamFixedLock.getAccessPointId());
                                if (sharedWith != null && !sharedWith.isEmpty()) {
                                    //We now add an action log message with the original stakeholder
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                    for (GlamSrmStakeholderAccessPoint shared : sharedWith) {
                                        SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                        logEvent.setLog(conv.toSrm(glamLog));
                                        GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();
                                        GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);
                                        daoActionLog.add(log);
                                    }
                                }
                            } else {
                                // Any other share status, including null, writes no SRM logs.
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock not used by SRM.");
                                }
                            }
                        }
                    } catch (ConstraintViolationException ex) {
                        // This catch must come before HibernateException because
                        // ConstraintViolationException is a subclass of it; a repeated event is
                        // reported as a duplicate instead of a server error.
                        logger.warn("Duplicate log entry received");
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Other Hibernate failures give an internal server error while the posted
                        // object is still returned as the payload.
                        logger.error("Could not add log entry. " + ex);
                        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    }
                }
            } //Validation

            else {
                // Validation failed; the collected errors are returned so the caller sees which
                // fields were wrong.
                logger.error("Notification id or key serial is not present.");

                ResultUtils.bad_request(result);
                result.setServiceResult(serviceErrorList);

            }
        } else {
            // A null body gives a bad request with the payload null.
            ResultUtils.bad_request(result);
        }

        // Exactly one result is returned on every path; the status fields say whether the event
        // was stored.
        return result;
    }

    /**
     * Stores a secure-lock event; it differs from addELStaticLock in how it finds the key, lock
     * and keyholder (a hex reference to a user schedule, or ids in the request), in adding the
     * site point and transaction id, and in writing cash management logs.
     */
    @POST
    @Path("/secure-lock")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> addSecureLockLog(DEventLogStaticLock evtLog) throws IOException {
        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<>();
        // As in addELStaticLock, the posted object is the payload and gets the log id or rewritten
        // notification id.
        result.setResult(evtLog);        
        
        if (evtLog != null) {
            ValidationErrorList validationErrors = new ValidateDaemonELStaticLock().validate(evtLog);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                // Used both to resolve the reference id and later to get a transaction id for the
                // event.
                DaoUserScheduleLog daoUserLog = new DaoUserScheduleLog(daoELStaticLock.getSessionFactory());
                
                //Initially if reference id is set, find user schedule via reference id and deduce object holder, object, accesspoint                
                String keyholderId = null;
                String lockId = null;
                String keyId = null;                
                // A reference id takes over the keyholder, lock and key ids, and the ids in the
                // request are then ignored.
                if (GeneralUtils.isNotNullOrEmpty(evtLog.getReferenceId())) {
                    try {
                        // The reference is hex text, e.g. "1A" becomes 26 and "ff" becomes 255.
                        long refId = Long.parseLong(evtLog.getReferenceId(), 16);
                        GlamUserScheduleLog refSchedLog = daoUserLog.getByReference(refId);
                        // No schedule for the reference leaves all three ids null, and the lock is
                        // then looked up by serial or RF tag.
                        if (refSchedLog != null) {
                            keyholderId =  refSchedLog.getOhId();
                            lockId = refSchedLog.getApId();
                            keyId = refSchedLog.getAoId();
                        }
                        
                    }catch (NumberFormatException ex) {
                        // A reference that is not hex is logged and leaves the ids null, but
                        // processing goes on.
                        logger.error("Failed to parse " + evtLog.getReferenceId() + " to long");
                    }
                   
                } else {
                    // Without a reference the ids come straight from the request.
                    keyholderId = evtLog.getKeyholderId();
                    lockId = evtLog.getLockId();
                    keyId = evtLog.getKeyId();
                }
                
                GlamAccessObjectKey glamKey = null;
                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoELStaticLock.getSessionFactory());
                // The key is looked up by id only, with no serial fallback as in addELStaticLock.
                glamKey = daoKey.findKeyById(keyId);
                
                GlamAccessPoint glamFixedLock = null;
                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoELStaticLock.getSessionFactory());

                // The lock id is tried first; serial or RF tag are used only if that finds
                // nothing.
                glamFixedLock = daoLock.findLockById(lockId);

                if (glamFixedLock == null) {
                    if (evtLog.getLogaction() == DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Rather use the lock serial to try and find it...");
                        }
                        glamFixedLock = daoLock.findLockBySerial(evtLog.getLockSerialNo());
                    } else {
                        glamFixedLock = daoLock.findLockByRfTag(evtLog.getLockRfId());
                    }
                }

                GlamAccessPointLog glamLog = new GlamAccessPointLog();
                // Stored time and the later maintenance check both use the posted logged time.
                glamLog.setKeyLogTime(evtLog.getLoggedTime());

                // The key id is stored even if no key record matched it, unlike addELStaticLock,
                // which stores only a resolved key's id.
                glamLog.setAccessObjectId(keyId);                
                glamLog.setKeyholderId(keyholderId);

                // Site point and transaction id are added only for a resolved lock.
                if (glamFixedLock != null) {
                    glamLog.setAccessPointId(glamFixedLock.getAccessPointId());

                    DaoGlamSite daoSite = new DaoGlamSite(daoELStaticLock.getSessionFactory());
                    // If the lock belongs to a site, the row records that site's point id.
                    GlamSiteApAsset siteApAsset = daoSite.findSiteForLock(glamFixedLock);
                    if (siteApAsset != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This lock belonged to a site: " + siteApAsset.getGlamSite().getSiteAbbreviation());
                        }
                        // Point id is set before handleEventLog, so that call sees the key,
                        // keyholder, lock, point and time set so far.
                        glamLog.setPointId(siteApAsset.getGlamSiteApAssetPK().getSitePointId());
                     }

                    
                    // Gets a transaction id for this event from the user schedule logs; an empty
                    // result leaves the row without one.
                    String transactionId = daoUserLog.handleEventLog(glamLog);
                    if (GeneralUtils.isNotNullOrEmpty(transactionId)) {
                        logger.warn("Setting transaction id for this event to " + transactionId);
                        glamLog.setTransactionId(transactionId);
                    }
                }

                // Serial, location and RF id are copied as in addELStaticLock, with longitude as
                // X.
                glamLog.setAccessObjectSerialNo(evtLog.getKeySerialNo());

                Coordinate coor = new Coordinate(evtLog.getLongitude(), evtLog.getLatitude());
                glamLog.setApLogLocation(new GeometryFactory().createPoint(coor));
                glamLog.setLockRfId(evtLog.getLockRfId());

                NotificationDao daoNotify = new NotificationDao();
                daoNotify.setSessionFactory(daoELStaticLock.getSessionFactory());

                // Same rule as addELStaticLock, but the maintenance check uses the resolved
                // keyholder id instead of the key's current user, while still needing a resolved
                // key.
                if (evtLog.getNotificationId() == LOCK_COMMS_INIT_ERROR) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Check if keyholder was not scheduled for latch replacement.");
                    }
                    if (glamKey != null) {
                        TransactionDao daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoELStaticLock.getSessionFactory());
                        boolean hadMaintenance = daoTrans.hadMaintenanceSchedule(keyholderId, evtLog.getLoggedTime());
                        if (hadMaintenance) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Changing this to unauthorized access.");
                            }
                            // Rewrites the posted object, so the lookup below and the cash
                            // management check both see 9.
                            evtLog.setNotificationId(EVENT_KEY_OPEN_ATTEMPT);
                        }
                    }
                }

                // An unknown notification stores nothing and leaves the site and transaction data
                // unsaved.
                GlamNotification glamNotification = daoNotify.findNotificationById(evtLog.getNotificationId());

                if (glamNotification == null) {
                    logger.warn("Unknown notification...skipping this event.");
                    result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
                    result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_UNK_EVENT");

                    // The payload is cleared so the caller can tell a skipped event.
                    result.setResult(null);
                } else {
                    glamLog.setLogNotificationId(glamNotification);
                    try {
                        // The save comes first; publish, cash management and SRM steps follow only
                        // on success.
                        String id = daoELStaticLock.add(glamLog);
                        result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
                        result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
                        evtLog.setLogId(id);

                        // Entities are attached after the save for subscribers; the keyholder
                        // comes from the key record.
                        if (messageService != null) {
                            glamLog.setGlamAccessObjectKey(glamKey);
                            glamLog.setGlamAccessPoint(glamFixedLock);
                            if (glamKey != null && glamKey.getObjHolder() != null) {
                                glamLog.setGlamObjHolder(glamKey.getObjHolder());
                            }
                            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                        }

                        // Cash management logging needs the flag set to true and a resolved lock.
                        if (logCashManagementLogs != null && logCashManagementLogs && glamFixedLock != null) {
                            // Only unlocking, locking and late locking events are logged, tested
                            // against the id after any rewrite to 9.
                            if (evtLog.getNotificationId() == DaoSiteCashManagement.UNLOCKING || evtLog.getNotificationId() == DaoSiteCashManagement.LOCKING
                                    || evtLog.getNotificationId() == DaoSiteCashManagement.LATE_LOCKING) {

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Log cash management logs...");
                                }

                                // Uses the resolved lock and key plus the posted event; the key
                                // may be null here.
                                DaoSiteCashManagement daoCashMan = new DaoSiteCashManagement(daoELStaticLock.getSessionFactory());
                                daoCashMan.logCashManagement(glamFixedLock, glamKey, evtLog);
                            }
                        }

                        if (glamFixedLock != null) {
                            // The null check must come before the switch, because switching on a
                            // null enum throws a NullPointerException.
                            if (null == glamFixedLock.getAccessPointShareStatus()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock not used by SRM.");
                                }
                            } else {
                                // Same SRM rules as addELStaticLock: SHARED_TO writes one action
                                // log per share record, SHARED_BY one per owner record.
                                switch (glamFixedLock.getAccessPointShareStatus()) {
                                    case SHARED_TO:
                                        {
                                            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                            daoShared.setSessionFactory(daoELStaticLock.getSessionFactory());
                                            ConverterSrmLog conv = new ConverterSrmLog();

                                            // A null or empty list writes nothing for this lock.
                                            List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(glamFixedLock.getAccessPointId());
                                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                                daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                                for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                                    SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                                    logEvent.setLog(conv.toSrm(glamLog));
                                                    GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();
                                                    GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);
                                                    daoActionLog.add(log);
                                                }
                                            }
                                            // Each case ends with a break so SHARED_TO does not
                                            // fall through into SHARED_BY.
                                            break;
                                        }
                                    case SHARED_BY:
                                        {
                                            SrmStakeholderAccessPointDao daoShared = new SrmStakeholderAccessPointDao();
                                            daoShared.setSessionFactory(daoELStaticLock.getSessionFactory());
                                            ConverterSrmLog conv = new ConverterSrmLog();

                                            // Owner records for a lock that another stakeholder
                                            // shared into this system.
                                            List<GlamSrmStakeholderAccessPoint> sharedWith = daoShared.findLockOwner(glamFixedLock.getAccessPointId());
                                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                                daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                                for (GlamSrmStakeholderAccessPoint shared : sharedWith) {
                                                    SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                                    logEvent.setLog(conv.toSrm(glamLog));
                                                    GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();
                                                    GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);
                                                    daoActionLog.add(log);
                                                }
                                            }
                                            break;
                                        }
                                    // Any other share status writes no SRM logs.
                                    default:
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Lock not used by SRM.");
                                        }
                                        break;
                                }
                            }
                        }
                    } catch (ConstraintViolationException | NonUniqueResultException ex) {
                        // Both exceptions are subclasses of HibernateException, so they are caught
                        // first and reported as a duplicate entry rather than a server error.
                        logger.warn("Duplicate log entry received");
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Other Hibernate failures give an internal server error; the posted
                        // object stays as the payload.
                        logger.error("Could not add log entry. " + ex);
                        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    }
                }
            } else {
                logger.error("Notification id or key serial is not present.");
                // Validation failed; the error list is returned with the bad request.
                ResultUtils.bad_request(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            // A null body gives a bad request with the payload null.
            ResultUtils.bad_request(result);
        }
        
        // Exactly one result is returned on every path, whether or not the event was stored.
        return result;
    }
}
