/*
 * Serves site management over REST under /site: filtered and paged site listings, type-ahead
 * lookups, site create/update/validate/delete/restore, schema, asset and keyholder assignment,
 * feature links, site inspections, disaster mode and keyholder scheduling. Each handler builds
 * fresh DAOs or validators over the injected SessionFactory and keeps no request state in fields.
 * Most write handlers follow one shape: attach an empty error list to the result, validate where a
 * validator exists, let the DAO append to that list, then mark OK or not acceptable by whether the
 * list is empty. List handlers wrap the DAO's rows and total count in a PaginationList that also
 * echoes the requested offset and limit. Injected settings reach the DAOs unchanged, except that
 * the power-down bounds are multiplied by 60 first.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.api.SiteSchedule;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SiteDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.service.GlamScheduleService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSite;
import com.elranix.glam.validater.ValidateSiteSchedule;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.Site;
import com.elranix.sog.logic.api.SiteAccessPointRule;
import com.elranix.sog.logic.api.SiteAsset;
import com.elranix.sog.logic.api.SiteInspection;
import com.elranix.sog.logic.api.SiteInspectionUpdate;
import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.sog.logic.dao.DaoLogicFeature;
import com.elranix.sog.logic.dao.DaoSiteAccessPointAsset;
import com.elranix.sog.logic.dao.DaoSiteInspection;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.elranix.sog.logic.validator.ValidatorSchemaAssetDetail;
import com.elranix.sog.logic.validator.ValidatorSite;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Point;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import javax.ws.rs.core.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and mapped to the /site root, so each method path below is
 * relative to /site. The fields hold only the injected session factory and settings, and every DAO
 * is created inside the call that uses it.
 */
@Component
@Path("/site")
public class ServiceGlamSite {

    private static final Logger logger = LogManager.getLogger(ServiceGlamSite.class);

    /**
     * Every DAO and helper this class creates runs over this factory. It is passed either to the
     * DAO's constructor or through a setter right after construction, depending on the DAO type.
     */
    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Read only by validate, which passes it unchanged as the strictness argument of the DAO's
     * site validation.
     */
    @InjectParam("validationStrictness")
    String validationStrictness;

    /**
     * Read only by update, which hands the boxed value to the DAO's update call.
     */
    @InjectParam("invalidateSiteOnUpdate")
    Boolean invalidateSiteOnUpdate;

    /**
     * Optional. allAssets calls it only when it is not null, while updateAssetDetails hands the
     * field to its DAO as it stands, null included.
     */
    @InjectParam("cashManagementEngine")
    ICashMangementEngine cashManagementEngine;

    /**
     * Both power-down bounds are multiplied by 60 in create and update before reaching the DAO, so
     * a configured 5 arrives as 300. They are unboxed for that arithmetic, so both must be
     * configured whenever either endpoint is called.
     */
    @InjectParam("powerDownMin")
    Integer powerDownMin;

    @InjectParam("powerDownMax")
    Integer powerDownMax;

    /**
     * Passed to both create and update. siteDefaultAccessCount below is passed only to create.
     */
    @InjectParam("siteMaxAccessCount")
    Integer siteMaxAccessCount;

    @InjectParam("siteDefaultAccessCount")
    Integer siteDefaultAccessCount;

