/*
 * A JAX-RS resource under the /schema path that lists, suggests, autocompletes, creates, updates,
 * deletes, restores and validates site schemas, and also lists, creates, updates and deletes logic
 * features and looks up asset features for a site. Every handler builds a fresh DAO from the
 * injected SessionFactory, so the class keeps no per-request state. Writes first run a validator
 * and then hand a shared ServiceErrorList to the DAO, which appends any failures. The handler then
 * marks the response ok only when that list is still empty, otherwise not_acceptable.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetFeature;
import com.elranix.sog.logic.api.LogicFeature;
import com.elranix.sog.logic.api.Schema;
import com.elranix.sog.logic.dao.DaoLogicFeature;
import com.elranix.sog.logic.dao.DaoSiteSchema;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.validator.ValidatorLogicFeature;
import com.elranix.sog.logic.validator.ValidatorSchema;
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
import javax.ws.rs.core.MediaType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and as a Jersey root resource; its only instance fields
 * are the two injected values below.
 */
@Component
@Path("/schema")
public class ServiceSiteSchema {

    private static final Logger logger = LogManager.getLogger(ServiceSiteSchema.class);

    /**
     * The same factory is passed to every DaoSiteSchema and DaoLogicFeature constructor in this
     * class.
     */
    @InjectParam
    SessionFactory sessionFactory;
    /**
     * Injected by name and read only by the validate endpoint, which forwards it unchanged to
     * DaoSiteSchema.validate.
     */
    @InjectParam("validationStrictness")
    String validationStrictness;

