/*
 * Serves the /schedule REST resource, which lists, creates, updates, moves, approves, declines,
 * suspends and deletes schedules. Each schedule is a row tying one keyholder and one lock to a
 * transaction that holds the time window. Each DAO a method creates borrows the session factory of
 * the injected daoSchedule, so they all work against the same Hibernate setup. Deleting and
 * updating change the row, add a history row and mark the keyholder's keys PENDING, then store SRM
 * notification log entries for the stakeholders the lock is shared with or for the stakeholder
 * owning it.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.batch.StaticSchedule;
import com.elranix.glam.api.batch.StaticScheduleResult;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.converter.ConverterSchedule;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.converter.ConverterTransactionScheduleOption;
import com.elranix.glam.dao.DaoDynamicSchedule;
import com.elranix.glam.dao.DaoHistoryTransaction;
import com.elranix.glam.dao.DaoHistoryTransactionSchedule;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.TagDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dao.result.DynamicScheduleResult;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDynSchedAccessPoint;
import com.elranix.glam.dbo.GlamDynamicSchedule;
import com.elranix.glam.dbo.GlamHisTransaction;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagSchedule;
import com.elranix.glam.dbo.GlamTagSchedulePK;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.glam.validater.ValidateSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.srm.SrmActionConfirmSchedule;
import com.elranix.sog.srm.SrmActionDeleteSchedule;
import com.elranix.sog.srm.SrmActionTransForLockOwner;
import com.elranix.sog.srm.SrmActionUpdateSchedule;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

/**
 * Schedule RESTful service.
 *
 */
@Component
@Path("/schedule")
public class GlamScheduleService {
    private static final Logger logger = Logger.getLogger(GlamScheduleService.class);

    /**
     * Main schedule DAO, injected by Jersey. Besides its own queries it supplies the session
     * factory that every DAO created inside a method of this class is given, so it must be set
     * before any endpoint runs.
     */
    @InjectParam
    public ScheduleDao daoSchedule;
    @InjectParam
    DaoDynamicSchedule daoDynamicSchedule;
    @InjectParam
    SystemDetailDao daoSystemDetails;
    /**
     * Injected switch for addTransaction. Only an explicit false makes it refuse schedules whose
     * lock already has a dynamic schedule; true or an unset null skips that check entirely.
     */
    @InjectParam("createScheduleIfExistingACL")
    Boolean createScheduleIfExistingACL;

    enum eScheduleResult {
        SUCCESS,
        INVALID_KEYHOLDER,
        INVALID_KEY,
        INVALID_LOCK,
        FAILED_CREATE_TRANS,
        KEY_NOT_ASSIGNED
    }

    /**
     * Returns a paginated list of schedules (keyholder and access point per
     * transaction).
     *
     * @param limit Number of items in the result set
     * @param offset Offset within full result set
     * @param orderOn Field order on
     * @param orderBy Order descending (DESC) or ascending (ASC)
     * @param returnChildren Not used
     * @param activeOnly Not used
     * @param tagged Set true to return all tags associated with the object
     * holder and access point
     * @param transDate Date
     * @param transStart Start time
     * @param transEnd End time
     * @param lockDesc Lock description
     * @param keyBoxNo Key box number
     * @param firstName Keyholder first name
     * @param lastName Keyholder last name
     * @param scheduleConfirmation Schedule confirmation (approved, declined, or
     * pending)
     * @param scheduleOperation Schedule operation (access, maintenance, or
     * inspection)
     * @param jobCard Schedule job card
     * @param schedFieldA The field used to organise schedules such as cluster
     * or something of that name
     * @param schedFieldB The field used to organise schedules such as
     * workzone or something of that name
     * @param lockId UUID of lock
     * @param usrId UUID of keyholder
     * @param tagOwner UUID of the tag owner
     * @param tagId REST list of tag UUID's to filter with, leave empty for none.
     * @param notTagId REST list of tag UUID's to negate filter with,
     * leave empty for none
     * @param tagApId REST list of tag UUID's to filter with, leave empty for
     * none.
     * @param notTagApId REST list of tag UUID's to negate filter with,
     * leave empty for none
     * @param accessPointType Type of lock
     * @param apState Access point (lock state) either available or busy
     * @param isOwner Is the schedule's lock owned by the system
     * @param stakeholderId Only schedules of locks shared by this
     * stakeholder.
     * @param useSchedFieldA If set to true, the schedule A field will be shown
     * @param useSchedFieldB If set to true, the schedule B field will be shown
     * @return Returns a paginated list of schedules matching the filters.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Schedule>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("transactionDateStart") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("") @QueryParam("transDate") String transDate,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd,
            @DefaultValue("") @QueryParam("lockDesc") String lockDesc,
            @DefaultValue("") @QueryParam("boxNo") String keyBoxNo,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("scheduleConfirmation") String scheduleConfirmation,
            @DefaultValue("") @QueryParam("scheduleOperation") String scheduleOperation,
            @DefaultValue("") @QueryParam("jobCard") String jobCard,
            @DefaultValue("") @QueryParam("schedFieldA") String schedFieldA,
            @DefaultValue("") @QueryParam("schedFieldB") String schedFieldB,
            @DefaultValue("") @QueryParam("lockId") String lockId,
            @DefaultValue("") @QueryParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("transactionId") String transId,
            @DefaultValue("") @QueryParam("userId") String usrId,
            @DefaultValue("") @QueryParam("tagOwner") String tagOwner,
            @DefaultValue("") @QueryParam("tagId") String tagId,
            @DefaultValue("") @QueryParam("notTagId") String notTagId,
            @DefaultValue("") @QueryParam("apTagId") String tagApId,
            @DefaultValue("") @QueryParam("notTagApId") String notTagApId,
            @DefaultValue("") @QueryParam("type") String accessPointType,
            @DefaultValue("") @QueryParam("state") String apState,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue("") @QueryParam("stakeholderId") String stakeholderId,
            @DefaultValue("false") @QueryParam("useSchedFieldA") boolean useSchedFieldA,
            @DefaultValue("false") @QueryParam("useSchedFieldB") boolean useSchedFieldB) {

        // Builds one page of schedules. Four Criterion filters go to daoSchedule twice: once to
        // count all matching rows, and once to fetch up to limit rows starting at offset. Each
        // returned entity is then flattened into an API Schedule. The status fields are set to OK
        // here and nothing below changes them, so an empty page still answers OK.
        Result<PaginationList<Schedule>> result = new Result<>();
        PaginationList<Schedule> pageTransList = new PaginationList<>();
        // The page echoes the requested limit and offset, and setTotRowCount later adds the full
        // match count. For example, limit 25, offset 50 and 130 matches returns at most 25 rows
        // with a total of 130.
        pageTransList.setQueryRowCount(limit);
        pageTransList.setQueryOffset(offset);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");

        // The three time filters are integers. An empty string means no filter and stays null, and
        // the filter builder receives null as an absent bound.
        Integer time = null, startTime = null, endTime = null;
        // All three parses share one try and run in the order transDate, transStart, transEnd, so
        // the first bad value stops the rest. A transDate of "abc" leaves all three null even if
        // transStart and transEnd were valid numbers. The query then runs without any time filter,
        // after only a warning.
        try {
            time = (transDate != null && !transDate.isEmpty())
                    ? Integer.parseInt(transDate) : null;
            startTime = (transStart != null && !transStart.isEmpty())
                    ? Integer.parseInt(transStart) : null;
            endTime = (transEnd != null && !transEnd.isEmpty())
                    ? Integer.parseInt(transEnd) : null;
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse transaction date filter.");
        }

        // Transaction-level conditions (time window, lock, key and transaction IDs) and
        // schedule-level conditions (keyholder, lock fields, confirmation, operation, job card,
        // custom fields, state, ownership, stakeholder) are built as separate criteria. Both the
        // count and the page query receive them side by side.
        Criterion filter = daoSchedule.buildFilterTransaction(startTime, endTime, time, lockId, keyId, transId);
        Criterion scheduleFilter = daoSchedule.buildFilterSchedule(usrId, lockDesc, keyBoxNo, firstName,
                lastName, accessPointType, scheduleConfirmation, scheduleOperation, jobCard, schedFieldA, schedFieldB, apState, isOwner, stakeholderId);
        // Keyholder tags and lock tags each get their own include and exclude criteria, built from
        // the REST tag lists in the query.
        Criterion filterTags = daoSchedule.filterTag(tagId, notTagId);
        Criterion filterApTags = daoSchedule.filterApTag(tagApId, notTagApId);

        // The count takes the same filters as the page query but no limit, offset, order or tag
        // owner, so the total does not change from page to page. Only the page query receives
        // tagOwner.
        int cnt = daoSchedule.getCount(filter, scheduleFilter, tagged, filterTags, filterApTags);
        pageTransList.setTotRowCount(cnt);

        ConverterTag convTag = new ConverterTag();

        // Rows come back already limited, offset and ordered by orderOn and orderBy, so the loop
        // below only converts them and keeps their order.
        List<GlamTransactionSchedule> schedules = daoSchedule.getSchedules(limit, offset, orderOn,
                orderBy, filter, scheduleFilter, tagged, tagOwner, filterTags, filterApTags);
        // A null list from the DAO leaves the page empty but still OK, with the total already set
        // from the count.
        if (schedules != null) {
            Schedule sched = null;
            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoSchedule.getSessionFactory());
            SrmStakeholderDao daoSh = new SrmStakeholderDao();
            daoSh.setSessionFactory(daoSchedule.getSessionFactory());

            for (GlamTransactionSchedule glamTrans : schedules) {
                sched = new Schedule();
                sched.setTransId(glamTrans.getGlamTransaction().getTransactionId());
                // A missing start or end on the transaction is sent as 0 rather than null, so
                // clients see 0 for an unset bound.
                if (glamTrans.getGlamTransaction().getTransactionDateStart() != null) {
                    sched.setTranStart(glamTrans.getGlamTransaction().getTransactionDateStart());
                } else {
                    sched.setTranStart(0);
                }
                if (glamTrans.getGlamTransaction().getTransactionDateEnd() != null) {
                    sched.setTransEnd(glamTrans.getGlamTransaction().getTransactionDateEnd());
                } else {
                    sched.setTransEnd(0);
                }
                // The keyholder may be absent. In that case the holder ID and name stay unset, and
                // below no keyholder tags are added.
                GlamObjholder objHolder = glamTrans.getObjHolder();
                if (objHolder != null) {
                    sched.setObjHolderId(objHolder.getUsrId());
                    sched.setObjHolderFullName(objHolder.getFullName());
                }
                sched.setLockId(glamTrans.getGlamAccessPoint().getAccessPointId());
                GlamAccessPoint objLock = null;
                // Copies the lock details. A stored Point maps X to longitude and Y to latitude,
                // and a lock without a stored Point is reported at latitude and longitude 0.0.
                if (glamTrans.getGlamAccessPoint() instanceof GlamAccessPoint) {
                    objLock = glamTrans.getGlamAccessPoint();
                    sched.setLockDescription(objLock.getAccessPointDescription());
                    Point pos = objLock.getAccessPointLocation();
                    if (pos != null) {
                        sched.setLockLongitude(pos.getX());
                        sched.setLockLatitude(pos.getY());
                    } else {
                        sched.setLockLatitude(0.0);
                        sched.setLockLongitude(0.0);
                    }
                    sched.setLockRfId(objLock.getAccessPointRfId());
                    // Share status is copied here because the ownership branch below reads it back
                    // from sched to decide whether to look up the stakeholder that shared the
                    // lock.
                    sched.setShareStatus(objLock.getAccessPointShareStatus());
                    sched.setLockCommissionState(objLock.getAccessPointComStatus());
                    sched.setLockState(objLock.getAccessPointStatus());
                }
                // Confirmation, operation and the suspended flag are copied straight from the
                // schedule row, not from the transaction.
                sched.setScheduleConfirmation(glamTrans.getSrmScheduleConfirmationStatus());
                sched.setScheduleOperation(glamTrans.getTransactionOperation());
                sched.setIsSuspended(glamTrans.isIsSuspended());
                // With tagged set, the tags of the keyholder and of the lock go into two separate
                // lists, ohTags and apTags. With tagged false, both lists stay as the new Schedule
                // created them.
                if (tagged) {
                    if (objHolder != null && objHolder.getGlamTagCollection() != null) {
                        for (GlamTag glamTag : glamTrans.getObjHolder().getGlamTagCollection()) {
                            sched.getOhTags().add(convTag.toAPIInstance(glamTag));
                        }
                    }
                    if (glamTrans.getGlamAccessPoint().getGlamTagCollection() != null) {
                        for (GlamTag glamTag : glamTrans.getGlamAccessPoint().getGlamTagCollection()) {
                            sched.getApTags().add(convTag.toAPIInstance(glamTag));
                        }
                    }
                }
                // A null ownership flag counts as owned. A schedule owned elsewhere gets its
                // stakeholder from the schedule's own stakeholder ID. An owned schedule on a
                // SHARED_BY lock gets the lock's stakeholder from daoSchedule. In every other case
                // no stakeholder is set.
                if (glamTrans.getTransSchedIsOwner() != null && !glamTrans.getTransSchedIsOwner()) {
                    sched.setIsOwner(false);
                    GlamSrmStakeholder sh = daoSh.findById(glamTrans.getSrmShId());
                    if (sh != null) {
                        sched.setShId(sh.getShId());
                        sched.setShName(sh.getShName());
                    }
                } else {
                    sched.setIsOwner(true);
                    if (sched.getShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY && objLock != null) {
                        GlamSrmStakeholder sh = daoSchedule.findApStakeholder(objLock);
                        if (sh != null) {
                            sched.setShId(sh.getShId());
                            sched.setShName(sh.getShName());
                        }
                    }
                }
                // The schedule's own job card wins when it is non-empty; a null or empty one falls
                // back to the transaction's job card. For example, a schedule card of "" with a
                // transaction card of "JC7" returns "JC7".
                if (glamTrans.getSchedJobCard() != null && !glamTrans.getSchedJobCard().isEmpty()) {
                    sched.setJobCard(glamTrans.getSchedJobCard());
                } else {
                    sched.setJobCard(glamTrans.getGlamTransaction().getTransactionJobCard());
                }

                // The two custom fields are returned only when the caller asks for them and the
                // stored value is not null; access mode is always copied.
                if (useSchedFieldA && glamTrans.getSchedFieldA() != null) {
                    sched.setSchedFieldA(glamTrans.getSchedFieldA());
                }
                if (useSchedFieldB && glamTrans.getSchedFieldB() != null) {
                    sched.setSchedFieldB(glamTrans.getSchedFieldB());
                }
                sched.setAccessMode(glamTrans.getAccessMode());

                // Transaction options are converted only when at least one custom field was
                // requested, so a default listing skips that conversion for every row.
                if (useSchedFieldA || useSchedFieldB) {
                    sched.setTransactionOptions(ConverterTransactionScheduleOption.convert(glamTrans));
                }

                pageTransList.getList().add(sched);
            }
        }
        result.setResult(pageTransList);
        return result;
    }

    /**
     * Finds an active transaction with members equivalent to those specified in
     * the schedule.
     *
     * @param start Transaction start time
     * @param end Transaction end time
     * @return The first active transaction found, or null.
     */
    private GlamTransaction findActiveTranscation(int start, int end) {
        GlamTransaction trans = null;
        TransactionDao daoTrans = new TransactionDao();
        daoTrans.setSessionFactory(daoSchedule.getSessionFactory());

        List<GlamTransaction> activeTransactions = daoTrans.getActiveTransactions(start, end);

        if (activeTransactions != null) {
            if (activeTransactions.size() >= 1) {
                trans = activeTransactions.get(0);
            }

            for (GlamTransaction t : activeTransactions) {
                System.out.println(t.getTransactionId());
            }
        }
        return trans;
    }

