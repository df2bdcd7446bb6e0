package com.elranix.glam.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.Site;
import com.elranix.glam.api.SiteSchedule;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SiteDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.result.GlamSiteResult;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSite;
import com.elranix.glam.validater.ValidateSiteSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Point;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Authorization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * REST endpoints under /site for listing, creating, updating and deleting sites, assigning and
 * revoking locks and assets, and scheduling keyholders across all of a site's access points. Each
 * request builds its own DAO from the injected SessionFactory, so no DAO state carries over
 * between requests.
 */
@Component
@Path("/site")
@Api(value = "Site service", authorizations = {@Authorization(value = "basicAuth")})
public class GlamSiteService {

    private static final Logger logger = Logger.getLogger(GlamSiteService.class);

    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Site REST Service.
     *
     * @param limit limit on the amount of sites to return
     * @param offset offset on the amount of sites to return
     * @param orderOn field to order the sites on
     * @param showLocks Whether to return locks
     * @return Returns list of sites(NOTE this is not a ServiceResult)
     */
    @ApiOperation(value = "Retrieve GLAM Sites")
    @GET
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<Site>> all(@DefaultValue("25") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("name") @QueryParam("orderon") String orderOn,
        @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
        @DefaultValue("true") @QueryParam("showlocks") Boolean showLocks,
        @DefaultValue("") @QueryParam("siteId") String filterSiteId,
        @DefaultValue("") @QueryParam("name") String filterName,
        @DefaultValue("") @QueryParam("description") String filterDescription,
        @DefaultValue("") @QueryParam("code") String filterCode,
        @DefaultValue("") @QueryParam("address") String filterAddress,
        @DefaultValue("false") @QueryParam("domained") Boolean domained,
        @DefaultValue("") @QueryParam("lockId") String filterLockId,
        @DefaultValue("") @QueryParam("lockdescription") String filterLockDescription) {

        Result<PaginationList<Site>> result = new Result<>();
        PaginationList<Site> sites = new PaginationList<>();
        final SiteDao siteDao = new SiteDao(sessionFactory);
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        //Get the filter
        Criterion filter = siteDao.buildFilter(filterSiteId, filterName, filterCode, filterAddress);
        // Site fields and lock fields are built as separate criteria so the DAO can apply the lock
        // criterion to the lock side of the query only.
        Criterion filterLocks = siteDao.buildLockFilter(filterLockId, filterDescription);

        // The count from the DAO is the total number of matching sites, not the size of this page.
        // It fills totRowCount so clients can page through results.
        GlamSiteResult<Site> serviceResult = siteDao.getAll(limit, offset, orderOn, showLocks, domained, filter, filterLocks);
        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());
        ResultUtils.ok(result);

