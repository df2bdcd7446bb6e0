package com.elranix.sog.logic.service;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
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
import javax.ws.rs.core.Response;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/site")
public class ServiceGlamSite {

    private static final Logger logger = LogManager.getLogger(ServiceGlamSite.class);

    @InjectParam
    SessionFactory sessionFactory;

    @InjectParam("validationStrictness")
    String validationStrictness;

    @InjectParam("invalidateSiteOnUpdate")
    Boolean invalidateSiteOnUpdate;

    @InjectParam("cashManagementEngine")
    ICashMangementEngine cashManagementEngine;

    @InjectParam("powerDownMin")
    Integer powerDownMin;

    @InjectParam("powerDownMax")
    Integer powerDownMax;

    @InjectParam("siteMaxAccessCount")
    Integer siteMaxAccessCount;

    @InjectParam("siteDefaultAccessCount")
    Integer siteDefaultAccessCount;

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

        String userId = SecurityUtils.getUserId();
        Boolean onlyKeyholder = SecurityUtils.isOnlyKeyholder();
        if (onlyKeyholder == null) {
            logger.warn("Auth not found for user...return empty site list.");
            ResultUtils.ok(result);
            return result;
        }

        pointDescription = GeneralUtils.isNullOrEmpty(pointDescription) ? name : pointDescription;

        Criterion filter = daoSite.buildFilter(deleted, pointDescription, isUnsafe, isValidated, siteInUse, abbreviation, siteNumber, branchCode, siteType, pointId);
        Criterion filterAp = daoSite.buildAccessPointFilter(apId, assetSerial);

        com.elranix.sog.ext.exam.result.CenterResult<Site> serviceResult = daoSite.getAll(limit, offset, orderOn, filter, filterAp, includeUserInfo, userId);

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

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

        ResultUtils.ok(result);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);
        List<GlamSite> glamLocks = daoGlamSite.getAutoCompleteDesc(filter, match, limit, isDeleted);

        List<String> lockDesc = new ArrayList();
        result.setResult(lockDesc);

        for (GlamSite glamLock : glamLocks) {
            lockDesc.add(glamLock.getGlamPoint().getPointDesc());
        }

        return result;
    }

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

        boolean bRetrieveFeatures = GeneralUtils.getBoolean(retrieveFeatures);
        boolean retrieveLock = !GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId);

        com.elranix.sog.ext.exam.result.CenterResult<SiteAccessPointRule> serviceResult = daoSite.findSiteApAssets(limit, offset, orderOn, filter, filterSiteApAsset, filterAsset, bRetrieveFeatures);

        if (cashManagementEngine != null) {
            cashManagementEngine.handleSiteAssets(serviceResult.getList());
        }

        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);

        return result;
    }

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

    @RolesAllowed({"GLAM_ADMIN", "GLAM_CASH_MANAGEMENT"})
    @POST
    @Path("/")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> create(@DefaultValue("true") @QueryParam("createOh") boolean createOh, Site site) {
        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        // The system details, when present, decide whether a keyholder is created with the site
        SystemDetailDao daoSystemDetails = new SystemDetailDao();
        daoSystemDetails.setSessionFactory(sessionFactory);
        GlamSystemDetails systemDetails = daoSystemDetails.findFirstAndOnly();
        if (systemDetails != null) {
            createOh = systemDetails.getCreateKeyholderWithSite();
        }

        ValidatorSite validate = new ValidatorSite();

        ValidationErrorList validateErrors = validate.validate(site);

        if (logger.isDebugEnabled()) {
            logger.debug("Create Glam site: " + site.getPointDescription());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {

            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);

        } else {

            DaoGlamSite daoSite = new DaoGlamSite(sessionFactory);

            boolean createdSite = daoSite.create(site, createOh, powerDownMin * 60, powerDownMax * 60, errors, siteDefaultAccessCount, siteMaxAccessCount);
            if (createdSite) {
                result.setResult(site);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }

        return result;

    }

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

        result.setResult(center);

        ResultUtils.ok(result);

        return result;
    }

    @PUT
    @Path("/{pointId}")
    @Produces("application/json")
    public ServiceResult<Site, ServiceErrorList> restore(@PathParam("pointId") String pointId) {

        ServiceResult<Site, ServiceErrorList> result = new ServiceResult();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoGlamSite daoGlamSite = new DaoGlamSite(sessionFactory);

        Site center = daoGlamSite.restore(pointId, errors);

        result.setResult(center);

        ResultUtils.ok(result);

        return result;
    }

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
                result.setResult(null);
                ResultUtils.not_acceptable(result);
            }
        } catch (NumberFormatException ex) {
            logger.error("Could not parse schema/site id.");
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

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
            result.setResult(siteApRule);
            ResultUtils.ok(result);
        } else {
            logger.warn("not doogd");
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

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
        if ((vResult == null || vResult.isEmpty()) && !errors.isEmpty()) {
            ResultUtils.not_acceptable(result);
        } else {
            result.setResult(vResult);
            ResultUtils.ok(result);
        }

        return result;
    }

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

        result.setResult(schema);

        ResultUtils.ok(result);

        return result;
    }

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

        result.setResult(schema);

        ResultUtils.ok(result);

        return result;
    }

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

        inspection = daoSiteInspection.updateSiteInspection(siteCheck, errors);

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
}
