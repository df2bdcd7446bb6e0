/*
 * Exposes a JAX-RS resource for static-lock event logs with three endpoints: a notification
 * lookup, a paged and filtered listing, and an endpoint that records one event reported by a
 * daemon. The listing builds six Hibernate criteria through the injected event-log DAO, counts and
 * fetches the matching access point logs, and flattens each one with its lock, site point, key,
 * keyholder, location and transaction into API objects. Recording finds the key by serial and the
 * lock by serial or RF tag, works out who held the key at the logged time, and stores the log. It
 * then passes the stored log to the message service, cash management logging and SRM stakeholder
 * action logs. Every other DAO is created per request on the session factory of the injected DAO.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Notification;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.TransactionInfo;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.glam.converter.ConverterSrmLog;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoHistorySystemUser;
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
import com.elranix.glam.mobile.api.RoutePoint;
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
import com.elranix.sog.srm.SrmActionLogEvent;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;

@Component
@Path("/elstaticlock")
public class GlamELStaticLockService {
    private static final Logger logger = LogManager.getLogger(GlamELStaticLockService.class);
    
    /**
     * Serves filter building, counting, listing, notification lookup and insertion itself, and
     * lends its session factory to every DAO this class creates per call.
     */
    @InjectParam
    EventLogStaticLockDao daoELStaticLock;
    /**
     * Cash management logging after an insert runs only when this is non-null and true.
     */
    @InjectParam("logCashManagementLogs")
    Boolean logCashManagementLogs;
    /**
     * May be null; in that case a stored event is not published anywhere.
     */
    @InjectParam("messageService")
    IMessageService messageService;
    
    /**
     * Notification id checked in all() to label lock-less open and close attempts, and assigned in
     * addELStaticLock() when a comms init error falls under a maintenance schedule.
     */
    public static final byte EVENT_KEY_OPEN_ATTEMPT = 9;
    public static final byte EVENT_KEY_CLOSE_ATTEMPT = 10;
    public static final byte EVENT_KEY_LATCH_MISMATCH = 18;
    /**
     * When an incoming event carries this notification id, it may be relabelled as
     * EVENT_KEY_OPEN_ATTEMPT before the notification is looked up.
     */
    public static final int LOCK_COMMS_INIT_ERROR = 25;
    public static final int UNSAFE_SITE_DETECTED = 39;
    public static final int UNSAFE_SITE_CLEARED = 40;
    public static final int KEYHOLDER_AT_SITE = 60;
    public static final int ANOTHER_KEYHOLDER_AT_SITE = 61;
    
    /**
     * Returns id and description pairs for the stored notifications, always with an OK status. A
     * null list from the DAO gives an empty result list rather than an error.
     */
    @GET
    @Path("/notifications/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<Notification>> events() {
        Result<List<Notification>> result = new Result<>();
        
        List<Notification> success = new ArrayList<>();
        
        result.setResult(success);
        List<GlamNotification> notifications = daoELStaticLock.getNotifications();
        
        if (notifications != null) {
            for (GlamNotification notification : notifications) {
                // Notifications with an id of 58 or higher are left out of this list, so for
                // example ids 57 and 12 are returned while 58 and 60 are not.
                if (notification.getNotificationId() >= 58) continue;
                Notification notify = new Notification();
                notify.setNotificationId(notification.getNotificationId());
                notify.setName(notification.getNotificationDesc());                
                success.add(notify);
            }
        }
        
        ResultUtils.ok(result);
        
        return result;
    }
    
    /**
     * Pages through access point event logs with optional filters and returns a PaginationList
     * that holds the page and the total count of matching rows. Each log is copied field by field
     * into an EventLogStaticLock. Tags are copied only when tagAp or tagOh is set. Missing related
     * rows are replaced by placeholder text or history lookups instead of failing.
     */
    @RolesAllowed({"GLAM_ADMIN","GLAM_NOC","GLAM_CASH_MANAGEMENT", "GLAM_DAEMON", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<EventLogStaticLock>> all(
            @DefaultValue("25") @QueryParam("limit") int limit
            , @DefaultValue("0") @QueryParam("offset") int offset
            , @DefaultValue("keyLogTime") @QueryParam("orderon") String orderOn
            , @DefaultValue("DESC") @QueryParam("orderby") String orderBy
            , @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren
            , @DefaultValue("") @QueryParam("start") String start
            , @DefaultValue("") @QueryParam("end") String end
            , @DefaultValue("") @QueryParam("keyBoxNo") String keyBoxNo
            , @DefaultValue("") @QueryParam("objHolderFullName") String objHolderFullName
            , @DefaultValue("") @QueryParam("firstName") String firstName
            , @DefaultValue("") @QueryParam("lastName") String lastName
            , @DefaultValue("") @QueryParam("lockDescription") String lockDescription
            , @DefaultValue("") @QueryParam("usrId") String usrId
            , @DefaultValue("") @QueryParam("accessObjId") String accessObjId
            , @DefaultValue("") @QueryParam("accessPointId") String accessPointId
            , @DefaultValue("") @QueryParam("eventId") String eventId
            , @DefaultValue("false") @QueryParam("tagAp") boolean tagAp
            , @DefaultValue("false") @QueryParam("tagOh") boolean tagOh
            , @DefaultValue("") @QueryParam("pointDescription") String pointDescription
            , @DefaultValue("") @QueryParam("pointId") String pointId
    ) {
        Result<PaginationList<EventLogStaticLock>> result = new Result<>();
        
        PaginationList<EventLogStaticLock> keyResult = new PaginationList<>();
        // Offset and limit are echoed back unchanged so the caller can work out the next page, for
        // example offset 25 with limit 25 for the second page.
        keyResult.setQueryOffset(offset);
        keyResult.setQueryRowCount(limit);
        
        // The same six criteria go to both getCount and getList, so the total row count describes
        // exactly the rows that are being paged through.
        Criterion filter = daoELStaticLock.buildFilter(start, end, lockDescription, usrId, accessPointId, accessObjId);
        Criterion accessPointFilter = daoELStaticLock.buildAccessPointFilter(lockDescription);
        Criterion accessObjFilter = daoELStaticLock.buildAccessObjFilter(keyBoxNo);
        Criterion eventIdFilter =  daoELStaticLock.buildEventTypeFilter(eventId);
        Criterion objHolderFilter =  daoELStaticLock.buildKeyholderFilter(firstName, lastName);
        Criterion filterSite = daoELStaticLock.buildSiteFilter(pointId, pointDescription);
        int cnt = daoELStaticLock.getCount(filter, accessPointFilter, accessObjFilter, eventIdFilter, objHolderFilter, filterSite);
        
        keyResult.setTotRowCount(cnt);
        
        List<GlamAccessPointLog> logs = daoELStaticLock.getList(
                limit, offset, orderOn, orderBy, filter, accessPointFilter, accessObjFilter, eventIdFilter, objHolderFilter, filterSite, tagAp, tagOh
        );
        
        // One converter is reused for every access point and keyholder tag in the page.
        ConverterTag conv = new ConverterTag();
        DaoGlamSite sd = new DaoGlamSite(daoELStaticLock.getSessionFactory());
        if (logs != null) {
            for (GlamAccessPointLog evtLog : logs) {
                EventLogStaticLock log = new EventLogStaticLock();
                
                Lock lock = null;
                // A log that has an access point id but no loaded access point gets no lock fields
                // at all. Only logs with no access point id reach the Unknown lock branch.
                if (evtLog.getAccessPointId() != null) {
                    GlamAccessPoint glamLock = evtLog.getGlamAccessPoint();
                    if (glamLock != null) {
                        log.setLockId(glamLock.getAccessPointId());
                        // Falls back to the RF id when the description is null or empty. For
                        // example, a lock with an empty description and RF id 12345 is shown as
                        // "12345".
                        String lockDesc = GeneralUtils.isNullOrEmpty(glamLock.getAccessPointDescription()) ? Long.toString(glamLock.getAccessPointRfId()) : glamLock.getAccessPointDescription();
                        log.setLockDesc(lockDesc);
                        // A null deleted flag counts as not deleted.
                        log.setIsApDeleted(glamLock.getIsDeleted() == null ? false : glamLock.getIsDeleted());
                        if (tagAp) {
                            if (evtLog.getGlamAccessPoint().getGlamTagCollection() != null) {
                                for (GlamTag glamTag : evtLog.getGlamAccessPoint().getGlamTagCollection()) {
                                    log.getApTags().add((com.elranix.glam.api.Tag) conv.toAPIInstance(glamTag));
                                }
                            }
                        }
                        
                        log.setAtmName(glamLock.getAtmName());
                        log.setAtmSerial(glamLock.getAtmSerial());
                    }
                } else if( evtLog.getLogNotificationId() != null && (
                        evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_OPEN_ATTEMPT || evtLog.getLogNotificationId().getNotificationId() == EVENT_KEY_CLOSE_ATTEMPT) ) {
                    
                    // Only open and close attempts without an access point get this label. Other
                    // lock-less events keep whatever lock description the new object starts with.
                    log.setLockDesc("Unknown lock");
                }
                
                // The raw RF id is copied even when no lock matched, which lets clients see which
                // tag an unknown lock reported.
                log.setLockRfId(evtLog.getLockRfId());
                
                // Uses the site point stored on the log, so the site shown is the one recorded
                // when the event was logged.
                if (evtLog.getGlamPoint() != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Point/Site registered for the event at that point in time.");
                        logger.debug(evtLog.getGlamPoint().getPointDesc());
                    }
                    
                    log.setPointId(evtLog.getGlamPoint().getPointId());
                    RoutePoint rp = new RoutePoint();
                    rp.setPointDescription(evtLog.getGlamPoint().getPointDesc());
                    log.setPoint(rp);
                }
                
                Key key = null;
                // Both the key id and the loaded key must be present for the box number and key id
                // to be filled.
                if (evtLog.getAccessObjectId() != null) {
                    GlamAccessObjectKey glamKey = evtLog.getGlamAccessObjectKey();
                    if (glamKey != null) {
                        log.setKeyBoxNo(glamKey.getKeyBoxNo());
                        log.setKeyId(glamKey.getAccessObjectId());
                    }
                }
                
                // A log without a notification is reported with event type -1 and the message
                // "Unknown event".
                log.setEvtType(evtLog.getLogNotificationId() == null ? -1 : evtLog.getLogNotificationId().getNotificationId());
                log.setEvtMessage(evtLog.getLogNotificationId() == null || evtLog.getLogNotificationId().getNotificationDesc() == null ? "Unknown event" : evtLog.getLogNotificationId().getNotificationDesc());
                                
                if (evtLog.getKeyholderId() != null) {
                    GlamObjholder objHolder = evtLog.getGlamObjHolder();
                    
                    if (objHolder != null) {
                        // Shown as last name after first name with a comma. For example, first
                        // name Ann and last name Lee give "Ann, Lee".
                        String fullName = objHolder.getUsrFirstname() + ", " + objHolder.getUsrLastname();
                        log.setKeyholderFullName(fullName);
                        log.setKeyholderId(objHolder.getUsrId());
                        // A null active flag is treated as active.
                        log.setIsActive(objHolder.getObjholderActive() == null ? true : objHolder.getObjholderActive());
                        
                        if (tagOh) {
                            if (evtLog.getGlamObjHolder().getGlamTagCollection() != null) {
                                for (GlamTag glamTag : evtLog.getGlamObjHolder().getGlamTagCollection()) {
                                    log.getObjHolderTags().add((com.elranix.glam.api.Tag) conv.toAPIInstance(glamTag));
                                }
                            }
                        }
                        
                        // A null owner flag is treated as false.
                        if (objHolder.getObjholderIsOwner() != null && objHolder.getObjholderIsOwner()) {
                            log.setOhIsOwner(true);
                        } else {
                            log.setOhIsOwner(false);
                        }
                    } else {
                        // The keyholder id no longer resolves to a live keyholder. The keyholder
                        // history is tried first and the system user history second. A match is
                        // shown with a [DELETED] suffix, and if both miss the name becomes Unknown
                        // Keyholder.
                        DaoHistoryObjholder daoHistoryObjholder = new DaoHistoryObjholder(daoELStaticLock.getSessionFactory()); 
                        UserMinimal keyholderHistory = daoHistoryObjholder.findUser(evtLog.getKeyholderId());
                        if (keyholderHistory == null) {
                            DaoHistorySystemUser daoHistorySystemUser = new DaoHistorySystemUser(daoELStaticLock.getSessionFactory());
                            keyholderHistory = daoHistorySystemUser.findUser(evtLog.getKeyholderId());
                        }
                        if (keyholderHistory != null) {
                            String fullName = String.format("%s, %s [DELETED]", keyholderHistory.getFirstName(), keyholderHistory.getLastName());
                            log.setKeyholderFullName(fullName);
                            log.setKeyholderId(keyholderHistory.getUserId());
                            log.setIsActive(true);
                        } else {
                            log.setKeyholderFullName("Unknown Keyholder");
                            log.setKeyholderId(null);
                            log.setIsActive(true);
                        }
                        
                    }
                    
                } else {
                    // Event types 313 and 341 keep whatever keyholder name the object already has
                    // instead of the Unknown Keyholder label; all other events without a keyholder
                    // get the label.
                    if (log.getEvtType() != 313 && log.getEvtType() != 341) {
                        log.setKeyholderFullName("Unknown Keyholder");
                    }
                    log.setKeyholderId(null);
                    log.setIsActive(true);
                }
                
                // The stored point's X is read as longitude and its Y as latitude, which matches
                // the order in which addELStaticLock builds the Coordinate.
                log.setEvtTime(evtLog.getKeyLogTime());
                Point p = evtLog.getApLogLocation();
                if (p != null) {
                    log.setEvtLongitude(p.getX());
                    log.setEvtLatitude(p.getY());
                }
                
                // Transaction details are attached only when the log is linked to a site
                // transaction.
                if (evtLog.getSiteTransaction() != null) {
                    TransactionInfo transInfo = new TransactionInfo();
                    transInfo.setId(evtLog.getSiteTransaction().getSiteTransactionId());
                    transInfo.setStart(evtLog.getSiteTransaction().getTransactionDateStart());
                    transInfo.setEnd(evtLog.getSiteTransaction().getTransactionDateEnd());
                    transInfo.setJobcard(evtLog.getSiteTransaction().getTransactionJobCard());
                    log.setTransaction(transInfo);
                }
                keyResult.getList().add(log);
            }
            
        }
        
        // An OK status is set even when the DAO returns no logs, and the page is then empty.
        result.setResult(keyResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        
        return result;
    }
    
    /**
     * Records one daemon-reported lock event and echoes the request back in the result, with the
     * new log id on success. The steps run in order: validate, find the key, find the lock,
     * resolve the keyholder and site, possibly relabel the notification, and store. After the
     * insert, messaging, cash management and SRM logging run inside the same try as the insert.
     * Their Hibernate failures are therefore reported as errors even though the log row was
     * already added.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> addELStaticLock(DEventLogStaticLock evtLog) throws IOException {
        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<>();
        result.setResult(evtLog);        
        
        if (evtLog != null) {
            // Validation errors are copied into a ServiceErrorList. Any error at all skips every
            // lookup and insert and returns a bad request that carries the list.
            ValidationErrorList validationErrors = new ValidateDaemonELStaticLock().validate(evtLog);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                GlamAccessObjectKey glamKey = null;

                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoELStaticLock.getSessionFactory());
                // A serial that matches several keys does not fail the call. It triggers a second
                // lookup that takes the first match.
                boolean duplicate = false;
                try {
                    glamKey = daoKey.findKeyBySerial(evtLog.getKeySerialNo());
                } catch (NonUniqueResultException ex) {
                    duplicate = true;
                } catch (HibernateException ex) {
                    logger.error("getKeyBySerial - Could not perform search query. " + ex);
                    result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                    result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
                }
                if (duplicate) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Duplicate key serial detected, retrieving first instance.");
                    }
                    try {
                        // Runs only when the unique lookup found several keys with this serial.
                        glamKey = daoKey.findKeyBySerialFirst(evtLog.getKeySerialNo());
                    } catch (HibernateException exx) {
                        logger.error("getKeyBySerial - Could not perform search query. " + exx);
                        ResultUtils.internal_error(result);
                        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                        result.setServiceResultCode("SFC_ERR_NULL_INSTANCE");
                    }
                }

                GlamAccessPoint glamFixedLock = null;
                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoELStaticLock.getSessionFactory());

                // The lock is looked up by serial number or by RF tag, depending on the requested
                // log action; any other action uses the RF tag.
                if (evtLog.getLogaction() == DEventLogStaticLock.eLogAction.USE_LOCK_SERIAL) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Rather use the lock serial to try and find it...");
                    }
                    glamFixedLock = daoLock.findLockBySerial(evtLog.getLockSerialNo());
                } else {
                    glamFixedLock = daoLock.findLockByRfTag(evtLog.getLockRfId());
                }

                GlamAccessPointLog glamLog = new GlamAccessPointLog();
                glamLog.setKeyLogTime(evtLog.getLoggedTime());

                // A keyholder id supplied in the request takes precedence. Derivation below
                // happens only when the request leaves it empty and a key was found.
                String keyholderId = evtLog.getKeyholderId();

                if (glamKey != null) {
                    glamLog.setAccessObjectId(glamKey.getAccessObjectId());

                    if (StringUtils.isEmpty(keyholderId)) {
                        // The assignment time is converted from milliseconds to seconds so it can
                        // be compared with the logged time. For example, assignedOn at 5,000,000
                        // ms gives 5,000: an event logged at 5,000 goes to the current user, while
                        // one logged at 4,999 triggers the history lookup.
                        int assignedOn = glamKey.getAssignedOn() == null ? 0 : (int) (glamKey.getAssignedOn().getTime() / 1000);
                        if (glamKey.getAssignedOn() != null && evtLog.getLoggedTime() >= assignedOn ) {
                            keyholderId = glamKey.getUserId();
                        } else {
                            // Events from before the current assignment, or keys with no
                            // assignment time, are matched against the key's assignment history at
                            // the logged time. If the history finds no user, the key's current
                            // user is used.
                            DaoHistoryAccessObject daoKeyHistory = new DaoHistoryAccessObject(daoELStaticLock.getSessionFactory());
                            String historyUserId = daoKeyHistory.getAssignedUser(evtLog.getKeySerialNo(), evtLog.getLoggedTime());
                            keyholderId = StringUtils.isEmpty(historyUserId) ? glamKey.getUserId() : historyUserId;
                        }
                    }

                }
                // Set even when no key was found, in which case the request's own value (possibly
                // empty) is stored.
                glamLog.setKeyholderId(keyholderId);

                // Site, point and transaction linking happen only when a lock was found, so an
                // event from an unknown lock is stored without a point or transaction.
                if (glamFixedLock != null) {
                    glamLog.setAccessPointId(glamFixedLock.getAccessPointId());

                    DaoGlamSite daoSite = new DaoGlamSite(daoELStaticLock.getSessionFactory());
                    GlamSiteApAsset siteApAsset = daoSite.findSiteForLock(glamFixedLock);
                    if (siteApAsset != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This lock belonged to a site: " + siteApAsset.getGlamSite().getSiteAbbreviation());
                        }
                        // The site's point id is stored on the log. all() later reads it back as
                        // the event's point.
                        glamLog.setPointId(siteApAsset.getGlamSiteApAssetPK().getSitePointId());
                     }

                    DaoUserScheduleLog daoUserLog = new DaoUserScheduleLog(daoELStaticLock.getSessionFactory());
                    // Runs after the access point and point ids are set on glamLog, so the
                    // schedule handling sees those ids. A non-empty returned id links the event to
                    // that transaction.
                    String transactionId = daoUserLog.handleEventLog(glamLog);
                    if (GeneralUtils.isNotNullOrEmpty(transactionId)) {
                        logger.warn("Setting transaction id for this event to " + transactionId);
                        glamLog.setTransactionId(transactionId);
                    }
                }

                glamLog.setAccessObjectSerialNo(evtLog.getKeySerialNo());

                // The coordinate takes longitude as X and latitude as Y. all() reads the point
                // back in the same order.
                Coordinate coor = new Coordinate(evtLog.getLongitude(), evtLog.getLatitude());
                glamLog.setApLogLocation(new GeometryFactory().createPoint(coor));
                glamLog.setLockRfId(evtLog.getLockRfId());

                NotificationDao daoNotify = new NotificationDao();
                daoNotify.setSessionFactory(daoELStaticLock.getSessionFactory());

                // A comms init error on a key whose current user had a maintenance schedule at the
                // logged time is relabelled as an open attempt. This happens before the
                // notification lookup, so the stored log and every later step use the new id. The
                // check uses the key's current user, not the keyholder resolved above.
                if (evtLog.getNotificationId() == LOCK_COMMS_INIT_ERROR) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Check if keyholder was not scheduled for latch replacement.");
                    }
                    if (glamKey != null) {
                        TransactionDao daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoELStaticLock.getSessionFactory());
                        boolean hadMaintenance = daoTrans.hadMaintenanceSchedule(glamKey.getUserId(), evtLog.getLoggedTime());
                        if (hadMaintenance) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Changing this to unauthorized access.");
                            }
                            evtLog.setNotificationId(EVENT_KEY_OPEN_ATTEMPT);
                        }
                    }
                }

                GlamNotification glamNotification = daoNotify.findNotificationById(evtLog.getNotificationId());

                // An unknown notification id stores nothing and returns a teapot status with a
                // null result, so the caller does not get its request back.
                if (glamNotification == null) {
                    logger.warn("Unknown notification...skipping this event.");
                    result.setResultCode(StatusCode.IM_A_TEAPOT.getStatusCode());
                    result.setResultMessage(StatusCode.IM_A_TEAPOT.getStatusMsg());
                    result.setServiceResultCode("SFC_ERR_UNK_EVENT");

                    result.setResult(null);
                } else {
                    glamLog.setLogNotificationId(glamNotification);
                    try {
                        // The DAO returns the new log's id, which is written back into the echoed
                        // request.
                        String id = daoELStaticLock.add(glamLog);
                        result.setResultCode(StatusCode.ACCEPTED.getStatusCode());
                        result.setResultMessage(StatusCode.ACCEPTED.getStatusMsg());
                        evtLog.setLogId(id);

                        if (messageService != null) {
                            // The related key, lock and keyholder are attached only after the
                            // insert, so the published message carries them. A null lock or key is
                            // attached as null.
                            glamLog.setGlamAccessObjectKey(glamKey);
                            glamLog.setGlamAccessPoint(glamFixedLock);
                            if (glamKey != null && glamKey.getObjHolder() != null) {
                                glamLog.setGlamObjHolder(glamKey.getObjHolder());
                            }
                            messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                        }

                        // Cash management logging needs the flag to be enabled, a known lock, and
                        // notification id 2, 3 or 4, checked after any relabelling above.
                        if (logCashManagementLogs != null && logCashManagementLogs && glamFixedLock != null) {
                            if (evtLog.getNotificationId() == 2 || evtLog.getNotificationId() == 3
                                    || evtLog.getNotificationId() == 4) {

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Log cash management logs...");
                                }

                                DaoSiteCashManagement daoCashMan = new DaoSiteCashManagement(daoELStaticLock.getSessionFactory());
                                daoCashMan.logCashManagement(glamFixedLock, glamKey, evtLog);
                            }
                        }

                        // SRM logging depends on how the lock is shared. A lock shared to others
                        // gets one action log per stakeholder it is shared with, and a lock shared
                        // by another party gets one per owner record. Other share states add
                        // nothing.
                        if (glamFixedLock != null) {
                            if (glamFixedLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                daoShared.setSessionFactory(daoELStaticLock.getSessionFactory());
                                ConverterSrmLog conv = new ConverterSrmLog();

                                List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(glamFixedLock.getAccessPointId());
                                if (sharedWith != null && !sharedWith.isEmpty()) {
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                    for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                        SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                        // The log is converted again for each stakeholder, so each
                                        // action log gets its own converted copy.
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

                                List<GlamSrmStakeholderAccessPoint> sharedWith = daoShared.findLockOwner(glamFixedLock.getAccessPointId());
                                if (sharedWith != null && !sharedWith.isEmpty()) {
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoELStaticLock.getSessionFactory());

                                    for (GlamSrmStakeholderAccessPoint shared : sharedWith) {
                                        SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                        // This is the same conversion as in the shared-to branch,
                                        // but the stakeholders come from the lock owner records.
                                        logEvent.setLog(conv.toSrm(glamLog));
                                        GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();
                                        GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);
                                        daoActionLog.add(log);
                                    }
                                }
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock not used by SRM.");
                                }
                            }
                        }
                    } catch (ConstraintViolationException ex) {
                        // This catch must stay ahead of the HibernateException catch, because
                        // Hibernate's ConstraintViolationException is a subclass of
                        // HibernateException and would otherwise be caught there. A repeated event
                        // is reported as a duplicate rather than an internal error.
                        logger.warn("Duplicate log entry received");
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not add log entry. " + ex);
                        result.setResultCode(StatusCode.INTERNAL_SERVER_ERROR.getStatusCode());
                        result.setResultMessage(StatusCode.INTERNAL_SERVER_ERROR.getStatusMsg());
                    }
                }
            } else {
                // Reached whenever validation produced any error; the errors are returned with the
                // bad request.
                logger.error("Notification id or key serial is not present.");
                ResultUtils.bad_request(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            // A missing request body gives a bad request with no error list and a null echoed
            // result.
            ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
}
