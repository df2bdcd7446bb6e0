/*
 * Serves lock (access point) records as a JAX-RS resource under /lock. It handles filtered,
 * paginated listing, lookups by id, RF number or serial, and description autocompletion. It also
 * updates, validates, restores and deletes locks, confirms replacements, applies or removes
 * lockdowns, lists unsafe locks, and takes lock additions and state and location reports from the
 * daemon. Each endpoint builds a Result or ServiceResult and sets its status through ResultUtils.
 * Queries and persistence go to the injected LockDao, and further DAOs are created per call on
 * daoLock's session factory. Most writes then add a history row and action-log entries, and
 * injected configuration flags steer validation and state handling.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.AuxilaryLockType;
import com.elranix.glam.api.Domain;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.PCBLockType;
import com.elranix.glam.api.StakeholderShare;
import com.elranix.glam.api.Tag;
import com.elranix.glam.api.UnsafeLock;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConvertUnsafeLock;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.converter.DescribableConverter;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.DaoHistoryAccessPoint;
import com.elranix.glam.dao.DaoHistoryTransactionSchedule;
import com.elranix.glam.dao.DomainDao;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderAccessPointDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.handler.SuspendHandler;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.service.GlamKeyholderService;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.glam.validater.ValidateLock;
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
import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.sog.logic.dao.DaoUserScheduleLog;
import com.elranix.sog.logic.dbo.GlamUserScheduleLog;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.workflow.CooldownActivation;
import com.elranix.sog.logic.workflow.TimeDelayDeactivation;
import com.elranix.sog.srm.SrmActionLockDetailsUpdated;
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
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

@Component
@Path("/lock")
public class GlamLockService {
    private static final Logger logger = LogManager.getLogger(GlamKeyholderService.class);
    /**
     * Central DAO for lock rows; its getSessionFactory() is also the factory handed to every DAO
     * this class builds on the fly, so those DAOs work against the same database as the lock
     * queries.
     */
    @InjectParam
    LockDao daoLock;
    /**
     * Configuration flag forwarded to replaceLock and to clearUnsafeLockAction;
     * invalidateUnsafeLock is the one place that reads a null value explicitly as false before
     * passing it on.
     */
    @InjectParam("allowReactivation")
    Boolean allowReactivation;
    /**
     * Selects the validation branch in validateLock: null, empty or "static" (any case) uses the
     * request's lock type switch, "mobile" forces type 2, "logic" forces type 3, and any other
     * text copies the type the client sent.
     */
    @InjectParam("systemMode")
    String systemMode;

    /**
     * When true, a commissioned lock reported as CLOSED in updateLockState also has its late
     * logged unsafe events checked against the report's timestamp.
     */
    @InjectParam("clearLateUnsafe")
    Boolean clearLateUnsafe;

    /**
     * When true, a lock moving from OPEN or UNKNOWN to CLOSED in updateLockState is passed to
     * SuspendHandler.locked together with the resolved keyholder ids.
     */
    @InjectParam("suspendSiteSchedules")
    Boolean suspendSiteSchedules;

    /**
     * Injected session factory used directly by the event-log DAO, the user schedule log DAO and
     * the cooldown and time-delay workflow classes; other DAOs here take daoLock's factory
     * instead.
     */
    @InjectParam
    SessionFactory sessionFactory;
    
    /**
     * Passed, together with the Jackson mapper below, to the discovery event logger and to the
     * cooldown and time-delay workflows that updateLockState and addLock start.
     */
    @InjectParam
    IMessageService messageService;

    @InjectParam
    private ObjectMapper jacksonObjectMapper;    

    private static final int LOCK_OUT_SAFE_ZONE = 47;
    private static final int LOCK_IN_SAFE_ZONE = 46;
    private static final int LOCK_SAFE_ZONE_UPDATED = 45;
    private static final int RADIUS_GRACE = 10;
    
    /**
     * Get a list of Locks
     *
     * @param limit          the maximum number of rows to display/fetch
     * @param offset         the starting position for the rows fetch
     * @param orderOn        the column used for ordering
     * @param orderBy        order either ascending or decending
     * @param returnChildren true to return all children records
     * @param activeOnly     true to return only current active rows
     * @param tagged         true to return tags/nulls
     * @param domained       true to return domains/nulls
     * @param shared         true to returns shared as well/nulls
     * @param sited          true to return site details / nulls
     * @param lockId         filter for the lock id
     * @param filterDesc     filter for description
     * @param filterState    filter for lock state
     * @param filterComState filter for lock commission state
     * @param filterRfId     filter for the lock rf number
     * @param domainId       filter by domain
     * @param descend        include children with domains
     * @param tagId          Filter by list of "," seperated tagIds to return.
     * @param notTagId       Filter by list of "," seperated tagIds to exclude.
     * @param sharedById     System identification of person that has shared a lock to you.
     * @param isOwner        filter for owner of the lock
     * @param transactionId  filter for including the transaction "," seperated
     * @param notTransactionId  filter for excluding the transaction "," seperated 
     * @return the paginated lock collection
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Lock>> all(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("name") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren, @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("true") @QueryParam("domained") boolean domained, @DefaultValue("true") @QueryParam("shared") boolean shared, @DefaultValue("true") @QueryParam("sited") boolean sited, @DefaultValue("") @QueryParam("lockId") String lockId, @DefaultValue("") @QueryParam("description") String filterDesc, @DefaultValue("") @QueryParam("state") String filterState,
            @DefaultValue("") @QueryParam("safeStatus") String safeStatus, @DefaultValue("") @QueryParam("commissionState") String filterComState, @DefaultValue("") @QueryParam("rfId") String filterRfId, @DefaultValue("") @QueryParam("domainId") String domainId, @DefaultValue("") @QueryParam("notDomainId") String notDomainId,
            @DefaultValue("false") @QueryParam("descend") boolean descend,
            @DefaultValue("") @QueryParam("tagId") String tagId,
            @DefaultValue("") @QueryParam("notTagId") String notTagId,
            @DefaultValue("") @QueryParam("shareId") String shareId,
            @DefaultValue("") @QueryParam("notShareId") String notShareId,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue("") @QueryParam("transactionId") String transactionId,
            @DefaultValue("") @QueryParam("notTransactionId") String notTransactionId,
            @DefaultValue("") @QueryParam("x") String x,
            @DefaultValue("") @QueryParam("y") String y,
            @DefaultValue("") @QueryParam("r") String r,
            @DefaultValue("") @QueryParam("sharedById") String sharedById,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("assetSerial") String assetSerial,
            @DefaultValue("MINIMAL") @QueryParam("siteDetail") String siteDetail,
            @DefaultValue("false") @QueryParam("includeLockInfo") boolean includeLockInfo) {

        // The status is set to ok before any query runs, and nothing later changes it, so a filter
        // that matches nothing still returns ok with an empty page and a total of zero.
        Result<PaginationList<Lock>> result = new Result<PaginationList<Lock>>();
        PaginationList<Lock> lockList = new PaginationList<Lock>();
        ResultUtils.ok(result);
        result.setResult(lockList);
        // Offset and limit are echoed back, while the total comes from the separate count query
        // below; with limit 25, offset 50 and a total of 120, a client knows it holds rows 51 to
        // 75 of five pages.
        lockList.setQueryOffset(offset);
        lockList.setQueryRowCount(limit);
        // Turns the domainId text into integer domain ids, passing the descend flag so the helper
        // can widen the set; the same call below builds the exclusion list from notDomainId.
        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());

        // Each resolved domain id is logged only at debug level, so the loop costs nothing in
        // normal operation.
        if (logger.isDebugEnabled()) {
            for (Integer id : domainIds) {
                logger.debug("Domain id filter: " + id);
            }
        }
        ArrayList<Integer> notDomainIds = FilterUtils.descendChildren(descend, notDomainId, daoLock.getSessionFactory());
        // Scalar filters (deleted flag, description, state, commission state, RF id, lock id, safe
        // status, owner and the x, y and r values) are folded into one Criterion; x, y and r are
        // passed through as unparsed strings.
        Criterion filter = daoLock.buildFilter(isDeleted, filterDesc, filterState, filterComState, filterRfId, lockId, safeStatus, isOwner,x,y,r);
        
        // Each related-data filter is built as a separate Criterion so the count and the page
        // query below can receive exactly the same set.
        Criterion domainFilter = daoLock.filterDomain(domainIds, notDomainIds);
        Criterion tagFilter = daoLock.filterTag(tagId, notTagId);
        Criterion sharedFilter = daoLock.filterStakeholder(shareId, notShareId);
        Criterion filterSharedWithUs = daoLock.filterStakeholderAps(sharedById);
        Criterion filterTransGroup = daoLock.buildTransactionFilter(true, transactionId, notTransactionId);
        Criterion filterSite = daoLock.filterPoint(pointId, pointDescription, assetSerial);
        // The count takes the same seven criteria as getLocks, so totRowCount reflects the whole
        // filtered set and not just the rows on this page.
        int cnt = daoLock.getCount(filter, domainFilter, tagFilter, sharedFilter, filterTransGroup, filterSharedWithUs, filterSite);
        lockList.setTotRowCount(cnt);
        // Rows are ordered ascending by access point description.
        Order order = Order.asc("accessPointDescription");
        // The page query receives limit, offset, the domained and includeLockInfo flags and the
        // same filters as the count, and returns database rows that are converted one at a time
        // below.
        List<GlamAccessPoint> glamLocks = daoLock.getLocks(limit, offset, domained, order, filter, domainFilter, tagFilter, sharedFilter, filterTransGroup, filterSharedWithUs, filterSite, includeLockInfo);

        // Converters are created once per request and reused for every row, since each conversion
        // only reads its argument.
        ConverterLock conv = new ConverterLock();
        ConverterTag convTag = new ConverterTag();
        DomainDao doaDomain = new DomainDao();
        doaDomain.setSessionFactory(daoLock.getSessionFactory());
        ConverterDomain convDomain = new ConverterDomain();
        new DaoGlamSite(daoLock.getSessionFactory());
        
        // The share DAOs stay null unless shared is true; the per-row share lookups further down
        // are guarded by the same flag, so they are only dereferenced after being created.
        SrmSharedAccessPointDao daoSharedToStakeholder = null;
        SrmStakeholderAccessPointDao daoStakeholderAccessPoint = null;
        
        if(shared){
            daoSharedToStakeholder = new SrmSharedAccessPointDao();
            daoSharedToStakeholder.setSessionFactory(daoLock.getSessionFactory());
            
            daoStakeholderAccessPoint = new SrmStakeholderAccessPointDao();
            daoStakeholderAccessPoint.setSessionFactory(daoLock.getSessionFactory());            
        }
        
        // Each database row is first converted to the API Lock, and is then enriched with domains,
        // tags, type info, site and share data, each part depending on its own query flag.
        for (GlamAccessPoint glamLock : glamLocks) {
 
            Lock lock = conv.toAPIInstance(glamLock);

            // With domained set, every lock receives a domain list, which is empty when the row
            // has no domain links; with domained unset, setDomains is never called here.
            if (domained) {
                List<Domain> accessPointDomains = new ArrayList<Domain>();

                Collection<GlamDomainAccessPoint> apDomains = glamLock.getGlamDomainAccessPointCollection();
                if (apDomains != null) {

                    for (GlamDomainAccessPoint apDomain : apDomains) {
                                                Domain jsonDomain = convDomain.toAPIInstance(apDomain.getGlamDomain());
                                                accessPointDomains.add(jsonDomain);
                    }
                }

               lock.setDomains(accessPointDomains);
            }

            // Tags are appended to the list that getTags() returns, one API Tag for each GlamTag
            // on the row; a null tag collection adds nothing.
            if (tagged && glamLock.getGlamTagCollection() != null) {

                for (GlamTag tag : glamLock.getGlamTagCollection()) {
                        lock.getTags().add((Tag) convTag.toAPIInstance(tag));
                }
            }

            // A known family copies its describable fields. When the family entity is missing but
            // a family type id exists, a stub is built whose name is the id as eight uppercase hex
            // digits, so id 255 becomes "000000FF".
            if(includeLockInfo){
                if(glamLock.getFamily() != null){
                    PCBLockType pcbLockType = new PCBLockType();
                    DescribableConverter.updateDescribableApi(pcbLockType, glamLock.getFamily());

                    lock.setFamily(pcbLockType);
                }
                else if(glamLock.getFamilyTypeId() != null){
                    //could still be an unknown family type
                    PCBLockType unknownPCB = new PCBLockType();
                    unknownPCB.setId(glamLock.getFamilyTypeId());

                    unknownPCB.setName(String.format("%08X", glamLock.getFamilyTypeId()));

                    lock.setFamily(unknownPCB);
                }

                // The variant follows the same rule as the family: the describable entity when
                // present, otherwise a stub named by the zero-padded hex id, so id 4096 becomes
                // "00001000".
                if(glamLock.getVariant() != null){
                    AuxilaryLockType userLockType = new AuxilaryLockType();
                    DescribableConverter.updateDescribableApi(userLockType, glamLock.getVariant());

                    lock.setVariant(userLockType);
                }
                else if (glamLock.getVariantTypeId() != null){
                    AuxilaryLockType unknownAuxType = new AuxilaryLockType();

                    unknownAuxType.setId(glamLock.getVariantTypeId());
                    unknownAuxType.setName(String.format("%08X", glamLock.getVariantTypeId()));

                    lock.setVariant(unknownAuxType);
                }
            }

            // With sited set, the site point id and description come from the site asset, and
            // coordinates are added only when siteDetail is exactly "FULL" (case-sensitive) and a
            // location exists. Longitude is read from the point's X and latitude from its Y.
            if(sited){
                
                if(glamLock.getSiteApAsset() != null){
                    lock.setPointId(glamLock.getSiteApAsset().getGlamSiteApAssetPK().getSitePointId());
                    RoutePoint rp = new RoutePoint();
                    rp.setPointId(glamLock.getSiteApAsset().getGlamSiteApAssetPK().getSitePointId());
                    if(glamLock.getSiteApAsset().getGlamSite().getGlamPoint() != null)
                        rp.setPointDescription(glamLock.getSiteApAsset().getGlamSite().getGlamPoint().getPointDesc());
                    
                    if(siteDetail.equals("FULL") && glamLock.getSiteApAsset().getGlamSite().getGlamPoint() != null){
                        GlamPoint glamPoint = glamLock.getSiteApAsset().getGlamSite().getGlamPoint();
                        
                        if(glamPoint.getPointLocation() != null){
                            rp.setLongitude(glamPoint.getPointLocation().getX());
                            rp.setLatitude(glamPoint.getPointLocation().getY());
                        }
                    }
                        
                    lock.setPoint(rp);
                }
                
                // ATM name and serial are copied whenever sited is set, even for rows without a
                // site asset.
                lock.setAtmName(glamLock.getAtmName());
                lock.setAtmSerial(glamLock.getAtmSerial());
            }
            
            // For SHARED_TO rows, the stakeholders the lock is shared with are listed, including
            // each share status. For SHARED_BY rows, the owning stakeholder is listed, without a
            // lock status. Any other share status leaves stakeholders untouched.
            if(shared){
                
                if(glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO){
                
                    List<GlamSrmSharedAccessPoint> sharedPoints = daoSharedToStakeholder.findLockSharedWith(glamLock.getAccessPointId());
                    
                    if(sharedPoints != null){
                        
                        List<StakeholderShare> shs = new ArrayList<StakeholderShare>();
                        lock.setStakeholders(shs);
                        
                        for(GlamSrmSharedAccessPoint sap : sharedPoints){
                            StakeholderShare sh = new StakeholderShare();
                            
                            GlamSrmStakeholder glamSh = sap.getGlamSrmStakeholder();
                            
                            sh.setShId(glamSh.getShId());
                            sh.setShName(glamSh.getShName());
                            sh.setShUrl(glamSh.getShServiceUrl());
                            // Both shPolicy and lockPolicy are filled from the same transaction
                            // policy value of the share row.
                            sh.setShPolicy(sap.getGlamSrmShTransactionPolicy());
                            sh.setShConfirmation(glamSh.getShShareConfirmStatus());
                            sh.setLockPolicy(sap.getGlamSrmShTransactionPolicy());
                            sh.setLockStatus(sap.getGlamSrmShareStatus());
                            shs.add(sh);                            
                        }
                    }
                }
                else if(glamLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY){
                
                    // Here the lookup goes the other way: findLockOwner returns the stakeholder
                    // rows that own this lock rather than the ones it is shared with.
                    List<GlamSrmStakeholderAccessPoint> sharedPoints = daoStakeholderAccessPoint.findLockOwner(glamLock.getAccessPointId());
                    
                    if(sharedPoints != null){
                        
                        List<StakeholderShare> shs = new ArrayList<StakeholderShare>();
                        lock.setStakeholders(shs);
                        
                        for(GlamSrmStakeholderAccessPoint sap : sharedPoints){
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
            
            lockList.getList().add(lock);
        }

        return result;
    }

    /**
     * Search for a lock using the lock RF number
     *
     * @param lockRfId the asset lock RF number
     * @return a lock
     */
    @GET
    @Path("/find/by/rf/{lockRfId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> getLockByRf(@PathParam("lockRfId") long lockRfId) throws IOException {
        // A missing lock still yields ok status, with a null result; callers must check the body
        // rather than the status to tell whether the RF number matched.
        Result<Lock> result = new Result<Lock>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockByRfTag(lockRfId);
        if (systemLock != null) {
            lock = new ConverterLock().toAPIInstance(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Retrieve lock descriptions for auto completion purposes.
     *
     * @param limit      the maximum number of rows to display/fetch
     * @param offset     the starting position for the rows fetch
     * @param filter     use the search filter (StartsWith, EndsWith or Contains)
     * @param match      the match to perform
     * @param descend    include children with domains
     * @param domainId   filter by domain
     * @param isDeleted  to include deleted locks
     * @return the lock collection
     */
    @SuppressWarnings("Duplicates")
    @GET
    @Path("/auto/description/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteDescription(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("") @QueryParam("filter") String filter, @DefaultValue("") @QueryParam("match") String match, @DefaultValue("") @QueryParam("domainId")String domainId, @DefaultValue("true") @QueryParam("descend") boolean descend, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        // Returns descriptions only; filter, match, limit, the resolved domain ids and isDeleted
        // go to getAutoCompleteDesc, and each returned row contributes its description string in
        // query order.
        Result<List<String>> result = new Result<List<String>>();

        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());

        if (logger.isDebugEnabled()) {
            for (Integer id : domainIds) {
                logger.debug("Domain id filter: " + id);
            }
        }


        // Ok status is set before the lookup, so an empty match list still returns ok.
        ResultUtils.ok(result);
        List<GlamAccessPoint> glamLocks = daoLock.getAutoCompleteDesc(filter, match, limit, domainIds, isDeleted);

        List<String> lockDesc = new ArrayList<String>();
        result.setResult(lockDesc);

        for (GlamAccessPoint glamLock : glamLocks) {
            lockDesc.add(glamLock.getAccessPointDescription());
        }

        return result;
    }

     /**
     * Retrieve full locks for auto completion purposes.
     *
     * @param limit      the maximum number of rows to display/fetch
     * @param offset     the starting position for the rows fetch
     * @param filter     use the search filter (StartsWith, EndsWith or Contains)
     * @param match      the match to perform
     * @param domainId   filter by domain
     * @param descend    include children with domains
     * @param isDeleted  Include deleted locks
     * @return the lock collection
     */
    @GET
    @Path("/auto/full/description/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<Lock>> fullAutoCompleteDescription(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("") @QueryParam("filter") String filter, @DefaultValue("") @QueryParam("match") String match, @DefaultValue("") @QueryParam("domainId")String domainId, @DefaultValue("true") @QueryParam("descend") boolean descend, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        // Same autocomplete query as the description-only endpoint, but each row is converted to a
        // full Lock without the domain, tag, site or share enrichment that the list endpoint adds.
        Result<List<Lock>> result = new Result<List<Lock>>();

        ArrayList<Integer> domainIds = FilterUtils.descendChildren(descend, domainId, daoLock.getSessionFactory());

        ResultUtils.ok(result);
        List<GlamAccessPoint> glamLocks = daoLock.getAutoCompleteDesc(filter, match, limit, domainIds, isDeleted);

        List<Lock> lockDesc = new ArrayList<Lock>();
        result.setResult(lockDesc);

        ConverterLock conv = new ConverterLock();

        for (GlamAccessPoint glamLock : glamLocks) {
            lockDesc.add(conv.toAPIInstance(glamLock));
        }

        return result;
    }

    /**
     * Update an existing lock.
     *
     * @param lock the lock to update
     * @return the updated lock object.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> updateLock(Lock lock) throws IOException {
        // The steps are: a null body gives bad_request; find the lock; refuse locks not owned
        // here; check description uniqueness; apply the fields; persist; write history; add one
        // notification log row per stakeholder. The request body is set as the result from the
        // start, so every response echoes it.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();

        if (lock != null) {
            result.setResult(lock);
            ValidationErrorList validationErrors = new ValidationErrorList();
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterLock conv = new ConverterLock();

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                GlamAccessPoint systemLock = null;

                // The internal lock id takes priority; only when it is null or empty is the lock
                // looked up by its RF tag id.
                if (lock.getLockId() != null && !lock.getLockId().isEmpty()) {
                    systemLock = daoLock.findLockById(lock.getLockId());
                } else {
                    systemLock = daoLock.findLockByRfTag(lock.getLockTagId());
                }

                if (systemLock == null) {
                    ResultUtils.teapot(result);
                }
                else {
                    
                    // Only NONE and SHARED_TO locks may be changed; any other share status, such
                    // as SHARED_BY, is logged as not ours and gets not_owner status without any
                    // write.
                    if(systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE &&
                            systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO){
                        
                        logger.warn("Lock: " + systemLock.getAccessPointId() +" is NOT our lock. Changes NOT permitted.");
                        ResultUtils.not_owner(result);
                    }
                    else {
                        // The uniqueness count excludes this lock's own id, so keeping the current
                        // description passes. A count above zero returns early with
                        // SFC_DUPLICATE_DESCRIPTION, before anything is copied onto the entity. An
                        // empty description skips the check.
                        if(lock.getLockDescription() != null && !lock.getLockDescription().isEmpty()){
                            //Let's check description uniqueness
                            int uniqueDescCnt = daoLock.getUniqueApDescription(lock.getLockDescription(), systemLock.getAccessPointId());
                            logger.error("Lock count for description update: "+ uniqueDescCnt);
                            if(uniqueDescCnt > 0){
                                UniquenessError err = new UniquenessError();
                                err.setFieldName("description");
                                serviceErrorList.add(err);
                                ResultUtils.not_acceptable(result);
                                result.setServiceResultCode("SFC_DUPLICATE_DESCRIPTION");
                                result.setServiceResult(serviceErrorList);
                                return result;
                            }
                        }

                        // Request fields are copied onto the loaded entity in memory; the
                        // description check above has to run first so that a rejected request
                        // leaves the entity unchanged.
                        conv.updateDBOIntance(lock, systemLock);

                        try {
                            String lastId = SecurityUtils.getUserId();
                            systemLock.setLastChangedBy(lastId);
                            systemLock.setLastChangedOn(Calendar.getInstance().getTime());
                            // The converter derives a GlamAccessPointUser from the updated entity,
                            // and that object, not systemLock itself, is what daoLock.update
                            // persists.
                            GlamAccessPointUser userap = conv.updateUserLockFromDBOIntance(systemLock);
                            daoLock.update(userap);
                            // The history snapshot is built from the entity after the change and
                            // stamped with the same user id, so the history row matches the state
                            // just saved.
                            DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                            daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                            GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, lastId);
                            hisAp.setHisAction("UPDATED");
                            daoHisAp.add(hisAp);
                            
                            if(logger.isDebugEnabled())
                                logger.debug("Owner is us, find all stakeholders to broadcast lock changes...");
                            
                            // Every stakeholder the lock is shared with gets its own notification
                            // log row holding a lock-details-updated action built from the daemon
                            // form of the lock. The rows are stored through SrmActionLogDao;
                            // nothing in this method contacts the stakeholders directly.
                            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                            daoShared.setSessionFactory(daoLock.getSessionFactory());

                            List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(systemLock.getAccessPointId());

                            if(sharedWith != null && !sharedWith.isEmpty()){

                                for(GlamSrmSharedAccessPoint shared: sharedWith){

                                    if(logger.isDebugEnabled())
                                        logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());

                                    SrmActionLockDetailsUpdated shareLock = new SrmActionLockDetailsUpdated();
                                    shareLock.setLock(new ConvertDLock().toAPI(systemLock));

                                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, shared.getGlamSrmStakeholder());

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

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Update an existing lock from a lid.
     * 
     * @param lockId The Lock Id to update.
     * @param lidId The Lid ID to update from.
     * @return the updated lock
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/update/from/lid/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> updateFromLid(@PathParam("lockId") String lockId, @QueryParam("lidId") String lidId) throws IOException{
        // Both lockId and lidId are required. lidId must parse as an int, so "12" becomes 12,
        // while "12a" throws NumberFormatException and gives bad_request. The DAO does the update
        // and reports problems in its error list.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();
        
        if(lockId != null &&
          lidId != null){
            int intLidId = 0;
            
            try{
                intLidId = Integer.parseInt(lidId);
                
                LockDao.DaoResult<Lock> daoResult = daoLock.updateLockFromLid(lockId, intLidId);
                
                // An empty DAO error list means success and the DAO's lock becomes the result;
                // otherwise the errors are returned with not_acceptable status and no lock.
                if(daoResult.getErrors().isEmpty()){
                    result.setResult(daoResult.getResult());
                    ResultUtils.ok(result);
                }
                else {
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(daoResult.getErrors());   
                }
            }
            catch(NumberFormatException ex){
                logger.error("Could not parse lid id.");
                ResultUtils.bad_request(result);
            }
            
        }
        else{
            ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
    /**
     * Restore a deleted lock, suffixing the description if it is no longer unique.
     * @param lockId The lock id to restore.
     * @return The result.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/restore/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> restoreLock(@PathParam("lockId") String lockId) throws IOException {
        // The error list is attached to the result before any check, so every error path returns
        // the same list object that the checks below fill.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();

        result.setServiceResult(errors);

        if(lockId != null){
            GlamAccessPoint glamAP = daoLock.findLockById(lockId);
            
            if(glamAP != null){
                // A lock shared to this system by another owner cannot be restored here; the
                // NOT_LOCK_OWNER error is returned with not_acceptable status before any change.
                if(glamAP.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY){
                    errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                
                if(errors.isEmpty()){
                    // The deleted flag is cleared in memory first; it is persisted together with
                    // the possibly suffixed description by the single update call below.
                    glamAP.setIsDeleted(false);
                    
                    try {
                        // The DAO returns a count for this description, excluding the lock itself.
                        // A positive count makes the restored lock's description unique by
                        // appending "-[RS" + count + "]", so "Gate A" with a count of 2 becomes
                        // "Gate A-[RS2]".
                        int curDesc = daoLock.getStartUniqueApDescription(glamAP.getAccessPointDescription(), glamAP.getAccessPointId());
                        
                        if(curDesc > 0){
                            String apDesc = glamAP.getAccessPointDescription() + "-[RS"+curDesc+"]";
                                    
                            if(logger.isDebugEnabled()){
                                logger.debug("Restored lock description: " + apDesc);
                            }
                            
                            glamAP.setAccessPointDescription(apDesc);
                        }
                        
                        glamAP.setLastChangedBy(SecurityUtils.getUserId());
                        glamAP.setLastChangedOn(Calendar.getInstance().getTime());

                        daoLock.update(glamAP);
                        
                        // A lock restored while still DISCOVERED gets a fresh lock-discovered
                        // action log entry with no keyholder ids, so it reappears as a discovered
                        // lock.
                        if(glamAP.getAccessPointComStatus() == Lock.eLockCommissionState.DISCOVERED){
                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                            daoActionLog.lockDiscovered(glamAP, null, null);
                        }
                        
                        // History records the restore as UPDATED, built from the entity after the
                        // description and deleted flag were changed.
                        DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                        daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                        GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamAP, SecurityUtils.getUserId());
                        hisAp.setHisAction("UPDATED");
                        daoHisAp.add(hisAp);
                        
                        ResultUtils.updated(result);

                        result.setResult(new ConverterLock().toAPIInstance(glamAP));

                    }catch(HibernateException ex){
                        logger.error("Could not update lock: " + lockId);
                        ResultUtils.internal_error(result);
                    }
                }
                else ResultUtils.not_acceptable(result);
            }
            else ResultUtils.teapot(result);
        }
        else ResultUtils.bad_request(result);

        return result;
    }

    /*
        This method can be used in different ways depending on system mode set in configuration file.
        When the logic still needs to be performed on the servers
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> validateLock(@DefaultValue("") @QueryParam("domainId") String domainId, Lock lock ) throws IOException {
        // Turns a DISCOVERED lock into an UNCOMMISSIONED one. The lock type and coordinates depend
        // on systemMode and the requested type, a unique non-empty description is required, and
        // the lock can be moved into a single domain. The lock is looked up by the request's
        // lockId only.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();

        result.setServiceResult(errors);
        
        if(lock != null){
            int lockType = lock.getType();
            GlamAccessPoint glamAP = daoLock.findLockById(lock.getLockId());

            if(glamAP != null){
                // Two gates run first: locks owned by another system give NOT_LOCK_OWNER, and
                // locks whose commission state is anything but DISCOVERED give
                // NOT_DISCOVERED_LOCK. This makes a second validate call on the same lock fail.
                if(glamAP.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY){
                    logger.error("This is not our lock...we cannot validate it!");
                    errors.add(new InvalidOperationError("NOT_LOCK_OWNER", "This sytem is not the owner of the lock"));
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                else if(glamAP.getAccessPointComStatus() != Lock.eLockCommissionState.DISCOVERED){
                    logger.error("This is has alread been validated!"); 
                    errors.add(new InvalidOperationError("NOT_DISCOVERED_LOCK", "Lock already validated...no need to do this again."));
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                
                // The domain is optional. A non-numeric domainId is logged and ignored, leaving
                // domain null, so validation continues without any domain change.
                GlamDomain domain = null;

                //First thning to check...is there a domain and is the domain valid?
                if(domainId != null && !domainId.isEmpty()){
                    int intDomainId = 0;

                    try{
                        intDomainId = Integer.parseInt(domainId);

                        DomainDao daoDomain = new DomainDao();
                        daoDomain.setSessionFactory(daoLock.getSessionFactory());

                        domain = daoDomain.findById(intDomainId);

                    }
                    catch(NumberFormatException ex){
                        logger.error("Could not parse domain id.");
                    }
                }

                //Check whether system is running in mobile mode, then just trust what the mobile user sends.
                //For the logic system mode, we need our system to figure out what circumstances apply and validate as such.
                if(systemMode == null || systemMode.isEmpty() || systemMode.toLowerCase().equals("static")){

                    switch(lockType){
                        default: {
                            if (logger.isDebugEnabled())
                                logger.debug("Validate lock as static lock...");

                            glamAP.setAccessPointType(0);

                            // Request coordinates are accepted only when both longitude and
                            // latitude are non-zero and not NaN. A request with longitude 28.1 and
                            // latitude 0 is rejected and falls back to the stored location. The
                            // JTS Coordinate takes longitude as x and latitude as y.
                            if (lock.getLockLongitude() != 0 && !Double.isNaN(lock.getLockLongitude()) &&
                                    lock.getLockLatitude() != 0 && !Double.isNaN(lock.getLockLatitude())) {

                                if (logger.isDebugEnabled())
                                    logger.debug("Updating lock coordinates sent by end-user.");

                                Coordinate coor = new Coordinate(lock.getLockLongitude(), lock.getLockLatitude());

                                //Allocate as static lock
                                glamAP.setAccessPointLocation(new GeometryFactory().createPoint(coor));

                            } else {
                                //The coordinates sent by the end user are invalid, check existing coordinates
                                if (glamAP.getAccessPointLocation() == null) {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Lock does not have valid coordinates.");

                                    //Cannot validate without valid coordinates
                                    ValidationError err = new ValidationError();
                                    err.setFieldName("location");
                                    err.setIsRequired(Boolean.TRUE);
                                    errors.add(err);
                                } else {
                                    //Check whether verified coordinates are valid
                                    Point coor = glamAP.getAccessPointLocation();
                                    // The stored point is rejected only when both X and Y are zero
                                    // or NaN, so a stored point at (0, -26.1) passes here,
                                    // although the same values in the request would not have been
                                    // accepted above.
                                    if ((coor.getX() == 0 || Double.isNaN(coor.getX())) &&
                                            (coor.getY() == 0 || Double.isNaN(coor.getY()))) {
                                        if (logger.isDebugEnabled())
                                            logger.debug("Lock does not have valid coordinates.");

                                        //Cannot validate without valid coordinates
                                        ValidationError err = new ValidationError();
                                        err.setFieldName("location");
                                        err.setIsRequired(Boolean.TRUE);
                                        errors.add(err);
                                    } else {
                                        if (logger.isDebugEnabled())
                                            logger.debug("Lock has valid coordinates: " + coor.getX() + " " + coor.getY());
                                    }
                                }
                            }
                            break;
                        }
                        // Semi-static locks take request coordinates under the same non-zero,
                        // non-NaN rule, but missing or invalid ones raise no error and leave any
                        // stored location in place.
                        case 1:{
                            if (logger.isDebugEnabled())
                                logger.debug("Validate lock as semi-static lock...");

                            glamAP.setAccessPointType(1);

                            if (lock.getLockLongitude() != 0 && !Double.isNaN(lock.getLockLongitude()) &&
                                    lock.getLockLatitude() != 0 && !Double.isNaN(lock.getLockLatitude())) {

                                if (logger.isDebugEnabled())
                                    logger.debug("Updating lock coordinates sent by end-user.");

                                Coordinate coor = new Coordinate(lock.getLockLongitude(), lock.getLockLatitude());

                                glamAP.setAccessPointLocation(new GeometryFactory().createPoint(coor));
                            }

                            break;

                        }
                        // Static-logic type 3: when the request has no description, the RF id in
                        // decimal is used, so RF 1234567 gives "1234567"; this keeps the mandatory
                        // description check below from failing.
                        case 3:{
                            if(logger.isDebugEnabled()){
                                logger.debug("System running in static-logic mode.");
                            }

                            glamAP.setAccessPointType(3);

                            //Let's make sure that the RF number is set as description.
                            if(GeneralUtils.isNullOrEmpty(lock.getLockDescription())){
                                if(logger.isDebugEnabled()){
                                    logger.debug("In logic system use RF as description as the name will change eventually.");
                                }
                                lock.setLockDescription(Long.toString(glamAP.getAccessPointRfId()));
                            }

                            break;
                        }
                    }
                }
                else{
                    // The mode names are lower-cased before comparison, so "MOBILE" and "Logic"
                    // match. Mobile sets type 2 with no coordinate handling. Logic sets type 3 and
                    // applies the same RF-as-description fallback as case 3.
                    if(systemMode.toLowerCase().equals("mobile")){
                        if(logger.isDebugEnabled()){
                            logger.debug("System set to operate in mobile mode.");
                        }

                        glamAP.setAccessPointType(2);
                    }
                    else if(systemMode.toLowerCase().equals("logic")){
                        if(logger.isDebugEnabled()){
                            logger.debug("System running in logic mode.");
                        }

                        glamAP.setAccessPointType(3);

                        //Let's make sure that the RF number is set as description.
                        if(GeneralUtils.isNullOrEmpty(lock.getLockDescription())){
                            if(logger.isDebugEnabled()){
                                logger.debug("In logic system use RF as description as the name will change eventually.");
                            }

                            lock.setLockDescription(Long.toString(glamAP.getAccessPointRfId()));
                        }
                    }
                    else{
                        logger.error("Unknown system mode...setting to whatever we are told.");
                        glamAP.setAccessPointType(lockType);
                    }
                }

                // The description must be unique among other locks, with this lock excluded by id;
                // a duplicate returns at once with SFC_DUPLICATE_DESCRIPTION, before the
                // commission status changes.
                if(lock.getLockDescription() != null && !lock.getLockDescription().isEmpty()){
                    //Let's check description uniqueness
                    int uniqueDescCnt = daoLock.getUniqueApDescription(lock.getLockDescription(), glamAP.getAccessPointId());
                    logger.error("Lock count for description update: "+ uniqueDescCnt);
                    if(uniqueDescCnt > 0) {
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("description");
                        errors.add(err);
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode("SFC_DUPLICATE_DESCRIPTION");
                        result.setServiceResult(errors);
                        return result;
                    }
                }
                else {
                    //This is mandatory from the users end, so just throw an error here.
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("description");
                    errors.add(err);
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("SFC_INVALID_DESCRIPTION");
                    result.setServiceResult(errors);
                }

                if (errors.isEmpty()) {

                    // The stored description is trimmed, so " Gate A " is saved as "Gate A"; the
                    // uniqueness count above was run on the untrimmed text.
                    glamAP.setAccessPointDescription(lock.getLockDescription().trim());
                    //If we reach here, all is well...let's validate the lock finally.
                    glamAP.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
                    glamAP.setAccessPointComment(lock.getLockComment());
                    
                    try {
                        String lastId = SecurityUtils.getUserId();
                        glamAP.setLastChangedBy(lastId);
                        glamAP.setLastChangedOn(Calendar.getInstance().getTime());
                        ConverterLock conv = new ConverterLock();
                        GlamAccessPointUser userap = conv.updateUserLockFromDBOIntance(glamAP);
                        // The user-facing object derived from the entity is persisted through
                        // daoLock.validate. A VALIDATED history row and a lock-validated action
                        // log entry follow, both built from the updated entity.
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

                        // With a domain given, the lock ends up linked only to that domain. Links
                        // to other domains are deleted, and the link to the requested domain is
                        // kept or created. For a lock in domains 3 and 7 with domainId 7, the link
                        // to 3 is removed and the response lists domain 7 alone.
                        if(domain != null){
                            l.setDomains(new ArrayList<Domain>());

                            logger.debug("Adding lock to domain. " + domain.getDomainName());
                            DomainDao daoDomain = new DomainDao();
                            daoDomain.setSessionFactory(daoLock.getSessionFactory());
                            List<GlamDomainAccessPoint> lockDomains = daoDomain.findDomainAccessPoints(glamAP.getAccessPointId());
                            boolean lockInDomain = false;

                            if(lockDomains != null && !lockDomains.isEmpty()){
                                if(logger.isDebugEnabled()){
                                    logger.debug("Lock already belonged to other domains...");
                                }
                                for(Iterator<GlamDomainAccessPoint> it = lockDomains.iterator() ; it.hasNext();){
                                    GlamDomainAccessPoint glamDomainAp = it.next();

                                    if(logger.isDebugEnabled()){
                                        logger.debug("Lock belonged to: " + glamDomainAp.getGlamDomain().getDomainName());
                                    }
                                    if(glamDomainAp.getGlamDomainAccessPointPK().getDomainId() == domain.getDomainId()){
                                        lockInDomain = true;
                                        l.getDomains().add(new ConverterDomain().toAPIInstance(domain));
                                    }
                                    else{
                                        // The iterator's remove keeps the loop valid while
                                        // shrinking the in-memory list. The database link is
                                        // deleted through a new entity keyed by (domain id, lock
                                        // id) rather than through the loaded one.
                                        it.remove();

                                        GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(glamDomainAp.getGlamDomainAccessPointPK().getDomainId(), glamAP.getAccessPointId());
                                        GlamDomainAccessPoint lockDomain = new GlamDomainAccessPoint(pk);

                                        daoDomain.delete(lockDomain);
                                    }
                                }
                            }

                            // Only when no existing link matched the requested domain is a new
                            // link row added, so a repeated request creates no duplicate
                            // membership.
                            if(!lockInDomain){
                                if(logger.isDebugEnabled()){
                                    logger.debug("Adding lock to domain as it is NOT present in any other domain.");
                                }

                                GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(domain.getDomainId(), glamAP.getAccessPointId());
                                GlamDomainAccessPoint lockDomain = new GlamDomainAccessPoint(pk);

                                daoDomain.add(lockDomain);
                                l.getDomains().add(new ConverterDomain().toAPIInstance(domain));
                            }
                        }
                        
                        ResultUtils.updated(result);
                        result.setResult(l);
                    } catch (HibernateException ex) {
                        logger.error("Could not validate lock: " + lock.getLockId() + " " + ex);
                        ResultUtils.internal_error(result);
                    }
                } else
                    ResultUtils.not_acceptable(result);
            }
            else{
                ResultUtils.teapot(result);
            }
        }
        else ResultUtils.bad_request(result);

        return result;
    }

    /**
     * Disables the original lock and replaces it with the new Lock Id.
     * @param lockId The original lock Id in the system.
     * @param replaceLockId The new lock Id to add.
     * @return The new Lock added to the system.
     * @throws IOException The IO exception occurred.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/replace/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> replaceLock(@PathParam("lockId") String lockId, @QueryParam("replaceLockId")String replaceLockId) throws IOException {
        // Both lockId and replaceLockId are required. The DAO disables the original lock and
        // brings in the replacement, receiving allowReactivation as well, and reports problems in
        // its error list, which are returned with not_acceptable status.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();

        if(lockId != null && replaceLockId != null){
            LockDao.DaoResult<Lock> daoResult = daoLock.replaceLock(lockId, replaceLockId, allowReactivation);

            if(daoResult.getErrors().isEmpty()){
                ResultUtils.ok(result);
                result.setResult(daoResult.getResult());
            }
            else{
                ResultUtils.not_acceptable(result);
                result.setServiceResult(daoResult.getErrors());
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Soft-delete a lock.
     * @param lockId the internal system lock id
     * @return the lock deleted.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> deleteLockById(@PathParam("lockId") String lockId) throws IOException {
        // Soft delete: the lock is flagged deleted and kept. The same ownership rule as updateLock
        // applies (only NONE or SHARED_TO locks). The response body is null in every branch, so
        // callers read only the status.
        Result<Lock> result = new Result<Lock>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
            if(systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE && systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO){
                logger.warn("Lock: " + systemLock.getAccessPointId() +" is NOT our lock. Changes NOT permitted.");
                ResultUtils.not_owner(result);
            }
            else{
                try {
                    // The deleted flag and change stamp are persisted first. The lock's action
                    // logs are then removed, a DELETED history row is written and any unsafe
                    // action is cleared with the allowReactivation setting.
                    systemLock.setIsDeleted(Boolean.TRUE);
                    systemLock.setLastChangedBy(SecurityUtils.getUserId());
                    systemLock.setLastChangedOn(Calendar.getInstance().getTime());
                    daoLock.update(systemLock);
                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    daoActionLog.deleteLockActionLogs(systemLock);
                    
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, SecurityUtils.getUserId());
                    hisAp.setHisAction("DELETED");
                    daoHisAp.add(hisAp);                    
                    daoActionLog.clearUnsafeLockAction(systemLock, allowReactivation);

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
     * REST call to request the permanent deletion of a specific lock by its id.
     * This is a hard delete.
     * @param lockId The Lock Id.
     * @return The result of the delete.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/permanent/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Lock> deleteLockByIdPermanent(@PathParam("lockId") String lockId) throws IOException {
        // Hard delete with the same ownership rule as the soft delete. Action logs are deleted,
        // and the history row is built, while the lock row still exists; the lock row itself is
        // deleted last.
        Result<Lock> result = new Result<Lock>();
        Lock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
            if(systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.NONE && systemLock.getAccessPointShareStatus() != IShareLockEnums.eLockShareStatus.SHARED_TO){
                logger.warn("Lock: " + systemLock.getAccessPointId() +" is NOT our lock. Changes NOT permitted.");
                ResultUtils.not_owner(result);
            }
            else{
                try {
                    //This is a delete permanent, so do not mark as deleted
                    if(logger.isDebugEnabled()){
                        logger.debug("Permanently delete this lock...");
                    }

                    ActionLogDao daoActionLog = new ActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    daoActionLog.deleteLockActionLogs(systemLock);
                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(systemLock, SecurityUtils.getUserId());
                    hisAp.setHisAction("DELETED");
                    daoHisAp.add(hisAp);                     
                    daoActionLog.clearUnsafeLockAction(systemLock, allowReactivation);
                    
                    // The change stamp is set on the entity just before it is deleted, so it is
                    // not what the history row captures; that row was built from the lock before
                    // this step.
                    systemLock.setLastChangedBy(SecurityUtils.getUserId());
                    systemLock.setLastChangedOn(Calendar.getInstance().getTime());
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
     * Confirm lock replacement once the lock has been physically confirmed to have been replaced.
     * @param lockId The original lock Id.
     *
     * @return The new lockId and all data associated.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/lock/replacement/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmLockReplacement(@PathParam("lockId") String lockId) throws IOException{
        // Thin wrapper: the DAO confirms the physical lock replacement. Its result lock is
        // returned with ok status when the error list is empty, otherwise the errors are returned
        // with not_acceptable status; a null lockId gives bad_request.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();

        if(lockId != null){
            LockDao.DaoResult<Lock> daoResult = daoLock.confirmLockReplacement(lockId);

            if(daoResult.getErrors().isEmpty()){
                result.setResult(daoResult.getResult());

                ResultUtils.ok(result);
            }
            else{
                ResultUtils.not_acceptable(result);
                result.setServiceResult(daoResult.getErrors());
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }


    /**
     * Confirm latch replacement once it has been physically confirmed to have been replaced.
     * @param lockId The original lock Id.
     * @return The new lockId and all data associated.
     * @throws IOException the general exception thrown.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/latch/replacement/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmLatchReplacement(@PathParam("lockId") String lockId) throws IOException{
        // Same wrapper pattern as the lock replacement confirmation, but it calls
        // confirmLatchReplacement, so only the DAO's latch handling differs.
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();

        if(lockId != null){
            LockDao.DaoResult<Lock> daoResult = daoLock.confirmLatchReplacement(lockId);

            if(daoResult.getErrors().isEmpty()){
                result.setResult(daoResult.getResult());

                ResultUtils.ok(result);
            }
            else{
                ResultUtils.not_acceptable(result);
                result.setServiceResult(daoResult.getErrors());
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Confirms a semi-static reallocation through LockDao.confirmSemiRealloc, following the same
     * pattern as the other confirm endpoints: ok with the DAO's lock, not_acceptable with its
     * errors, or bad_request for a null lockId.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/confirm/semi/realloc/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lock, ServiceErrorList> confirmSemiStaticReallocation(@PathParam("lockId") String lockId) throws IOException {
        ServiceResult<Lock, ServiceErrorList> result = new ServiceResult<Lock, ServiceErrorList>();

        if(lockId != null){
            LockDao.DaoResult<Lock> daoResult = daoLock.confirmSemiRealloc(lockId);

            if (daoResult.getErrors().isEmpty()) {
                result.setResult(daoResult.getResult());

                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(daoResult.getErrors());
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Applies or removes the lock down for the given locks.
     *
     * @param locks A list of locks to lock down.
     * @param suspendSchedule true to suspend the schedules, else false.
     * @param suspend Suspend the locks, or remove the suspension (suspend=false) of the locks
     * @return all the successful locks locked down and their associated errors. Non-existent locks will result in errors.
     */
    private ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> lockDownLocks(List<Lock> locks, boolean suspendSchedule, boolean suspend){
        // Shared by the apply and remove lockdown endpoints, with suspend choosing which one. Each
        // lock is handled on its own: successes go to the result list and failures to a per-lock
        // error list, so one bad lock does not stop the rest.
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = new ServiceResult<List<Lock>, MultiServiceErrorList<Lock>>();

        List<Lock> locksDown = new ArrayList<Lock>();
        MultiServiceErrorList<Lock> errList = new MultiServiceErrorList<Lock>();

        result.setResult(locksDown);
        result.setServiceResult(errList);

        List<GlamTransaction> activeTransactions = null;

        TransactionDao daoTrans = null;
        ScheduleDao daoSched = null;
        DaoHistoryTransactionSchedule daoHisSched = null;
        
        // Schedule DAOs and the list of active transactions are loaded only when schedules are
        // affected; the list is fetched once and reused for every lock in the request.
        if(suspendSchedule){
            daoTrans = new TransactionDao();
            daoTrans.setSessionFactory(daoLock.getSessionFactory());

            daoSched = new ScheduleDao();
            daoSched.setSessionFactory(daoLock.getSessionFactory());

            daoHisSched = new DaoHistoryTransactionSchedule();
            daoHisSched.setSessionFactory(daoLock.getSessionFactory());


            Date now = Calendar.getInstance().getTime();

            // The window runs two hours (7200 seconds) either side of now, in epoch seconds: at
            // time T the range is T-7200 to T+7200.
            int start = (int) (now.getTime()/1000) - (60*60*2);
            int end = (int) (now.getTime()/1000) + (60*60*2);

            activeTransactions = daoTrans.getActiveTransactionsInTimespan(
                    start, end
            );
        }

        ConverterLock conv = new ConverterLock();

        for(Lock l: locks){
            GlamAccessPoint glamLock = null;

            try{
                // The DAO finds the lock and sets or clears its suspension in one call; a
                // HibernateException is logged and recorded as an internal error entry for that
                // lock, and the loop carries on.
                glamLock = daoLock.findAndSuspendLockById(l.getLockId(), suspend);
            }
            catch(HibernateException ex){
                logger.error("Could not suspend access point. " + ex);
                ServiceErrorList lockErrList = new ServiceErrorList();
                lockErrList.add(new InternalServerError("Could not suspend lock.", "SFC_ERR_GENERAL"));
                errList.getMultiErrors().add(new MultiServiceError(l, lockErrList));
            }

            if(glamLock != null){
                locksDown.add(conv.toAPIInstance(glamLock));


                // A failure to suspend the schedules of one lock is only logged; that lock stays
                // in the success list.
                if(suspendSchedule && activeTransactions != null){

                    try{
                        daoTrans.suspendSchedules(activeTransactions, glamLock, suspend);
                    }
                    catch (HibernateException ex){
                        logger.error("Could not suspend schedules for this lock: " + glamLock.toString() + ". " + ex);
                    }
                }
            }
            else{
                ServiceErrorList lockErrList = new ServiceErrorList();
                lockErrList.add(new EntityNotFoundError("lock"));
                errList.getMultiErrors().add(new MultiServiceError(l, lockErrList));
            }
        }

        // Updated status is set when at least one lock succeeded, otherwise invalid_request; the
        // public endpoints then replace updated with ok, so a partial success returns ok together
        // with its error entries.
        if(!locksDown.isEmpty()){
            ResultUtils.updated(result);
        }
        else{
            ResultUtils.invalid_request(result);
        }


        return result;
    }

    /**
     * Applies the lock down in the system.
     * @param suspendSchedule Suspend future schedules with these locks.
     * @param locks Locks to lock down.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/apply/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> applyLockLockDown(@DefaultValue("false") @QueryParam("affectSchedule") boolean suspendSchedule, List<Lock> locks) throws IOException{
        // Applies the lockdown (suspend is true). A null body gives bad_request; otherwise the
        // helper's result is returned, with ok status whenever at least one lock was suspended.
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = null;

        if(locks != null){

            result = lockDownLocks(locks, suspendSchedule, true);

            if(result != null && !result.getResult().isEmpty())
                ResultUtils.ok(result);
        }
        else{
            result = new ServiceResult<List<Lock>, MultiServiceErrorList<Lock>>();
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Removes the lock down in the system.
     * @param suspendSchedule True to unsuspend schedules, else false.
     * @param locks Locks to remove the lock down from.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/remove/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> removeLockLockDown(@DefaultValue("false") @QueryParam("affectSchedule") boolean suspendSchedule, List<Lock> locks) throws IOException{
        // Removes the lockdown by passing suspend as false, so the same helper lifts suspensions
        // and, with affectSchedule, resumes the schedules it finds in the two-hour window.
        ServiceResult<List<Lock>, MultiServiceErrorList<Lock>> result = null;

        if(locks != null){

            result = lockDownLocks(locks, suspendSchedule, false);

            if(result != null && !result.getResult().isEmpty())
                ResultUtils.ok(result);
        }
        else{
            result = new ServiceResult<List<Lock>, MultiServiceErrorList<Lock>>();
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Get a list of unsafe locks
     *
     * @param limit          the maximum number of rows to display/fetch
     * @param offset         the starting position for the rows fetch
     * @param orderOn        the column used for ordering
     * @param orderBy        order either ascending or decending
     * @param returnChildren true to return all children records
     * @param activeOnly     true to return only current active rows
     * @param lockId         filter for the lock id
     * @param filterDesc     filter for description
     * @param filterState    filter for lock state
     * @param filterRfId     filter for the lock rf number
     * @param userId         filter for the object holder id
     * @param firstName      filter for the object holder first name
     * @param lastName       filter for the object holder last name
     * @param cellNo         filter for the object holder cell number
     * @param workNo         filter for the object holder work number
     * @param employeeId     filter for the object holder employee id
     * @param isOwner        filter for owner of the lock
     * @return the paginated unsafe lock collection
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "ROLE_ADMIN", "GLAM_SUPERVISOR", "GLAM_KEYHOLDER", "GLAM_CASH_MANAGEMENT", "GLAM_USER_ADMIN", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/unsafe")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<UnsafeLock>> allUnsafeLocks(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("name") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren, @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted, @DefaultValue("") @QueryParam("lockId") String lockId, @DefaultValue("") @QueryParam("description") String filterDesc, @DefaultValue("") @QueryParam("state") String filterState, @DefaultValue("") @QueryParam("rfId") String filterRfId,
                                                         @DefaultValue("") @QueryParam("userId") String userId, @DefaultValue("") @QueryParam("firstName") String firstName, @DefaultValue("") @QueryParam("lastName") String lastName, @DefaultValue("") @QueryParam("cellNo") String cellNo,  @DefaultValue("") @QueryParam("workNo") String workNo,
                                                         @DefaultValue("") @QueryParam("employeeId") String employeeId, @DefaultValue("") @QueryParam("isOwner") String isOwner) {

        // Lists unsafe-lock rows, with filters split into three criteria: user and lock id, object
        // holder details, and access point description and state. The status is set to ok before
        // the queries run.
        Result<PaginationList<UnsafeLock>> result = new Result<PaginationList<UnsafeLock>>();
        PaginationList<UnsafeLock> lockList = new PaginationList<UnsafeLock>();
        ResultUtils.ok(result);
        result.setResult(lockList);
        lockList.setQueryOffset(offset);
        lockList.setQueryRowCount(limit);

        Criterion filter = daoLock.buildFilterUnsafe(userId, lockId);
        Criterion filterOh = daoLock.buildFilterObjHolder(firstName, lastName, cellNo, workNo, employeeId);
        Criterion filterAp = daoLock.buildFilterAp(filterDesc, filterState);

        // As in the main list, the count and the page query take the same three criteria, so the
        // total matches the filtered set.
        int cnt = daoLock.getUnsafeCount(filter, filterOh, filterAp);
        lockList.setTotRowCount(cnt);

        // Rows are ordered by the date each one was flagged, oldest first.
        Order order = Order.asc("hupDateFlagged");
        List<GlamObjholderUnsafePoint> glamLocks = daoLock.getUnsafeLocks(limit, offset, order, filter, filterOh, filterAp);

        ConvertUnsafeLock conv = new ConvertUnsafeLock();
        DomainDao doaDomain = new DomainDao();
        doaDomain.setSessionFactory(daoLock.getSessionFactory());

        for (GlamObjholderUnsafePoint glamLock : glamLocks) {
            UnsafeLock lock = conv.toAPIInstance(glamLock);

            // The flagged date is turned from milliseconds into whole epoch seconds, so 1,500,000
            // ms becomes 1500; rows with no flagged date keep whatever the converter set.
            if (glamLock.getHupDateFlagged() != null) {
                lock.setFlaggedOn((int) (glamLock.getHupDateFlagged().getTime() / 1000));
            }

            lockList.getList().add(lock);
        }

        return result;
    }

    /**
     * Set system state for unsafe lock to invalid as it has been fixed.
     *
     * @param lockId lock to update
     * @return the updated lock object.
     */
    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN"})
    @PUT
    @Path("/unsafe/invalid/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<Lock> invalidateUnsafeLock(@PathParam("lockId") String lockId) {
        // Marks the unsafe record of a lock as invalid through the DAO, which receives
        // allowReactivation with null read as false. A null return gives teapot status, and an
        // empty or null id gives invalid_request.
        Result<Lock> result = new Result<Lock>();


        if (lockId != null && !lockId.isEmpty()) {
            GlamAccessPoint ap = daoLock.invalidateUnsafeLock(lockId, allowReactivation == null ? false : allowReactivation.booleanValue());

            if(ap == null){
                ResultUtils.teapot(result);
            }else{
                result.setResult(new ConverterLock().toAPIInstance(ap));
                ResultUtils.ok(result);
            }
        }else{
            ResultUtils.invalid_request(result);
        }

        return result;
    }

 /**
     * Adds a new lock. This method will be invoked by the daemon for NEW locks only when the locks have been engaged and
     * not discovered previously from defaults. The unique key will be the TagId if this is a RF lock and the serial
     * no if it is a direct-line lock.
     *
     * @param lock the lock to add
     * @return confirmation id or errors list if creation failed.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> addLock(@DefaultValue("") @QueryParam("keySerialNo") String keySerialNo,
                                                          @DefaultValue("") @QueryParam("userId") String userId,
                                                          @DefaultValue("") @QueryParam("keyId") String keyId,
                                                          @DefaultValue("false") @QueryParam("logDiscovery") boolean logDiscovery,
                                                          @DefaultValue("false") @QueryParam("checkReplacement") boolean checkReplacement,
                                                          DLock lock) throws IOException {
        // Called by the daemon for newly engaged locks. The steps are: validate the body, convert
        // it, resolve the keyholder, optionally detect a replacement of an existing lock, and
        // otherwise add a new row with history and discovery logs. The request body is returned
        // with its id filled in.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<DLock, ServiceErrorList>();

        if (lock != null) {
            result.setResult(lock);

            ValidationErrorList validationErrors = new ValidateLock().validate(lock);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConvertDLock conv = new ConvertDLock();
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                if (logger.isDebugEnabled()) {
                    // Debug output prints the identifiers as eight uppercase hex digits, so a
                    // family id of 26 prints as "PCB 0x0000001A".
                    logger.debug(String.format("PCB 0x%08X%n", lock.getFamilyId()));
                    logger.debug(String.format("Crypt 0x%08X%n", lock.getCryptType()));
                    logger.debug(String.format("Version: 0x%08X%n", lock.getFirmwareVersion()));
                    logger.debug(String.format("Aux: 0x%08X%n", lock.getVariantId()));
                }

                GlamAccessPoint glamLock = conv.toDBO(lock);
                // New locks start unshared (NONE) with safe status BUSY, whatever the daemon sent
                // for these fields.
                glamLock.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);

                glamLock.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);

                try {
                    
                    KeyholderDetails objHolderId = null;
                    
                    // The keyholder comes straight from the query when both userId and keyId are
                    // given; otherwise it is looked up by the key serial, and an empty or
                    // non-numeric serial (the default is "") yields no keyholder.
                    if(GeneralUtils.isNotNullOrEmpty(keyId) && GeneralUtils.isNotNullOrEmpty(userId)){
                        objHolderId = new KeyholderDetails(userId, keyId);
                    }
                    else
                        objHolderId = findKeyholderId(keySerialNo);
                    
                    String keyholderId = objHolderId == null ? null : objHolderId.getUserId();

                    GlamAccessPoint existingGlamLock = null;

                    //Before add, check whether we are not adding a lock that we replaced.
                    if(checkReplacement){
                        existingGlamLock = daoLock.findLockByRfOrSerial(lock.getLockTagId(), lock.getLockSerialNo());

                        //Now we have a lock that will be replaced..let's tell the system to replace (check for RF first)
                        if(existingGlamLock != null){
                            if(existingGlamLock.getAccessPointRfId() != lock.getLockTagId()){
                                //RF number has changed
                                existingGlamLock.setAccessPointReplacementRf(lock.getLockTagId());
                                daoLock.update(existingGlamLock);
                            }
                            else if(existingGlamLock.getAccessPointSerialNo() != lock.getLockSerialNo()){
                                //serial number has changed
                                existingGlamLock.setAccessPointReplacementSerialNo(lock.getLockSerialNo());
                                daoLock.update(existingGlamLock);
                            }
                        }
                    }

                    String id = null;

                    if(existingGlamLock == null){
                        // The DAO returns the new id, which is written back onto the entity before
                        // the history and discovery records are built, so both refer to the stored
                        // row. The history row is created with a null user.
                        id = daoLock.add(glamLock, keyholderId);
                        glamLock.setAccessPointId(id);
                        DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                        daoHisAp.setSessionFactory(daoLock.getSessionFactory());
                        GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(glamLock, null);
                        hisAp.setHisAction("ADDED");
                        daoHisAp.add(hisAp);                          
                        
                        ActionLogDao daoActionLog = new ActionLogDao();
                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());

                        // The discovery action log receives the resolved keyholder's user and
                        // access object ids, or nulls when no keyholder was found.
                        if(objHolderId == null)
                            daoActionLog.lockDiscovered(glamLock, null, null);
                        else{
                            daoActionLog.lockDiscovered(glamLock, objHolderId.getUserId(), objHolderId.getAccessObjectId());
                        }
                        
                        // The optional event-log entry uses the injected session factory and
                        // message service, and is given the raw userId and keyId query values
                        // rather than the resolved keyholder.
                        if(logDiscovery){
                            if(logger.isInfoEnabled())
                                logger.info("Logging lock discovered event");
                            
                            EventLogStaticLockDao daoEvent = new EventLogStaticLockDao();
                            daoEvent.setSessionFactory(sessionFactory);
                            
                            daoEvent.logLockDiscovered(glamLock, userId, keyId, messageService);
                        }
                        
                    }
                    else
                        id = existingGlamLock.getAccessPointId();

                    // Created status is set both for a new lock and for a reused replacement; the
                    // echoed body gets the id in either case.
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

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

     /**
     * Search for a lock using the lock RF number or SerialNo.
     *
     * @param lockRfId the asset lock RF number
     * @param lockSerialNo The serial number of the lock
     * @return a lock
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @GET
    @Path("/find/by/rf/or/serial")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<DLock> getLockByRfOrSerial(@QueryParam("lockRfId") long lockRfId, @QueryParam("lockSerialNo") int lockSerialNo) throws IOException {
        // Looks a lock up by RF number or serial and returns its daemon form; a lock that is not
        // found still gives ok status with a null result.
        Result<DLock> result = new Result<DLock>();
        DLock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockByRfOrSerial(lockRfId, lockSerialNo);
        if (systemLock != null) {
            lock = new ConvertDLock().toAPI(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Update the last status change time of the lock.
     *
     * @param lockId     the id of the lock
     * @param timeUpdated the epoch time when the status was updated
     * @return the latest status change time stored for the lock.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/update/lastchange/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Integer> updateLockLastChange(@PathParam("lockId") String lockId, @QueryParam("lastUpdated") int timeUpdated) throws IOException {
        // Keeps the last status change time from going backwards. The stored value (null read as
        // 0) is overwritten only when the incoming time is strictly greater. With 1000 stored, 900
        // returns 1000 and writes nothing, while 1200 is stored and returned.
        Result<Integer> result = new Result<Integer>();

        // The result is preset to the incoming time, so the bad_request and not-found responses
        // echo what the caller sent.
        result.setResult(timeUpdated);

        if (lockId != null) {
            GlamAccessPoint glamLock = daoLock.findLockById(lockId);

            if (glamLock == null) {
                logger.warn("Could not update last event time on lock, lock not found on system.");
                ResultUtils.teapot(result);
            } else {
                try {
                    if (logger.isDebugEnabled())
                        logger.debug("Update lock : " + glamLock.getAccessPointRfId() + " id " + glamLock.getAccessPointId());

                    int lastUpdated = glamLock.getAccessPointLastStatusChange() == null ? 0 : glamLock.getAccessPointLastStatusChange().intValue();

                    if(timeUpdated > lastUpdated) {
                        result.setResult(timeUpdated);
                        glamLock.setAccessPointLastStatusChange(timeUpdated);

                        daoLock.update(glamLock);
                    }
                    else
                        result.setResult(lastUpdated);

                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update lock last event timestamp. " + ex);
                    ResultUtils.internal_error(result);
                }
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Pairs the user id and access object id resolved for a key so that logging, suspension and
     * cooldown calls can receive both; either part can be null.
     */
    private class KeyholderDetails{
        private String m_AccessObjectId;
        private String m_UserId;
        
        public KeyholderDetails(String userId, String aoId){
            m_UserId = userId;
            m_AccessObjectId = aoId;
        }
        
        public String getAccessObjectId(){
            return m_AccessObjectId;
        }
        
        public String getUserId(){
            return m_UserId;
        }
    }
    
    /**
     * Resolves a keyholder from a key serial given as text. The serial must parse as an int, so ""
     * or "A12" are logged and give null; a serial with no matching key is logged as a warning and
     * also gives null.
     */
    protected KeyholderDetails findKeyholderId(String keySerialNo) {

        if(logger.isDebugEnabled())
            logger.debug("Finding object holder for key with serial: " + keySerialNo);

        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());

        try {
            int iKeySerial = Integer.parseInt(keySerialNo);

            GlamAccessObjectKey key = daoKey.findKeyBySerial(iKeySerial);

            if (key != null) {
                if(logger.isDebugEnabled()){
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
     * Integer overload of the serial lookup: no parsing is needed, and a HibernateException from
     * the key query is logged and yields null instead of propagating.
     */
    protected KeyholderDetails findKeyholderId(int keySerialNo) {

        if(logger.isDebugEnabled())
            logger.debug("Finding object holder for key with serial: " + keySerialNo);

        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());

        try {

            GlamAccessObjectKey key = daoKey.findKeyBySerial(keySerialNo);

            if (key != null) {
                if(logger.isDebugEnabled()){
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
     * Resolves a keyholder from the key's id rather than its serial; a key that is not found gives
     * null after a warning, so callers must allow a null keyholder.
     */
    protected KeyholderDetails findKeyholderIdByKeyId(String keyId) {

        if(logger.isDebugEnabled())
            logger.debug("Finding object holder for key with id: " + keyId);

        KeyholderDetails result = null;
        KeyDao daoKey = new KeyDao();
        daoKey.setSessionFactory(daoLock.getSessionFactory());

        try {

            GlamAccessObjectKey key = daoKey.findKeyById(keyId);

            if (key != null) {
                if(logger.isDebugEnabled()){
                    logger.debug("Assigned object holder found.");
                }
                result = new KeyholderDetails(key.getUserId(),key.getAccessObjectId());
            } else {
                logger.warn("Access object with id: " + keyId + " not found.");
            }

        } catch (NumberFormatException ex) {
            logger.error("Could not parse key id: " + keyId);
        }

        return result;
    }
    
    /**
     * Update the status of the lock from daemon.
     *
     * @param lockId     the id of the lock
     * @param lockState shared lock state
     * @return true if the state was processed.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/update/state/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Boolean> updateLockState(@PathParam("lockId") String lockId, LockState lockState) throws IOException {
        // Applies a daemon state report. It resolves who acted, updates the commission state,
        // rejects reports older than the stored timestamp, then sets the open or closed state and
        // runs the safe-lock, schedule, cooldown and time-delay steps tied to state changes. The
        // result is false until processing succeeds.
        Result<Boolean> result = new Result<Boolean>();
        result.setResult(Boolean.FALSE);

        if (lockId != null) {
            GlamAccessPoint glamLock = daoLock.findLockById(lockId);

            if (glamLock == null) {
                logger.error("Lock could not be found using id: " + lockId);
                ResultUtils.teapot(result);
            } else {
                KeyholderDetails objHolderId = null;
                // A schedule reference id takes priority: it is parsed as hex, so "1F" gives 31,
                // and the matching user schedule log supplies the holder and access object ids. A
                // parse failure is logged and the lookups below are used instead.
                if(GeneralUtils.isNotNullOrEmpty(lockState.getRefId())) {

                    try{
                        long refId = Long.parseLong(lockState.getRefId(), 16);
                        DaoUserScheduleLog daoUserLog = new DaoUserScheduleLog(sessionFactory);

                        GlamUserScheduleLog refSchedLog = daoUserLog.getByReference(refId);
                        if(refSchedLog!=null) {
                            objHolderId = new KeyholderDetails(refSchedLog.getOhId(), refSchedLog.getAoId());
                        }
                    } catch(NumberFormatException ex) {
                        logger.error("Failed to parse " + lockState.getRefId() + " to long");
                    }
                    
                } 
                
                // Fallback order when no reference matched: user and key ids together, then a
                // lookup by key id alone, then a lookup by key serial.
                if(objHolderId==null) {
                    if(GeneralUtils.isNotNullOrEmpty(lockState.getUserId()) && GeneralUtils.isNotNullOrEmpty(lockState.getKeyId()))
                        objHolderId = new KeyholderDetails(lockState.getUserId(), lockState.getKeyId());
                    else if(GeneralUtils.isNotNullOrEmpty(lockState.getKeyId()))
                        objHolderId = findKeyholderIdByKeyId(lockState.getKeyId());
                    else
                        objHolderId = findKeyholderId(lockState.getKeySerialNo());
                }
                
                // The previous state is captured before any change so the transition checks below
                // can compare old and new, such as CLOSED to OPEN.
                Lock.eLockState prevState = glamLock.getAccessPointStatus(); 
                // The commission state is upper-cased and compared with the enum values; unknown
                // text changes nothing. A COMMISSIONED report also calls daoLock.commission. This
                // step runs before the timestamp check, so even stale reports reach it.
                String comState = StringUtils.isEmpty(lockState.getCommissionState()) ? null : lockState.getCommissionState().toUpperCase();

                if(comState != null){
                    if(comState.equals(Lock.eLockCommissionState.COMMISSIONED.value())){
                        glamLock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
                        daoLock.commission(glamLock);
                    }
                    else if(comState.equals(Lock.eLockCommissionState.UNCOMMISSIONED.value()))
                        glamLock.setAccessPointComStatus(Lock.eLockCommissionState.UNCOMMISSIONED);
                    else if(comState.equals(Lock.eLockCommissionState.DISCOVERED.value()))
                        glamLock.setAccessPointComStatus(Lock.eLockCommissionState.DISCOVERED);
                }
                
                // A report is processed when its time is at least the stored last change (null
                // read as 0), so equal timestamps are accepted here, unlike the strictly greater
                // rule in updateLockLastChange.
                int lastUpdated = glamLock.getAccessPointLastStatusChange() == null ? 0 : glamLock.getAccessPointLastStatusChange().intValue(); 

                if(lockState.getTimeUpdated() >= lastUpdated) {
                    try {
                        // The lock state text is upper-cased and matched against OPEN, CLOSED and
                        // UNKNOWN; any other value leaves the stored state as it was.
                        String lockStatus = lockState.getLockState() == null ? null : lockState.getLockState().toUpperCase();

                        if (lockStatus != null && !lockStatus.isEmpty()) {

                            if (lockStatus.equals(Lock.eLockState.OPEN.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.OPEN);
                            } else if (lockStatus.equals(Lock.eLockState.CLOSED.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.CLOSED);
                            } else if (lockStatus.equals(Lock.eLockState.UNKNOWN.value())) {
                                glamLock.setAccessPointStatus(Lock.eLockState.UNKNOWN);
                            }
                        }

                        // The feature mask is copied only when the report says its feature version
                        // is valid.
                        if (lockState.validFeatureVersion()) {
                            glamLock.setFeatureMask(lockState.getFeatureVersion());
                        }

                        // A commissioned lock that is now closed counts as safe. Its unsafe action
                        // is cleared, late unsafe events are optionally checked, and its safe
                        // status is set to BUSY, whatever its previous state was.
                        if (glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.COMMISSIONED &&
                                glamLock.getAccessPointStatus() == Lock.eLockState.CLOSED) {
                            if (logger.isDebugEnabled())
                                logger.debug("Commissioned lock is now safe");

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.setSessionFactory(daoLock.getSessionFactory());

                            daoActionLog.clearUnsafeLockAction(glamLock, allowReactivation);
                            if(clearLateUnsafe != null && clearLateUnsafe){
                                //Let's also check for unsafe late events which might be current.
                                daoLock.checkUnsafeLoggedEvents(glamLock, lockState.getTimeUpdated());
                            }

                            glamLock.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);

                            // The extra steps below run only on a real transition from OPEN or
                            // UNKNOWN to CLOSED, not on repeated CLOSED reports.
                            if (prevState == Lock.eLockState.OPEN ||
                                prevState == Lock.eLockState.UNKNOWN) {

                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock that was OPEN/UNKNOWN is now closed!");
                                }

                                // SuspendHandler takes a Lock, so a bare Lock carrying only the id
                                // is built for it.
                                Lock fakeLock = new Lock();
                                fakeLock.setLockId(glamLock.getAccessPointId());

                                //Suspend any planned schedules if need be
                                if (suspendSiteSchedules != null && suspendSiteSchedules) {
                                    SuspendHandler suspendHandler = new SuspendHandler(daoLock.getSessionFactory());
                                    try {
                                        suspendHandler.locked(lockState.getTimeUpdated(), fakeLock, objHolderId.getUserId(), objHolderId.getAccessObjectId());
                                    } catch (GlamException ex) {
                                        logger.error("Could not suspend schedules. " + ex.getMessage());
                                    }
                                }

                                //Let's also check the cooldown manager
                                if(glamLock.getCommsInterface() != IShareLockEnums.eLockCommsInterface.RF){
                                    CooldownActivation cooldownCheck = new CooldownActivation(sessionFactory, messageService, jacksonObjectMapper);
                                    cooldownCheck.check(lockId, objHolderId.getUserId(), objHolderId.getAccessObjectId());
                                }
                            }
                        }

                        // On a CLOSED to OPEN transition of a commissioned lock, any time delay is
                        // removed and, for non-RF locks, the cooldown is cleared, mirroring the
                        // checks run when the lock closes.
                        if (glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.COMMISSIONED &&
                                glamLock.getAccessPointStatus() == Lock.eLockState.OPEN &&
                                prevState == Lock.eLockState.CLOSED) {

                            //Lock was opened: remove any time delay and clear the cooldown.
                            TimeDelayDeactivation td = new TimeDelayDeactivation(sessionFactory, messageService, jacksonObjectMapper);
                            td.removeTimeDelay(lockId, objHolderId.getUserId(), objHolderId.getAccessObjectId());

                            if (glamLock.getCommsInterface() != IShareLockEnums.eLockCommsInterface.RF) {
                                CooldownActivation cooldownCheck = new CooldownActivation(sessionFactory, messageService, jacksonObjectMapper);
                                cooldownCheck.clear(lockId, objHolderId.getUserId(), objHolderId.getAccessObjectId());
                            }
                        }

                        // The last accessor is recorded only when a keyholder was resolved.
                        if(objHolderId != null)
                            glamLock.setApLastAccessedBy(objHolderId.getUserId());

                        //There's a special case for semi_static/mobile locks when they update the status, they also update coordinates.
                        if(glamLock.getAccessPointType() == 2 || glamLock.getAccessPointType() == 1){

                            if(logger.isDebugEnabled()){
                                logger.debug("Mobile lock coordinates will be updated.");
                            }

                            if(lockState.getLongitude() != 0 && !Double.isNaN(lockState.getLongitude()) &&
                                    lockState.getLatitude() != 0 && !Double.isNaN(lockState.getLatitude())){

                                Coordinate coor = new Coordinate(lockState.getLongitude(), lockState.getLatitude());

                                glamLock.setAccessPointLocation(new GeometryFactory().createPoint(coor));
                            }
                        }
                        // Storing the report's time is what makes later, older reports fail the
                        // timestamp check above.
                        glamLock.setAccessPointLastStatusChange(lockState.getTimeUpdated());

                        daoLock.update(glamLock);
                        
                        ResultUtils.updated(result);
                        result.setResult(Boolean.TRUE);
                    } catch (HibernateException ex) {
                        logger.error("Could not update lock state/commission status. " + ex);
                        ResultUtils.internal_error(result);
                    }
                }
                else{
                    // A stale report writes nothing, but a stored commissioned and closed state
                    // still clears any unsafe action, and the call reports updated with a true
                    // result.
                    if(logger.isInfoEnabled())
                        logger.info("Lock already up to date. Status not being updated.");
                    
                        //Just as a sanity clean
                        if (glamLock.getAccessPointComStatus() == Lock.eLockCommissionState.COMMISSIONED &&
                                glamLock.getAccessPointStatus() == Lock.eLockState.CLOSED) {
                            if (logger.isDebugEnabled())
                                logger.debug("Commissioned lock is now safe");

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.setSessionFactory(daoLock.getSessionFactory());

                            daoActionLog.clearUnsafeLockAction(glamLock, allowReactivation);
                        }
                    
                    ResultUtils.updated(result);

                    result.setResult(Boolean.TRUE);
                }
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    /**
     * Process event logs to flag a possible lock replacement.
     * 
     * @param lockId The lock Id
     * @param log The lock event log.
     * @return The result of the flagging.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/flag/lock/replacement/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> flagLockReplacement(@PathParam("lockId") String lockId, DEventLogStaticLock log) throws IOException {
        // Passes an event log to the DAO to flag a possible lock replacement. An empty error list
        // returns the log with ok status, DAO errors give not_acceptable, and a HibernateException
        // gives internal_error with one generic InternalServerError entry.
        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<DEventLogStaticLock, ServiceErrorList>();

        if(log != null && lockId != null){
            ServiceErrorList errors = null;
            
            try{
                errors = daoLock.possibleLockReplacement(lockId, log);

                if(errors.isEmpty()){
                    result.setResult(log);
                    ResultUtils.ok(result);
                }
                else{
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(errors);
                }
            }
            catch(HibernateException ex){
                logger.error("flagLockReplacement - " + ex);

                errors = new ServiceErrorList();
                errors.add(new InternalServerError());

                ResultUtils.internal_error(result);
                result.setServiceResult(errors);
            }   
        }
        else{
            ResultUtils.bad_request(result);
        }
        
        return result;
    }

    /**
     * Process event logs to flag a possible latch replacement.
     *
     * @param lockId The lock Id
     * @param log The lock event log.
     * @return The result of the flagging.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/flag/latch/replacement/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> flagLatchReplacement(@PathParam("lockId") String lockId, DEventLogStaticLock log) throws IOException {
        // Same handling as the lock replacement flag, but for latches; here only the log body is
        // null-checked, and lockId goes to the DAO as received.
        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<DEventLogStaticLock, ServiceErrorList>();

        if(log != null){
            ServiceErrorList errors = null;

            try{
                errors = daoLock.possibleLatchReplacement(lockId, log);

                if(errors.isEmpty()){
                    result.setResult(log);
                    ResultUtils.ok(result);
                }
                else{
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(errors);
                }
            }
            catch(HibernateException ex){
                logger.error("flagLatchReplacement - " + ex);

                errors = new ServiceErrorList();
                errors.add(new InternalServerError());

                ResultUtils.internal_error(result);
                result.setServiceResult(errors);
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Check, if lock is engaged, if this is a replacement lock and should be tracked.
     * Check, if lock is unlocked, if this is a previous replaced lock and UN-flag it.
     * @param lockId The lock Id
     * @param log The lock event log.
     * @return The result of the check.
     * @throws IOException throwing exception
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/check/replacement/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DEventLogStaticLock, ServiceErrorList> checkReplacement(@PathParam("lockId") String lockId, DEventLogStaticLock log) throws IOException {
        // The DAO decides from the event log whether this lock should be tracked as a replacement
        // or un-flagged as a previously replaced one; this method only maps its error list and
        // Hibernate failures onto the result status.
        ServiceResult<DEventLogStaticLock, ServiceErrorList> result = new ServiceResult<DEventLogStaticLock, ServiceErrorList>();

        if(log != null && lockId != null){
            ServiceErrorList errors = null;

            try{
                errors = daoLock.checkReplacement(lockId, log);

                if(errors.isEmpty()){
                    result.setResult(log);
                    ResultUtils.ok(result);
                }
                else{
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(errors);
                }
            }
            catch(HibernateException ex){
                logger.error("checkReplacement - " + ex);

                errors = new ServiceErrorList();
                errors.add(new InternalServerError());

                ResultUtils.internal_error(result);
                result.setServiceResult(errors);
            }
        }
        else{
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Update the location/coordinate details for a lock.
     *
     * @param lock the lock with its location
     * @param timeUpdated The time when the this location has been received.
     * @return the lock or the errors of the update
     * @throws IOException the general exception thrown.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/update/location/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> updateLocation(@QueryParam("lastUpdated") int timeUpdated, DLock lock)throws IOException {
        // The DAO applies the coordinates together with the report time and returns any problems
        // as errors; an empty list echoes the lock with ok status, otherwise the errors come back
        // with not_acceptable.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<DLock, ServiceErrorList>();

        if(lock != null){
            ServiceErrorList errors = daoLock.updateLocation(lock, timeUpdated);

            if(errors.isEmpty()){
                result.setResult(lock);
                ResultUtils.ok(result);
            }
            else{
               ResultUtils.not_acceptable(result);
                result.setServiceResult(errors);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
    }

    /**
     * Search for a lock using the lock Id
     *
     * @param lockId the lock id to search for.
     * @return a lock
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @GET
    @Path("/find/by/id/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<DLock> getLockById(@PathParam("lockId") String lockId) throws IOException {
        // Returns the daemon form of a lock found by internal id; a missing lock gives ok status
        // with a null result, as in the RF and serial lookups.
        Result<DLock> result = new Result<DLock>();
        DLock lock = null;
        GlamAccessPoint systemLock = daoLock.findLockById(lockId);
        if (systemLock != null) {
            lock = new ConvertDLock().toAPI(systemLock);
        }
        result.setResult(lock);
        ResultUtils.ok(result);
        return result;
    }    
}