    /**
     * Paged schema listing: the DAO receives limit, offset, orderOn, a Criterion built from
     * deleted, name and description, and the two include flags. With limit=25 and offset=50, the
     * envelope echoes queryOffset 50 and queryRowCount 25, while totRowCount comes from the DAO's
     * count. The response is always marked ok, and an exception from the DAO propagates out of the
     * method.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT", "GLAM_SITE_APPROVER"})
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Schema>> all(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset,
                                              @DefaultValue("name") @QueryParam("orderon") String orderOn,
                                              @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                              @DefaultValue("") @QueryParam("deleted") String deleted,
                                              @DefaultValue("") @QueryParam("name") String name,
                                              @DefaultValue("true") @QueryParam("includeUserInfo") boolean includeUserInfo,
                                              @DefaultValue("true") @QueryParam("includeCount") boolean includeCount,
                                              @DefaultValue("") @QueryParam("description") String description) {

        Result<PaginationList<Schema>> result = new Result<>();
        PaginationList<Schema> sites = new PaginationList<>();
        // The PaginationList is attached before it is filled; the setters below mutate the same
        // object, so the returned result carries the data.
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoSiteSchema daoSchema = new DaoSiteSchema(sessionFactory);
        Criterion filter = daoSchema.buildFilter(deleted, name, description);

        // CenterResult bundles the page of rows with a count, which is copied into totRowCount.
        // includeCount is handed to the DAO, so that count depends on how the DAO treats the flag.
        CenterResult<Schema> serviceResult = daoSchema.getAll(limit, offset, orderOn, filter, includeUserInfo, includeCount);
        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);
        return result;
    }

    /**
     * Suggestion listing for a site point: the DAO query is driven by sitePointId together with
     * limit, offset, orderOn and the two include flags. Unlike the plain listing, includeUserInfo
     * defaults to false here.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT"})
    @GET
    @Path("/suggest")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Schema>> suggestSchema(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset,
                                                        @DefaultValue("name") @QueryParam("orderon") String orderOn,
                                                        @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                                        @DefaultValue("") @QueryParam("deleted") String deleted,
                                                        @DefaultValue("") @QueryParam("name") String name,
                                                        @DefaultValue("") @QueryParam("description") String description,
                                                        @DefaultValue("false") @QueryParam("includeUserInfo") boolean includeUserInfo,
                                                        @DefaultValue("true") @QueryParam("includeCount") boolean includeCount,
                                                        @DefaultValue("") @QueryParam("sitePointId") String sitePointId) {

        Result<PaginationList<Schema>> result = new Result<>();
        PaginationList<Schema> sites = new PaginationList<>();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoSiteSchema daoSchema = new DaoSiteSchema(sessionFactory);

        CenterResult<Schema> serviceResult = daoSchema.getSuggestedSchemas(limit, offset, orderOn, sitePointId, includeUserInfo, includeCount);
        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);
        return result;
    }

    /**
     * Returns schema names as plain strings for an autocomplete box. The response is marked ok
     * before the DAO runs, so an empty match still comes back ok with an empty list.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT"})
    @GET
    @Path("/auto/name")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<String>> autoCompleteDescription(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset,
                                                        @DefaultValue("") @QueryParam("filter") String filter,
                                                        @DefaultValue("") @QueryParam("match") String match,
                                                        @DefaultValue("") @QueryParam("domainId") String domainId,
                                                        @DefaultValue("true") @QueryParam("descend") boolean descend,
                                                        @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted){

        Result<List<String>> result = new Result<>();
        ResultUtils.ok(result);

        DaoSiteSchema daoSchema = new DaoSiteSchema(sessionFactory);

        // The DAO receives filter, match, limit and isDeleted and returns full GlamSchema
        // entities; only each schema name is kept.
        List<GlamSchema> glamLocks = daoSchema.getAutoCompleteDesc(filter, match, limit, isDeleted);
        List<String> lockDesc = new ArrayList<>();
        // The list is attached to the result before the loop, so it is filled in place in the
        // order the DAO returned the entities.
        result.setResult(lockDesc);
        for (GlamSchema glamLock : glamLocks) {
            lockDesc.add(glamLock.getSchemaName());
        }
        return result;
    }

    /**
     * Creation is two-stage. ValidatorSchema.validate runs first, and if it reports anything,
     * those errors are copied and the DAO is never called. Otherwise DaoSiteSchema.create appends
     * its own failures to the same list. The submitted schema is echoed back as the result only on
     * success, so a rejected request carries errors and no result body.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Schema, ServiceErrorList> create(Schema site) {

        ServiceResult<Schema, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorSchema validate = new ValidatorSchema();
        ValidationErrorList validateErrors = validate.validate(site);

        // The guard skips building the message, and the call to site.getName(), unless debug
        // logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("Create Glam site schema: " + site.getName());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            DaoSiteSchema daoSchema = new DaoSiteSchema(sessionFactory);

            daoSchema.create(site, errors);
            // The errors list is the only success signal from the DAO; create's own return value
            // is not used here.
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
     * Mirrors create, but validation goes through validateUpdate and persistence through
     * DaoSiteSchema.update; on success the same incoming object is returned.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Schema, ServiceErrorList> update(Schema schema) {

        ServiceResult<Schema, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorSchema validate = new ValidatorSchema();
        ValidationErrorList validateErrors = validate.validateUpdate(schema);

        if (logger.isDebugEnabled()) {
            logger.debug("Update schema: " + schema.getName());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            DaoSiteSchema daoSchema = new DaoSiteSchema(sessionFactory);

            daoSchema.update(schema, errors);
            if (errors.isEmpty()) {
                result.setResult(schema);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * The raw path string is handed to the DAO without parsing. Whatever Schema the DAO returns is
     * placed in the result even when errors were recorded, so a failed delete can still carry a
     * body.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{schemaId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Schema, ServiceErrorList> delete(@PathParam("schemaId") String schemaId) {

        ServiceResult<Schema, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoSiteSchema daoGlamSite = new DaoSiteSchema(sessionFactory);

        Schema schema = daoGlamSite.delete(schemaId, errors);
        result.setResult(schema);
        if (errors.isEmpty()) {
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Shares the /{schemaId} template with delete but answers PUT, and it is distinct from the
     * update endpoint, which is PUT on the bare root. As with delete, the DAO's return value is
     * set as the result regardless of errors.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/{schemaId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Schema, ServiceErrorList> restore(@PathParam("schemaId") String schemaId) {

        ServiceResult<Schema, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoSiteSchema daoGlamSite = new DaoSiteSchema(sessionFactory);

        Schema schema = daoGlamSite.restore(schemaId, errors);
        result.setResult(schema);
        if (errors.isEmpty()) {
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Runs the DAO's validation of one schema, passing the configured strictness and the force
     * flag. The id must parse as an int. A value such as "12a" raises NumberFormatException, which
     * is logged as a warning and answered not_acceptable with an empty error list, and the DAO is
     * never reached.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/validate/{schemaId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<Schema, ServiceErrorList> validate(@PathParam("schemaId") String schemaId, @DefaultValue("false") @QueryParam("force") boolean force) {

        ServiceResult<Schema, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoSiteSchema daoSite = new DaoSiteSchema(sessionFactory);

        try {
            int intSchemaId = 0;
            intSchemaId = Integer.parseInt(schemaId);

            Schema vResult = daoSite.validate(intSchemaId, validationStrictness, force, errors);

            // On success the DAO's returned Schema becomes the result; on failure no result is
            // set, unlike delete and restore.
            if (errors.isEmpty()) {
                result.setResult(vResult);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse schemaId: " + schemaId);
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Paged listing of logic features with no role restriction declared on this method. The filter
     * is built from template, a string defaulting to "true", plus name and type.
     * DaoLogicFeature.getAll takes no include flags, unlike the schema listing.
     */
    @GET
    @Path("/feature")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<LogicFeature>> getFeatures(@DefaultValue("25") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset,
                                                            @DefaultValue("name") @QueryParam("orderon") String orderOn,
                                                            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                                            @DefaultValue("true") @QueryParam("template") String template,
                                                            @DefaultValue("") @QueryParam("name") String name,
                                                            @DefaultValue("") @QueryParam("type") String type) {

        Result<PaginationList<LogicFeature>> result = new Result<>();
        PaginationList<LogicFeature> sites = new PaginationList<>();
        result.setResult(sites);
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);
        Criterion filter = daoLogicFeature.buildFilter(template, name, type);

