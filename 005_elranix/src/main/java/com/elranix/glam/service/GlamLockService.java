/*
 * Serves the "/lock" REST resource. Staff roles use it to list, search, edit, validate, restore,
 * delete and lock down access points, and a daemon role uses it to register discovered locks and
 * push state, location, MAC, firmware and commissioning updates. Each endpoint works through the
 * injected LockDao and creates helper DAOs bound to that DAO's session factory for domains,
 * history, action logs, stakeholder shares, devices and notifications. Outcomes are reported by
 * setting a status on a Result or ServiceResult through ResultUtils rather than by throwing. Most
 * daemon writes first compare the report's timestamp with a stored time, so an older report does
 * not overwrite newer data.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Domain;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.StakeholderShare;
import com.elranix.glam.api.UnsafeLock;
import com.elranix.glam.api.VerifiedCommissionPending;
import com.elranix.glam.api.VerifiedCommissionUpdate;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConvertUnsafeLock;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoHistoryAccessPoint;
import com.elranix.glam.dao.DaoHistoryTransactionSchedule;
import com.elranix.glam.dao.DomainDao;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.NotificationDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderAccessPointDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dao.iot.AlarmLogDao;
import com.elranix.glam.dao.iot.DeviceDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.Node;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.DistanceCalc;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.glam.validater.ValidateLock;
import com.elranix.glam.workflow.ScheduleSuspendFlow;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.srm.SrmActionLockDetailsUpdated;
import com.elranix.sog.srm.SrmActionNonOwnerLockChange;
import com.elranix.sog.srm.SrmActionOwnerLockChange;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

/**
 * Spring bean served by JAX-RS under "/lock". Each method declares its own allowed roles through
 * RolesAllowed. Configuration values and the message service are injected by name into the
 * package-private fields below, and they steer the write paths.
 */
@Component
@Path("/lock")
public class GlamLockService {

    private static final Logger logger = LogManager.getLogger(GlamLockService.class);

    /**
     * The central DAO. Every helper DAO created in this class receives this DAO's session factory,
     * so all of them use one database configuration.
     */
    @InjectParam
    com.elranix.glam.dao.LockDao daoLock;
    /**
     * Passed unchanged to replaceLock, updateFromAsset and clearUnsafeLockAction. Only
     * invalidateUnsafeLock maps a null value to false before passing it on.
     */
    @InjectParam("allowReactivation")
    Boolean allowReactivation;
    /**
     * A null, empty or case-insensitive "static" value counts as static mode. In that mode
     * validateLock picks type 0 or 1 from the request and updateLock may change the type. "mobile"
     * forces type 2 in validateLock, and any other value lets the client's type stand there.
     */
    @InjectParam("systemMode")
    String systemMode;
    /**
     * When non-null and true, updateLockState also calls checkUnsafeLoggedEvents with the report
     * time after a commissioned lock reports closed. A null value behaves like false.
     */
    @InjectParam("clearLateUnsafe")
    Boolean clearLateUnsafe;
    /**
     * When non-null and true, a report that leaves the lock OPEN (and not commissioned-and-closed)
     * runs checkToClearIoTAlarms. A null value skips that step.
     */
    @InjectParam("clearIoTAlarms")
    Boolean clearIoTAlarms;
    /**
     * Raw list of node labels. checkToClearIoTAlarms compares its entries with a device's node
     * labels and also hands the list to AlarmLogDao. When it is null the whole alarm check is
     * skipped.
     */
    @InjectParam("checkLockSchedule")
    List checkLockSchedule;
    /**
     * Passed to the replacement and reallocation DAO calls. updateLockState uses it to publish
     * movement events, and skips publishing when it is null.
     */
    @InjectParam("messageService")
    IMessageService messageService;
    /**
     * Read only by invalidateUnsafeLock, where a null value is passed on as false.
     */
    @InjectParam("strictUnsafe")
    Boolean strictUnsafe;
    /**
     * Must be non-null and true before updateLockState runs ScheduleSuspendFlow for a keyholder
     * who closed a lock.
     */
    @InjectParam("trackSchedules")
    Boolean trackSchedules;
    /**
     * Per-request security context supplied by JAX-RS. Only minimalAutoCompleteDescription reads
     * it, to test for the GLAM_KEYHOLDER role.
     */
    @Context
    SecurityContext security;

    /**
     * Notification record id looked up when a commissioned, movement-alarmed type-1 lock is first
     * reported beyond its allowed radius. The event is stored and published only if that
     * notification row exists.
     */
    private static final int LOCK_OUT_SAFE_ZONE = 47;
    /**
     * Notification record id looked up when a lock flagged as out of its zone is reported back
     * within the allowed radius.
     */
    private static final int LOCK_IN_SAFE_ZONE = 46;
    private static final int LOCK_SAFE_ZONE_UPDATED = 45;
    /**
     * Metres added to a lock's configured movement radius before comparing distances. For example,
     * a radius of 50 allows 60. When no radius is configured, a flat 20 is used with no grace
     * added.
     */
    private static final int RADIUS_GRACE = 10;

    /**
     * Paged lock listing. It builds one set of Hibernate criteria, uses it for both the total
     * count and the page query, converts each access point, and then attaches domains, tags, the
     * first IoT device and stakeholder share details, depending on the domained, tagged,
     * iotEnabled and shared flags.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_SUPERVISOR", "GLAM_KEYHOLDER"})
    @GET
    @Path("/")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<PaginationList<Lock>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("true") @QueryParam("domained") boolean domained,
            @DefaultValue("true") @QueryParam("shared") boolean shared,
            @DefaultValue("") @QueryParam("lockId") String lockId,
            @DefaultValue("") @QueryParam("description") String filterDesc,
            @DefaultValue("") @QueryParam("state") String filterState,
            @DefaultValue("") @QueryParam("safeStatus") String safeStatus,
            @DefaultValue("") @QueryParam("commissionState") String filterComState,
            @DefaultValue("") @QueryParam("rfId") String filterRfId,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("") @QueryParam("notDomainId") String notDomainId,
            @DefaultValue("false") @QueryParam("descend") boolean descend,
            @DefaultValue("") @QueryParam("tagId") String tagId,
            @DefaultValue("") @QueryParam("notTagId") String notTagId,
            @DefaultValue("") @QueryParam("shareId") String sharedId,
            @DefaultValue("") @QueryParam("notShareId") String notSharedId,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue("") @QueryParam("transactionId") String transactionId,
            @DefaultValue("") @QueryParam("notTransactionId") String notTransactionId,
            @DefaultValue("") @QueryParam("x") String x,
            @DefaultValue("") @QueryParam("y") String y,
            @DefaultValue("") @QueryParam("r") String r,
            @DefaultValue("") @QueryParam("sharedById") String sharedById,
            @DefaultValue("false") @QueryParam("iotEnabled") boolean iotEnabled) {
        //
        //	Get counts and then the rows...simple stuff.
        //
        Result<PaginationList<Lock>> result = new Result<>();
        // The status is set to ok before any query runs. A DAO exception is not caught here, so it
        // propagates instead of changing this status.
        PaginationList<Lock> lockList = new PaginationList<>();
        ResultUtils.ok(result);
        result.setResult(lockList);
        // Offset and limit are echoed back with the page so the client can request the next one.
        lockList.setQueryOffset(offset);
        lockList.setQueryRowCount(limit);
        // FilterUtils turns the domainId string into a list of ids, expanding into child domains
        // when descend is true. The same expansion is applied to notDomainId for exclusion.
        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());
        if (logger.isDebugEnabled()) {
            for (Integer id : domainIds) {
                logger.debug("Domain id filter: " + id);
            }
        }
        ArrayList<Integer> notDomainIds = FilterUtils.descendChildren(descend, notDomainId, daoLock.getSessionFactory());
        // Each filter group is built separately: lock fields, included and excluded domains,
        // included and excluded tags, shared and not-shared stakeholders, locks shared by a
        // stakeholder, and transaction groups. The groups are passed in the same order to getCount
        // and getLocks, so the total matches the rows being paged.
        Criterion filter = daoLock.buildFilter(isDeleted, filterDesc, filterState, filterComState, filterRfId, lockId, safeStatus, isOwner, x, y, r);
        Criterion domainFilter = daoLock.filterDomain(domainIds, notDomainIds);
        Criterion tagFilter = daoLock.filterTag(tagId, notTagId);
        Criterion sharedFilter = daoLock.filterStakeholder(sharedId, notSharedId);
        Criterion filterSharedWithUs = daoLock.filterStakeholderAps(sharedById);
        Criterion filterTransGroup = daoLock.buildTransactionFilter(true, transactionId, notTransactionId);
        // The count runs without limit or offset, so totRowCount covers every match. For example,
        // 130 matches with limit 25 and offset 50 give a total of 130 and a page of rows 51 to 75.
        int cnt = daoLock.getCount(filter, domainFilter, tagFilter, sharedFilter, filterTransGroup, filterSharedWithUs);
        lockList.setTotRowCount(cnt);
        // The sort is ascending lock description, whatever orderon and orderby contain.
        Order order = Order.asc("accessPointDescription");
        List<GlamAccessPoint> glamLocks = daoLock.getLocks(limit, offset, domained, iotEnabled, order, filter, domainFilter, tagFilter, sharedFilter, filterTransGroup, filterSharedWithUs);
        ConverterLock conv = new ConverterLock();
        ConverterTag convTag = new ConverterTag();
        DomainDao daoDomain = new DomainDao();
        daoDomain.setSessionFactory(daoLock.getSessionFactory());
        ConverterDomain convDomain = new ConverterDomain();
        ConverterDevice convDevice = new ConverterDevice();
        // The two share DAOs are created only when shared is true. They stay null otherwise, and
        // the loop touches them only inside the same shared check.
        SrmSharedAccessPointDao daoSharedToStakeholder = null;
        SrmStakeholderAccessPointDao daoStakeholderAccessPoint = null;
        if (shared) {
            daoSharedToStakeholder = new SrmSharedAccessPointDao();
            daoSharedToStakeholder.setSessionFactory(daoLock.getSessionFactory());
            daoStakeholderAccessPoint = new SrmStakeholderAccessPointDao();
            daoStakeholderAccessPoint.setSessionFactory(daoLock.getSessionFactory());
        }
        for (GlamAccessPoint glamLock : glamLocks) {
            Lock lock = conv.toAPIInstance(glamLock);
            // The domain list is set even when the collection is null or empty, so a domained
            // request always gets a list back, possibly empty.
            if (domained) {
                List<Domain> accessPointDomains = new ArrayList<>();
                Collection<GlamDomainAccessPoint> apDomains = glamLock.getGlamDomainAccessPointCollection();
                if (apDomains != null) {
                    for (GlamDomainAccessPoint apDomain : apDomains) {
                        Domain jsonDomain = convDomain.toAPIInstance(apDomain.getGlamDomain());
                        accessPointDomains.add(jsonDomain);
                    }
                }
                lock.setDomains(accessPointDomains);
            }
            // Tags are appended to the list the converter placed on the Lock; no new list is
            // created here.
            if (tagged && glamLock.getGlamTagCollection() != null) {
                for (GlamTag tag : glamLock.getGlamTagCollection()) {
                    lock.getTags().add(convTag.toAPIInstance(tag));
                }
            }
            // Only the first device returned by the collection's iterator is attached, in the
            // converter's minimal form with a null second argument.
            if (iotEnabled && glamLock.getDevices() != null && !glamLock.getDevices().isEmpty()) {
                Device glamDboDevice = glamLock.getDevices().iterator().next();
                lock.setDevice(convDevice.toMinimalAPIInstance(glamDboDevice, null));
            }
            if (shared) {
                // SHARED_TO means this system owns the lock and has shared it out. Each share row
                // contributes its stakeholder, the transaction policy (set as both shPolicy and
                // lockPolicy) and the per-lock share status.
                if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                    List<GlamSrmSharedAccessPoint> sharedPoints = daoSharedToStakeholder.findLockSharedWith(glamLock.getAccessPointId());
                    if (sharedPoints != null) {
                        List<StakeholderShare> shs = new ArrayList<>();
                        lock.setStakeholders(shs);
                        for (GlamSrmSharedAccessPoint sap : sharedPoints) {
                            StakeholderShare sh = new StakeholderShare();
                            GlamSrmStakeholder glamSh = sap.getGlamSrmStakeholder();
                            sh.setShId(glamSh.getShId());
                            sh.setShName(glamSh.getShName());
                            sh.setShUrl(glamSh.getShServiceUrl());
                            sh.setShPolicy(sap.getGlamSrmShTransactionPolicy());
                            sh.setShConfirmation(glamSh.getShShareConfirmStatus());
                            sh.setLockPolicy(sap.getGlamSrmShTransactionPolicy());
                            sh.setLockStatus(sap.getGlamSrmShareStatus());
                            shs.add(sh);
                        }
                    }
                } else if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                    List<GlamSrmStakeholderAccessPoint> sharedPoints = daoStakeholderAccessPoint.findLockOwner(glamLock.getAccessPointId());
                    if (sharedPoints != null) {
                        List<StakeholderShare> shs = new ArrayList<>();
                        lock.setStakeholders(shs);
                        for (GlamSrmStakeholderAccessPoint sap : sharedPoints) {
                            StakeholderShare sh = new StakeholderShare();
                            GlamSrmStakeholder glamSh = sap.getGlamSrmStakeholder();
                            sh.setShId(glamSh.getShId());
                            sh.setShName(glamSh.getShName());
                            sh.setShUrl(glamSh.getShServiceUrl());
                            sh.setShPolicy(sap.getGlamSrmShTransactionPolicy());
                            sh.setShConfirmation(glamSh.getShShareConfirmStatus());
                            sh.setLockPolicy(sap.getGlamSrmShTransactionPolicy());
                            shs.add(sh);
                        }
                    }
                }
            }
            // Each converted lock is added in the DAO's return order, which follows the
            // description ordering passed in.
            lockList.getList().add(lock);
        }

        return result;
    }
    
    /**
     * Looks a lock up by its numeric RF tag. The answer is always ok: when nothing matches, the
     * result holds null rather than carrying a not-found status.
     */
    @GET
    @Path("/find/by/rf/{lockRfId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> getLockByRf(@PathParam("lockRfId") long lockRfId) throws IOException {
        Result<Lock> result = new Result<>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockByRfTag(lockRfId);
        if (systemLock != null) {
        	ConverterLock conv = new ConverterLock();
        	lock = conv.toAPIInstance(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Description autocomplete. It returns only the description strings of matching access points,
     * limited by limit and by the expanded domain list, and honours the isDeleted flag.
     */
    @GET
    @Path("/auto/description/")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<String>> result = new Result<>();
        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());
        if (logger.isDebugEnabled()) {
            for (Integer id : domainIds) {
                logger.debug("Domain id filter: " + id);
            }
        }
        ResultUtils.ok(result);
        // The same DAO query serves all three autocomplete endpoints; they differ only in how each
        // row is rendered.
        List<GlamAccessPoint> glamLocks = daoLock.getAutoCompleteDesc(filter, match, limit, domainIds, isDeleted);
        List<String> lockDesc = new ArrayList();
        result.setResult(lockDesc);
        for (GlamAccessPoint glamLock : glamLocks) {
            lockDesc.add(glamLock.getAccessPointDescription());
        }

        return result;
    }

    /**
     * Same query as autoCompleteDescription, but each match is returned as a full converted Lock,
     * without domain, tag or share enrichment.
     */
    @GET
    @Path("/auto/full/description/")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<List<Lock>> fullAutoCompleteDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<Lock>> result = new Result<>();
        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());
        ResultUtils.ok(result);
        List<GlamAccessPoint> glamLocks = daoLock.getAutoCompleteDesc(filter, match, limit, domainIds, isDeleted);
        List<Lock> lockDesc = new ArrayList();
        result.setResult(lockDesc);
        ConverterLock conv = new ConverterLock();
        for (GlamAccessPoint glamLock : glamLocks) {
            lockDesc.add(conv.toAPIInstance(glamLock));
        }