    public GlamTransaction createTransaction(int start, int end) {
        // Creates and stores a new transaction spanning start to end, stamped with the current
        // user and time, then records an ADDED history row for it. Callers in this class reach it
        // only after finding no active transaction for the same window, so it is how a moved
        // schedule gets a home.
        GlamTransaction newTrans = new GlamTransaction();
        newTrans.setTransactionDateStart(start);
        newTrans.setTransactionDateEnd(end);
        // New transactions are always marked as owned by this system.
        newTrans.setTransactionIsOwner(Boolean.TRUE);
        TransactionDao daoTransaction = new TransactionDao();
        daoTransaction.setSessionFactory(daoSchedule.getSessionFactory());
        String id;
        try {
            // The same user ID stamps the transaction and is passed to the history row, so both
            // record the same actor.
            String lastId = SecurityUtils.getUserId();
            newTrans.setLastChangedBy(lastId);
            newTrans.setLastChangedOn(Calendar.getInstance().getTime());
            // The ID returned by add is written back before the history row is built, so the
            // history entry carries the new transaction ID.
            id = daoTransaction.add(newTrans);
            newTrans.setTransactionId(id);

            // Add history
            DaoHistoryTransaction daoHisTrans = new DaoHistoryTransaction();
            daoHisTrans.setSessionFactory(daoSchedule.getSessionFactory());
            GlamHisTransaction hisTrans = daoHisTrans.fromTransaction(newTrans, lastId);
            hisTrans.setHisAction("ADDED");
            daoHisTrans.add(hisTrans);
        } catch (HibernateException ex) {
            // Any HibernateException, from the insert or from the history write, makes the method
            // return null. addAndUpdateSchedule treats a null transaction as a failed move.
            logger.error("Unable to create new transaction: " + ex);
            newTrans = null;
        }
        return newTrans;
    }