    /**
     * Lists sites for the administrative roles, with optional text filters and paging. The filter
     * strings default to empty and are handed to the DAO's filter builders as received, and
     * orderOn names the sort field for the DAO query.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces("application/json")
    public Result<PaginationList<Site>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("apId") String apId,
            @DefaultValue("") @QueryParam("isUnsafe") String isUnsafe,
            @DefaultValue("") @QueryParam("isValidated") String isValidated,
            @DefaultValue("") @QueryParam("siteInUse") String siteInUse,
            @DefaultValue("") @QueryParam("assetSerial") String assetSerial,
            @DefaultValue("") @QueryParam("siteNumber") String siteNumber,
            @DefaultValue("") @QueryParam("branchCode") String branchCode,
            @DefaultValue("") @QueryParam("siteType") String siteType,
            @DefaultValue("true") @QueryParam("includeUserInfo") boolean includeUserInfo) {

        // The page wrapper is attached to the result before it is filled. It records the requested
        // offset and limit, so the client can tell which slice the list and total describe.
        Result<PaginationList<Site>> result = new Result();
        PaginationList<Site> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        // When pointDescription is empty, the name parameter is used as the description filter, so
        // ?name=North filters the same way as ?pointDescription=North. When both are given,
        // pointDescription wins and name is ignored.
        pointDescription = GeneralUtils.isNullOrEmpty(pointDescription) ? name : pointDescription;

        // Two separate criteria are built. Site fields go into one, and the access point id with
        // the asset serial go into the other. getAll receives them as separate arguments.
        Criterion filter = daoSite.buildFilter(deleted, pointDescription, isUnsafe, isValidated, siteInUse, abbreviation, siteNumber, branchCode, siteType, pointId);
        Criterion filterAp = daoSite.buildAccessPointFilter(apId, assetSerial);

        // The last argument is null here. getSiteForKeyholder passes the caller's user id in the
        // same position.
        com.elranix.sog.ext.exam.result.CenterResult<Site> serviceResult = daoSite.getAll(limit, offset, orderOn, filter, filterAp, includeUserInfo, null);

        sites.setList(serviceResult.getList());
        // The total comes from the DAO's count rather than from the list size, so it can exceed
        // the limit, for example a total of 60 with a page of 25.
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Runs the same query as all for the supervisor and requester roles under a separate path. It
     * builds the same filters and passes no user id, so a change to the filter handling has to be
     * made in both methods.
     */
    @RolesAllowed({"GLAM_SUPERVISOR", "GLAM_NOC", "GLAM_SITE_REQUESTER"})
    @GET
    @Path("/for/supervisor")
    @Produces("application/json")
    public Result<PaginationList<Site>> allForRequester(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("apId") String apId,
            @DefaultValue("") @QueryParam("isUnsafe") String isUnsafe,
            @DefaultValue("") @QueryParam("isValidated") String isValidated,
            @DefaultValue("") @QueryParam("siteInUse") String siteInUse,
            @DefaultValue("") @QueryParam("assetSerial") String assetSerial,
            @DefaultValue("") @QueryParam("siteNumber") String siteNumber,
            @DefaultValue("") @QueryParam("branchCode") String branchCode,
            @DefaultValue("") @QueryParam("siteType") String siteType,
            @DefaultValue("true") @QueryParam("includeUserInfo") boolean includeUserInfo) {

        Result<PaginationList<Site>> result = new Result();
        PaginationList<Site> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        pointDescription = GeneralUtils.isNullOrEmpty(pointDescription) ? name : pointDescription;

        Criterion filter = daoSite.buildFilter(deleted, pointDescription, isUnsafe, isValidated, siteInUse, abbreviation, siteNumber, branchCode, siteType, pointId);
        Criterion filterAp = daoSite.buildAccessPointFilter(apId, assetSerial);

        com.elranix.sog.ext.exam.result.CenterResult<Site> serviceResult = daoSite.getAll(limit, offset, orderOn, filter, filterAp, includeUserInfo, null);

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Lists sites tied to the calling user by passing that user's id to the DAO. Instead of a role
     * list, it relies on the security context lookup below to decide whether any sites are
     * returned.
     */
    @GET
    @Path("/for/keyholder")
    @Produces("application/json")
    public Result<PaginationList<Site>> getSiteForKeyholder(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("apId") String apId,
            @DefaultValue("") @QueryParam("isUnsafe") String isUnsafe,
            @DefaultValue("") @QueryParam("isValidated") String isValidated,
            @DefaultValue("") @QueryParam("siteInUse") String siteInUse,
            @DefaultValue("") @QueryParam("assetSerial") String assetSerial,
            @DefaultValue("") @QueryParam("siteNumber") String siteNumber,
            @DefaultValue("") @QueryParam("branchCode") String branchCode,
            @DefaultValue("") @QueryParam("siteType") String siteType,
            @DefaultValue("true") @QueryParam("includeUserInfo") boolean includeUserInfo) {

        Result<PaginationList<Site>> result = new Result();
        PaginationList<Site> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

        // Both values come from the current security context. Only a null from isOnlyKeyholder is
        // acted on, and it is treated as no authorization found for the user.
        String userId = SecurityUtils.getUserId();
        Boolean onlyKeyholder = SecurityUtils.isOnlyKeyholder();
        if (onlyKeyholder == null) {
            logger.warn("Auth not found for user...return empty site list.");
            // The early exit returns OK rather than an error. Offset and limit are echoed, and the
            // list and total stay as a new PaginationList holds them.
            ResultUtils.ok(result);
            return result;
        }

        pointDescription = GeneralUtils.isNullOrEmpty(pointDescription) ? name : pointDescription;

        Criterion filter = daoSite.buildFilter(deleted, pointDescription, isUnsafe, isValidated, siteInUse, abbreviation, siteNumber, branchCode, siteType, pointId);
        Criterion filterAp = daoSite.buildAccessPointFilter(apId, assetSerial);

        // Unlike all, this call passes the caller's user id as the last argument.
        com.elranix.sog.ext.exam.result.CenterResult<Site> serviceResult = daoSite.getAll(limit, offset, orderOn, filter, filterAp, includeUserInfo, userId);

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Type-ahead for point descriptions. filter, match, limit and isDeleted go to the DAO, and
     * each returned site is reduced to its point description, in the order the DAO returns them.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER", "GLAM_SITE_REQUESTER"})
    @GET
    @Path("/auto/name")
    @Produces("application/json")
    public Result<List<String>> autoCompleteDescription(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        Result<List<String>> result = new Result();

        // The OK status is set before the lookup. An exception from the DAO still propagates out
        // of the method, so a failed query never returns this result.
        ResultUtils.ok(result);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);
        List<GlamSite> glamLocks = daoGlamSite.getAutoCompleteDesc(filter, match, limit, isDeleted);

        List<String> lockDesc = new ArrayList();
        result.setResult(lockDesc);

        // getGlamPoint() is dereferenced without a check, so each site the DAO returns must have a
        // point. Duplicate descriptions are kept as they come.
        for (GlamSite glamLock : glamLocks) {
            lockDesc.add(glamLock.getGlamPoint().getPointDesc());
        }

        return result;
    }

    /**
     * Same flow as the description type-ahead, but each site is reduced to its branch code. The
     * code is added even when it is null.
     */
    @GET
    @Path("/auto/branchcode")
    @Produces("application/json")
    public Result<List<String>> autoCompleteBranchCode(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        Result<List<String>> result = new Result();

        ResultUtils.ok(result);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);
        List<GlamSite> glamLocks = daoGlamSite.getAutoCompleteBranchCode(filter, match, limit, isDeleted);

        List<String> lockDesc = new ArrayList();
        result.setResult(lockDesc);

        for (GlamSite glamLock : glamLocks) {
            lockDesc.add(glamLock.getSiteBranchCode());
        }

        return result;
    }