        return result;
    }

    /**
     * Small JSON shape for the minimal autocomplete endpoint. It is static and private because it
     * is only built and serialized inside this class.
     */
    private final static class MinLock {
        String lockId;
        String description;
        Long rfId;

        public String getLockId() {
            return lockId;
        }

        public void setLockId(String lockId) {
            this.lockId = lockId;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Long getRfId() {
            return rfId;
        }

        public void setRfId(Long rfId) {
            this.rfId = rfId;
        }
    }

    /**
     * Minimal autocomplete returning id and description pairs. A keyholder is limited to the
     * domains assigned to their user id, and the domainId and descend parameters are then ignored.
     * Other roles get the usual domain expansion.
     */
    @GET
    @Path("/auto/min/description/")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<List<MinLock>> minimalAutoCompleteDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        Result<List<MinLock>> result = new Result<>();
        ResultUtils.ok(result);
        List<MinLock> lockDesc = new ArrayList();
        result.setResult(lockDesc);
        ArrayList<Integer> domainIds;
        // The role is read from the request's SecurityContext, while the user id comes from
        // SecurityUtils.
        boolean isKeyholder = security.isUserInRole("GLAM_KEYHOLDER");
        if (isKeyholder) {
            String userId = SecurityUtils.getUserId();
            DomainDao daoDomain = new DomainDao();
            daoDomain.setSessionFactory(daoLock.getSessionFactory());
            domainIds = daoDomain.findDomainIdsForUser(userId);
            // A keyholder with no assigned domains gets an empty ok list straight away, so an
            // empty domain list never reaches the DAO for that role.
            if (domainIds.isEmpty()) {
                return result;
            }
        } else {
            domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());
        }
        List<GlamAccessPoint> glamLocks = daoLock.getAutoCompleteDesc(filter, match, limit, domainIds, isDeleted);
        for (GlamAccessPoint glamLock : glamLocks) {
            MinLock minLock = new MinLock();
            minLock.setLockId(glamLock.getAccessPointId());
            minLock.setDescription(glamLock.getAccessPointDescription());
            lockDesc.add(minLock);
        }

        return result;
    }

    /**
     * Edits an owned lock. It finds the lock by id or RF tag, refuses locks this system does not
     * own, rejects a duplicate description, copies the request onto the entity, persists it
     * through the user projection, writes an UPDATED history row, and queues a details-updated
     * notification for each stakeholder the lock is shared with.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> updateLock(Lock lock) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        // The request body is the result from here on, including on error paths. A null body is
        // answered with bad_request.
        if (lock != null) {
            result.setResult(lock);
        }else {
            ResultUtils.bad_request(result);
            return result;
        }
        ValidationErrorList validationErrors = new ValidationErrorList();
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        serviceErrorList.addAll(validationErrors.getValidationErrorList());
        ConverterLock conv = new ConverterLock();
        // The error list starts empty, so control reaches the lookup unless errors are added to
        // that list before this check.
        if (serviceErrorList.getServiceErrorList().isEmpty()) {
            GlamAccessPoint systemLock = null;
            // The lock id is preferred. The RF tag from the request is used only when the id is
            // null or empty.
            if (lock.getLockId() != null && !lock.getLockId().isEmpty()) {
                systemLock = daoLock.findLockById(lock.getLockId());
            } else {
                systemLock = daoLock.findLockByRfTag(lock.getLockTagId());
            }
            if (systemLock == null) {
                // Teapot is the status this class uses for "lock not found".
                ResultUtils.teapot(result);
            } else {
                // Only NONE (never shared) and SHARED_TO (ours, shared out) may be changed.
                // SHARED_BY or any other share status is answered with not_owner and nothing is
                // written.
                if (systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE
                        && systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO) {
                    logger.warn("Lock: " + systemLock.getAccessPointId() + " is NOT our lock. Changes NOT permitted.");
                    ResultUtils.not_owner(result);
                } else {
                    //
                    //	Check the description...
                    if (lock.getLockDescription() != null && !lock.getLockDescription().isEmpty()) {
                        // The description is counted together with this lock's own id. Any count
                        // above zero stops the update with SFC_DUPLICATE_DESCRIPTION before any
                        // field is changed. An empty or null description skips this check.
                        int uniqueDescCnt = daoLock.getUniqueApDescription(lock.getLockDescription(), systemLock.getAccessPointId());
                        if (uniqueDescCnt > 0) {
                            UniquenessError err = new UniquenessError();
                            err.setFieldName("description");
                            serviceErrorList.add(err);
                            ResultUtils.not_acceptable(result);
                            result.setServiceResultCode("SFC_DUPLICATE_DESCRIPTION");
                            result.setServiceResult(serviceErrorList);
                            return result;
                        }
                    }
                    // The converter copies the API fields onto the loaded entity, and the
                    // following steps persist those values.
                    conv.updateDBOIntance(lock, systemLock);
                    // The type can change only in static mode (null, empty or "static"). In mobile
                    // or unknown modes the stored type is kept here.
                    if ((systemMode == null || systemMode.isEmpty() || systemMode.toLowerCase().equals("static"))
                            && lock.getType() != systemLock.getAccessPointType()) {
                        systemLock.setAccessPointType(lock.getType());
                    }
                    try {
                        String lastId = SecurityUtils.getUserId();
                        systemLock.setLastChangedBy(lastId);
                        systemLock.setLastChangedOn(Calendar.getInstance().getTime());
                        // The entity is persisted through the user-access-point projection built
                        // from it, not by updating the entity object directly.
                        GlamAccessPointUser userap = conv.updateUserLockFromDBOIntance(systemLock);
                        daoLock.update(userap);
                        DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                        daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                        // The history snapshot is taken after the field changes, so it records the
                        // new values under the action "UPDATED".
                        GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, lastId);
                        hisAp.setHisAction("UPDATED");
                        daoHisAp.add(hisAp);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Owner is us, find all stakeholders to broadcast lock changes...");
                        }
                        //
                        //	Find all stakeholders, broadcast lock changes.
                        SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                        daoShared.setSessionFactory(daoLock.getSessionFactory());
                        List<GlamSrmSharedAccessPoint> sharedWith
                                = daoShared.findLockSharedWith(systemLock.getAccessPointId());
                        if (sharedWith != null && !sharedWith.isEmpty()) {
                            for (com.elranix.glam.dbo.GlamSrmSharedAccessPoint shared : sharedWith) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                }
                                SrmActionLockDetailsUpdated shareLock = new SrmActionLockDetailsUpdated();
                                shareLock.setLock(new ConvertDLock().toAPI(systemLock));
                                GlamSrmShNotificationLog log = SrmUtils.create(shareLock,
                                        shared.getGlamSrmStakeholder());
                                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                daoActionLog.add(log);
                            }
                        }
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not update lock: " + lock.getLockId() + ". " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
            }
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(serviceErrorList);
        }
        return result;
    }

    /**
     * Updates a lock from a lid record. The lid id arrives as a string query parameter and must
     * parse as an int; a missing id or lidId gives bad_request. The DAO returns either a result or
     * an error list.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/update/from/lid/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> updateFromLid(
            @PathParam("lockId") String lockId,
            @QueryParam("lidId") String lidId)
            throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult();
        if (lockId == null || lidId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        int intLidId = 0;
        try {
            // Parsing happens inside the try, so a non-numeric lidId such as "12a" is caught below
            // and answered with bad_request instead of failing the request.
            intLidId = Integer.parseInt(lidId);
            LockDao.DaoResult<Lock> daoResult
                    = daoLock.updateLockFromLid(lockId, intLidId);
            if (daoResult.getErrors().isEmpty()) {
                result.setResult(daoResult.getResult());
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(daoResult.getErrors());
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse lid id.");
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Undeletes a soft-deleted lock. It refuses locks shared to this system by another owner,
     * renames the lock if its description would clash, records the change, re-logs discovery for
     * still-discovered locks, and returns the restored lock.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/restore/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> restoreLock(@PathParam("lockId") String lockId) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        // The error list is attached up front, so every return path carries it, even when empty.
        result.setServiceResult(errors);
        if (lockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        GlamAccessPoint glamAP = daoLock.findLockById(lockId);
        if (glamAP != null) {
            // A lock shared to us by another stakeholder (SHARED_BY) cannot be restored here and
            // gets a NOT_LOCK_OWNER error.
            if (glamAP.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
                ResultUtils.not_acceptable(result);
                return result;
            }
            //
            //	Check some validation errors
            //
            if (errors.isEmpty()) {
                glamAP.setIsDeleted(false);
                try {
                    //
                    //	Check if we can restore the lock's description...
                    //
                    int curDesc = daoLock.getStartUniqueApDescription(glamAP);
                    if (curDesc > 0) {
                        String apDesc = glamAP.getAccessPointDescription() + "-[RS" + curDesc + "]";
                        if (logger.isDebugEnabled()) {
                            logger.debug("Restored lock description: " + apDesc);
                        }
                        glamAP.setAccessPointDescription(apDesc);
                    }
                    glamAP.setLastChangedBy(SecurityUtils.getUserId());
                    glamAP.setLastChangedOn(Calendar.getInstance().getTime());
                    daoLock.update(glamAP);
                    // A restored lock still in DISCOVERED state gets a fresh discovery action
                    // entry with no keyholder or key, like the one written by addLock when no
                    // keyholder is found.
                    if (glamAP.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED) {
                        ActionLogDao daoActionLog = new ActionLogDao();
                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                        daoActionLog.lockDiscovered(glamAP, null, null);
                    }
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamAP, SecurityUtils.getUserId());
                    hisAp.setHisAction("UPDATED");
                    daoHisAp.add(hisAp);
                    ResultUtils.updated(result);
                    // The converted restored lock, with any renamed description, is returned with
                    // the updated status.
                    result.setResult(new ConverterLock().toAPIInstance(glamAP));
                } catch (HibernateException ex) {
                    logger.error("Could not update lock: " + lockId);
                    ResultUtils.internal_error(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.teapot(result);
        }
        return result;
    }

    /**
     * Moves a DISCOVERED lock to UNCOMMISSIONED. It sets the type according to system mode,
     * accepts or requires coordinates, requires a unique description, stores the comment, writes a
     * VALIDATED history row and action log, and, when a known domainId is given, leaves the lock
     * in that one domain only.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/validate")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> validateLock(@DefaultValue("") @QueryParam("domainId") String domainId, Lock lock) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        if (lock == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        // The client's type is read once. It matters only in the static-mode switch and in the
        // unknown-mode fallback.
        int lockType = lock.getType();
        GlamAccessPoint glamAP = daoLock.findLockById(lock.getLockId());
        if (glamAP != null) {
            if (glamAP.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                logger.error("This is not our lock...we cannot validate it!");
                errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
                ResultUtils.not_acceptable(result);
                return result;
            }
            //
            //	Validation...
            if (glamAP.getAccessPointComStatus() != Lock.eLockCommissionState.DISCOVERED) {
                logger.error("This is has alread been validated!");
                errors.add(new InvalidOperationError("NOT_DISCOVERED_LOCK", "Lock already validated...no need to do this again."));
                ResultUtils.not_acceptable(result);
                return result;
            }
            GlamDomain domain = null;
            //	
            //	Check that this is a domain we actually know of...
            if (domainId != null && !domainId.isEmpty()) {
                int intDomainId = 0;
                try {
                    intDomainId = Integer.parseInt(domainId);
                    DomainDao daoDomain = new DomainDao();
                    daoDomain.setSessionFactory(daoLock.getSessionFactory());
                    domain = daoDomain.findById(intDomainId);
                } catch (NumberFormatException ex) {
                    logger.error("Could not parse domain id.");
                }
            }
            if (systemMode == null || systemMode.isEmpty() || systemMode.toLowerCase().equals("static")) {
                // In static mode a client type of 1 becomes semi-static (type 1), and any other
                // value becomes static (type 0).
                switch (lockType) {
                    case 1:
                        if (logger.isDebugEnabled()) {
                            logger.debug("Validate lock as semi-static lock...");
                        }
                        glamAP.setAccessPointType(1);
                        // New coordinates are accepted only when both longitude and latitude are
                        // non-zero and not NaN. For example, longitude 0 with latitude 51.5 counts
                        // as missing. The point stores longitude as X and latitude as Y.
                        if (lock.getLockLongitude() != 0.d && !Double.isNaN(lock.getLockLongitude())
                                && lock.getLockLatitude() != 0.d && !Double.isNaN(lock.getLockLatitude())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Updating lock coordinates sent by end-user.");
                            }
                            Coordinate coor = new Coordinate(lock.getLockLongitude(), lock.getLockLatitude());
                            glamAP.setAccessPointLocation(new GeometryFactory().createPoint(coor));
                        }
                        break;
                    default:
                        if (logger.isDebugEnabled()) {
                            logger.debug("Validate lock as static lock...");
                        }
                        // Unlike type 1, a static lock must end up with a location: the request's
                        // coordinates, else a usable stored point, else a required "location"
                        // error.
                        glamAP.setAccessPointType(0);
                        //
                        //	Static lock, validate the location.
                        //
                        if (lock.getLockLongitude() != 0.d && !Double.isNaN(lock.getLockLongitude())
                                && lock.getLockLatitude() != 0.d && !Double.isNaN(lock.getLockLatitude())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Updating lock coordinates sent by end-user.");
                            }
                            Coordinate coor = new Coordinate(lock.getLockLongitude(), lock.getLockLatitude());
                            glamAP.setAccessPointLocation(new GeometryFactory().createPoint(coor));
                        } else {
                            if (glamAP.getAccessPointLocation() == null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock does not have valid coordinates.");
                                }
                                ValidationError err = new ValidationError();
                                err.setFieldName("location");
                                err.setIsRequired(true);
                                errors.add(err);
                            } else {
                                Point coor = glamAP.getAccessPointLocation();
                                // A stored point is rejected only when both axes are zero or NaN.
                                // For example, (0, 51.2) passes because one axis is usable.
                                if ((coor.getX() == 0.d || Double.isNaN(coor.getX())) && (coor.getY() == 0.d || Double.isNaN(coor.getY()))) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Lock does not have valid coordinates.");
                                    }
                                    ValidationError err = new ValidationError();
                                    err.setFieldName("location");
                                    err.setIsRequired(true);
                                    errors.add(err);
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Lock has valid coordinates: " + coor.getX() + " " + coor.getY());
                                    }
                                }
                            }
                        }
                }
            } else if (systemMode.toLowerCase().equals("mobile")) {
                if (logger.isDebugEnabled()) {
                    logger.debug("System set to operate in mobile mode.");
                }
                // Mobile mode sets type 2 whatever the client sent, and requires no coordinates.
                glamAP.setAccessPointType(2);
            } else {
                logger.error("Unknown system mode...setting to whatever we are told.");
                glamAP.setAccessPointType(lockType);
            }
            //
            //	    Check the description...
            if (lock.getLockDescription() != null && !lock.getLockDescription().isEmpty()) {
                int uniqueDescCnt = daoLock.getUniqueApDescription(lock.getLockDescription(), glamAP.getAccessPointId());
                if (uniqueDescCnt > 0) {
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("description");
                    errors.add(err);
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("SFC_DUPLICATE_DESCRIPTION");
                    result.setServiceResult(errors);
                    return result;
                }
            } else {
                UniquenessError err = new UniquenessError();
                err.setFieldName("description");
                errors.add(err);
                ResultUtils.not_acceptable(result);
                result.setServiceResultCode("SFC_INVALID_DESCRIPTION");
                result.setServiceResult(errors);
            }
            //
            //	Check some validation errors
            //
            if (errors.isEmpty()) {
                // Passing the checks moves the lock from DISCOVERED to UNCOMMISSIONED and stores
                // the trimmed description and the client's comment.
                glamAP.setAccessPointDescription(lock.getLockDescription().trim());
                glamAP.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
                glamAP.setAccessPointComment(lock.getLockComment());
                try {
                    String lastId = SecurityUtils.getUserId();
                    glamAP.setLastChangedBy(lastId);
                    glamAP.setLastChangedOn(Calendar.getInstance().getTime());
                    
                    GlamAccessPointUser userap = new ConverterLock().updateUserLockFromDBOIntance(glamAP);
                    // Persisted through the DAO's validate call on the user projection rather than
                    // update.
                    daoLock.validate(userap);
               	
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamAP, lastId);
                    hisAp.setHisAction("VALIDATED");
                    daoHisAp.add(hisAp);
                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    daoActionLog.lockValidated(glamAP, null);
                    Lock l = new ConverterLock().toAPIInstance(glamAP);
                    // Domain membership is reconciled so the lock ends in the requested domain
                    // only. For example, a lock in domains 3 and 7 validated into 7 loses its row
                    // for 3, keeps 7, and the response lists domain 7 once.
                    if(domain != null) {
                    	l.setDomains(new ArrayList<>());
                    	logger.debug("Adding lock to domain. " + domain.getDomainName());
                    	DomainDao daoDomain = new DomainDao();
                    	daoDomain.setSessionFactory(daoLock.getSessionFactory());
                    	List<GlamDomainAccessPoint> lockDomains = daoDomain.findDomainAccessPoints(glamAP.getAccessPointId());
                    	boolean lockInDomain = false;
                    	if (lockDomains != null && !lockDomains.isEmpty()) {
                    		if (logger.isDebugEnabled()) {
                    			logger.debug("Lock already belonged to other domains...");
                    		}
                    		for(Iterator<GlamDomainAccessPoint> it = lockDomains.iterator(); it.hasNext();) {
                    			GlamDomainAccessPoint glamDomainAp = it.next();
                    			if (logger.isDebugEnabled()) {
                    				logger.debug("Lock belonged to: " + glamDomainAp.getGlamDomain().getDomainName());
                    			}
                    			if (glamDomainAp.getGlamDomainAccessPointPK().getDomainId() == domain.getDomainId() ) {
                    				// this lock is in the correct domain
                    				lockInDomain = true;
                    				l.getDomains().add(new ConverterDomain().toAPIInstance(domain));
                    			} else {
                    				// this lock is in another domain
                    				it.remove();
                                    GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(
                                            glamDomainAp.getGlamDomainAccessPointPK().getDomainId(), 
                                            glamAP.getAccessPointId());
                                    GlamDomainAccessPoint lockDomain = new GlamDomainAccessPoint(pk);
                                    daoDomain.delete(lockDomain, lastId);
                    			}
                    		}
                            		
                    	}
                    	// A membership row is added only when no existing row matched the
                    	// requested domain; otherwise the matching row already covers it.
                    	if (!lockInDomain) {
                    		if (logger.isDebugEnabled()) {
                    			logger.debug("Adding lock to domain as it is NOT present in any other domain.");
                    		}
    						GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(domain.getDomainId(), 
    																 glamAP.getAccessPointId());
    						GlamDomainAccessPoint lockDomain = new GlamDomainAccessPoint(pk);
                        	daoDomain.add(lockDomain, lastId);
                        	l.getDomains().add(new ConverterDomain().toAPIInstance(domain));
                    	}
                    }
                    
                    ResultUtils.updated(result);
                    result.setResult(l);
                } catch (HibernateException ex) {
                    logger.error("Could not validate lock: " + lock.getLockId() + " " + ex);
                    ResultUtils.internal_error(result);
                }
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.teapot(result);
        }
        return result;
    }

    /**
     * Delegates replacing one lock record with another to the DAO, passing the reactivation flag
     * and message service. An empty error list gives ok with the DAO's lock; any errors give
     * not_acceptable with that list.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/replace/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> replaceLock(
            @PathParam("lockId") String lockId,
            @QueryParam("replaceLockId") String replaceLockId
    ) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        if (lockId == null || replaceLockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        LockDao.DaoResult<Lock> daoResult
                = daoLock.replaceLock(lockId, replaceLockId, allowReactivation, messageService);
        if (daoResult.getErrors().isEmpty()) {
            ResultUtils.ok(result);
            result.setResult(daoResult.getResult());
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(daoResult.getErrors());
        }
        return result;
    }

    /**
     * Delegates to the DAO to refresh a lock from an asset record, passing the reactivation flag.
     * An empty DAO error list gives ok with the lock; otherwise not_acceptable with the errors.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/update/lock/{lockId}/from/{assetId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> updateLockFromAsset(
            @PathParam("lockId") String lockId,
            @PathParam("assetId") int assetId) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        if (lockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        LockDao.DaoResult<Lock> daoResult = daoLock.updateFromAsset(lockId, assetId, allowReactivation);
        if (daoResult.getErrors().isEmpty()) {
            ResultUtils.ok(result);
            result.setResult(daoResult.getResult());
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(daoResult.getErrors());
        }

        return result;
    }

    /**
     * Soft delete. It flags the lock as deleted and saves it, removes its action logs, writes a
     * DELETED history row, clears unsafe actions and revokes any attached device. Only locks with
     * share status NONE or SHARED_TO may be deleted, and the returned lock is always null.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> deleteLockById(@PathParam("lockId") String lockId) throws IOException {
        Result<Lock> result = new Result<>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
            if (systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE
                    && systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO) {
                logger.warn("Lock: " + systemLock.getAccessPointId() + " is NOT our lock. Changes NOT permitted.");
                ResultUtils.not_owner(result);
            } else {
                try {
                    String lastChangedBy = SecurityUtils.getUserId();
                    systemLock.setIsDeleted(Boolean.TRUE);
                    systemLock.setLastChangedBy(lastChangedBy);
                    systemLock.setLastChangedOn(Calendar.getInstance().getTime());
                    daoLock.update(systemLock);
                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    // Action logs are removed only after the deleted flag has been saved.
                    daoActionLog.deleteLockActionLogs(systemLock);
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, lastChangedBy);
                    hisAp.setHisAction("DELETED");
                    daoHisAp.add(hisAp);
                    daoActionLog.clearUnsafeLockAction(systemLock, allowReactivation);
                    //
                    //	Revoke any device attached to this lock.
                    //
                    DeviceDao daoDevice = new DeviceDao(daoLock.getSessionFactory());
                    daoDevice.revokeByLockId(systemLock.getAccessPointId(), lastChangedBy, null);
                    ResultUtils.ok(result);
                } catch (HibernateException ex) {
                    logger.error("Could not soft-delete lock: " + lockId + ". " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        result.setResult(lock);
        return result;
    }

    /**
     * Hard delete. It runs the same cleanup as the soft delete, but the lock row is removed last,
     * once every step that reads or references the lock has run. The returned lock is always null.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/permanent/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> deleteLockByIdPermanent(@PathParam("lockId") String lockId) throws IOException {
        Result<Lock> result = new Result<>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
            if (systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE
                    && systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO) {
                logger.warn("Lock: " + systemLock.getAccessPointId() + " is NOT our lock. Changes NOT permitted.");
                ResultUtils.not_owner(result);
            } else {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Permanently delete this lock...");
                    }
                    String lastChangedBy = SecurityUtils.getUserId();
                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    daoActionLog.deleteLockActionLogs(systemLock);
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, lastChangedBy);
                    hisAp.setHisAction("DELETED");
                    daoHisAp.add(hisAp);
                    daoActionLog.clearUnsafeLockAction(systemLock, allowReactivation);
                    systemLock.setLastChangedBy(lastChangedBy);
                    systemLock.setLastChangedOn(Calendar.getInstance().getTime());
                    DeviceDao daoDevice = new DeviceDao(daoLock.getSessionFactory());
                    daoDevice.revokeByLockId(systemLock.getAccessPointId(), lastChangedBy, null);
                    daoLock.delete(systemLock);
                    ResultUtils.ok(result);
                } catch (HibernateException ex) {
                    logger.error("Could not soft-delete lock: " + lockId + ". " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        result.setResult(lock);
        return result;
    }

    /**
     * Delegates confirmation of a flagged lock replacement to the DAO together with the message
     * service. An empty error list gives ok with the resulting lock; otherwise not_acceptable with
     * the errors.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/lock/replacement/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmLockReplacement(
            @PathParam("lockId") String lockId)
            throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        if (lockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        LockDao.DaoResult<Lock> daoResult
                = daoLock.confirmLockReplacement(lockId, messageService);
        if (daoResult.getErrors().isEmpty()) {
            result.setResult(daoResult.getResult());
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(daoResult.getErrors());
        }

        return result;
    }

    /**
     * Same pattern as confirmLockReplacement, for a flagged latch replacement.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/latch/replacement/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmLatchReplacement(
            @PathParam("lockId") String lockId)
            throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        if (lockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        LockDao.DaoResult<Lock> daoResult
                = daoLock.confirmLatchReplacement(lockId, messageService);
        if (daoResult.getErrors().isEmpty()) {
            result.setResult(daoResult.getResult());
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(daoResult.getErrors());
        }

        return result;
    }

    /**
     * Same pattern as confirmLockReplacement, confirming the reallocation of a semi-static lock.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/semi/realloc/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmSemiStaticReallocation(
            @PathParam("lockId") String lockId)
            throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<>();
        if (lockId == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        LockDao.DaoResult<Lock> daoResult
                = daoLock.confirmSemiRealloc(lockId, messageService);
        if (daoResult.getErrors().isEmpty()) {
            result.setResult(daoResult.getResult());
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(daoResult.getErrors());
        }

        return result;
    }

    /**
     * Shared worker for applying (suspend true) or lifting (suspend false) a lockdown on a list of
     * locks. Each lock is found and suspended on its own, per-lock failures are collected in a
     * MultiServiceErrorList, and the schedules of active transactions are optionally suspended as
     * well. Failures are reported but do not stop the rest of the list.
     */
    private ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> lockDownLocks(List<Lock> locks, boolean suspendSchedule, boolean suspend) {
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = new ServiceResult<>();
        List<Lock> locksDown = new ArrayList<>();
        MultiServiceErrorList<Lock> errList = new MultiServiceErrorList<>();
        result.setResult(locksDown);
        result.setServiceResult(errList);
        List<GlamTransaction> activeTransactions = null;
        TransactionDao daoTrans = null;
        ScheduleDao daoSched = null;
        DaoHistoryTransactionSchedule daoHisSched = null;
        if (suspendSchedule) {
            daoTrans = new TransactionDao();
            daoTrans.setSessionFactory(daoLock.getSessionFactory());
            daoSched = new ScheduleDao();
            daoSched.setSessionFactory(daoLock.getSessionFactory());
            daoHisSched = new DaoHistoryTransactionSchedule();
            daoHisSched.setSessionFactory(daoLock.getSessionFactory());
            Date now = Calendar.getInstance().getTime();
            // The window runs from two hours before to two hours after now, in epoch seconds. For
            // example, now = 1,000,000 gives 992,800 to 1,007,200. Active transactions are fetched
            // once and reused for every lock in the list.
            int start = (int) (now.getTime() / 1000L) - 7200;	// 2 hours ago
            int end = (int) (now.getTime() / 1000L) + 7200;		// 2 hours into the future.
            activeTransactions = daoTrans.getActiveTransactionsInTimespan(start, end);
        }
        ConverterLock conv = new ConverterLock();
        for (Lock l : locks) {
            GlamAccessPoint glamLock = null;
            try {
                // When this call throws, glamLock stays null, so the not-found branch below also
                // adds an entry for the same lock next to the internal error.
                glamLock = daoLock.findAndSuspendLockById(l.getLockId(), suspend);
            } catch (HibernateException ex) {
                logger.error("Could not suspend access point. " + ex);
                ServiceErrorList lockErrList = new ServiceErrorList();
                lockErrList.add(new InternalServerError("Could not suspend lock.", "SFC_ERR_GENERAL"));
                errList.getMultiErrors().add(new MultiServiceError(l, lockErrList));
            }
            if (glamLock != null) {
                locksDown.add(conv.toAPIInstance(glamLock));
                if (suspendSchedule && activeTransactions != null) {
                    try {
                        // A schedule suspension failure is only logged; the lock stays in the
                        // returned list.
                        daoTrans.suspendSchedules(activeTransactions, glamLock, suspend);
                    } catch (HibernateException ex) {
                        logger.error("Could not suspend schedules for this lock: "
                                + glamLock.toString() + ". " + ex);
                    }
                }
            } else {
                ServiceErrorList lockErrList = new ServiceErrorList();
                lockErrList.add(new EntityNotFoundError("lock"));
                errList.getMultiErrors().add(new MultiServiceError(l, lockErrList));
            }
        }
        // Updated is reported when at least one lock was processed, and invalid_request when none
        // were. The public wrappers then overwrite updated with ok.
        if (!locksDown.isEmpty()) {
            ResultUtils.updated(result);
        } else {
            ResultUtils.invalid_request(result);
        }
        return result;
    }

    /**
     * Applies lockdown to the posted locks. When at least one lock was processed, the status
     * becomes ok; per-lock errors still travel in the service result. A null body gives
     * bad_request.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/apply/")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> applyLockLockDown(
            @DefaultValue("false") @QueryParam("affectSchedule") boolean suspendSchedule,
            List<Lock> locks) throws IOException {
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = null;
        if (locks != null) {
            result = lockDownLocks(locks, suspendSchedule, true);
            if (result != null && !result.getResult().isEmpty()) {
                ResultUtils.ok(result);
            }
        } else {
            result = new ServiceResult<>();
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Lifts lockdown from the posted locks. It is the mirror of applyLockLockDown and passes
     * suspend false to the shared worker.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/remove/")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> removeLockLockDown(
            @DefaultValue("false") @QueryParam("affectSchedule") boolean suspendSchedule,
            List<Lock> locks) throws IOException {
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = null;
        if (locks != null) {
            result = lockDownLocks(locks, suspendSchedule, false);
            if (result != null && !result.getResult().isEmpty()) {
                ResultUtils.ok(result);
            }
        } else {
            result = new ServiceResult<>();
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Paged listing of unsafe lock records, filtered on three criteria groups: the unsafe record
     * (user and lock), the object holder (names, phone numbers, employee id) and the access point
     * (description, state). Rows come oldest flagged first.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR", "GLAM_KEYHOLDER"})
    @GET
    @Path("/unsafe")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<PaginationList<UnsafeLock>> allUnsafeLocks(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted,
            @DefaultValue("") @QueryParam("lockId") String lockId,
            @DefaultValue("") @QueryParam("description") String filterDesc,
            @DefaultValue("") @QueryParam("state") String filterState,
            @DefaultValue("") @QueryParam("rfId") String filterRfId,
            @DefaultValue("") @QueryParam("userId") String userId,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("cellNo") String cellNo,
            @DefaultValue("") @QueryParam("workNo") String workNo,
            @DefaultValue("") @QueryParam("employeeId") String employeeId,
            @DefaultValue("") @QueryParam("isOwner") String isOwner) {
        //
        //	Get counts and then the rows...simple stuff.
        //
        Result<PaginationList<UnsafeLock>> result = new Result<>();
        PaginationList<UnsafeLock> lockList = new PaginationList<>();
        ResultUtils.ok(result);
        result.setResult(lockList);
        lockList.setQueryOffset(offset);
        lockList.setQueryRowCount(limit);
        Criterion filter = daoLock.buildFilterUnsafe(userId, lockId);
        Criterion filterOh = daoLock.buildFilterObjHolder(firstName, lastName, cellNo, workNo, employeeId);
        Criterion filterAp = daoLock.buildFilterAp(filterDesc, filterState);
        // The count and the page use the same three criteria, so totRowCount covers every matching
        // unsafe record.
        int cnt = daoLock.getUnsafeCount(filter, filterOh, filterAp);
        lockList.setTotRowCount(cnt);
        Order order = Order.asc("hupDateFlagged");
        List<GlamObjholderUnsafePoint> glamLocks = daoLock.getUnsafeLocks(limit, offset, order, filter, filterOh, filterAp);
        ConvertUnsafeLock conv = new ConvertUnsafeLock();
        DomainDao daoDomain = new DomainDao();
        daoDomain.setSessionFactory(daoLock.getSessionFactory());
        for (GlamObjholderUnsafePoint glamLock : glamLocks) {
            UnsafeLock lock = conv.toAPIInstance(glamLock);
            if (glamLock.getHupDateFlagged() != null) {
                // The flagged date is converted from milliseconds to epoch seconds. For example,
                // 1,600,000,000,000 ms becomes 1,600,000,000. A null flag date leaves flaggedOn
                // unset.
                lock.setFlaggedOn((int) (glamLock.getHupDateFlagged().getTime() / 1000L));
            }
            lockList.getList().add(lock);
        }

        return result;
    }
    
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN"})
    @PUT
    @Path("/unsafe/invalid/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<Lock> invalidateUnsafeLock(@PathParam("lockId") String lockId){
    	// Marks a lock's unsafe state invalid through the DAO. Null configuration flags are passed
    	// as false. A null or empty id gives invalid_request, and a null return from the DAO gives
    	// teapot.
    	Result<Lock> result = new Result<>();
    	if(lockId == null || lockId.isEmpty()) {
    		ResultUtils.invalid_request(result);
    		return result;
    	}
    	GlamAccessPoint ap = daoLock.invalidateUnsafeLock(lockId, allowReactivation == null ? false : allowReactivation, strictUnsafe == null ? false : strictUnsafe);
    	if(ap == null) {
    		ResultUtils.teapot(result);
    	}else {
    		result.setResult(new ConverterLock().toAPIInstance(ap));
    		ResultUtils.ok(result);
    	}
    		
    	return result;
    }

    @RolesAllowed({"GLAM_DAEMON"})
    @POST
    @Path("/")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> addLock(@DefaultValue("") @QueryParam("keySerialNo") String keySerialNo,
            @DefaultValue("") @QueryParam("keyId") String keyId, DLock lock) throws IOException {
        // Daemon registration of a newly seen lock. The body is validated, converted, marked as
        // owned and BUSY, and stored. The keyholder is resolved from the key id or key serial, an
        // ADDED history row is written with no user, and a discovery action is logged with the
        // keyholder when one is known.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<>();
        if (lock != null) {
            result.setResult(lock);
        } else {
            ResultUtils.bad_request(result);
            return result;
        }
        // Unlike updateLock, the body is checked by ValidateLock. Any error stops processing with
        // not_acceptable and the error list.
        ValidationErrorList validationErrors = new ValidateLock().validate(lock);
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        serviceErrorList.addAll(validationErrors.getValidationErrorList());
        ConvertDLock conv = new ConvertDLock();
        if (serviceErrorList.getServiceErrorList().isEmpty()) {
            GlamAccessPoint glamLock = conv.toDBO(lock);
            //
            //	Mark lock as belonging to us
            //
            glamLock.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
            // A new lock starts in the BUSY safe status, the same value updateLockState sets when
            // a commissioned lock reports closed.
            glamLock.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);
            try {
                //
                //	Find the object holder's user ID.
                //
                KeyholderDetails objHolderId = null;
                // A non-empty key id wins. Otherwise the serial string is parsed, and an empty or
                // non-numeric serial yields no keyholder, so the lock is still added with a null
                // user.
                if (GeneralUtils.isNotNullOrEmpty(keyId)) {
                    objHolderId = findKeyholderIdByKeyId(keyId);
                } else {
                    objHolderId = findKeyholderId(keySerialNo);
                }
                String userId = objHolderId == null ? null : objHolderId.getUserId();
                String id = daoLock.add(glamLock, userId);
                // The generated id is copied onto the entity so the history row and action log
                // refer to it, and onto the returned DLock below.
                glamLock.setAccessPointId(id);
                DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamLock, null);
                hisAp.setHisAction("ADDED");
                daoHisAp.add(hisAp);
                ActionLogDao daoActionLog = new ActionLogDao();
                daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                if (objHolderId == null) {
                    daoActionLog.lockDiscovered(glamLock, null, null);
                } else {
                    daoActionLog.lockDiscovered(glamLock, objHolderId.getUserId(), objHolderId.getAccessObjectId());
                }
                ResultUtils.created(result);
                lock.setLockId(id);
            } catch (HibernateException ex) {
                logger.error("Could not add the lock. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(serviceErrorList);
        }
        return result;
    }
    
    @RolesAllowed({"GLAM_DAEMON"})
    @GET
    @Path("/find/by/rf/or/serial")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<DLock> getLockByRfOrSerial(@QueryParam("lockRfId") long lockRfId,
    						                 @QueryParam("lockSerialNo") int lockSerialNo) throws IOException {
        // Daemon lookup by RF tag or serial number. The answer is always ok, holding null when
        // nothing matches.
        Result<DLock> result = new Result<>();
        DLock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockByRfOrSerial(lockRfId, lockSerialNo);
        if (systemLock != null) {
        	ConvertDLock conv = new ConvertDLock();
        	lock = conv.toAPI(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }

    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/update/lastchange/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Integer> updateLockLastChange(
            @PathParam("lockId") String lockId,
            @QueryParam("lastUpdated") int timeUpdated)
            throws IOException {
        // Moves a lock's last-status-change time forward only. For example, stored 500 with
        // incoming 400 returns 500 and writes nothing, while incoming 600 stores and returns 600.
        // An equal time is not rewritten, and a null stored time counts as 0.
        Result<Integer> result = new Result<>();
        // The result is preset to the incoming time, so the bad_request and teapot answers echo
        // it.
        result.setResult(timeUpdated);	// garbage in, garbage out...
        if (lockId == null) {
            ResultUtils.bad_request(result);
        } else {
            GlamAccessPoint glamLock = daoLock.findLockById(lockId);
            if (glamLock == null) {
                logger.warn("Could not update last event time on lock, lock not found on system.");
                ResultUtils.teapot(result);
            } else {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Update lock : " + glamLock.getAccessPointRfId() + " id " + glamLock.getAccessPointId());
                    }
                    int lastUpdated = glamLock.getAccessPointLastStatusChange() == null
                            ? 0 : glamLock.getAccessPointLastStatusChange().intValue();
                    if (timeUpdated > lastUpdated) {
                        result.setResult(timeUpdated);
                        glamLock.setAccessPointLastStatusChange(timeUpdated);
                        daoLock.update(glamLock);
                    } else {
                        result.setResult(lastUpdated);
                    }
                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update lock last event timestamp. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        return result;
    }

    /**
     * Pairs the user id and access object id of the keyholder linked to a key. It is an inner
     * class, and updateLockState reads its fields directly as well as through the getters.
     */
    private class KeyholderDetails {

        private String m_AccessObjectId;
        private String m_UserId;

        public KeyholderDetails(String userId, String aoId) {
            m_UserId = userId;
            m_AccessObjectId = aoId;
        }

        public String getAccessObjectId() {
            return m_AccessObjectId;
        }

        public String getUserId() {
            return m_UserId;
        }

    }

    /**
     * Resolves the keyholder from a key id through KeyDao. It returns null when no key matches,
     * and also when a NumberFormatException is raised during the lookup.
     */
    protected KeyholderDetails findKeyholderIdByKeyId(String keyId) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding object holder for key with id: " + keyId);
        }
        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());
        try {
            GlamAccessObjectKey key = daoKey.findKeyById(keyId);
            if (key != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Assigned object holder found.");
                }
                result = new KeyholderDetails(key.getUserId(), key.getAccessObjectId());
            } else {
                logger.warn("Access object with id: " + keyId + " not found.");
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse key id: " + keyId);
        }
        return result;
    }

    /**
     * Resolves the keyholder from a serial given as text. A null, empty or non-numeric serial
     * makes parseInt throw NumberFormatException, which is logged, and null is returned.
     */
    protected KeyholderDetails findKeyholderId(String keySerialNo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding object holder for key with serial: " + keySerialNo);
        }
        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());
        try {
            int iKeySerial = Integer.parseInt(keySerialNo);
            GlamAccessObjectKey key = daoKey.findKeyBySerial(iKeySerial);
            if (key != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Assigned object holder found.");
                }
                result = new KeyholderDetails(key.getUserId(), key.getAccessObjectId());
            } else {
                logger.warn("Access object with serial: " + keySerialNo + " not found.");
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse key serial: " + keySerialNo);
        }
        return result;
    }

    /**
     * Integer form used by updateLockState. A HibernateException during the lookup is logged as a
     * warning and the method returns null, so the state update continues without a keyholder.
     */
    protected KeyholderDetails findKeyholderId(int keySerialNo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding object holder for key with serial: " + keySerialNo);
        }
        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());
        try {
            GlamAccessObjectKey key = daoKey.findKeyBySerial(keySerialNo);
            if (key != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Assigned object holder found.");
                }
                result = new KeyholderDetails(key.getUserId(), key.getAccessObjectId());
            } else {
                logger.warn("Access object with serial: " + keySerialNo + " not found.");
            }
        } catch (HibernateException ex) {
            logger.warn("Could not find key in system. " + ex);
        }
        return result;
    }

    /**
     * Clears the alarm flag on each node of the lock's device whose label appears in the
     * configured list. For every cleared node it records an alarm log entry, all inside one
     * session transaction that is committed at the end, rolled back on a Hibernate failure and
     * always closed.
     */
    private void checkToClearIoTAlarms(GlamAccessPoint glamLock) {
        if (logger.isDebugEnabled()) {
            logger.debug("Check and clear IoT alarms if needed.");
        }
        DeviceDao daoDevice = new DeviceDao(daoLock.getSessionFactory());
        Device lockDevice = daoDevice.findDeviceForLock(glamLock.getAccessPointId());
        // The check needs a device, its node collection and a configured label list. If any of
        // these is missing, the method does nothing.
        if (lockDevice != null && lockDevice.getDeviceNodes() != null && checkLockSchedule != null) {
            Session s = null;
            ConverterDevice convDevice = new ConverterDevice();
            try {
                // A dedicated session is opened so the node updates and the alarm log entries
                // commit or roll back together.
                s = daoDevice.getSessionFactory().openSession();
                s.beginTransaction();
                for (Node node : (Iterable<Node>) lockDevice.getDeviceNodes()) {
                    for (Object nodeName : checkLockSchedule) {
                        // Labels are compared through GeneralUtils.equals. The inner loop breaks
                        // on the first matching label, so a node is handled at most once even if
                        // its label is listed twice.
                        if (GeneralUtils.equals(nodeName, node.getNodeLabel())) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Check node alarm state for: " + node.getNodeLabel());
                            }
                            if (node.getNodeAlarmStatus() != null && node.getNodeAlarmStatus()) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Clearing alarm on " + node.getNodeLabel()
                                            + " as lock opened legit.");
                                }
                                node.setNodeAlarmStatus(false);
                                s.update(node);
                                AlarmLogDao alarmHandler = new AlarmLogDao(checkLockSchedule, messageService);
                                com.elranix.glam.api.iot.Device apiDevice = convDevice.toAPIInstance(lockDevice);
                                // The alarm log entry is created after the node's flag was
                                // cleared, using the same session, with category NODE.
                                alarmHandler.createAlarmFromNode(s, 
                                        node, 
                                        apiDevice, 
                                        IOT_Enums.eAlarmLogAlarmCategory.NODE);
                            }
                            break;
                        }
                    }
                }
                s.getTransaction().commit();
            } catch (HibernateException ex) {
                logger.error("Could not update not state based on lock opening.");
                // The rollback runs only on an active transaction. For example, a failure in
                // openSession leaves s null and skips it.
                if (s != null && s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
    }

    @RolesAllowed("GLAM_DAEMON")
    @PUT
    @Path("/update/state/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Boolean> updateLockState(
            @PathParam("lockId") String lockId,
            LockState lockState)
            throws IOException {
        // Daemon push of a lock's state. It skips reports older than the stored status time, maps
        // the commission and lock states, clears unsafe actions when a commissioned lock is
        // closed, and can suspend schedules when the lock closes. On an open lock it can clear IoT
        // alarms. It then refreshes coordinates for types 1 and 2, persists the lock, checks the
        // movement zone of semi-static locks, and relays the change to stakeholders. The caller's
        // user id is captured first for ScheduleSuspendFlow.
        String lastChangedById = SecurityUtils.getUserId();
        Result<Boolean> result = new Result<>();
        // The result starts as false, so bad_request, teapot and Hibernate failures all answer
        // false.
        result.setResult(Boolean.FALSE); // OK, garbage in, garbage out...no update.
        if (lockId == null) {
            ResultUtils.bad_request(result);
        } else {
            GlamAccessPoint glamLock = daoLock.findLockById(lockId);
            if (glamLock == null) {
                logger.error("Lock could not be found using id: " + lockId);
                ResultUtils.teapot(result);
            } else {
                //
                //	Find the object holder's user ID, by key id or else by key serial.
                //
                KeyholderDetails objHolderId = null;
                // The keyholder is looked up before the timestamp check, so a failed lookup simply
                // leaves objHolderId null for the rest of the method.
                if (GeneralUtils.isNotNullOrEmpty(lockState.getKeyId())) {
                    objHolderId = findKeyholderIdByKeyId(lockState.getKeyId());
                } else {
                    objHolderId = findKeyholderId(lockState.getKeySerialNo());
                }
                int lastUpdated = glamLock.getAccessPointLastStatusChange() == null
                        ? 0 : glamLock.getAccessPointLastStatusChange().intValue();
                // The comparison is greater-or-equal. For example, with 1000 stored, a report at
                // 1000 is applied again while one at 999 is answered true without changes.
                if (lockState.getTimeUpdated() >= lastUpdated) {
                    try {
                        //
                        //	Map the commission state, case-insensitive.
                        String comState = ((lockState.getCommissionState() == null)
                                ? null : lockState.getCommissionState().toUpperCase());
                        if (comState != null && !comState.isEmpty()) {
                            if (comState.equals(Lock.eLockCommissionState.COMMISSIONED.value())) {
                                glamLock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
                            } else if (comState.equals(Lock.eLockCommissionState.UNCOMMISSIONED.value())) {
                                glamLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
                            } else if (comState.equals(Lock.eLockCommissionState.DISCOVERED.value())) {
                                glamLock.setAccessPointComStatus(Lock.eLockCommissionState.DISCOVERED);
                            }
                        }
                        //
                        //	Map the lock state, case-insensitive.
                        Lock.eLockState previousState = glamLock.getAccessPointStatus();
                        String lockStatus = ((lockState.getLockState() == null)
                                ? null : lockState.getLockState().toUpperCase());
                        if (lockStatus != null && !lockStatus.isEmpty()) {
                            if (lockStatus.equals(Lock.eLockState.OPEN.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.OPEN);
                            } else if (lockStatus.equals(Lock.eLockState.CLOSED.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.CLOSED);
                            } else if (lockStatus.equals(Lock.eLockState.UNKNOWN.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.UNKNOWN);
                            }
                        }
                        // This runs on every report where the lock is commissioned and closed, not
                        // only on changes. Each such report clears unsafe actions and resets the
                        // safe status to BUSY.
                        if (glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.COMMISSIONED
                                && glamLock.getAccessPointStatus() == Lock.eLockState.CLOSED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Commissioned lock is now safe");
                            }
                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                            daoActionLog.clearUnsafeLockAction(glamLock, allowReactivation);
                            if (clearLateUnsafe != null && clearLateUnsafe) {
                                daoLock.checkUnsafeLoggedEvents(glamLock, lockState.getTimeUpdated());
                            }
                            glamLock.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);
                            // Schedule evaluation runs only on a move from OPEN or UNKNOWN to
                            // CLOSED, so repeated CLOSED reports do not re-run it. It also needs a
                            // resolved keyholder and trackSchedules true.
                            if (previousState == Lock.eLockState.OPEN || previousState == Lock.eLockState.UNKNOWN) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock that was OPEN/UNKNOWN is now closed!");
                                }
                                //
                                //	Evaluate schedule suspension for the key holder who closed the lock.
                                //
                                if (objHolderId != null && trackSchedules != null && trackSchedules) {
                                    ScheduleSuspendFlow flow = new ScheduleSuspendFlow(daoLock.getSessionFactory(), lastChangedById);
                                    flow.evaluate(glamLock.getAccessPointId(), objHolderId.m_UserId, objHolderId.m_AccessObjectId, lockState.getTimeUpdated(), true);
                                }
                            }
                        } else if (glamLock.getAccessPointStatus() == Lock.eLockState.OPEN) {
                            //
                            //	We should check for alarms on the IoT device and clear them.
                            //
                            if (clearIoTAlarms != null && clearIoTAlarms) {
                                checkToClearIoTAlarms(glamLock);
                            }
                        }
                        // The last accessor is overwritten only when a keyholder was resolved;
                        // otherwise the previous value is kept.
                        if (objHolderId != null) {
                            glamLock.setApLastAccessedBy(objHolderId.getUserId());
                        }
                        // Types 1 and 2 take the reported position, with the same rule used
                        // elsewhere: both axes must be non-zero and not NaN.
                        if (glamLock.getAccessPointType() == 2 || glamLock.getAccessPointType() == 1) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Mobile lock coordinates will be updated.");
                            }
                            if (lockState.getLongitude() != 0.d && !Double.isNaN(lockState.getLongitude())
                                    && lockState.getLatitude() != 0.d && !Double.isNaN(lockState.getLatitude())) {
                                Coordinate coor = new Coordinate(lockState.getLongitude(), lockState.getLatitude());
                                glamLock.setAccessPointLocation(new GeometryFactory().createPoint(coor));
                            }
                        }
                        // The report's time becomes the stored status time, and the lock is
                        // persisted before the movement check, which may update it again.
                        glamLock.setAccessPointLastStatusChange(lockState.getTimeUpdated());
                        daoLock.update(glamLock);
                        //
                        //	Check the semi-static lock.
                        //
                        if (glamLock.getAccessPointType() == 1
                                && glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.COMMISSIONED
                                && glamLock.isApMovementAlarmEnabled()
                                && glamLock.getAccessPointLocation() != null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Semi-static lock radius being evaluated.");
                            }
                            if (lockState.getLatitude() != 0.d && !Double.isNaN(lockState.getLatitude())
                                    && lockState.getLongitude() != 0.d && !Double.isNaN(lockState.getLongitude())) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Checking lock radius, compare against Lon: "
                                            + lockState.getLongitude() + " Lat: " + lockState.getLatitude());
                                }
                                // Example: a configured radius of 50 allows 60 metres, so a
                                // reported distance of 75 counts as outside. A null radius allows
                                // a flat 20 with no grace.
                                double allowedRadius = glamLock.getApMovementRadius() == null
                                        ? 20 : glamLock.getApMovementRadius().doubleValue() + RADIUS_GRACE;
                                // Arguments go as stored latitude, reported latitude, stored
                                // longitude, reported longitude. Y holds latitude and X holds
                                // longitude, as the points are built elsewhere in this class.
                                double distance = DistanceCalc.CalcHaversine(
                                        glamLock.getAccessPointLocation().getY(), lockState.getLatitude(),
                                        glamLock.getAccessPointLocation().getX(), lockState.getLongitude());
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Distance: " + distance + " m");
                                }
                                //
                                //	In case we already have an unsafe flag, check the last position.
                                //
                                if (distance > allowedRadius) {
                                    //
                                    //	Trigger alarm.
                                    //
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Signal this lock out of allowed zone.");
                                    }
                                    Coordinate lastCoor = new Coordinate(lockState.getLongitude(), lockState.getLatitude());
                                    // Only the first out-of-zone report, when no last position is
                                    // stored yet, writes the event, publishes it and logs the
                                    // moved action. Later outside reports only refresh the last
                                    // position.
                                    if (glamLock.getApMovementLastPos() == null) {
                                        //
                                        //	First violation alarm.
                                        //
                                        NotificationDao daoNotify = new NotificationDao();
                                        daoNotify.setSessionFactory(daoLock.getSessionFactory());
                                        GlamAccessPointLog glamLog = new GlamAccessPointLog();
                                        //
                                        //	Lock event log...
                                        //
                                        glamLog.setKeyLogTime(lastUpdated);
                                        glamLog.setAccessObjectId(objHolderId == null ? null : objHolderId.getAccessObjectId());
                                        glamLog.setAccessPointId(glamLock.getAccessPointId());
                                        glamLog.setApLogLocation(new GeometryFactory().createPoint(lastCoor));
                                        glamLog.setKeyholderId(objHolderId == null ? null : objHolderId.getUserId());
                                        // The event is stored and published only if the
                                        // notification row exists. The moved action is logged
                                        // either way.
                                        GlamNotification notification = daoNotify.findNotificationById(LOCK_OUT_SAFE_ZONE);
                                        if (notification != null) {
                                            EventLogStaticLockDao daoEvtLog = new EventLogStaticLockDao();
                                            daoEvtLog.setSessionFactory(daoLock.getSessionFactory());
                                            glamLog.setLogNotificationId(notification);
                                            daoEvtLog.add(glamLog);
                                            if (messageService != null) {
                                                messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                                            }
                                        }
                                        ActionLogDao daoActionLog = new ActionLogDao();
                                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                        daoActionLog.semiStaticLockMoved(glamLock, objHolderId == null ? null : objHolderId.getUserId(),
                                                objHolderId == null ? null : objHolderId.getAccessObjectId());
                                    }
                                    // The last position is refreshed on every out-of-zone report.
                                    // Its presence is what marks the lock as already flagged.
                                    glamLock.setApMovementLastPos(new GeometryFactory().createPoint(lastCoor));
                                    daoLock.update(glamLock);
                                } else {
                                    //
                                    //	Back into the allowed region...
                                    //	Clear the flag.
                                    //
                                    if (glamLock.getApMovementLastPos() != null) {
                                        Coordinate lastCoor = new Coordinate(lockState.getLongitude(), lockState.getLatitude());
                                        //
                                        //	Received an alarm flag, need to signal
                                        //	semi-static available again.
                                        //
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Signal lock returned to allowed zone.");
                                        }
                                        glamLock.setApMovementLastPos(null);
                                        daoLock.update(glamLock);
                                        NotificationDao daoNotify = new NotificationDao();
                                        daoNotify.setSessionFactory(daoLock.getSessionFactory());
                                        GlamAccessPointLog glamLog = new GlamAccessPointLog();
                                        //
                                        //	Lock event log...
                                        //
                                        glamLog.setKeyLogTime(lastUpdated);
                                        glamLog.setAccessObjectId(objHolderId == null ? null : objHolderId.getAccessObjectId());
                                        glamLog.setAccessPointId(glamLock.getAccessPointId());
                                        glamLog.setApLogLocation(new GeometryFactory().createPoint(lastCoor));
                                        glamLog.setKeyholderId(objHolderId == null ? null : objHolderId.getUserId());
                                        GlamNotification notification = daoNotify.findNotificationById(LOCK_IN_SAFE_ZONE);
                                        if (notification != null) {
                                            EventLogStaticLockDao daoEvtLog = new EventLogStaticLockDao();
                                            daoEvtLog.setSessionFactory(daoLock.getSessionFactory());
                                            glamLog.setLogNotificationId(notification);
                                            daoEvtLog.add(glamLog);
                                            if (messageService != null) {
                                                messageService.publish(new IMessageService.GlamEventMessage(glamLog));
                                            }
                                        }
                                        ActionLogDao daoActionLog = new ActionLogDao();
                                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                        daoActionLog.checkSemiStaticLock(glamLock, objHolderId == null ? null : objHolderId.getUserId());
                                    }
                                }
                            }
                        }
                        //
                        //	Update of the movement fields are done.
                        //
                        glamLock.setAccessPointLastStatusChange(lockState.getTimeUpdated());
                        //
                        //	If the lock is shared, and we are the owner(we have a SHARED TO status)
                        //	broadcast the change to all the stakeholders...
                        //
                        if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Owner is us, find all stakeholders to broadcast lock changes...");
                            }
                            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                            daoShared.setSessionFactory(daoLock.getSessionFactory());
                            List<GlamSrmSharedAccessPoint> sharedWith
                                    = daoShared.findLockSharedWith(glamLock.getAccessPointId());

                            if (sharedWith != null && !sharedWith.isEmpty()) {
                                //
                                //	For each stakeholder we shared with, broadcast a message
                                //	to them.
                                //
                                for (com.elranix.glam.dbo.GlamSrmSharedAccessPoint shared : sharedWith) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                    }

                                    SrmActionOwnerLockChange shareLock = new SrmActionOwnerLockChange();
                                    shareLock.setLock(new ConvertDLock().toAPI(glamLock));
                                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock,
                                            shared.getGlamSrmStakeholder());
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                    daoActionLog.add(log);
                                }
                            }
                        } //
                        //	If the lock is shared by another SHS...
                        else if (glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY) {
                            //
                            //	Find the stakeholder who shared the lock with us
                            //
                            SrmStakeholderAccessPointDao daoStakeholder = new SrmStakeholderAccessPointDao();
                            daoStakeholder.setSessionFactory(daoLock.getSessionFactory());
                            List<GlamSrmStakeholderAccessPoint> sharedWithUs
                                    = daoStakeholder.findLockOwner(glamLock.getAccessPointId());
                            if (sharedWithUs != null && !sharedWithUs.isEmpty()) {
                                for (com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint ap : sharedWithUs) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Notify the owner of lock change: "
                                                + ap.getGlamSrmStakeholder().getShName());
                                    }
                                    SrmActionNonOwnerLockChange shareLock = new SrmActionNonOwnerLockChange();
                                    shareLock.setLock(new ConvertDLock().toAPI(glamLock));
                                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock,
                                            ap.getGlamSrmStakeholder());
                                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                    daoActionLog.add(log);
                                }
                            }
                        }
                        // Reached only when every write above succeeded; any Hibernate failure
                        // jumps to internal_error with the result still false.
                        ResultUtils.updated(result);
                        result.setResult(Boolean.TRUE);	// OK, garbage in, garbage out...
                    } catch (HibernateException ex) {
                        logger.error("Could not update lock state/commission status. " + ex);
                        ResultUtils.internal_error(result);
                    }
                } else {
                    //
                    //	Nothing to do here, we have an update, but no change.
                    //
                    if (logger.isInfoEnabled()) {
                        logger.info("Lock already up to date. Status not being updated.");
                    }
                    // A report older than the stored time is still answered updated and true, so
                    // the daemon treats it as accepted.
                    ResultUtils.updated(result);
                    result.setResult(Boolean.TRUE); // OK, garbage in, garbage out...
                }
            }
        }
        return result;
    }
    
    /**
     * To flag lock replacement
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/flag/lock/replacement/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
	public ServiceResult<DEventLogStaticLock, ServiceErrorList> flagLockReplacement(
            @PathParam("lockId") String lockId,
            DEventLogStaticLock log) 
            throws IOException {
	        // Passes a daemon replacement event for the lock to the DAO, with the message service.
	        // A missing body or id gives bad_request. An empty error list echoes the event with
	        // ok, DAO errors give not_acceptable, and a Hibernate failure gives internal_error
	        // with a single InternalServerError.
	        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<>();
        if(log == null || lockId == null){
        	ResultUtils.bad_request(result);
        }else {
        	ServiceErrorList errors = null;
        	try {
        		errors = daoLock.possibleLockReplacement(lockId, log, messageService);        		
		        if(errors.isEmpty()){
		    		result.setResult(log);
		            ResultUtils.ok(result);
		        }else{
		        	ResultUtils.not_acceptable(result);
		            result.setServiceResult(errors);
		        }
        	}catch(HibernateException ex) {
        		logger.error("flagLockReplacement - " + ex);
        		errors = new ServiceErrorList();
        		errors.add(new InternalServerError());
        		ResultUtils.internal_error(result);
        		result.setServiceResult(errors);
        		
        	}
        }
        
        return result;
    }

    /**
     * To flag latch replacement
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/flag/latch/replacement/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
	public ServiceResult<DEventLogStaticLock, ServiceErrorList> flagLatchReplacement(
            @PathParam("lockId") String lockId,
            DEventLogStaticLock log)
            throws IOException {
	        // Latch counterpart of flagLockReplacement. It follows the same result mapping and
	        // delegates to possibleLatchReplacement.
	        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<>();
        if(log == null){
        	ResultUtils.bad_request(result);
        }else {
        	ServiceErrorList errors = null;
        	try {
        		errors = daoLock.possibleLatchReplacement(lockId, log, messageService);        		
		        if(errors.isEmpty()){
		    		result.setResult(log);
		            ResultUtils.ok(result);
		        }else{
		        	ResultUtils.not_acceptable(result);
		            result.setServiceResult(errors);
		        }
        	}catch(HibernateException ex) {
        		logger.error("flagLatchReplacement - " + ex);
        		errors = new ServiceErrorList();
        		errors.add(new InternalServerError());
        		ResultUtils.internal_error(result);
        		result.setServiceResult(errors);
        		
        	}
        }
        
        return result;
    }
    
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/check/replacement/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
	public ServiceResult<DEventLogStaticLock, ServiceErrorList> checkReplacement(
            @PathParam("lockId") String lockId,
            DEventLogStaticLock log)
            throws IOException {
	        // Asks the DAO to check a replacement event for the lock, without the message service,
	        // and maps the outcome the same way as the flag endpoints.
	        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<>();
        if(log == null || lockId == null){
        	ResultUtils.bad_request(result);
        }else {
        	ServiceErrorList errors = null;
        	try {
        		errors = daoLock.checkReplacement(lockId, log);        		
		        if(errors.isEmpty()){
		    		result.setResult(log);
		            ResultUtils.ok(result);
		        }else{
		        	ResultUtils.not_acceptable(result);
		            result.setServiceResult(errors);
		        }
        	}catch(HibernateException ex) {
        		logger.error("checkReplacement - " + ex);
        		errors = new ServiceErrorList();
        		errors.add(new InternalServerError());
        		ResultUtils.internal_error(result);
        		result.setServiceResult(errors);
        		
        	}
        }
        
        return result;
    }

	/**
	* Update the lock's location.
	*/
    @RolesAllowed({"GLAM_DAEMON"})
	@PUT
	@Path("/update/location/")
	@Produces(value = MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> updateLocation(@QueryParam("lastUpdated") int timeUpdated, DLock lock) throws IOException {
        // Lets the DAO apply a daemon location update with its timestamp. An empty error list
        // echoes the lock with ok; errors give not_acceptable; a null body gives bad_request.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<DLock, ServiceErrorList>();
        if(lock != null){
            ServiceErrorList errors = daoLock.updateLocation(lock, timeUpdated);
            if(errors.isEmpty()){
	    		result.setResult(lock);
	            ResultUtils.ok(result);
	        }else{
	        	ResultUtils.not_acceptable(result);
	            result.setServiceResult(errors);
	        }
        }else{
    		ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
    @RolesAllowed({"GLAM_DAEMON"})
    @GET
    @Path("/find/by/id/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<DLock> getLockById(@PathParam("lockId") String lockId) throws IOException {
        // Daemon lookup by lock id. The answer is always ok and holds null when no lock matches.
        Result<DLock> result = new Result<>();
        DLock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
        	ConvertDLock conv = new ConvertDLock();
        	lock = conv.toAPI(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Request and response body for the MAC sync endpoint, holding only the MAC text.
     */
    private final static class SyncLock {

        private String mac;

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

    }
    
    @RolesAllowed("GLAM_DAEMON")
    @PUT
    @Path("/update/mac/{lockId}")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<SyncLock> syncMAC(
            @PathParam("lockId") String lockId,
            @QueryParam("lastUpdated") int timeUpdated, 
            SyncLock syncLock)
            throws IOException {
        // Stores a lock's MAC address when the report time is at least the stored status time. It
        // answers updated with the echoed body either way, and the stored status time itself is
        // not advanced. A null id or empty MAC gives bad_request.
        Result<SyncLock> result = new Result<>();

        if (lockId == null || StringUtils.isEmpty(syncLock.mac)) {
            ResultUtils.bad_request(result);
        } else {
            GlamAccessPoint glamLock = daoLock.findLockById(lockId);
            if (glamLock == null) {
                logger.warn("Could not update last event time on lock, lock not found on system.");
                ResultUtils.teapot(result);
            } else {
                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Update lock : " + glamLock.getAccessPointRfId() + " id " + glamLock.getAccessPointId());
                    }
                    int lastUpdated = glamLock.getAccessPointLastStatusChange() == null
                            ? 0 : glamLock.getAccessPointLastStatusChange().intValue();
                    if (timeUpdated >= lastUpdated) {
                        result.setResult(syncLock);
                        glamLock.setLockMAC(syncLock.mac);
                        daoLock.update(glamLock);
                    } else {
                        result.setResult(syncLock);
                    }
                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update lock last event timestamp. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        return result;
    }
    
    /**
     * Verified commissioning pending from daemon.
     * 
     * @param verPend the lock id and its pending key
     * @return true if the pending key was stored
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/verified/commission/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Boolean> verifiedCommissionPending(VerifiedCommissionPending verPend){
        // Stores the daemon's pending key on a lock as the bytes of the string in the platform
        // default charset. A missing lock gives teapot with a false result.
        Result<Boolean> result = new Result<Boolean>();
        result.setResult(false);
       
        GlamAccessPoint glamLock = daoLock.findLockById(verPend.getLockId());

        if (glamLock == null) {
            logger.warn("Could not update last event time on lock, lock not found on system.");
            ResultUtils.teapot(result);
        }
        else{
            try {
                if (logger.isDebugEnabled())
                    logger.debug("Pending verified commission lock : " + glamLock.getAccessPointRfId() + " id " + glamLock.getAccessPointId());
                                        
                glamLock.setPendingKey(verPend.getPendingKey().getBytes());
                
                result.setResult(true);

                daoLock.update(glamLock);
                ResultUtils.updated(result);
            } 
            catch(HibernateException ex) {
                logger.error("Could not perform verified commissioning. " + ex);
                ResultUtils.internal_error(result);                
            }
        }
        
        return result;        
    }
    
    /**
     * Perform verified commissioning from daemon.
     *
     * @param lockId     the id of the lock
     * @param timeUpdated the time updated (epoch)
     * @return the latest verified commissioning time
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/verified/commission/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Integer> verifiedCommission(@PathParam("lockId") String lockId, @QueryParam("lastUpdated") int timeUpdated){
        // Records verified commissioning when the report time is at least the stored private-key
        // commissioning time. For example, stored 1200 with incoming 1100 returns 1200 and changes
        // nothing. When applied, an UPDATED history row is written. An empty lock id gives
        // bad_request.
        Result<Integer> result = new Result<Integer>();
        result.setResult(timeUpdated);
        
        if(StringUtils.isEmpty(lockId)) {
            ResultUtils.bad_request(result);
            return result;
        }

        GlamAccessPoint glamLock = daoLock.findLockById(lockId);

        if (glamLock == null) {
            logger.warn("Could not update last event time on lock, lock not found on system.");
            ResultUtils.teapot(result);
        }
        else{
            try {
                if (logger.isDebugEnabled())
                    logger.debug("Verified commission lock : " + glamLock.getAccessPointRfId() + " id " + glamLock.getAccessPointId());
                                        
                int lastUpdated = glamLock.getPrivateKeyCommissionedOn() == null ? 0 : glamLock.getPrivateKeyCommissionedOn().intValue();
                                    
                if(timeUpdated >= lastUpdated) {
                    result.setResult(timeUpdated);                    
                    glamLock.verifiedCommission(timeUpdated);
                    daoLock.update(glamLock);
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamLock, SecurityUtils.getUserId());
                    hisAp.setHisAction("UPDATED");
                    daoHisAp.add(hisAp);                     
                }
                else {
                    result.setResult(lastUpdated);                     
                }
                
                ResultUtils.updated(result);
            } 
            catch(HibernateException ex) {
                logger.error("Could not perform verified commissioning. " + ex);
                ResultUtils.internal_error(result);                
            }
        }
        
        return result;        
    }

    /**
     * Update the firmware version stored for a specific lock id.
     * @param lockId the id of the lock
     * @param timeUpdated  The time when the version was updated. Use 0 to use the current time.
     * @param version the firmware version
     * @return true on success, else the errors
     * @throws IOException the general exception thrown.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/update/version/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Boolean, ServiceErrorList> updateFirmware(@PathParam("lockId")String lockId, @QueryParam("lastUpdated") int timeUpdated, @QueryParam("version") String version) throws IOException{
        // Records a lock's firmware version through the DAO, stamped with the caller's user id. A
        // time of 0 becomes the current epoch second: 1,700,000,000,123 ms becomes 1,700,000,000.
        // A null or empty lock id gives bad_request.
        ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();

        if(GeneralUtils.isNotNullOrEmpty(lockId)){
            if(timeUpdated == 0)
                timeUpdated = (int)(System.currentTimeMillis() / 1000);

            String userId = SecurityUtils.getUserId();
            ServiceErrorList errors = daoLock.updateFirmwareVersion(lockId, version, timeUpdated, userId);

            if(errors.isEmpty()){
                result.setResult(true);
                ResultUtils.ok(result);
            }
            else{
                ResultUtils.not_acceptable(result);
                result.setServiceResult(errors);
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Get a list of Plain Locks
     *
     * @param limit          the maximum number of rows to display/fetch
     * @param offset         the starting position for the rows fetch
     * @return the lock collection
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @GET
    @Path("/plain")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<DLock>> findLocksWithoutPrivate(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset) {

        // Daemon page of locks returned by findPlainLocks. Only the DAO's row list is copied into
        // the page; the DAO is called with offset first, then limit.
        Result<PaginationList<DLock>> result = new Result<PaginationList<DLock>>();
        PaginationList<DLock> lockList = new PaginationList<DLock>();
        ResultUtils.ok(result);
        result.setResult(lockList);
        lockList.setQueryOffset(offset);
        lockList.setQueryRowCount(limit);

        CenterResult<DLock> centerResult = daoLock.findPlainLocks(offset, limit);
        lockList.getList().addAll(centerResult.getList());

        return result;
    }

    /**
     * Update plain locks with private keys
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/plain")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Integer> updatePlainToStorePrivateKey(List<VerifiedCommissionUpdate> items) {
        // Passes the daemon's private-key updates to the DAO and returns the count it reports. The
        // status is always ok.
        Result<Integer> result = new Result<Integer>();
        Integer count = daoLock.updatePlain(items);

        result.setResult(count);
        ResultUtils.ok(result);

        return result;
    }
}