    /**
     * Adds tags to schedule.
     *
     * @param schedule Schedule to add tags to
     * @param glamSchedule Glam transaction schedule
     */
    private void handleScheduleTags(Schedule schedule, GlamTransactionSchedule glamSchedule) {
        if (logger.isDebugEnabled()) {
            logger.debug("Handling schedule tags...");
        }
        if (schedule.getApTags() != null && glamSchedule != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding tags to schedule.");
            }

            TagDao daoTag = new TagDao();
            daoTag.setSessionFactory(daoSchedule.getSessionFactory());

            Iterator iterator = schedule.getApTags().iterator();
            while (iterator.hasNext()) {
                Tag tag = (Tag) iterator.next();
                if (logger.isDebugEnabled()) {
                    logger.debug("Tagging schedule with: " + tag.getTagId());
                }

                GlamTag glamTag = daoTag.findById(tag.getTagId());
                if (glamTag != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found system tag: " + glamTag.getTagName());
                    }

                    GlamTagSchedulePK pk = new GlamTagSchedulePK(tag.getTagId(),
                            glamSchedule.getGlamTransactionSchedulePK().getUserId(),
                            glamSchedule.getGlamTransactionSchedulePK().getAccessPointId(),
                            glamSchedule.getGlamTransactionSchedulePK().getTransactionId());
                    try {
                        GlamTagSchedule scheduleTag = new GlamTagSchedule(pk);
                        GlamTagSchedule checkExist = daoTag.find(pk);
                        if (checkExist == null) {
                            daoTag.add(scheduleTag);
                        } else {
                            logger.debug("Already tagged.");
                        }
                        tag.setTagColour(glamTag.getTagColour());
                        tag.setTagDescription(glamTag.getTagDescription());
                        tag.setTagName(glamTag.getTagName());
                    } catch (HibernateException ex) {
                        logger.error("Could not add tag: " + tag.getTagId() + " to schedule: " + pk.toString() + " " + ex);
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Unknown tag while trying to add keyholder. " + tag.getTagId());
                    }
                    iterator.remove();
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No tags to add to this schedule.");
            }
        }
    }

    /**
     * Carries what transactionAdd produced: the error list, and the new transaction, lock and
     * keyholder that addTransaction reads to build SRM messages. Early failures use the
     * one-argument constructor and leave all three entities null, so callers must read them only
     * when the error list is empty.
     */
    private final class TransactionAddResult {

        private ServiceErrorList m_ErrorList;
        private GlamTransaction m_Transaction;
        private GlamAccessPoint m_AccessPoint;
        private GlamObjholder m_ObjHolder;

        public TransactionAddResult(ServiceErrorList m_ErrorList) {
            this(m_ErrorList, null, null, null);
        }

        public TransactionAddResult(ServiceErrorList m_ErrorList, GlamTransaction m_Trans, GlamAccessPoint m_AccessPoint, GlamObjholder m_ObjHolder) {
            this.m_ErrorList = m_ErrorList;
            this.m_Transaction = m_Trans;
            this.m_AccessPoint = m_AccessPoint;
            this.m_ObjHolder = m_ObjHolder;
        }

        public GlamAccessPoint getAccessPoint() {
            return m_AccessPoint;
        }

        public ServiceErrorList getErrorList() {
            return m_ErrorList;
        }

        public GlamObjholder getObjHolder() {
            return m_ObjHolder;
        }

        public GlamTransaction getTransaction() {
            return m_Transaction;
        }

    }

    private void updateKeyholderKeyPending(String objholderId) throws HibernateException {
        // Reloads the keyholder by ID together with its access objects, because updateKeysPending
        // walks that collection. An unknown ID does nothing and raises no error.
        KeyholderDao daoKeyholderDao = new KeyholderDao();
        daoKeyholderDao.setSessionFactory(daoSchedule.getSessionFactory());

        GlamObjholder glamObjectholder = daoKeyholderDao.findKeyholderWithKeysById(objholderId);
        if (glamObjectholder != null) {
            updateKeysPending(glamObjectholder);
        }

    }

    private void updateKeysPending(GlamObjholder glamObjectholder) throws HibernateException {
        // Sets the download state of every key on the keyholder's ring to PENDING and saves each
        // key with its own update call. Non-key access objects are skipped, and a null collection
        // does nothing. A failed update is logged and rethrown, leaving the caller to decide how
        // the whole operation ends.
        try {
            if (glamObjectholder.getGlamAccessObjects() != null) {
                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoSchedule.getSessionFactory());

                for (GlamAccessObject ao : glamObjectholder.getGlamAccessObjects()) {
                    if (ao instanceof GlamAccessObjectKey) {
                        GlamAccessObjectKey glamAoKey = (GlamAccessObjectKey) ao;
                        // Create, delete, update and move all end up here for the affected
                        // keyholder. Suspension does not call it.
                        glamAoKey.setKeyTransactionDownloadStatus(Key.eKeyDownloadState.PENDING);
                        daoKey.update(glamAoKey);
                    }
                }
            }
        } catch (HibernateException ex) {
            logger.error("Could not update keys to pending. " + ex);
            throw ex;
        }
    }

    private TransactionAddResult transactionAdd(Schedule schedule) {
        // Checks the request against the stored keyholder and lock, then has daoSchedule create
        // the schedule. The checks run in a fixed order, and the first failure returns just that
        // error: lock only discovered, lock type other than 0 or 1, non-ACCESS operation on a
        // SHARED_BY lock, keyholder not ours. An unknown keyholder or lock is recorded as not
        // found instead of returning early.
        TransactionAddResult result;
        ServiceErrorList error = new ServiceErrorList();
        GlamAccessPoint glamLock = null;
        GlamTransaction activeTrans = null;

        KeyholderDao daoKeyholder = new KeyholderDao();
        daoKeyholder.setSessionFactory(daoSchedule.getSessionFactory());

        // Fetch the actual keyholder entity from the database with 
        // related access objects (keys)
        // The schedule object holder id simply contains which keyholder
        // instances (entity in database) we require to add to the schedule
        GlamObjholder glamObjectholder = daoKeyholder.findKeyholderWithKeysById(schedule.getObjHolderId());

        // Without a keyholder nothing else is attempted, and the result carries only this error
        // with all three entities null.
        if (glamObjectholder == null) {
            logger.error("Error creating schedule, specified keyholder could not be found.");
            error.add(new EntityNotFoundError("user", schedule.getObjHolderId()));
        } else {

            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSchedule.getSessionFactory());

            // Fetch the lock
            glamLock = daoLock.findLockById(schedule.getLockId());

            // Cannot continue if the schedule lock ID is invalid
            if (glamLock != null) {

                // A lock still in the DISCOVERED commissioning state is rejected before the type
                // and share checks are reached.
                if (glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED) {
                    logger.error("Lock is still in discovered state, cannot create schedule.");
                    error.add(new InvalidOperationError("LOCK_ONLY_DISCOVERED", "Cannot schedule discovered locks."));
                    return new TransactionAddResult(error);
                }

                // Only access point types 0 and 1 are static lock types
                if (glamLock.getAccessPointType() != 0
                        && glamLock.getAccessPointType() != 1) {

                    logger.error("Lock not static lock type");
                    error.add(new InvalidOperationError("INVALID_LOCK_TYPE", "Invalid lock type."));
                    return new TransactionAddResult(error);
                }

                // On a SHARED_BY lock only the ACCESS operation may be scheduled; maintenance or
                // inspection there fails with INVALID_OP_ON_SHARE_LOCK. updateSchedule enforces
                // the same rule on later edits.
                if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY
                        && schedule.getScheduleOperation() != IShareLockEnums.eScheduleOperation.ACCESS) {
                    logger.error("Shared lock can only be accessed.");
                    error.add(new InvalidOperationError("INVALID_OP_ON_SHARE_LOCK", "Invalid operation on shared lock."));
                    return new TransactionAddResult(error);
                }

                // If the keyholder does not belong to us
                if (glamObjectholder.getObjholderIsOwner() != null && !glamObjectholder.getObjholderIsOwner()) {
                    // A null ownership flag on the keyholder is taken as ours; only an explicit
                    // false rejects it.
                    logger.error("Cannot schedule stakeholder keyholders.");
                    error.add(new InvalidOperationError("INVALID_KEYHOLDER_NOT_OURS", "Cannot schedule stakeholder keyholders."));
                    return new TransactionAddResult(error);
                }

                // createSchedule returns the transaction the schedule was placed in, or null. Both
                // null and a GlamException become an InternalServerError; for the exception, its
                // own message and service code are kept.
                try {
                    // Create schedule with newly found lock and keyholder
                    if ((activeTrans = daoSchedule.createSchedule(schedule, glamLock, glamObjectholder)) == null) {
                        logger.error("Error creating schedule, failed to create new transaction.");
                        error.add(new InternalServerError("Failed to create transaction.", "FAILED_CREATE_TRANS"));
                        return new TransactionAddResult(error);
                    }
                } catch (GlamException ex) {
                    logger.error("Error creating schedule, failed to create new transaction.");
                    error.add(new InternalServerError(ex.getMessage(), ex.getSfc()));
                    return new TransactionAddResult(error);
                }
            } else {
                // An unknown lock is reported as not found. Control then falls through to
                // updateKeysPending below, which still runs for the keyholder that was found.
                logger.error("Error creating schedule, specified lock could not be found.");
                error.add(new EntityNotFoundError("lock", schedule.getLockId()));
            }

            // Set all keys on the keyring to pending
            updateKeysPending(glamObjectholder);
        }
        // The keyholder is present here on both the success path and the unknown-lock path; the
        // transaction and lock are set only when the schedule was created.
        result = new TransactionAddResult(error, activeTrans, glamLock, glamObjectholder);

        return result;
    }

    /**
     * Adds schedules to the repository and notifies the stakeholders of shared
     * locks.
     *
     * @param schedules List of schedules to add.
     * @return The added schedules and the errors of each failed schedule.
     * @throws java.io.IOException If an SRM action log cannot be created
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> addTransaction(
            List<Schedule> schedules) throws IOException {
        // Each schedule is checked and created on its own, and one bad schedule does not stop the
        // rest. A failure adds a MultiServiceError holding that schedule and its errors. A success
        // gets its new transaction ID, has its stakeholders notified, and is then added to the
        // result list.
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result = new ServiceResult<>();
        List<Schedule> addedSchedules = new ArrayList<>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<>();

        // The result list and error container are attached before the loop and filled in place, so
        // the response reflects every schedule processed up to the point of return.
        result.setResult(addedSchedules);
        result.setServiceResult(errors);
        if (schedules != null) {
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                // Each schedule gets its own error holder, which joins the error list only if it
                // ends up holding errors.
                MultiServiceError<Schedule> scheduleErrors = new MultiServiceError<>(sched);

                // The ACL check runs only when the switch is false. It adds an error instead of
                // returning, so the validator below still runs and both sets of errors are
                // reported together.
                if (createScheduleIfExistingACL != null) {
                    if (createScheduleIfExistingACL == false) {
                        //If the lock belongs to an dynamic schedule ACL ...
                        DaoDynamicSchedule daoDynSchedule = new DaoDynamicSchedule();
                        daoDynSchedule.setSessionFactory(daoSchedule.getSessionFactory());
                        boolean belongsToACL = daoDynSchedule.lockHasDynamicSchedule(sched.getLockId(), null);
                        if (belongsToACL) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Lock belongs to ACL");
                            }
                            ServiceErrorList errorList = new ServiceErrorList();
                            errorList.add(new InvalidOperationError("Lock belongs to ACL", "SFC_INVALID_REQUEST"));
                            scheduleErrors.getErrors().getServiceErrorList().addAll(errorList);
                        }
                    }
                }

                //Validate action to be taken and data added
                scheduleErrors.getErrors().getServiceErrorList().addAll(
                        schedValidator.validate(sched).getValidationErrorList());
                // Creation is attempted only when neither the ACL check nor the validator found
                // anything. transactionAdd's errors are merged into the same list, which is
                // checked again before the transaction is read.
                if (scheduleErrors.getErrors().isEmpty()) {
                    // Add the transaction and link (add entry to ref table)
                    TransactionAddResult transAddResult = transactionAdd(sched);
                    ServiceErrorList transAddErrors = transAddResult.getErrorList();
                    scheduleErrors.getErrors().getServiceErrorList().addAll(transAddErrors);
                    if (scheduleErrors.getErrors().isEmpty()) {
                        // The created transaction's ID is written into the request object, and
                        // that same object is what the client receives in the result list.
                        sched.setTransId(transAddResult.getTransaction().getTransactionId());
                        // This created status is replaced after the loop by the final status for
                        // the whole batch.
                        ResultUtils.created(result);

                        SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                        daoShared.setSessionFactory(daoSchedule.getSessionFactory());

                        SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
                        daoSharedBy.setSessionFactory(daoSchedule.getSessionFactory());

                        LockDao daoLock = new LockDao();
                        daoLock.setSessionFactory(daoSchedule.getSessionFactory());

                        // The lock is fetched again here to read its share status, which decides
                        // who hears about the new schedule. SHARED_TO notifies every stakeholder
                        // the lock is shared with, SHARED_BY notifies the lock's owner records,
                        // and any other status notifies nobody.
                        GlamAccessPoint glamLock = daoLock.findLockById(sched.getLockId());

                        SystemDetailDao daoSysDetails = new SystemDetailDao();
                        daoSysDetails.setSessionFactory(daoSchedule.getSessionFactory());

                        // System details supply the system unique name, which is sent as
                        // shUniqueId in each SRM message.
                        GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate();

                        if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {

                            List<GlamSrmSharedAccessPoint> sharedWith
                                    = daoShared.findLockSharedWith(glamLock.getAccessPointId());

                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                // A separate transaction and schedule message is built and logged
                                // for each stakeholder; no message object is shared between
                                // recipients.
                                for (GlamSrmSharedAccessPoint shared : sharedWith) {

                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                    }

                                    SrmTransaction trans = new SrmTransaction();
                                    trans.setShUniqueId(sysDetails.getSystemUniqueName());
                                    trans.setTransId(transAddResult.getTransaction().getTransactionId());
                                    trans.setTransDesc(transAddResult.getTransaction().getTransactionDescription());

                                    // Transaction times are stored in seconds, and Date takes
                                    // milliseconds. The cast to long comes before the multiply so
                                    // the product cannot overflow int. For example, 1700000000
                                    // becomes 1700000000000 ms, whereas int arithmetic would wrap
                                    // around.
                                    trans.setTranStart(new Date((long) transAddResult.getTransaction().getTransactionDateStart() * 1000));
                                    trans.setTransEnd(new Date((long) transAddResult.getTransaction().getTransactionDateEnd() * 1000));

                                    SrmSchedule dSched = new SrmSchedule();
                                    // Keyholder ID and names come from the stored keyholder; the
                                    // job card and the two custom fields come from the request
                                    // schedule.
                                    dSched.setObjHolderId(transAddResult.getObjHolder().getUsrId());
                                    dSched.setObjHolderFirstName(transAddResult.m_ObjHolder.getUsrFirstname());
                                    dSched.setObjHolderLastName(transAddResult.m_ObjHolder.getUsrLastname());

                                    String jobCard = sched.getJobCard();
                                    String schedFieldA = sched.getSchedFieldA();
                                    String schedFieldB = sched.getSchedFieldB();

                                    if (logger.isDebugEnabled()) {
                                        logger.debug(String.format("job card: %s", jobCard));
                                        logger.debug(String.format("schedFieldA: %s", schedFieldA));
                                        logger.debug(String.format("schedFieldB: %s", schedFieldB));
                                    }

                                    dSched.setJobCard(jobCard);
                                    dSched.setSchedFieldA(schedFieldA);
                                    dSched.setSchedFieldB(schedFieldB);

                                    // Broadcast the ACO's
                                    if (transAddResult.m_ObjHolder.getGlamAccessObjects() != null) {
                                        // The key list is attached before it is filled, and only
                                        // actual keys are sent, each with ID, box number, serial
                                        // number and comms interface. With no access objects, the
                                        // message goes out without a key list and an error is
                                        // logged.
                                        ArrayList<SrmKey> keyList = new ArrayList<>();
                                        dSched.setKeys(keyList);
                                        for (GlamAccessObject ao : transAddResult.m_ObjHolder.getGlamAccessObjects()) {
                                            if (ao instanceof GlamAccessObjectKey) {
                                                GlamAccessObjectKey key = (GlamAccessObjectKey) ao;
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("Found key adding to schedule: " + key.getKeyBoxNo());
                                                }
                                                SrmKey srmKey = new SrmKey();
                                                srmKey.setKeyId(key.getAccessObjectId());
                                                srmKey.setKeyBoxNo(key.getKeyBoxNo());
                                                srmKey.setKeySerialNo(key.getAccessObjSerialNo());
                                                srmKey.setCommsInterface(key.getKeyCommsInterface());

                                                keyList.add(srmKey);
                                            }
                                        }
                                    } else {
                                        logger.error("NO access objects!");
                                    }
                                    dSched.setScheduleOperation(sched.getScheduleOperation());
                                    if (transAddResult.m_AccessPoint.getAccessPointShareStatus()
                                            == IShareLockEnums.eLockShareStatus.NONE
                                            || transAddResult.m_AccessPoint.getAccessPointShareStatus()
                                            == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("We are the lock owner, schedule automagically 'APPROVED'");
                                        }
                                        // If we are the lock owner, the schedule is automatically APPROVED
                                        dSched.setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation.APPROVED);
                                    } else {
                                        // Else it is PENDING
                                        dSched.setScheduleConfirmation(IShareLockEnums.eScheduleConfirmation.PENDING);
                                    }
                                    // The lock ID comes from the lock held in the add result,
                                    // which is the lock the schedule was created on.
                                    dSched.setLockId(transAddResult.m_AccessPoint.getAccessPointId());

                                    List<SrmSchedule> dSchedules = new ArrayList<>();
                                    dSchedules.add(dSched);
                                    trans.setSchedules(dSchedules);

                                    // SrmUtils.create wraps the action for one stakeholder into a
                                    // notification log row, which SrmActionLogDao then stores. An
                                    // IOException from create propagates out of addTransaction and
                                    // stops any remaining schedules.
                                    SrmActionTransForLockOwner shareLock = new SrmActionTransForLockOwner();
                                    shareLock.setTrans(trans);

                                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, shared.getGlamSrmStakeholder());
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                    daoActionLog.add(log);
                                }
                            }
                        } else if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                            // For a lock owned by a stakeholder, the same message is built for
                            // each owner record found. Unlike the SHARED_TO branch, this branch
                            // sets no schedule confirmation.
                            List<GlamSrmStakeholderAccessPoint> sharedBy
                                    = daoSharedBy.findLockOwner(glamLock.getAccessPointId());
                            if (sharedBy != null && !sharedBy.isEmpty()) {

                                for (GlamSrmStakeholderAccessPoint shared : sharedBy) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                    }
                                    SrmTransaction trans = new SrmTransaction();

                                    trans.setShUniqueId(sysDetails.getSystemUniqueName());
                                    trans.setTransId(transAddResult.getTransaction().getTransactionId());
                                    trans.setTransDesc(transAddResult.getTransaction().getTransactionDescription());

                                    trans.setTranStart(new Date((long) transAddResult.getTransaction().getTransactionDateStart() * 1000));
                                    trans.setTransEnd(new Date((long) transAddResult.getTransaction().getTransactionDateEnd() * 1000));

                                    SrmSchedule dSched = new SrmSchedule();
                                    dSched.setObjHolderId(transAddResult.getObjHolder().getUsrId());
                                    dSched.setObjHolderFirstName(transAddResult.m_ObjHolder.getUsrFirstname());
                                    dSched.setObjHolderLastName(transAddResult.m_ObjHolder.getUsrLastname());

                                    String jobCard = sched.getJobCard();
                                    String schedFieldA = sched.getSchedFieldA();
                                    String schedFieldB = sched.getSchedFieldB();

                                    logger.debug(String.format("job card: %s", jobCard));
                                    logger.debug(String.format("schedFieldA: %s", schedFieldA));
                                    logger.debug(String.format("schedFieldB: %s", schedFieldB));

                                    dSched.setJobCard(jobCard);
                                    dSched.setSchedFieldA(schedFieldA);
                                    dSched.setSchedFieldB(schedFieldB);

                                    // Broadcast the ACO's
                                    if (transAddResult.m_ObjHolder.getGlamAccessObjects() != null) {
                                        ArrayList<SrmKey> keyList = new ArrayList<>();
                                        dSched.setKeys(keyList);
                                        for (GlamAccessObject ao : transAddResult.m_ObjHolder.getGlamAccessObjects()) {
                                            if (ao instanceof GlamAccessObjectKey) {
                                                GlamAccessObjectKey key = (GlamAccessObjectKey) ao;
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("Found key adding to schedule: " + key.getKeyBoxNo());
                                                }
                                                SrmKey srmKey = new SrmKey();
                                                srmKey.setKeyId(key.getAccessObjectId());
                                                srmKey.setKeyBoxNo(key.getKeyBoxNo());
                                                srmKey.setKeySerialNo(key.getAccessObjSerialNo());
                                                srmKey.setCommsInterface(key.getKeyCommsInterface());

                                                keyList.add(srmKey);
                                            }
                                        }
                                    } else {
                                        logger.error("NO access objects!");
                                    }
                                    dSched.setScheduleOperation(sched.getScheduleOperation());
                                    dSched.setLockId(transAddResult.m_AccessPoint.getAccessPointId());

                                    List<SrmSchedule> dSchedules = new ArrayList<>();
                                    dSchedules.add(dSched);
                                    trans.setSchedules(dSchedules);

                                    SrmActionTransForLockOwner shareLock = new SrmActionTransForLockOwner();
                                    shareLock.setTrans(trans);

                                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, shared.getGlamSrmStakeholder());
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                    daoActionLog.add(log);
                                }
                            }
                        }
                        // A schedule counts as added only here, after all of its notification rows
                        // were stored.
                        addedSchedules.add(sched);
                    } else {
                        errors.getMultiErrors().add(scheduleErrors);
                    }
                } else {
                    errors.getMultiErrors().add(scheduleErrors);
                }
            }

            // The final status is not acceptable when nothing was added, and updated otherwise,
            // even if some schedules failed. A null body is a bad request.
            if (addedSchedules.isEmpty()) {
                ResultUtils.not_acceptable(result);
            } else {
                ResultUtils.updated(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    private void srmLogScheduleDeletion(GlamTransactionSchedule glamTransSched, GlamSystemDetails sysDetails, GlamSrmStakeholder stakeholder) throws IOException {
        // create and SRM action to inform the lock owner of the schedule operation
        SrmTransaction trans = new SrmTransaction();
        trans.setShUniqueId(sysDetails.getSystemUniqueName());
        trans.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());
        trans.setTransDesc(glamTransSched.getGlamTransaction().getTransactionDescription());

        // Seconds are widened to long before multiplying by 1000, for the same overflow reason as
        // in addTransaction.
        trans.setTranStart(new Date((long) glamTransSched.getGlamTransaction().getTransactionDateStart() * 1000));
        trans.setTransEnd(new Date((long) glamTransSched.getGlamTransaction().getTransactionDateEnd() * 1000));

        SrmSchedule dSched = new SrmSchedule();

        dSched.setObjHolderId(glamTransSched.getObjHolder().getUsrId());
        dSched.setObjHolderFirstName(glamTransSched.getObjHolder().getUsrFirstname());
        dSched.setObjHolderLastName(glamTransSched.getObjHolder().getUsrLastname());

        dSched.setLockId(glamTransSched.getGlamAccessPoint().getAccessPointId());
        dSched.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());

        dSched.setJobCard(glamTransSched.getSchedJobCard());
        dSched.setSchedFieldA(glamTransSched.getSchedFieldA());
        dSched.setSchedFieldB(glamTransSched.getSchedFieldB());

        List<SrmSchedule> dSchedules = new ArrayList<>();
        dSchedules.add(dSched);

        trans.setSchedules(dSchedules);

        SrmActionDeleteSchedule shareLock = new SrmActionDeleteSchedule();
        shareLock.setTrans(trans);

        GlamSrmShNotificationLog log = SrmUtils.create(shareLock, stakeholder);
        SrmActionLogDao daoActionLog = new SrmActionLogDao();
        daoActionLog.setSessionFactory(daoSchedule.getSessionFactory());
        daoActionLog.add(log);

    }

    /**
     * Removes a schedule from repository
     *
     * @param schedules List of schedules to delete
     * @return The deleted schedules and the errors of each failed schedule
     * @throws IOException If an SRM action log cannot be created
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @DELETE
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> deleteSchedules(List<Schedule> schedules) throws IOException {
        // Validates every schedule first and runs deletions only if the whole batch passes. One
        // invalid entry rejects the batch with a single error entry whose schedule is null, and
        // the result then holds the caller's list unchanged.
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result = new ServiceResult<>();
        List<Schedule> successDeleted = new ArrayList<>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<>();
        result.setServiceResult(errors);
        result.setResult(successDeleted);
        if (schedules != null) {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
            }
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                daoShared.setSessionFactory(daoSchedule.getSessionFactory());

                SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
                daoSharedBy.setSessionFactory(daoSchedule.getSessionFactory());

                SystemDetailDao daoSysDetails = new SystemDetailDao();
                daoSysDetails.setSessionFactory(daoSchedule.getSessionFactory());

                // System details are loaded once and reused for every deletion message in the
                // batch.
                GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate();

                for (Schedule sched : schedules) {

                    GlamTransactionSchedule glamTransSched = null;
                    // The composite key is built as lock, keyholder, transaction, in that order;
                    // addAndUpdateSchedule builds it the same way.
                    GlamTransactionSchedulePK id = new GlamTransactionSchedulePK(sched.getLockId(), sched.getObjHolderId(), sched.getTransId());

                    glamTransSched = daoSchedule.findByPK(id);
                    if (glamTransSched != null) {

                        // Schedules owned elsewhere are never deleted here and get
                        // REASON_NOT_OWNER. A null ownership flag counts as ours.
                        if (glamTransSched.getTransSchedIsOwner() != null && !glamTransSched.getTransSchedIsOwner()) {
                            logger.error("We are not the owner of this schedule and will NOT be deleted.");

                            ServiceErrorList schedErrors = new ServiceErrorList();
                            MultiServiceError<Schedule> error = new MultiServiceError<>(sched, schedErrors);
                            schedErrors.add(new InvalidOperationError("REASON_NOT_OWNER", "Not owner of schedule."));
                            errors.getMultiErrors().add(error);
                        } else {
                            try {
                                // The row is deleted first. The in-memory entity is then stamped
                                // with the current user and time, so the DELETED history row built
                                // from it records who removed it.
                                daoSchedule.delete(glamTransSched);

                                glamTransSched.setLastChangedBy(SecurityUtils.getUserId());
                                glamTransSched.setLastChangedOn(Calendar.getInstance().getTime());

                                // Add event to history table
                                DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
                                daoHisSched.setSessionFactory(daoSchedule.getSessionFactory());
                                GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(glamTransSched,
                                        SecurityUtils.getUserId());
                                hisSched.setHisAction("DELETED");
                                daoHisSched.add(hisSched);

                                // Keys of the schedule's keyholder are marked PENDING after the
                                // history row is written.
                                updateKeyholderKeyPending(glamTransSched.getGlamTransactionSchedulePK().getUserId());

                                // The schedule counts as deleted before any notification goes out.
                                // An IOException from those notifications propagates out of
                                // deleteSchedules.
                                successDeleted.add(sched);

                                // Who is told mirrors addTransaction: every stakeholder the lock
                                // is shared with for SHARED_TO, and the lock's owner records for
                                // SHARED_BY.
                                if (glamTransSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                    List<GlamSrmSharedAccessPoint> sharedWith
                                            = daoShared.findLockSharedWith(glamTransSched.getGlamTransactionSchedulePK().getAccessPointId());
                                    if (sharedWith != null && !sharedWith.isEmpty()) {
                                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                            }

                                            srmLogScheduleDeletion(glamTransSched, sysDetails, shared.getGlamSrmStakeholder());
                                        }
                                    }
                                } else if (glamTransSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                    List<GlamSrmStakeholderAccessPoint> sharedBy
                                            = daoSharedBy.findLockOwner(glamTransSched.getGlamTransactionSchedulePK().getAccessPointId());

                                    if (sharedBy != null && !sharedBy.isEmpty()) {

                                        for (GlamSrmStakeholderAccessPoint shared : sharedBy) {
                                            srmLogScheduleDeletion(glamTransSched, sysDetails, shared.getGlamSrmStakeholder());
                                        }
                                    }
                                }
                            } catch (HibernateException ex) {
                                // A HibernateException is only logged, and that schedule is added
                                // neither to the deleted list nor to the error list.
                                logger.error("deleteSchedules - Could not delete schedule. " + sched.toString() + ". " + ex);
                            }
                        }
                    } else {
                        // A key that matches no stored schedule gets a not-found error of its own,
                        // and the other schedules still go ahead.
                        ServiceErrorList schedErrors = new ServiceErrorList();
                        MultiServiceError<Schedule> error = new MultiServiceError<>(sched, schedErrors);
                        schedErrors.add(new EntityNotFoundError("schedule"));
                        errors.getMultiErrors().add(error);
                    }
                }

                // The batch answers ok if at least one schedule was deleted, and not acceptable
                // otherwise.
                if (!successDeleted.isEmpty()) {
                    ResultUtils.ok(result);
                } else {
                    ResultUtils.not_acceptable(result);
                }
            } else {
                // Validation failed for at least one schedule, so nothing was deleted. All
                // validator errors travel together in one entry with a null schedule.
                ResultUtils.not_acceptable(result);
                errors.getMultiErrors().add(new MultiServiceError<Schedule>(null, serviceErrorList));
                result.setResult(schedules);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Updates the schedule in the repository
     *
     * @param glamSched The schedule to update
     * @param sched The schedule to fill the updated "new" schedule with
     * @return True if updated successfully, else false.
     */
    private boolean updateSchedule(GlamTransactionSchedule glamSched
            , Schedule sched) {
        // Applies the non-null request fields to the stored schedule (operation, confirmation, job
        // card and the two custom fields); a null field keeps its stored value. The time window is
        // not touched. After saving, it writes an UPDATED history row, sets the lock's safe state
        // to BUSY if it is not already, and marks the keyholder's keys PENDING.
        boolean updated = false;
        if (sched.getScheduleOperation() != null) {

            // The operation check comes before any change, so a non-ACCESS operation on a
            // SHARED_BY lock leaves the entity untouched and returns false.
            if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY
                    && sched.getScheduleOperation() != IShareLockEnums.eScheduleOperation.ACCESS) {
                logger.error("Shared lock can only be accessed.");
                return false;
            }

            glamSched.setTransactionOperation(sched.getScheduleOperation());
        }
        // A non-null confirmation in the request overrides the stored one. approveSchedules and
        // declineSchedules call this after saving their own status, so a request carrying a
        // confirmation ends with the request's value.
        if (sched.getScheduleConfirmation() != null) {
            glamSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
        }
        try {

            // The change stamp is set before the update so the saved row and the history row built
            // from it agree on who changed it and when.
            glamSched.setLastChangedBy(SecurityUtils.getUserId());
            glamSched.setLastChangedOn(Calendar.getInstance().getTime());

            if (sched.getJobCard() != null) {
                glamSched.setSchedJobCard(sched.getJobCard());
            }

            if (sched.getSchedFieldA() != null) {
                glamSched.setSchedFieldA(sched.getSchedFieldA());
            }

            if (sched.getSchedFieldB() != null) {
                glamSched.setSchedFieldB(sched.getSchedFieldB());
            }

            daoSchedule.update(glamSched);

            // Add event to history table
            DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
            daoHisSched.setSessionFactory(daoSchedule.getSessionFactory());
            GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(glamSched,
                    SecurityUtils.getUserId());
            hisSched.setHisAction("UPDATED");
            daoHisSched.add(hisSched);

            // The lock is set BUSY both on the entity and through updateLockSafeState. The check
            // skips both writes when the lock is already BUSY.
            if (glamSched.getGlamAccessPoint().getAccessPointSafeStatus() != Lock.eLockSafeState.BUSY) {
                glamSched.getGlamAccessPoint().setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);
                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoSchedule.getSessionFactory());
                daoLock.updateLockSafeState(glamSched.getGlamAccessPoint(), Lock.eLockSafeState.BUSY);
            }

            // All keys of the keyholder are set to pending
            updateKeyholderKeyPending(glamSched.getGlamTransactionSchedulePK().getUserId());

            // The method returns true only when every step above ran without a HibernateException;
            // any such exception is logged and gives false.
            updated = true;

        } catch (HibernateException ex) {
            logger.error("Update schedule [" + glamSched.toString() + "] failed." + ex);
        }

        return updated;
    }

    /**
     * Removes the schedule and adds it again with the updated members, thus
     * acting as an update.
     *
     * @param glamSched The schedule to delete
     * @param newGlamTrans The transaction the schedule is moved to
     * @param sched The schedule to fill the updated "new" schedule with
     * @return True if updated successfully, else false.
     */
    private boolean addAndUpdateSchedule(GlamTransactionSchedule glamSched,
            GlamTransaction newGlamTrans, Schedule sched) {
        // Moves a schedule to another transaction. The transaction ID is part of the schedule's
        // key, so the old row is deleted and a new one added rather than updated in place. The new
        // row takes operation and confirmation from the request as given, even when null, and its
        // type is set to STATIC. Job card and custom fields are copied only when non-null, and
        // nothing else from the old row is carried over.
        boolean updated = false;
        // A null target transaction, which createTransaction returns on failure, makes the method
        // return false without touching the old row.
        if (glamSched != null && newGlamTrans != null) {
            try {
                glamSched.setLastChangedBy(SecurityUtils.getUserId());
                glamSched.setLastChangedOn(Calendar.getInstance().getTime());

                daoSchedule.deleteSchedule(glamSched);

                // Build the schedule for the new transaction
                GlamTransactionSchedule glamTransSched = null;
                // The new key combines the lock and keyholder from the request with the target
                // transaction's ID.
                GlamTransactionSchedulePK id = new GlamTransactionSchedulePK(sched.getLockId(), sched.getObjHolderId(), newGlamTrans.getTransactionId());

                glamTransSched = new GlamTransactionSchedule();
                glamTransSched.setGlamTransactionSchedulePK(id);
                glamTransSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
                glamTransSched.setTransactionOperation(sched.getScheduleOperation());
                glamTransSched.setTransactionType("STATIC");

                glamTransSched.setLastChangedBy(SecurityUtils.getUserId());

                if (sched.getJobCard() != null) {
                    glamTransSched.setSchedJobCard(sched.getJobCard());
                }

                if (sched.getSchedFieldA() != null) {
                    glamTransSched.setSchedFieldA(sched.getSchedFieldA());
                }

                if (sched.getSchedFieldB() != null) {
                    glamTransSched.setSchedFieldB(sched.getSchedFieldB());
                }
                daoSchedule.add(glamTransSched);
                updated = true;

                // Add event to history table
                DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
                daoHisSched.setSessionFactory(daoSchedule.getSessionFactory());
                GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(glamTransSched,
                        SecurityUtils.getUserId());
                hisSched.setHisAction("UPDATED");
                daoHisSched.add(hisSched);

                // Keys are marked PENDING for the old row's keyholder. That row was found with the
                // request's keyholder ID, so this is the same keyholder the new row uses.
                updateKeyholderKeyPending(glamSched.getGlamTransactionSchedulePK().getUserId());

            } catch (HibernateException ex) {
                logger.error("delete schedule [" + glamSched.toString() + "] failed." + ex);
            }
        }

        return updated;
    }

    private void srmLogScheduleUpdate(GlamTransactionSchedule glamTransSched, GlamSystemDetails sysDetails, GlamSrmStakeholder stakeholder) throws IOException {
        // Uses the same message layout as srmLogScheduleDeletion, but wrapped as an
        // update-schedule action. Every value is read from the stored entity, so for a moved
        // schedule the caller passes the entity reloaded under its new transaction.
        SrmTransaction trans = new SrmTransaction();
        trans.setShUniqueId(sysDetails.getSystemUniqueName());
        trans.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());
        trans.setTransDesc(glamTransSched.getGlamTransaction().getTransactionDescription());

        // Seconds become milliseconds via long, so large second counts do not wrap around as int.
        trans.setTranStart(new Date((long) glamTransSched.getGlamTransaction().getTransactionDateStart() * 1000));
        trans.setTransEnd(new Date((long) glamTransSched.getGlamTransaction().getTransactionDateEnd() * 1000));

        SrmSchedule dSched = new SrmSchedule();

        dSched.setObjHolderId(glamTransSched.getObjHolder().getUsrId());
        dSched.setObjHolderFirstName(glamTransSched.getObjHolder().getUsrFirstname());
        dSched.setObjHolderLastName(glamTransSched.getObjHolder().getUsrLastname());

        dSched.setLockId(glamTransSched.getGlamAccessPoint().getAccessPointId());
        dSched.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());

        dSched.setJobCard(glamTransSched.getSchedJobCard());
        dSched.setSchedFieldA(glamTransSched.getSchedFieldA());
        dSched.setSchedFieldB(glamTransSched.getSchedFieldB());

        List<SrmSchedule> dSchedules = new ArrayList<>();
        dSchedules.add(dSched);
        trans.setSchedules(dSchedules);

        SrmActionUpdateSchedule shareLock = new SrmActionUpdateSchedule();
        shareLock.setTrans(trans);

        GlamSrmShNotificationLog log = SrmUtils.create(shareLock, stakeholder);
        SrmActionLogDao daoActionLog = new SrmActionLogDao();
        daoActionLog.setSessionFactory(daoSchedule.getSessionFactory());
        daoActionLog.add(log);
    }

    /**
     * Updates schedule details.
     *
     * @param schedules List of schedules to update
     * @return Results and error list associated with each schedule
     * @throws IOException If an SRM action log cannot be created
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> updateSchedules(List<Schedule> schedules) throws IOException {
        // Handles each schedule on its own and holds back all SRM messages until the loop ends,
        // sorting the entities to announce into two lists by the lock's share status. The result
        // holds the caller's own list; moved entries have their new transaction ID and window
        // written into them.
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result = new ServiceResult<>();
        List<Schedule> updatedSchedules = new ArrayList<>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<>();
        result.setResult(schedules);
        result.setServiceResult(errors);
        List<GlamTransactionSchedule> sharedToLockSchedules = new ArrayList<>();
        List<GlamTransactionSchedule> sharedByLockSchedules = new ArrayList<>();

        if (schedules != null) {
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                // Each schedule is checked with the same validateDelete rules the delete endpoint
                // uses. Here, failures are reported per schedule instead of rejecting the batch.
                ServiceErrorList serviceErrorList = new ServiceErrorList();
                MultiServiceError<Schedule> error = new MultiServiceError<>(sched, serviceErrorList);
                serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
                if (!serviceErrorList.isEmpty()) {
                    errors.getMultiErrors().add(error);
                } else {
                    // findById takes the transaction, lock and keyholder IDs in that order.
                    GlamTransactionSchedule glamSched
                            = daoSchedule.findById(sched.getTransId(),
                                    sched.getLockId(), sched.getObjHolderId());
                    if (glamSched != null) {
                        // Schedules owned elsewhere are refused with NOT_OUR_SCHED. A null
                        // ownership flag counts as ours.
                        if (glamSched.getTransSchedIsOwner() != null && !glamSched.getTransSchedIsOwner()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Not the owner of this schedule, cannot update it.");
                            }
                            serviceErrorList.add(new InvalidOperationError("NOT_OUR_SCHED", "Not owner of schedule"));
                            errors.getMultiErrors().add(error);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("We are the owner of this here lock...");
                            }
                            // The request's window picks the path. A start and end of 0 and 0
                            // means a details-only update, as does both positive and equal to the
                            // stored window. Both positive but different moves the schedule. Any
                            // other mix, such as start 1000 with end 0, matches no branch, so the
                            // schedule is neither updated nor reported as an error.
                            if (sched.getTranStart() == 0 && sched.getTransEnd() == 0) {
                                if (updateSchedule(glamSched, sched)) {
                                    updatedSchedules.add(sched);
                                    if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                        sharedToLockSchedules.add(glamSched);
                                    } else if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                        sharedByLockSchedules.add(glamSched);
                                    }
                                }
                            } else if (sched.getTranStart() > 0 && sched.getTransEnd() > 0) {
                                // Dates unchanged, only the schedule details are updated
                                if (glamSched.getGlamTransaction().getTransactionDateStart()
                                        == sched.getTranStart()
                                        && glamSched.getGlamTransaction().getTransactionDateEnd()
                                        == sched.getTransEnd()) {
                                    if (updateSchedule(glamSched, sched)) {
                                        updatedSchedules.add(sched);
                                        if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Sharing to stakeholder.");
                                            }
                                            sharedToLockSchedules.add(glamSched);
                                        } else if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Stakeholder shared lock.");
                                            }
                                            sharedByLockSchedules.add(glamSched);
                                        }
                                    }
                                } else {
                                    // Move the schedule to an active or a new transaction
                                    TransactionDao daoTrans = new TransactionDao();
                                    daoTrans.setSessionFactory(daoSchedule.getSessionFactory());
                                    // The first active transaction for the new window is reused,
                                    // and a new one is created only when none exists. If
                                    // createTransaction returns null, addAndUpdateSchedule reports
                                    // failure and the schedule is skipped.
                                    List<GlamTransaction> activeTrans
                                            = daoTrans.getActiveTransactions(sched.getTranStart(),
                                                    sched.getTransEnd());

                                    GlamTransaction glamTrans = null;
                                    if (activeTrans != null && activeTrans.size() >= 1) {
                                        // Found a transaction to add this to
                                        glamTrans = activeTrans.get(0);

                                    } else {
                                        glamTrans = createTransaction(sched.getTranStart(),
                                                sched.getTransEnd());

                                    }

                                    // After a move, the request gets the new transaction's ID and
                                    // window. The row is read back under its new key because
                                    // srmLogScheduleUpdate needs the stored entity; if that read
                                    // finds nothing, no message is queued. The share status comes
                                    // from the old row's lock, which is the same lock.
                                    if (addAndUpdateSchedule(glamSched, glamTrans, sched)) {
                                        sched.setTransId(glamTrans.getTransactionId());
                                        sched.setTranStart(glamTrans.getTransactionDateStart());
                                        sched.setTransEnd(glamTrans.getTransactionDateEnd());
                                        updatedSchedules.add(sched);
                                        GlamTransactionSchedule movedSched = daoSchedule.findById(glamTrans.getTransactionId(),
                                                sched.getLockId(), sched.getObjHolderId());
                                        if (movedSched != null && glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                            sharedToLockSchedules.add(movedSched);
                                        } else if (movedSched != null && glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                                            sharedByLockSchedules.add(movedSched);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Could not find schedule
                        logger.warn("Schedule could not be found.");
                        // The not-found error names the schedule as transaction:lock:keyholder,
                        // for example "T1:L2:U3".
                        serviceErrorList.add(new EntityNotFoundError("schedule",
                                sched.getTransId() + ":" + sched.getLockId() + ":" + sched.getObjHolderId()));
                        errors.getMultiErrors().add(error);
                    }
                }
            }
            SystemDetailDao daoSysDetails = new SystemDetailDao();
            daoSysDetails.setSessionFactory(daoSchedule.getSessionFactory());

            // System details are loaded once and reused for every update message.
            GlamSystemDetails details = daoSysDetails.findFirstAndOnlyCreate();

            // Messages go out only when at least one schedule was updated. Owners of SHARED_BY
            // locks are told first, then stakeholders of SHARED_TO locks, with one update action
            // per stakeholder per schedule.
            if (!updatedSchedules.isEmpty()) {
                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                daoShared.setSessionFactory(daoSchedule.getSessionFactory());

                SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
                daoSharedBy.setSessionFactory(daoSchedule.getSessionFactory());

                for (GlamTransactionSchedule sharedBySched : sharedByLockSchedules) {
                    List<GlamSrmStakeholderAccessPoint> sharedBy
                            = daoSharedBy.findLockOwner(sharedBySched.getGlamAccessPoint().getAccessPointId());
                    if (sharedBy != null && !sharedBy.isEmpty()) {

                        for (GlamSrmStakeholderAccessPoint shared : sharedBy) {
                            srmLogScheduleUpdate(sharedBySched, details, shared.getGlamSrmStakeholder());
                        }
                    }

                }

                for (GlamTransactionSchedule sharedToSched : sharedToLockSchedules) {
                    List<GlamSrmSharedAccessPoint> sharedWith
                            = daoShared.findLockSharedWith(sharedToSched.getGlamAccessPoint().getAccessPointId());

                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                            }

                            srmLogScheduleUpdate(sharedToSched, details, shared.getGlamSrmStakeholder());
                        }
                    }
                }

                // The batch answers updated if any schedule changed, and not acceptable otherwise,
                // even when some entries carry errors.
                ResultUtils.updated(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    private void srmLogScheduleConfirmation(GlamTransactionSchedule glamTransSched, GlamSrmStakeholder stakeholder, IShareLockEnums.eScheduleConfirmation confirmation) throws IOException {
        // Builds a confirm-schedule action holding the transaction ID, keyholder ID, lock ID, the
        // given confirmation, the job card and the custom fields, and stores it for one
        // stakeholder. Unlike the update and delete messages, it sets no system unique name,
        // transaction description or times.
        SrmTransaction trans = new SrmTransaction();

        trans.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());

        SrmSchedule dSched = new SrmSchedule();

        dSched.setObjHolderId(glamTransSched.getObjHolder().getUsrId());

        dSched.setLockId(glamTransSched.getGlamAccessPoint().getAccessPointId());
        dSched.setTransId(glamTransSched.getGlamTransactionSchedulePK().getTransactionId());
        dSched.setScheduleConfirmation(confirmation);
        dSched.setJobCard(glamTransSched.getSchedJobCard());
        dSched.setSchedFieldA(glamTransSched.getSchedFieldA());
        dSched.setSchedFieldB(glamTransSched.getSchedFieldB());

        List<SrmSchedule> dSchedules = new ArrayList<>();
        dSchedules.add(dSched);

        trans.setSchedules(dSchedules);

        SrmActionConfirmSchedule shareLock = new SrmActionConfirmSchedule();
        shareLock.setTrans(trans);

        GlamSrmShNotificationLog log = SrmUtils.create(shareLock, stakeholder);
        SrmActionLogDao daoActionLog = new SrmActionLogDao();
        daoActionLog.setSessionFactory(daoSchedule.getSessionFactory());
        daoActionLog.add(log);

    }

    /**
     * Approve schedule(s).
     *
     * @param schedules List of schedules to mark approve
     * @return The updated schedules and the errors of each failed schedule.
     * @throws IOException If an SRM action log cannot be created
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/approve/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> approveSchedules(List<Schedule> schedules) throws IOException {
        // Validates the whole batch first, as deleteSchedules does. For each schedule on a lock
        // that counts as ours by share status (NONE or SHARED_TO), it sets APPROVED, saves, and
        // tells each stakeholder the lock is shared with. It then applies the request's details or
        // new window through the same update or move paths that updateSchedules uses.
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result
                = new ServiceResult<>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<>();
        List<Schedule> updatedSchedules = new ArrayList<>();
        // The result points at the caller's list until validation passes, then at the list of
        // schedules actually updated.
        result.setResult(schedules);
        result.setServiceResult(errors);
        if (schedules != null) {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
            }
            result.setResult(schedules);
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                daoShared.setSessionFactory(daoSchedule.getSessionFactory());

                SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
                daoSharedBy.setSessionFactory(daoSchedule.getSessionFactory());

                SystemDetailDao daoSysDetails = new SystemDetailDao();
                daoSysDetails.setSessionFactory(daoSchedule.getSessionFactory());

                result.setResult(updatedSchedules);
                for (Schedule sched : schedules) {
                    GlamTransactionSchedule glamSched = daoSchedule.findById(sched.getTransId(),
                            sched.getLockId(), sched.getObjHolderId());
                    if (glamSched != null) {
                        // Ownership here is judged by the lock's share status, not by the
                        // schedule's ownership flag. A SHARED_BY lock belongs to a stakeholder, so
                        // approval is refused with REASON_NOT_OWNER.
                        if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE
                                && glamSched.getGlamAccessPoint().getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO) {
                            ServiceErrorList errorList = new ServiceErrorList();
                            MultiServiceError<Schedule> error = new MultiServiceError<>(sched, errorList);
                            errorList.add(new InvalidOperationError("You are not the owner of this lock.",
                                    "REASON_NOT_OWNER"));
                            errors.getMultiErrors().add(error);
                            // The status is set before continue because continue skips the status
                            // line at the end of the loop body.
                            ResultUtils.ok(result);
                            continue;
                        } else {
                            // The confirmation is saved and announced before the details step
                            // below. That step's updateSchedule can then replace it with a
                            // non-null confirmation from the request.
                            glamSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.APPROVED);
                            glamSched.setLastChangedBy(SecurityUtils.getUserId());
                            daoSchedule.update(glamSched);

                            List<GlamSrmSharedAccessPoint> sharedWith
                                    = daoShared.findLockSharedWith(glamSched.getGlamTransactionSchedulePK().getAccessPointId());

                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                    }

                                    srmLogScheduleConfirmation(glamSched, shared.getGlamSrmStakeholder(), IShareLockEnums.eScheduleConfirmation.APPROVED);
                                }
                            }
                        }
                        // The window picks the path, as in updateSchedules: 0 and 0, or an
                        // unchanged positive window, updates details only; a changed positive
                        // window moves the schedule; any other mix does nothing further.
                        if (sched.getTranStart() == 0 && sched.getTransEnd() == 0) {
                            if (updateSchedule(glamSched, sched)) {
                                updatedSchedules.add(sched);
                            }
                        } else if (sched.getTranStart() > 0 && sched.getTransEnd() > 0) {
                            // Dates unchanged, only the schedule details are updated
                            if (glamSched.getGlamTransaction().getTransactionDateStart()
                                    == sched.getTranStart()
                                    && glamSched.getGlamTransaction().getTransactionDateEnd()
                                    == sched.getTransEnd()) {
                                if (updateSchedule(glamSched, sched)) {
                                    updatedSchedules.add(sched);
                                }
                            } else {
                                // Move the schedule to an active or a new transaction
                                TransactionDao daoTrans = new TransactionDao();
                                daoTrans.setSessionFactory(daoSchedule.getSessionFactory());
                                List<GlamTransaction> activeTrans
                                        = daoTrans.getActiveTransactions(sched.getTranStart(),
                                                sched.getTransEnd());

                                GlamTransaction glamTrans = null;
                                if (activeTrans != null && activeTrans.size() >= 1) {
                                    // Found a transaction to add this to
                                    glamTrans = activeTrans.get(0);

                                } else {
                                    glamTrans = createTransaction(sched.getTranStart(),
                                            sched.getTransEnd());

                                }

                                // After a move only the transaction ID is written back into the
                                // request here; the window fields keep the values the caller sent.
                                if (addAndUpdateSchedule(glamSched, glamTrans, sched)) {
                                    sched.setTransId(glamTrans.getTransactionId());
                                    updatedSchedules.add(sched);
                                }
                            }
                        }
                    } else {
                        // A schedule that is not found is only logged, and no error entry is added
                        // for it.
                        logger.warn("Could not find instance of schedule.");
                    }
                    // The status is set to ok on every pass, so a validated batch answers ok even
                    // when every schedule was refused or missing.
                    ResultUtils.ok(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
                errors.getMultiErrors().add(new MultiServiceError<Schedule>(null, serviceErrorList));
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Decline schedule(s).
     *
     * @param schedules List of schedules to mark decline
     * @return The updated schedules and the errors of each failed schedule.
     * @throws IOException If an SRM action log cannot be created
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/decline/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> declineSchedules(List<Schedule> schedules) throws IOException {
        // Mirrors approveSchedules with DECLINED in place of APPROVED. It uses the same
        // whole-batch validation, the same share-status ownership test, the same follow-up details
        // or move step, and the same ok status whenever validation passes.
        ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> result
                = new ServiceResult<>();
        MultiServiceErrorList<Schedule> errors = new MultiServiceErrorList<>();
        List<Schedule> updatedSchedules = new ArrayList<>();
        result.setResult(schedules);
        result.setServiceResult(errors);
        if (schedules != null) {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
            }
            result.setResult(schedules);
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                daoShared.setSessionFactory(daoSchedule.getSessionFactory());

                SrmStakeholderAccessPointDao daoSharedBy = new SrmStakeholderAccessPointDao();
                daoSharedBy.setSessionFactory(daoSchedule.getSessionFactory());

                SystemDetailDao daoSysDetails = new SystemDetailDao();
                daoSysDetails.setSessionFactory(daoSchedule.getSessionFactory());

                result.setResult(updatedSchedules);
                for (Schedule sched : schedules) {
                    GlamTransactionSchedule glamSched = daoSchedule.findById(sched.getTransId(),
                            sched.getLockId(), sched.getObjHolderId());
                    if (glamSched != null) {
                        // As in approval, only locks with NONE or SHARED_TO status may be
                        // declined; a SHARED_BY lock gets REASON_NOT_OWNER.
                        if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE
                                && glamSched.getGlamAccessPoint().getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO) {
                            ServiceErrorList errorList = new ServiceErrorList();
                            MultiServiceError<Schedule> error = new MultiServiceError<>(sched, errorList);
                            errorList.add(new InvalidOperationError("You are not the owner of this lock.",
                                    "REASON_NOT_OWNER"));
                            errors.getMultiErrors().add(error);
                            ResultUtils.ok(result);
                            continue;
                        } else {
                            // DECLINED is saved and sent to every stakeholder the lock is shared
                            // with before the request's details are applied.
                            glamSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.DECLINED);
                            glamSched.setLastChangedBy(SecurityUtils.getUserId());
                            daoSchedule.update(glamSched);

                            List<GlamSrmSharedAccessPoint> sharedWith
                                    = daoShared.findLockSharedWith(glamSched.getGlamTransactionSchedulePK().getAccessPointId());

                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                    }

                                    srmLogScheduleConfirmation(glamSched, shared.getGlamSrmStakeholder(), IShareLockEnums.eScheduleConfirmation.DECLINED);
                                }
                            }
                        }
                        if (sched.getTranStart() == 0 && sched.getTransEnd() == 0) {
                            if (updateSchedule(glamSched, sched)) {
                                updatedSchedules.add(sched);
                            }
                        } else if (sched.getTranStart() > 0 && sched.getTransEnd() > 0) {
                            // Dates unchanged, only the schedule details are updated
                            if (glamSched.getGlamTransaction().getTransactionDateStart()
                                    == sched.getTranStart()
                                    && glamSched.getGlamTransaction().getTransactionDateEnd()
                                    == sched.getTransEnd()) {
                                if (updateSchedule(glamSched, sched)) {
                                    updatedSchedules.add(sched);
                                }
                            } else {
                                // Move the schedule to an active or a new transaction
                                TransactionDao daoTrans = new TransactionDao();
                                daoTrans.setSessionFactory(daoSchedule.getSessionFactory());
                                List<GlamTransaction> activeTrans
                                        = daoTrans.getActiveTransactions(sched.getTranStart(),
                                                sched.getTransEnd());

                                GlamTransaction glamTrans = null;
                                if (activeTrans != null && activeTrans.size() >= 1) {
                                    // Found a transaction to add this to
                                    glamTrans = activeTrans.get(0);

                                } else {
                                    glamTrans = createTransaction(sched.getTranStart(),
                                            sched.getTransEnd());

                                }

                                if (addAndUpdateSchedule(glamSched, glamTrans, sched)) {
                                    sched.setTransId(glamTrans.getTransactionId());
                                    updatedSchedules.add(sched);
                                }
                            }
                        }
                    } else {
                        // As in approval, a missing schedule is only logged.
                        logger.warn("Could not find instance of schedule.");
                    }
                    ResultUtils.ok(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
                errors.getMultiErrors().add(new MultiServiceError<Schedule>(null, serviceErrorList));
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    private ServiceResult<List<Schedule>, ServiceErrorList> scheduleSuspension(List<Schedule> schedules, boolean suspend) {
        // Shared body of suspendSchedule and unSuspendSchedule. Validation covers the whole batch:
        // on failure the result keeps the caller's list and carries the validator errors. On
        // success the result is replaced by a new list of schedules rebuilt from the stored
        // entities, so the identity of the result list tells the callers which path ran.
        ServiceResult<List<Schedule>, ServiceErrorList> result
                = new ServiceResult<>();
        List<Schedule> updatedSchedules = new ArrayList<>();
        if (schedules != null) {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            ValidateSchedule schedValidator = new ValidateSchedule();
            for (Schedule sched : schedules) {
                serviceErrorList.addAll(schedValidator.validateDelete(sched).getValidationErrorList());
            }
            result.setResult(schedules);
            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoSchedule.getSessionFactory());
            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                result.setResult(updatedSchedules);
                ConverterSchedule conv = new ConverterSchedule();
                for (Schedule sched : schedules) {
                    GlamTransactionSchedule glamSched = daoSchedule.findById(sched.getTransId(),
                            sched.getLockId(), sched.getObjHolderId());
                    if (glamSched != null) {
                        // Only the suspended flag changes; it is stamped with user and time and
                        // recorded as an UPDATED history row. Unlike updateSchedule, this leaves
                        // key download state and lock safe state alone.
                        glamSched.setIsSuspended(suspend);
                        try {
                            glamSched.setLastChangedBy(SecurityUtils.getUserId());
                            glamSched.setLastChangedOn(Calendar.getInstance().getTime());

                            daoSchedule.update(glamSched);
                            // Add event to history table
                            DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
                            daoHisSched.setSessionFactory(daoSchedule.getSessionFactory());
                            GlamHisTransactionSchedule hisSched = daoHisSched.fromSchedule(glamSched,
                                    SecurityUtils.getUserId());
                            hisSched.setHisAction("UPDATED");
                            daoHisSched.add(hisSched);

                            // The returned schedule is converted from the stored entity, with the
                            // keyholder ID and full name looked up separately, rather than echoing
                            // the request.
                            Schedule schedule = conv.toAPIInstance(glamSched, null);

                            GlamObjholder objHolder = daoKeyholder.findKeyholderById(glamSched.getGlamTransactionSchedulePK().getUserId());
                            if (objHolder != null) {
                                schedule.setObjHolderId(objHolder.getUsrId());
                                schedule.setObjHolderFullName(objHolder.getFullName());
                            }
                            updatedSchedules.add(schedule);
                            // A stakeholder's schedule on our lock: notify the stakeholders the lock is shared with
                            if (glamSched.getTransSchedIsOwner() != null && !glamSched.getTransSchedIsOwner()) {
                                if (glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.NONE
                                        || glamSched.getGlamAccessPoint().getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                    SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                    daoShared.setSessionFactory(daoSchedule.getSessionFactory());
                                    glamSched.setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation.DECLINED);
                                    glamSched.setLastChangedBy(SecurityUtils.getUserId());
                                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(glamSched.getGlamTransactionSchedulePK().getAccessPointId());
                                    if (sharedWith != null && !sharedWith.isEmpty()) {
                                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                            }
                                            try {
                                                // Suspending is announced as DECLINED and
                                                // unsuspending as APPROVED. An IOException for one
                                                // stakeholder is logged, and the remaining
                                                // stakeholders are still told.
                                                IShareLockEnums.eScheduleConfirmation confirmation
                                                        = suspend ? IShareLockEnums.eScheduleConfirmation.DECLINED : IShareLockEnums.eScheduleConfirmation.APPROVED;
                                                srmLogScheduleConfirmation(glamSched, shared.getGlamSrmStakeholder(), confirmation);

                                            } catch (IOException ex) {
                                                logger.error("SRM could not create action log.");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (HibernateException ex) {
                            // A HibernateException is logged and processing moves to the next
                            // schedule. If it came from the save or the history write, this
                            // schedule is left out of the returned list.
                            logger.error("Could not add domain access point. " + ex);
                        }
                    } else {
                        System.out.println("Could not find schedule...");
                        logger.warn("Could not find instance of schedule.");
                    }
                    // The status is set to ok on every pass, so any validated batch answers ok.
                    ResultUtils.ok(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/suspend/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> suspendSchedule(List<Schedule> schedules) throws IOException {
        // scheduleSuspension replaces the result list only after validation passes, so this
        // reference check sets ok exactly then. A failed validation keeps its not-acceptable
        // status, and a null body keeps its bad-request status.
        ServiceResult<List<Schedule>, ServiceErrorList> result = scheduleSuspension(schedules, true);
        if (result != null && schedules != null && result.getResult() != schedules) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/unsuspend/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> unSuspendSchedule(List<Schedule> schedules) throws IOException {
        // Same as suspendSchedule with suspend false; the reference comparison plays the same
        // role.
        ServiceResult<List<Schedule>, ServiceErrorList> result = scheduleSuspension(schedules, false);
        if (result != null && schedules != null && result.getResult() != schedules) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/suspend/tagged/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> suspendScheduleTagged(@DefaultValue("") @QueryParam("tagOwner") String tagOwner, List<Tag> tags) throws IOException {
        // Suspension by tag is done entirely by daoSchedule, using the tag list and tag owner. Any
        // non-null result is marked ok, replacing whatever status the DAO set.
        ServiceResult<List<Schedule>, ServiceErrorList> result = daoSchedule.updateTaggedScheduleSuspension(tags, tagOwner, true);
        if (result != null) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/unsuspend/tagged/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> unSuspendScheduleTagged(@DefaultValue("") @QueryParam("tagOwner") String tagOwner, List<Tag> tags) throws IOException {
        // Unsuspends by tag through daoSchedule, with the same rule that any non-null result
        // answers ok.
        ServiceResult<List<Schedule>, ServiceErrorList> result = daoSchedule.updateTaggedScheduleSuspension(tags, tagOwner, false);
        if (result != null) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/unsuspend/jobcard/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> unSuspendScheduleJobCard(@DefaultValue("") @QueryParam("jobCard") String jobCard) throws IOException {
        // Unsuspends every schedule daoSchedule matches to the job card; the empty default is
        // passed through as is, and any non-null result answers ok.
        ServiceResult<List<Schedule>, ServiceErrorList> result = daoSchedule.updateScheduleSuspensionByJobCard(jobCard, false);
        if (result != null) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/suspend/jobcard/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Schedule>, ServiceErrorList> suspendScheduleJobCard(@DefaultValue("") @QueryParam("jobCard") String jobCard) throws IOException {
        // Suspends by job card through daoSchedule, with the same ok rule as the unsuspend
        // endpoint.
        ServiceResult<List<Schedule>, ServiceErrorList> result = daoSchedule.updateScheduleSuspensionByJobCard(jobCard, true);
        if (result != null) {
            ResultUtils.ok(result);
        }

        return result;
    }

    @GET
    @Path("/jobcard/auto/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteScheduleJobCard(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match) {

        // Returns up to limit job card strings from daoSchedule that match filter, always with ok
        // status.
        Result<List<String>> result = new Result<>();
        ResultUtils.ok(result);
        Order.asc("accessPointDescription");

        List<String> jobCards = daoSchedule.getScheduleJobCards(filter, limit);
        result.setResult(jobCards);
        ResultUtils.ok(result);

        return result;
    }

    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @POST
    @Path("/static/batch/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<StaticScheduleResult, ServiceErrorList> createBatchSchedule(
            @DefaultValue("") @QueryParam("apTagId") String apTagId,
            @DefaultValue("") @QueryParam("ohTagId") String ohTagId,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            StaticSchedule transaction
    ) throws IOException {
        // Creates schedules for a whole group in one call. daoSchedule.createBatchSchedule
        // receives the static schedule together with lock tag, keyholder tag and domain IDs parsed
        // from the query strings. The counts it reports (schedules, locks, keyholders, successes,
        // failures) are copied into the response object that was set as the result at the start.
        ServiceResult<StaticScheduleResult, ServiceErrorList> result = new ServiceResult<>();
        StaticScheduleResult mobileBatch = new StaticScheduleResult();
        result.setResult(mobileBatch);
        if (apTagId == null && ohTagId == null) {
            ResultUtils.bad_request(result);
        } else {
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                try {
                    Integer intOhTagId = GeneralUtils.parseToInt(ohTagId);
                    Integer intApTagId = GeneralUtils.parseToInt(apTagId);
                    Integer intDomainId = GeneralUtils.parseToInt(domainId);
                    StaticScheduleResult batchResult = null;

                    batchResult = daoSchedule.createBatchSchedule(
                            transaction, intApTagId, intOhTagId, intDomainId);

                    // Map all the response results
                    mobileBatch.setNumSchedules(batchResult.getNumSchedules());
                    mobileBatch.setTotalLocks(batchResult.getTotalLocks());
                    mobileBatch.setSuccessLocks(batchResult.getSuccessLocks());
                    mobileBatch.setFailures(batchResult.getFailures());
                    mobileBatch.setTotalKeyholders(batchResult.getTotalKeyholders());
                    mobileBatch.setSuccessKeyholders(batchResult.getSuccessKeyholders());

                    // The created status is set only after every count has been copied.
                    ResultUtils.created(result);
                } catch (HibernateException ex) {
                    // A HibernateException from the batch DAO becomes an internal error response
                    // that still holds the empty result object; other exceptions are not caught
                    // here.
                    logger.error("Could not add the trans group. " + ex);
                    ResultUtils.internal_error(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        return result;
    }

    private boolean lockACL(Schedule schedule) {

        String scheduleLockId = schedule.getLockId();

        int limit = 1000;
        int offset = 0;
        String orderon = "";
        String orderby = "";
        Integer validTimeFrom = 0;
        Integer validTimeTo = 0;

        String description = "";
        String ohId = "";
        String firstName = "";
        String lastName = "";
        String accessPointDescription = "";
        String lockId = "";

        Criterion filterDynamicSchedule = daoDynamicSchedule.buildFilter(
                null,
                null,
                description
        );

        Criterion filterObjholder = daoDynamicSchedule.buildFilterObjholder(
                ohId,
                firstName,
                lastName
        );

        Criterion filterAp = daoDynamicSchedule.buildFilterAccesspoint(
                lockId,
                accessPointDescription
        );

        DynamicScheduleResult dynamicScheduleResult = daoDynamicSchedule.getDynamicSchedules(
                limit,
                offset,
                orderon,
                orderby,
                filterDynamicSchedule,
                filterObjholder,
                filterAp
        );

        for (GlamDynamicSchedule glamDynamicSchedule : dynamicScheduleResult.getDynamicSchedules()) {
            for (GlamDynSchedAccessPoint glamDynSchedAccessPoint : glamDynamicSchedule.getAccessPoints()) {
                if (glamDynSchedAccessPoint.getGlamAccessPoint().getAccessPointId().equals(scheduleLockId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<Schedule> multipleLocksSelected(List<Schedule> scheduleList) {
        List<Schedule> toRemoveList = new ArrayList<>();

        Schedule currentCheckSchedule = null;
        for (int i = 0; i < scheduleList.size(); i++) {
            currentCheckSchedule = scheduleList.get(i);
            for (int j = i + 1; j < scheduleList.size(); j++) {
                Schedule thisSchedule = scheduleList.get(j);
                if (
                        currentCheckSchedule.getObjHolderId().equals(thisSchedule.getObjHolderId())
                        && currentCheckSchedule.getTranStart() == thisSchedule.getTranStart()
                        && currentCheckSchedule.getTransEnd() == thisSchedule.getTransEnd()
                        && currentCheckSchedule.getJobCard().equals(thisSchedule.getJobCard())
                        ) {
                    if (!toRemoveList.contains(currentCheckSchedule)) {
                        toRemoveList.add(currentCheckSchedule);
                    }
                    if (!toRemoveList.contains(thisSchedule)) {
                        toRemoveList.add(thisSchedule);
                    }
                }
            }
        }

        for (Schedule schedule : toRemoveList) {
            scheduleList.remove(schedule);
        }

        return scheduleList;
    }

}