        CenterResult<LogicFeature> serviceResult = daoLogicFeature.getAll(limit, offset, orderOn, filter);
        sites.setList(serviceResult.getList());
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);
        return result;
    }

    /**
     * Same validate-then-persist flow as schema creation, with one addition: the caller's id from
     * SecurityUtils is passed to the DAO along with the feature.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/feature")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<LogicFeature, ServiceErrorList> createFeature(LogicFeature feature) {

        ServiceResult<LogicFeature, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorLogicFeature validate = new ValidatorLogicFeature();
        ValidationErrorList validateErrors = validate.validate(feature);

        if (logger.isDebugEnabled()) {
            logger.debug("Create Glam site schema: " + feature.getName());
        }

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            // The user id is fetched only once validation has passed, so a rejected request never
            // touches the security context.
            String userId = SecurityUtils.getUserId();
            DaoLogicFeature dao = new DaoLogicFeature(sessionFactory);

            dao.create(userId, feature, errors);
            if (errors.isEmpty()) {
                result.setResult(feature);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Same outcome as createFeature's flow, but a validation failure returns early instead of
     * using an else branch. Validation uses validateUpdate, and the caller's id is passed to
     * DaoLogicFeature.update.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/feature")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<LogicFeature, ServiceErrorList> updateFeature(LogicFeature feature) {

        ServiceResult<LogicFeature, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorLogicFeature validate = new ValidatorLogicFeature();
        ValidationErrorList validateErrors = validate.validateUpdate(feature);

        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
            return result;
        }

        String userId = SecurityUtils.getUserId();
        DaoLogicFeature dao = new DaoLogicFeature(sessionFactory);

        dao.update(userId, feature, errors);
        if (errors.isEmpty()) {
            result.setResult(feature);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Deletes a feature by numeric id on behalf of the current user. A non-numeric id is answered
     * not_acceptable with an empty error list and, unlike the validate endpoint, nothing is
     * logged.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/feature/{featureId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<LogicFeature, ServiceErrorList> deleteFeature(@PathParam("featureId") String featureId) {

        ServiceResult<LogicFeature, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (logger.isDebugEnabled()) {
            logger.debug("Delete Glam site schema: " + featureId);
        }
        try {
            // Parsing comes first, so the user id and DAO are obtained only for a well-formed id.
            int id = Integer.parseInt(featureId);
            String userId = SecurityUtils.getUserId();
            DaoLogicFeature dao = new DaoLogicFeature(sessionFactory);

            // The DAO's returned feature is set as the result whether or not errors were added.
            LogicFeature feature = dao.delete(userId, id, errors);
            result.setResult(feature);
            if (errors.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } catch (NumberFormatException ex) {
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * Looks up asset features for one site and feature type. siteId, featureType and assetIds,
     * which defaults to an empty string, reach DaoLogicFeature.findFor as raw strings. There is no
     * error path here: the response is always ok, and DAO exceptions propagate.
     */
    @GET
    @Path("/{siteId}/feature/{featureType}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<AssetFeature>> getSiteFeatures(@PathParam("siteId") String siteId, @PathParam("featureType") String featureType,
                                                      @DefaultValue("") @QueryParam("assetIds") String assetIds) {

        Result<List<AssetFeature>> result = new Result<>();
        DaoLogicFeature daoLogicFeature = new DaoLogicFeature(sessionFactory);

        List<AssetFeature> serviceResult = daoLogicFeature.findFor(siteId, featureType, assetIds);
        result.setResult(serviceResult);
        ResultUtils.ok(result);
        return result;
    }
}