    /**
     * Reads access point asset rows rather than sites and adds each row's asset serial. A serial
     * is added once for every row the DAO returns.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/auto/asset/serial")
    @Produces("application/json")
    public Result<List<String>> autoCompleteAssetSerial(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend,
            @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {

        Result<List<String>> result = new Result();

        ResultUtils.ok(result);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);
        List<GlamSiteApAsset> autoList = daoGlamSite.getAutoAssetSerial(filter, match, limit, isDeleted);

        List<String> lockDesc = new ArrayList();
        result.setResult(lockDesc);

        for (GlamSiteApAsset autoItem : autoList) {
            lockDesc.add(autoItem.getApAssetSerial());
        }

        return result;
    }

    /**
     * Lists site access point assets using three criteria. One covers site access point fields
     * (deleted and pointId), one covers the schema and name, and one includes or excludes asset
     * types.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/assets")
    @Produces("application/json")
    public Result<PaginationList<SiteAccessPointRule>> allAssets(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("") @QueryParam("schemaId") String schemaId,
            @DefaultValue("") @QueryParam("assetType") String assetType,
            @DefaultValue("") @QueryParam("notAssetType") String notAssetType,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("retrieveFeatures") String retrieveFeatures
    ) {

        Result<PaginationList<SiteAccessPointRule>> result = new Result();
        PaginationList<SiteAccessPointRule> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

        Criterion filter = daoSite.buildSiteApFilter(deleted, pointId);
        Criterion filterSiteApAsset = daoSite.buildSiteSchemaApFilter(schemaId, name);
        Criterion filterAsset = daoSite.buildAssetFilter(assetType, notAssetType);

        // retrieveFeatures arrives as a string, empty by default, and GeneralUtils.getBoolean
        // converts it before it becomes the DAO's last argument.
        boolean bRetrieveFeatures = GeneralUtils.getBoolean(retrieveFeatures);
        boolean retrieveLock = !GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId);

        com.elranix.sog.ext.exam.result.CenterResult<SiteAccessPointRule> serviceResult = daoSite.findSiteApAssets(limit, offset, orderOn, filter, filterSiteApAsset, filterAsset, bRetrieveFeatures);

        // When the engine is injected, it receives the same list that is then placed in the page,
        // so anything it does to those objects shows in the response. Without it, the list is
        // returned as the DAO built it.
        if (cashManagementEngine != null) {
            cashManagementEngine.handleSiteAssets(serviceResult.getList());
        }

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Lists endpoints for site access point assets. It uses buildSiteApAssetFilter rather than the
     * buildSiteApFilter used by allAssets, adds an asset serial criterion, and passes minimal
     * (default true) straight to the DAO. No cash management step runs here.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/endpoints")
    @Produces("application/json")
    public Result<PaginationList<SiteAccessPointRule>> allEndpoints(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("") @QueryParam("schemaId") String schemaId,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("assetSerial") String assetSerial,
            @DefaultValue("") @QueryParam("assetType") String assetType,
            @DefaultValue("") @QueryParam("notAssetType") String notAssetType,
            @DefaultValue("true") @QueryParam("minimal") boolean minimal) {

        Result<PaginationList<SiteAccessPointRule>> result = new Result();
        PaginationList<SiteAccessPointRule> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

        Criterion filter = daoSite.buildSiteApAssetFilter(deleted, pointId);
        Criterion filterSiteApAsset = daoSite.buildSiteSchemaApFilter(schemaId, name);
        Criterion filterEndpoint = daoSite.buildEndpointFilter(assetSerial);
        Criterion filterAsset = daoSite.buildAssetFilter(assetType, notAssetType);
        boolean retrieveLock = !GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId);

        com.elranix.sog.ext.exam.result.CenterResult<SiteAccessPointRule> serviceResult = daoSite.getEndpoints(limit, offset, orderOn, filter, filterSiteApAsset, filterEndpoint, filterAsset, minimal);

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Creates a site after validation. The createOh query value is only a fallback, because the
     * stored system details override it when they carry a flag.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @POST
    @Path("/")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> create(@DefaultValue("true") @QueryParam("createOh") boolean createOh, Site site) {
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        // The system details, when present and set, decide whether a keyholder is created with the site
        SystemDetailDao daoSystemDetails = new SystemDetailDao();
        // This DAO takes its session factory through a setter, so the setter must run before
        // findFirstAndOnly queries anything.
        daoSystemDetails.setSessionFactory(sessionFactory);
        GlamSystemDetails systemDetails = daoSystemDetails.findFirstAndOnly();
        // For example, ?createOh=false with a stored createKeyholderWithSite of true still creates
        // the keyholder. With no system details row, or a null flag, the query value (default
        // true) stands.
        if (systemDetails != null && systemDetails.getCreateKeyholderWithSite() != null) {
            createOh = systemDetails.getCreateKeyholderWithSite();
        }

        ValidatorSite validate = new ValidatorSite();

        // Validation runs before DaoGlamSite is created, so a site that fails it skips the create
        // call entirely.
        ValidationErrorList validateErrors = validate.validate(site);

        if (logger.isDebugEnabled()) {
            logger.debug("Create Glam site: " + site.getPointDescription());
        }

        // The validation errors go into the list already attached to the result, so the client
        // receives them together with the not-acceptable status.
        if (!validateErrors.getValidationErrorList().isEmpty()) {

            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);

        } else {

            DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

            // Success is signalled by the boolean return. The DAO may add errors to the shared
            // list either way, and on false they are returned with not acceptable. The power-down
            // values are multiplied here, so 10 becomes 600, and int overflow starts only above
            // 35,791,394.
            boolean createdSite = daoSite.create(site, createOh, powerDownMin * 60, powerDownMax * 60, errors, siteDefaultAccessCount, siteMaxAccessCount);
            if (createdSite) {
                // The request object itself is returned on success, so any fields the DAO filled
                // in on it are visible to the client.
                result.setResult(site);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }

        return result;

    }

    /**
     * Updates a site using validateUpdate rather than validate. The outcome is then decided only
     * by whether the DAO added errors to the list.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> update(Site site) {
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorSite validate = new ValidatorSite();

        ValidationErrorList validateErrors = validate.validateUpdate(site);

        if (logger.isDebugEnabled()) {
            logger.debug("Update Glam site: " + site.getPointDescription());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {

            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);

        } else {

            DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

            // Unlike create, this call passes no default access count, adds
            // invalidateSiteOnUpdate, and puts the error list second. Keep the argument order in
            // step with the DAO's update signature.
            daoSite.update(site, errors, powerDownMin * 60, powerDownMax * 60, invalidateSiteOnUpdate, siteMaxAccessCount);
            if (errors.isEmpty()) {
                result.setResult(site);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }

        return result;

    }

    /**
     * Runs the DAO's validation for one point id at the injected strictness. Success is judged by
     * the error list rather than by vResult, so a null vResult with no errors is still returned as
     * OK.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/validate/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> validate(@PathParam("pointId") String pointId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        Site vResult = daoSite.validate(pointId, validationStrictness, errors);
        if (errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Deletes a site by point id and returns the Site the DAO hands back. As elsewhere, an empty
     * error list means success.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @DELETE
    @Path("/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> delete(@PathParam("pointId") String pointId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);

        Site center = daoGlamSite.delete(pointId, errors);

        System.out.println(center);

        if (errors.isEmpty()) {
            result.setResult(center);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Shares the /{pointId} template with delete but answers PUT. JAX-RS prefers paths with more
     * literal characters, so PUT requests to literal single-segment paths such as /assetupdate,
     * /assign or /revoke reach their own methods, never this one.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> restore(@PathParam("pointId") String pointId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);

        Site center = daoGlamSite.restore(pointId, errors);

        if (errors.isEmpty()) {
            result.setResult(center);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * schemaId is a query parameter that defaults to empty, so an omitted or non-numeric value
     * such as schemaId=abc fails Integer.parseInt. That case returns not acceptable with an empty
     * error list and only a log entry.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/assign/schema/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> assign(@PathParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("schemaId") String schemaId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSiteApRule = new DaoGlamSite(sessionFactory);
        try {
            int intSchemaId = Integer.parseInt(schemaId);
            Site assignedSite = daoSiteApRule.assignSchema(pointId, intSchemaId, errors);
            if (errors.isEmpty()) {
                result.setResult(assignedSite);
                ResultUtils.ok(result);
            } else {
                // The result is cleared so that the response carries no Site whenever the DAO
                // reported errors, even if it also returned one.
                result.setResult(null);
                ResultUtils.not_acceptable(result);
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse schema/site id.");
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Lists site access point rules through DaoSiteAccessPointAsset's own buildFilter and getAll,
     * filtered only by point, access point and asset ids.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/layout")
    @Produces("application/json")
    public Result<PaginationList<SiteAccessPointRule>> allSiteRules(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("pointDescription") String pointDescription,
            @DefaultValue("") @QueryParam("abbreviation") String abbreviation,
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("assetId") String assetId,
            @DefaultValue("") @QueryParam("apId") String apId
    ) {

        Result<PaginationList<SiteAccessPointRule>> result = new Result();
        PaginationList<SiteAccessPointRule> sites = new PaginationList();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoSiteAccessPointAsset daoSiteApRule = new DaoSiteAccessPointAsset(sessionFactory);

        Criterion filter = daoSiteApRule.buildFilter(pointId, apId, assetId);

        com.elranix.sog.ext.exam.result.CenterResult<SiteAccessPointRule> serviceResult = daoSiteApRule.getAll(limit, offset, orderOn, filter);

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

    /**
     * Validates asset details and then creates or updates them through DaoSiteAccessPointAsset. On
     * success the request body is echoed back, and the error list decides the outcome.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/assetupdate")
    @Produces("application/json")
    public ServiceResult<SiteAccessPointRule, ServiceErrorList> updateAssetDetails(SiteAccessPointRule assetDetails) {
        ServiceResult<SiteAccessPointRule, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorSchemaAssetDetail validate = new ValidatorSchemaAssetDetail();

        ValidationErrorList validateErrors = validate.validateUpdate(assetDetails);

        if (logger.isDebugEnabled()) {
            logger.debug("Create asset with id: " + assetDetails.getAssetId());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {

            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);

        } else {

            DaoSiteAccessPointAsset daoSiteAp = new DaoSiteAccessPointAsset(sessionFactory);

            // cashManagementEngine is passed as the field holds it, which is null when it was not
            // injected.
            daoSiteAp.createUpdateAssetDetails(assetDetails, cashManagementEngine, errors);
            if (errors.isEmpty()) {
                result.setResult(assetDetails);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }

        return result;

    }

    /**
     * A second assign overload, under /assign, that links the point, asset and access point ids
     * taken from the body. force defaults to false and is passed through. No validator runs in
     * this layer, so the DAO sees the body fields as received.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/assign")
    @Produces("application/json")
    public ServiceResult<SiteAccessPointRule, ServiceErrorList> assign(@DefaultValue("false") @QueryParam("force") boolean force, SiteAccessPointRule siteApRule) {

        ServiceResult<SiteAccessPointRule, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoSiteAccessPointAsset daoSiteApRule = new DaoSiteAccessPointAsset(sessionFactory);
        daoSiteApRule.assign(siteApRule.getPointId(), siteApRule.getAssetId(), siteApRule.getApId(), force, errors);

        if (errors.isEmpty()) {
            // The request body itself is echoed back on success.
            result.setResult(siteApRule);
            ResultUtils.ok(result);
        } else {
            logger.warn("not doogd");
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Clears a site through clearSite. OK needs both a non-null Site and an empty error list, so a
     * null return with no errors still gives not acceptable.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/reset/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> reset(@PathParam("pointId") String pointId) {
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        Site vResult = daoSite.clearSite(pointId, errors);
        if (vResult != null && errors.isEmpty()) {
            result.setResult(vResult);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Changes the mode of several sites in one call and reports partial success as OK.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/change/mode")
    @Produces("application/json")
    public ServiceResult<List<Site>, ServiceErrorList> changeMode(List<Site> sites) {
        ServiceResult<List<Site>, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        List<Site> vResult = daoSite.changeMode(sites, errors);
        // Not acceptable only when nothing came back and errors exist. For example, two returned
        // sites plus one error yields OK, with the two sites as the result and the one error in
        // the attached list.
        if ((vResult == null || vResult.isEmpty()) && !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(vResult);
            ResultUtils.ok(result);
        }

        return result;
    }

    /**
     * Applies the same partial-success rule as changeMode to site assets, through
     * DaoSiteAccessPointAsset.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/asset/change/mode")
    @Produces("application/json")
    public ServiceResult<List<SiteAsset>, ServiceErrorList> changeAssetMode(List<SiteAsset> sites) {
        ServiceResult<List<SiteAsset>, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoSiteAccessPointAsset daoSiteAsset = new DaoSiteAccessPointAsset(sessionFactory);
        List<SiteAsset> vResult = daoSiteAsset.changeSiteAssetMode(sites, errors);
        if ((vResult == null || vResult.isEmpty()) && !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(vResult);
            ResultUtils.ok(result);
        }

        return result;
    }

    /**
     * The DAO returns at most one ServiceError instead of filling a list, so this method adds it
     * to the list itself. userId defaults to empty and is passed as received.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @PUT
    @Path("/assign/keyholder/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> assignKeyholder(@PathParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("userId") String userId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSiteApRule = new DaoGlamSite(sessionFactory);
        try {
            ServiceError error = daoSiteApRule.assignKeyholder(pointId, userId);

            // No Site is set in either branch, so a successful response carries only the OK status
            // and an empty error list.
            if (error == null) {
                ResultUtils.ok(result);
            } else {
                errors.add(error);
                ResultUtils.not_acceptable(result);
            }
        } catch (HibernateException ex) {
            logger.error("Could not parse schema/site id.");
            errors.add(new InternalServerError(ex.getMessage(), "SFC_GENERAL"));
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Mirrors assignKeyholder on DELETE, with the same single-error and HibernateException
     * handling. Again, no Site is returned.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @DELETE
    @Path("/deassign/keyholder/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> deassignKeyholder(@PathParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("userId") String userId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoSiteApRule = new DaoGlamSite(sessionFactory);
        try {
            ServiceError error = daoSiteApRule.deassignKeyholder(pointId, userId);

            if (error == null) {
                ResultUtils.ok(result);
            } else {
                errors.add(error);
                ResultUtils.not_acceptable(result);
            }
        } catch (HibernateException ex) {
            logger.error("Could not parse schema/site id.");
            errors.add(new InternalServerError(ex.getMessage(), "SFC_GENERAL"));
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Attaches logic features to an asset within a site's schema. The caller's id is set on the
     * DAO before the call so that it is available during the assignment. The updated SchemaAsset
     * is returned only when no errors were added.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_DAEMON"})
    @PUT
    @Path("/{siteId}/asset/{assetId}/feature")
    @Produces("application/json")
    public ServiceResult<SchemaAsset, ServiceErrorList> assignFeatureToAsset(@PathParam("siteId") String siteId, @PathParam("assetId") String assetId, List<LogicFeature> features) {

        ServiceResult<SchemaAsset, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema = daoLogicFeature.assignToSiteSchemaAsset(siteId, assetId, features, errors);

        if (errors.isEmpty()) {
            result.setResult(schema);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * A DELETE whose body lists the features to remove. Otherwise it follows the same flow as
     * assignFeatureToAsset, including setting the user id first.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_DAEMON"})
    @DELETE
    @Path("/{siteId}/asset/{assetId}/feature")
    @Produces("application/json")
    public ServiceResult<SchemaAsset, ServiceErrorList> removeFeatureFromAsset(@PathParam("siteId") String siteId, @PathParam("assetId") String assetId, List<LogicFeature> features) {

        ServiceResult<SchemaAsset, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema = daoLogicFeature.removeFromSiteSchemaAsset(siteId, assetId, features, errors);

        if (errors.isEmpty()) {
            result.setResult(schema);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Runs a new inspection of the site through DaoSiteInspection, which takes the current user's
     * id in its constructor.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @POST
    @Path("/{siteId}/confirmation")
    @Produces("application/json")
    public ServiceResult<SiteInspection, ServiceErrorList> performSiteCheck(@PathParam("siteId") String siteId) {

        ServiceErrorList errors = new ServiceErrorList();
        ServiceResult<SiteInspection, ServiceErrorList> result = new ServiceResult();
        result.setServiceResult(errors);

        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);
        String userId = SecurityUtils.getUserId();
        daoLogicFeature.setUserId(userId);

        SiteInspection inspection = new SiteInspection();

        final DaoSiteInspection daoSiteInspection = new DaoSiteInspection(sessionFactory, userId);

        inspection = daoSiteInspection.performSiteInspection(siteId, errors);

        // Only a null inspection counts as failure, with code SFC_SITE_NOT_FOUND and a not-found
        // status. A non-null one is OK even if the DAO added errors, and those errors still reach
        // the client through the attached list.
        if (inspection == null) {

            result.setServiceResultCode("SFC_SITE_NOT_FOUND");
            ResultUtils.not_found(result);
            return result;

        } else {

            result.setResult(inspection);
            ResultUtils.ok(result);
            return result;
        }
    }

    /**
     * Applies an inspection update taken from the request body. The inspection the DAO returns
     * decides the response.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @POST
    @Path("/confirmation/update")
    @Produces("application/json")
    public ServiceResult<SiteInspection, ServiceErrorList> updateSiteCheck(SiteInspectionUpdate siteCheck) {

        ServiceErrorList errors = new ServiceErrorList();
        ServiceResult<SiteInspection, ServiceErrorList> result = new ServiceResult();
        result.setServiceResult(errors);

        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);
        String userId = SecurityUtils.getUserId();
        daoLogicFeature.setUserId(userId);

        SiteInspection inspection = new SiteInspection();

        inspection.setId(2);
        inspection.setOutcome(SiteInspection.eOutcome.PENDING);
        inspection.setReason(SiteInspection.eReason.ACTION_REQUIRED_LOCKS_UNLOCKED);

        Lock l = new Lock();
        l.setLockId("1");
        l.setLockDescription("Main Safe");
        l.setLockState(Lock.eLockState.OPEN);

        List<Lock> unsafeLocks = new ArrayList<>();
        unsafeLocks.add(l);
        inspection.setLocks(unsafeLocks);

        final DaoSiteInspection daoSiteInspection = new DaoSiteInspection(sessionFactory, userId);

        // The response carries the inspection returned by this call.
        inspection = daoSiteInspection.updateSiteInspection(siteCheck, errors);

        // A null result gives code SFC_INSPECTION_LOG_NOT_FOUND with a not-found status. As in
        // performSiteCheck, errors do not change a non-null outcome.
        if (inspection == null) {

            result.setServiceResultCode("SFC_INSPECTION_LOG_NOT_FOUND");
            ResultUtils.not_found(result);
            return result;

        } else {

            result.setResult(inspection);
            ResultUtils.ok(result);
            return result;
        }
    }

    /**
     * Reads the stored inspection for a site without running a new one. It returns a plain Result,
     * so a missing inspection gives not found with no result code and no error list.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_DAEMON", "GLAM_SUPERVISOR", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/{siteId}/confirmation")
    @Produces("application/json")
    public Result<SiteInspection> getSiteLastInspection(@PathParam("siteId") String siteId) {

        Result<SiteInspection> result = new Result();
        String userId = SecurityUtils.getUserId();

        final DaoSiteInspection daoSiteInspection = new DaoSiteInspection(sessionFactory, userId);

        SiteInspection inspection = daoSiteInspection.findForSite(siteId);

        if (inspection == null) {

            ResultUtils.not_found(result);
            return result;

        } else {

            result.setResult(inspection);
            ResultUtils.ok(result);
            return result;
        }
    }
    
    
    /**
     * Returns a built JAX-RS Response rather than a result object, and ResultUtils turns either
     * the DAO's Boolean or the caught exception into it. A GlamException gets the not-acceptable
     * response, and any other Exception gets the general error response.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/{siteId}/disaster/mode")
    @Produces("application/json")
    public Response enableDisasterMode(@PathParam("siteId") String siteId) {
        Result<Boolean> result = new Result();
        String userId = SecurityUtils.getUserId();
        final DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

        try {
            return ResultUtils.okResponse(result, daoSite.enableDisasterMode(siteId, userId));
        } catch (GlamException ex) {
            ex.printStackTrace();
            return ResultUtils.notAcceptableResponse(result, ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ResultUtils.generalErrorResponse(result, ex);
        }

    }
    
    /**
     * DELETE counterpart on the same path, with the same exception mapping as enableDisasterMode.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{siteId}/disaster/mode")
    @Produces("application/json")
    public Response disableDisasterMode(@PathParam("siteId") String siteId ) {
        Result<Boolean> result = new Result();
        String userId = SecurityUtils.getUserId();
        final DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);
        
        try {
            return ResultUtils.okResponse(result, daoSite.disableDisasterMode(siteId, userId));
        } catch (GlamException ex) {
            ex.printStackTrace();
            return ResultUtils.notAcceptableResponse(result, ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ResultUtils.generalErrorResponse(result, ex);
        }
        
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
        // This SiteDao takes the session factory in its constructor, unlike SystemDetailDao,
        // ScheduleDao and KeyholderDao, which use setters.
        final SiteDao siteDao = new SiteDao(sessionFactory);
        // The DAO returns at most 10000 site codes, so larger sets are silently truncated.
        List<String> siteCodes = siteDao.getAllSiteCodes(10000);//arbitrary maximum
        result.setResult(siteCodes);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Site REST Service.
     *
     * @param siteId
     * @param assets
     * @return Returns a ServiceResult
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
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

        // The caller's id is read from the security context before the call and passed as
        // lastChangedBy.
        final String lastChangedBy = SecurityUtils.getUserId();
        // Only EntityNotFoundException is mapped to a response, giving 404 with the exception's
        // error. Any other failure propagates out of the method.
        try {
            siteDao.assignAssets(siteId, assets, lastChangedBy);
            // On success, the request's own asset list is echoed as the result.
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
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @ApiOperation(value = "Revoke GLAM Key")
    @PUT
    @Path("/revoke")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<com.elranix.glam.api.Site, ServiceErrorList> revoke(final com.elranix.glam.api.Site siteRevokeInput) {

        // Uses the glam API Site type, written out in full to tell it apart from the imported
        // logic Site used by the other endpoints.
        ServiceResult<com.elranix.glam.api.Site, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        final SiteDao siteDao = new SiteDao(sessionFactory);

        //Validation Starts
        //Validate input
        ValidateSite validate = new ValidateSite();
        // validateKey must pass before revoke is called. Otherwise its errors go straight to the
        // client and the DAO is never reached.
        ValidationErrorList validateErrors = validate.validateKey(siteRevokeInput);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Revoking keys to glam Site: " + siteRevokeInput.getSiteId());
            }
            // The DAO adds any failure to the same error list, and that list then decides between
            // OK with the echoed input and not acceptable.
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
    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @ApiOperation(value = "Unassign asset(s) to site")
    @PUT
    @Path("/unassign/asset/{siteId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<List<Asset>, ServiceErrorList> unAssignAssets(
        @PathParam("siteId") final String siteId, List<Asset> assets) {

        // Same flow as assignAssets. EntityNotFoundException becomes a not-found response carrying
        // the exception's error, and any other failure propagates.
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
        // The requested limit and offset are echoed on every path out of this method, including
        // the early return for a missing site.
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

        // filterSiteId defaults to empty and is passed to findSiteById as received. The site
        // object found here is itself handed to the filter builder below.
        com.elranix.glam.dbo.GlamSite glamSite = siteDao.findSiteById(filterSiteId);
        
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

        // ScheduleDao takes its session factory through a setter, so the setter has to run before
        // getCount and getSchedules.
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
        // One tag converter is reused for every row and for both tag lists.
        ConverterTag convTag = new ConverterTag();
        
        //Get stakeholder dao for sh
        SrmStakeholderDao daoSh = new SrmStakeholderDao();
        // The stakeholder DAO takes its factory from the schedule DAO, which is the same injected
        // factory.
        daoSh.setSessionFactory(daoSchedule.getSessionFactory());
        
        // Rows are converted one Schedule per row, in the order getSchedules returned them. Each
        // row must have a transaction and an access point, because both are dereferenced without
        // checks.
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

            // A row without an object holder leaves the holder id and name unset, and later skips
            // the holder tags.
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
                objLock = glamTrans.getGlamAccessPoint();
                sched.setLockDescription(objLock.getAccessPointDescription());
                Point pos = objLock.getAccessPointLocation();
                if (pos != null) {
                    // A JTS Point stores x before y, so a location of (28.05, -26.2) is sent as
                    // longitude 28.05 and latitude -26.2.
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
            // Confirmation, operation and suspension come from the schedule row rather than the
            // access point, so they are set even when the lock branch was skipped.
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
                // An srmShId that matches no stakeholder leaves shId and shName unset rather than
                // failing the request.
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
                    // The access point's stakeholder is looked up through the schedule DAO. A null
                    // answer leaves shId and shName unset.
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

            // Each converted schedule is appended to the page's own list, so
            // PaginationList.getList() has to return a list and not null.
            pageTransList.getList().add(sched);
        }

        // The page is attached only after the loop, so an exception midway propagates and no
        // partly filled page is returned.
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
        // Request-level validation comes first. The site is looked up only when it passes.
        ValidationErrorList validateSiteScheduleErrors = validateSiteSchedule.validate(siteSchedule);

        if (!validateSiteScheduleErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateSiteScheduleErrors.getValidationErrorList());
            //Not Acceptable 406
            ResultUtils.not_acceptable(result);
        } else {
            //Validate input
            final SiteDao siteDao = new SiteDao(sessionFactory);
            com.elranix.glam.dbo.GlamSite glamSite = siteDao.findSiteById(siteSchedule.getSiteId());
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
                // The schedule service receives its ScheduleDao by direct field assignment, so the
                // DAO and its session factory must be set before addTransaction runs.
                GlamScheduleService serviceGlamSchedule = new GlamScheduleService();
                ScheduleDao scheduleDao = new ScheduleDao();
                scheduleDao.setSessionFactory(sessionFactory);
                serviceGlamSchedule.daoSchedule = scheduleDao;

                // All schedules are collected first and sent together in one addTransaction call,
                // rather than one call per lock.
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
                    // Example: a site with three access points produces three schedules in this
                    // call. A result code of 201 copies every returned schedule into the response.
                    // A code of 400 logs the errors and reports an internal error with an empty
                    // list.
                    ServiceResult<List<Schedule>, MultiServiceErrorList<Schedule>> addResult = serviceGlamSchedule.addTransaction(addScheduleList);
                    // Any result code from 200 to 210 inclusive counts as success. Every returned
                    // schedule is then copied into the response, and the response is marked as
                    // updated.
                    if (addResult.getResultCode() >= 200 && addResult.getResultCode() <= 210) {
                        for (Schedule addedSchedule : addResult.getResult()) {
                            addedSchedules.add(addedSchedule);
                        }
                        // Success is marked with ResultUtils.updated rather than ok, unlike the
                        // other write endpoints in this class.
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
                        // The status is internal error here even when the service returned no
                        // per-schedule errors.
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

        // Copies each request field onto the target schedule with one setter call per field. A
        // caller that needs a different lock id must overwrite it afterwards, as scheduleSite
        // does.
        schedule.setTransId(siteSchedule.getTransId());
        // Start and end pass through unchanged, so every schedule built from one request shares
        // the same time window and transaction id.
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