        return result;
    }

    /**
     * Site REST Service.
     *
     * @return Returns list of site codes (NOTE this is not a ServiceResult)
     */
    @ApiOperation(value = "Retrieve All GLAM Sites in a single array")
    @GET
    @Path("/sitecodes")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<List<String>> allSiteCodes() {

        Result<List<String>> result = new Result<>();
        final SiteDao siteDao = new SiteDao(sessionFactory);
        // The DAO returns at most 10000 site codes, so larger sets are silently truncated.
        List<String> siteCodess = siteDao.getAllSiteCodes(10000);//arbitrary maximum
        result.setResult(siteCodess);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteCreateInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Create GLAM Sites")
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> create(final Site siteCreateInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // Validation errors are copied into the response's error list and returned with 406. The
        // DAO is never called when validation fails.
        ValidationErrorList validateErrors = validate.validate(siteCreateInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating glam site: " + siteCreateInput.getSiteName()
                    + " description: " + siteCreateInput.getSiteDescription()
                    + " code: " + siteCreateInput.getSiteCode()
                    + " address: " + siteCreateInput.getSiteAddress());
            }
            // The DAO reports failures by adding to errors instead of throwing. The emptiness
            // check after the call is therefore the only success test.
            siteDao.create(siteCreateInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                // The response echoes the input object, so any values the DAO sets on it are also
                // returned.
                result.setResult(siteCreateInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteUpdateInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Update GLAM Sites")
    @PUT
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> update(final Site siteUpdateInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        ValidationErrorList validateErrors = validate.validateUpdate(siteUpdateInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating glam Site: " + siteUpdateInput.getSiteId());
            }
            siteDao.update(siteUpdateInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                result.setResult(siteUpdateInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param deleteSiteId
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Delete GLAM Sites")
    @DELETE
    @Path("/{siteId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> delete(@PathParam("siteId") final String deleteSiteId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Delete
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting glam Site: " + deleteSiteId);
        }
        // Deletion returns the site that was removed. This site is placed in the result only when
        // no errors were recorded.
        Site site = siteDao.delete(deleteSiteId, errors, SecurityUtils.getUserId());

        if (errors.isEmpty()) {
            result.setResult(site);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteAssignInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Assign lock to site")
    @PUT
    @Path("/assign")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> assign(final Site siteAssignInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // Assign and revoke both use the key validation rather than full site validation, so only
        // the fields that check covers must be present.
        ValidationErrorList validateErrors = validate.validateKey(siteAssignInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Assigning keys to glam Site: " + siteAssignInput.getSiteId());
            }
            siteDao.assign(siteAssignInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                result.setResult(siteAssignInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteId
     * @param assets
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Assign asset(s) to site")
    @PUT
    @Path("/assign/asset/{siteId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<Asset>, ServiceErrorList> assignAssets(
        @PathParam("siteId") final String siteId, List<Asset> assets) {

        ServiceResult<List<Asset>, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        final String lastChangedBy = SecurityUtils.getUserId();
        // Only EntityNotFoundException is mapped to a response, giving 404 with the exception's
        // error. Any other failure propagates out of the method.
        try {
            siteDao.assignAssets(siteId, assets, lastChangedBy);
            result.setResult(assets);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteRevokeInput
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Revoke GLAM Key")
    @PUT
    @Path("/revoke")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Site, ServiceErrorList> revoke(final Site siteRevokeInput) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        ValidationErrorList validateErrors = validate.validateKey(siteRevokeInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Revoking keys to glam Site: " + siteRevokeInput.getSiteId());
            }
            siteDao.revoke(siteRevokeInput, errors, SecurityUtils.getUserId());

            if (errors.isEmpty()) {
                result.setResult(siteRevokeInput);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteId
     * @param assets
     * @return Returns a ServiceResult
     */
    @ApiOperation(value = "Unassign asset(s) to site")
    @PUT
    @Path("/unassign/asset/{siteId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<Asset>, ServiceErrorList> unAssignAssets(
        @PathParam("siteId") final String siteId, List<Asset> assets) {

        ServiceResult<List<Asset>, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        final String lastChangedBy = SecurityUtils.getUserId();
        try {
            siteDao.unAssignAssets(siteId, assets, lastChangedBy);
            result.setResult(assets);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        }
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param filterSiteId Filter by siteid
     * @param limit Limit number of returned schedules
     * @param offset Limit offset of schedules returned
     * @param orderOn order schedules on field
     * @param orderBy ASC DESC order
     * @param returnChildren Not used
     * @param activeOnly Not used
     * @return Result object
     */
    @ApiOperation(value = "Retrieve schedules for a site")
    @GET
    @Path("/schedule")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<Schedule>> getSiteSchedules(
        @DefaultValue("") @QueryParam("siteId") String filterSiteId,
        @DefaultValue("25") @QueryParam("limit") int limit,
        @DefaultValue("0") @QueryParam("offset") int offset,
        @DefaultValue("name") @QueryParam("orderon") String orderOn,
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
        @DefaultValue("") @QueryParam("schedFieldA") String schedFieldA,
        @DefaultValue("") @QueryParam("schedFieldB") String schedFieldB,
        @DefaultValue("true") @QueryParam("showlocks") Boolean showLocks
    ) {
        Result<PaginationList<Schedule>> result = new Result<>();
        PaginationList<Schedule> pageTransList = new PaginationList<>();
        pageTransList.setQueryRowCount(limit);
        pageTransList.setQueryOffset(offset);
        pageTransList.setTotRowCount(0);
        
        final SiteDao siteDao = new SiteDao(sessionFactory);

        Integer time = null,
            startTime = null,
            endTime = null;
        try {
            // Each date filter is parsed in turn, and one bad value aborts the rest. For example,
            // transDate "12" with transStart "abc" leaves time = 12 and both startTime and endTime
            // null. Values that were never parsed stay null and are ignored as filters.
            time = transDate != null && !transDate.isEmpty() ? Integer.parseInt(transDate) : null;
            startTime = transStart != null && !transStart.isEmpty() ? Integer.parseInt(transStart) : null;
            endTime = transEnd != null && !transEnd.isEmpty() ? Integer.parseInt(transEnd) : null;
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse transaction date filter.");
            //do nothing and ignore date
            //if date provided is incorrect (e.g. alpha), it will be ignored
        }

        GlamSite glamSite = siteDao.findSiteById(filterSiteId);
        
        // An unknown site, or one with no access points, returns an empty page with total 0 (set
        // above) and an OK status, not an error. This also keeps the filter builder from being
        // given an empty access point set.
        if (glamSite == null || glamSite.getSiteAccessPoints() == null || glamSite.getSiteAccessPoints().isEmpty()){
            result.setResult(pageTransList);
            ResultUtils.ok(result);
            return result;
        }

        //Get the filter
        Criterion filter = siteDao.buildSiteScheduleFilter(startTime, endTime, time, glamSite);

        ScheduleDao daoSchedule = new ScheduleDao();
        daoSchedule.setSessionFactory(sessionFactory);
        Criterion scheduleFilter = daoSchedule.buildFilterSchedule(usrId, lockDesc,
            keyBoxNo, firstName, lastName, accessPointType,
            scheduleConfirmation, scheduleOperation,
            jobCard, schedFieldA, schedFieldB, apState, isOwner, stakeholderId);

        // The count is taken with the same filter and scheduleFilter as the page query below, so
        // the total row count matches the rows the page query can return, regardless of limit and
        // offset.
        int cnt = daoSchedule.getCount(filter, scheduleFilter, tagged, null, null);
        pageTransList.setTotRowCount(cnt);

        // The page query also takes orderOn, orderBy and tagOwner, while the count does not.
        // tagOwner can therefore narrow the page without changing the reported total.
        List<GlamTransactionSchedule> schedules = daoSchedule.getSchedules(limit, offset, orderOn, orderBy,
            filter, scheduleFilter, tagged, tagOwner, null, null);
        ConverterTag convTag = new ConverterTag();
        
        //Get stakeholder dao for sh
        SrmStakeholderDao daoSh = new SrmStakeholderDao();
        daoSh.setSessionFactory(daoSchedule.getSessionFactory());
        
        for (GlamTransactionSchedule glamTrans : schedules) {
            Schedule sched = new Schedule();
            sched.setTransId(glamTrans.getGlamTransaction().getTransactionId());

            // A missing start or end time is sent to the client as 0 rather than null, so callers
            // must treat 0 as "not set".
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

            GlamObjholder objHolder = glamTrans.getObjHolder();
            if (objHolder != null) {
                sched.setObjHolderId(objHolder.getUsrId());
                sched.setObjHolderFullName(objHolder.getFullName());
            }

            sched.setLockId(glamTrans.getGlamAccessPoint().getAccessPointId());
            GlamAccessPoint objLock = null;
            // objLock stays null when the access point is not a GlamAccessPoint. In that case the
            // description, position, RFID and statuses are left unset, and the SHARED_BY
            // stakeholder lookup further down is skipped.
            if (glamTrans.getGlamAccessPoint() instanceof GlamAccessPoint) {
                objLock = (GlamAccessPoint) glamTrans.getGlamAccessPoint();
                sched.setLockDescription(objLock.getAccessPointDescription());
                Point pos = objLock.getAccessPointLocation();
                if (pos != null) {
                    sched.setLockLongitude(pos.getX());
                    sched.setLockLatitude(pos.getY());
                } else {
                    // A lock with no stored location is reported at latitude/longitude 0.0, 0.0.
                    sched.setLockLatitude(0.0);
                    sched.setLockLongitude(0.0);
                }
                sched.setLockRfId(objLock.getAccessPointRfId());
                sched.setShareStatus(objLock.getAccessPointShareStatus());
                sched.setLockCommissionState(objLock.getAccessPointComStatus());
                sched.setLockState(objLock.getAccessPointStatus());
            }
            sched.setScheduleConfirmation(glamTrans.getSrmScheduleConfirmationStatus());
            sched.setScheduleOperation(glamTrans.getTransactionOperation());
            sched.setIsSuspended(glamTrans.isIsSuspended());
            // Tags are converted only when tagged is true, and this matches the tagged flag passed
            // to the DAO queries. Null tag collections are skipped rather than treated as empty.
            if (tagged) {
                if (objHolder != null && objHolder.getGlamTagCollection() != null) {
                    for (GlamTag glamTag : objHolder.getGlamTagCollection()) {
                        sched.getOhTags().add(convTag.toAPIInstance(glamTag));
                    }
                }
                if (glamTrans.getGlamAccessPoint().getGlamTagCollection() != null) {
                    for (GlamTag glamTag : glamTrans.getGlamAccessPoint().getGlamTagCollection()) {
                        sched.getApTags().add(convTag.toAPIInstance(glamTag));
                    }
                }
            }

            // A null owner flag counts as owner. Only an explicit false selects the non-owner
            // path, which looks up the stakeholder from the schedule's srmShId.
            if (glamTrans.getTransSchedIsOwner() != null && !glamTrans.getTransSchedIsOwner()) {
                sched.setIsOwner(false);
                GlamSrmStakeholder sh = daoSh.findById(glamTrans.getSrmShId());
                if (sh != null) {
                    sched.setShId(sh.getShId());
                    sched.setShName(sh.getShName());
                }
            } else {
                sched.setIsOwner(true);
                // The share status here was copied from objLock above, so this check relies on the
                // lock branch having run. The objLock null test guards the case where it did not.
                if (sched.getShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_BY 
                    && objLock != null) {
                    GlamSrmStakeholder sh = daoSchedule.findApStakeholder(objLock);
                    if (sh != null) {
                        sched.setShId(sh.getShId());
                        sched.setShName(sh.getShName());
                    }
                }

            }
            
            // A job card set on the schedule takes precedence. A null or empty one falls back to
            // the job card of the parent transaction.
            if (glamTrans.getSchedJobCard() !=null && !glamTrans.getSchedJobCard().isEmpty()){
                sched.setJobCard(glamTrans.getSchedJobCard());
            } else {
                sched.setJobCard(glamTrans.getGlamTransaction().getTransactionJobCard());
            }

            pageTransList.getList().add(sched);
        }

        result.setResult(pageTransList);
        ResultUtils.ok(result);

        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteSchedule
     * @return Returns a ServiceResult with a list of schedules added
     */
    @ApiOperation(value = "Schedule GLAM Keyholder to a Site")
    @PUT
    @Path("/schedulesite")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<Schedule>, ServiceErrorList> scheduleSite(final SiteSchedule siteSchedule) {

        ServiceResult<List<Schedule>, ServiceErrorList> result = new ServiceResult<>();
        List<Schedule> addedSchedules = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        // The list of added schedules is attached before any work is done, so every response
        // carries a list, which is empty on failure.
        result.setResult(addedSchedules);
        result.setServiceResult(errors);

        if (logger.isDebugEnabled()) {
            logger.debug("validating schedule for site scheduling");
        }

        // Validating schedule input
        ValidateSiteSchedule validateSiteSchedule = new ValidateSiteSchedule();
        ValidationErrorList validateSiteScheduleErrors = validateSiteSchedule.validate(siteSchedule);

        if (!validateSiteScheduleErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateSiteScheduleErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            //Validate input
            final SiteDao siteDao = new SiteDao(sessionFactory);
            GlamSite glamSite = siteDao.findSiteById(siteSchedule.getSiteId());
            if (logger.isDebugEnabled()) {
                logger.debug("Validating site for site scheduling");
            }
            ValidateSite validateSite = new ValidateSite();
            // The site is looked up before validation, so validateSiteKeyHolder receives null for
            // an unknown siteId and must reject it. The loop below dereferences glamSite without a
            // further check.
            ValidationErrorList validateSiteErrors = validateSite.validateSiteKeyHolder(glamSite);

            if (!validateSiteErrors.getValidationErrorList().isEmpty()) {
                errors.addAll(validateSiteErrors.getValidationErrorList());
                //Not Acceptable 406
                ResultUtils.not_acceptable(result);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Getting object holder Id for site scheduling");
                }

                String objHolderId = siteSchedule.getObjHolderId();
                KeyholderDao keyholderDao = new KeyholderDao();
                keyholderDao.setSessionFactory(sessionFactory);
                keyholderDao.findKeyholderById(objHolderId);

                if (logger.isDebugEnabled()) {
                    logger.debug("Starting loop for converting locks for site scheduling");
                }
                new ConverterLock();
                GlamScheduleService serviceGlamSchedule = new GlamScheduleService();
                ScheduleDao scheduleDao = new ScheduleDao();
                scheduleDao.setSessionFactory(sessionFactory);
                serviceGlamSchedule.daoSchedule = scheduleDao;

                List<Schedule> addScheduleList = new ArrayList<>();

                // One schedule is built per access point of the site. convSchedule copies the
                // request's lockId first, so the per-lock id must be set after it, as it is here.
                for (GlamSiteAccessPoint siteLock : glamSite.getSiteAccessPoints()) {
                    GlamAccessPoint lock = siteLock.getAccessPoint();
                    Schedule tempSchedule = new Schedule();
                    convSchedule(siteSchedule, tempSchedule);
                    tempSchedule.setLockId(lock.getAccessPointId());
                    addScheduleList.add(tempSchedule);
                }
                try {
                    ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> addResult = serviceGlamSchedule.addTransaction(addScheduleList);
                    // Any result code from 200 to 210 inclusive counts as success. Every returned
                    // schedule is then copied into the response, and the response is marked as
                    // updated.
                    if (addResult.getResultCode() >= 200 && addResult.getResultCode() <= 210) {
                        for (Schedule addedSchedule : addResult.getResult()) {
                            addedSchedules.add(addedSchedule);
                        }
                        ResultUtils.updated(result);
                    } else {
                        if (addResult.getServiceResult() != null) {
                            // Per-schedule errors from the schedule service are only logged, with
                            // field names for validation errors. They are not copied into this
                            // response's error list, so the client sees only the internal error
                            // status.
                            for (MultiServiceError err : addResult.getServiceResult().getMultiErrors()) {
                                for (ServiceError se : err.getErrors()) {
                                    if (se instanceof ValidationError) {
                                        ValidationError ve = (ValidationError) se;
                                        logger.error("Validation error on : " + ve.getFieldName());
                                    } else {
                                        logger.error("General error when creating schedule. " + se);
                                    }
                                }
                            }
                        }
                        ResultUtils.internal_error(result);
                    }
                } catch (IOException ex) {
                    // An IOException from the schedule service is reported as an internal error,
                    // with no schedules added to the response.
                    logger.error("Could not create schedules through service." + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        return result;
    }

    /**
     * Converts SiteSchedule to Schedule
     *
     * @param siteSchedule
     * @param schedule
     */
    public void convSchedule(SiteSchedule siteSchedule, Schedule schedule) {

        schedule.setTransId(siteSchedule.getTransId());
        schedule.setTranStart(siteSchedule.getTranStart());
        schedule.setTransEnd(siteSchedule.getTransEnd());
        schedule.setKeyId(siteSchedule.getKeyId());
        schedule.setKeyBoxNo(siteSchedule.getKeyBoxNo());
        schedule.setKeySerialNo(siteSchedule.getKeySerialNo());
        schedule.setObjHolderId(siteSchedule.getObjHolderId());
        schedule.setObjHolderFullName(siteSchedule.getObjHolderFullName());
        schedule.setLockId(siteSchedule.getLockId());
        schedule.setLockRfId(siteSchedule.getLockRfId());
        schedule.setLockState(siteSchedule.getLockState());
        schedule.setLockDescription(siteSchedule.getLockDescription());
        schedule.setLockLongitude(siteSchedule.getLockLongitude());
        schedule.setLockLatitude(siteSchedule.getLockLatitude());
        schedule.setRequestId(siteSchedule.getRequestId());
        schedule.setScheduleOperation(siteSchedule.getScheduleOperation());
        schedule.setScheduleConfirmation(siteSchedule.getScheduleConfirmation());
        schedule.setIsOwner(siteSchedule.isIsOwner());
        schedule.setShareStatus(siteSchedule.getShareStatus());
        schedule.setIsSuspended(siteSchedule.isIsSuspended());
        schedule.setShId(siteSchedule.getShId());
        schedule.setShName(siteSchedule.getShName());
        schedule.setJobCard(siteSchedule.getJobCard());
        schedule.setLockCommissionState(siteSchedule.getLockCommissionState());
        schedule.setLegacy(siteSchedule.getLegacy());
        schedule.setApTags(siteSchedule.getApTags());
        schedule.setOhTags(siteSchedule.getOhTags());
    }
}
