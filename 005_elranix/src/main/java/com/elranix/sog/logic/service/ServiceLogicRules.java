/*
 * Serves REST endpoints under /logic for operations and asset rules tied to schema assets: paged
 * listings, creation and deletion. Operation and rule bodies go through ValidatorLogic or
 * ValidatorRule first, and the DAO is reached only if validation finds no errors. Operation
 * creation collects the DAO's changes in a BatchOperation that goes back to the client, and an
 * EntityNotFoundException becomes a not_acceptable result carrying the exception's error. The
 * operation listing can also add placeholder operations for schema assets that have none on the
 * page, so every listable asset of a schema shows up.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetRule;
import com.elranix.sog.logic.api.Operation;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.batch.BatchOperation;
import com.elranix.sog.logic.dao.DaoAssetRule;
import com.elranix.sog.logic.dao.DaoOperationLogic;
import com.elranix.sog.logic.dao.DaoSchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.validator.ValidatorLogic;
import com.elranix.sog.logic.validator.ValidatorRule;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;
import java.util.Objects;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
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

@Component
@Path("/logic")
public class ServiceLogicRules {
    private static final Logger logger = LogManager.getLogger(ServiceLogicRules.class);

    /**
     * Filled in by Jersey's InjectParam. Each handler gives it to a new DAO for the current
     * request.
     */
    @InjectParam
    SessionFactory sessionFactory;

    /**
     * Lists operations one page at a time, using one criterion on operation fields and another on
     * the schema. orderon is passed to the DAO as the sort argument.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC", "GLAM_CASH_MANAGEMENT"})
    @GET
    @Path("/operation")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<Operation>> allOperation(@DefaultValue("25") @QueryParam("limit") int limit,
                                              @DefaultValue("0") @QueryParam("offset") int offset,
                                              @DefaultValue("description") @QueryParam("orderon") String orderOn,
                                              @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
                                              @DefaultValue("") @QueryParam("deleted") String deleted,
                                              @DefaultValue("") @QueryParam("operationId") String operationId,
                                              @DefaultValue("") @QueryParam("assetId") String assetId,
                                              @DefaultValue("") @QueryParam("name") String name,
                                              @DefaultValue("") @QueryParam("description") String description,
                                              @DefaultValue("") @QueryParam("schemaId") String schemaId,
                                              @DefaultValue("false") @QueryParam("populateEmptyRules") boolean populateEmptyRules) {
        Result<PaginationList<Operation>> result = new Result<>();
        PaginationList<Operation> sites = new PaginationList<>();
        result.setResult(sites);

        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
        // The deleted, operationId, assetId, name and description values make up the operation
        // filter. The schema filter is built on its own from schemaId.
        Criterion filter = daoLogic.buildFilter(deleted, operationId, assetId, name, description);
        Criterion filterSchema = daoLogic.buildSchemaFilter(schemaId);
        CenterResult<Operation> serviceResult = daoLogic.getAll(limit, offset, orderOn, filter, filterSchema);
        // Padding only happens when the client asks for it and buildSchemaFilter returned a
        // criterion. In every other case the DAO's count is used as the total.
        if (populateEmptyRules && filterSchema != null) {
            try {
                // If schemaId is not an integer, the catch below logs an error and the list is
                // returned as the DAO fetched it.
                int intSchemaId = Integer.parseInt(schemaId);
                DaoSchemaAsset daoSchemaAsset = new DaoSchemaAsset(sessionFactory);
                //fill in empty operations for every non pre-lock schema asset that has none
                List<GlamSchemaAsset> schemaAssets = daoSchemaAsset.findForSchema(intSchemaId);
                for (GlamSchemaAsset schemaAsset : schemaAssets) {
                    // Pre-lock assets are never given a placeholder.
                    if (schemaAsset.getAssetType() == SchemaAssetBase.eAssetType.PRE_LOCK) {
                        continue;
                    }
                    // This is a linear scan of the page for each asset. Objects.equals lets null
                    // asset ids match each other without throwing.
                    boolean contains = false;
                    for (Operation check : serviceResult.getList()) {
                        if (Objects.equals(check.getAssetId(), schemaAsset.getAssetId())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        // The placeholder has a null operation and operation id but carries the
                        // asset id and the schema asset name, so the client can show a row for
                        // that asset.
                        Operation emptyOperation = new Operation();
                        emptyOperation.setOperation(null);
                        emptyOperation.setOperationId(null);
                        emptyOperation.setAssetId(schemaAsset.getAssetId());
                        emptyOperation.setAssetName(schemaAsset.getSchasName());
                        // The placeholder is appended to the list the DAO returned, which is later
                        // handed to the client, so that list must accept additions.
                        serviceResult.getList().add(emptyOperation);
                    }
                }
                // Placeholders are not database rows, so the total becomes the padded list size.
                // For example, if the page holds operations for assets A and B, and the schema has
                // A, B, C and a pre-lock D, then C gets a placeholder and the total is 3.
                sites.setTotRowCount(serviceResult.getList().size());
            } catch (NumberFormatException ex) {
                logger.error("Could not parse schema from " + schemaId);
            }
        } else {
            sites.setTotRowCount(serviceResult.getCount());
        }
        sites.setList(serviceResult.getList());
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Creates an operation. A null body is answered with ResultUtils.teapot and nothing else runs.
     * Validation errors are copied into the result and the DAO is never called.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/operation")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<BatchOperation, ServiceErrorList> createOperation(Operation logic) {

        ServiceResult<BatchOperation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (logic == null) {
            logger.error("Null/empty value received!");
            ResultUtils.teapot(result);
            return result;
        }

        ValidatorLogic validate = new ValidatorLogic();
        ValidationErrorList validateErrors = validate.validate(logic);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
            try {
                BatchOperation batch = new BatchOperation();
                // The DAO records its changes in the batch and can add entries to errors. Only an
                // EntityNotFoundException changes the status from ok to not_acceptable here.
                daoLogic.create(logic, batch, errors);
                result.setResult(batch);
                ResultUtils.ok(result);
            } catch (EntityNotFoundException ex) {
                errors.add(ex.getError());
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }

    /**
     * Deletes an operation by its path id. The result is the Operation the DAO returns, and
     * anything the DAO records goes into errors.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/operation/{operationId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Operation, ServiceErrorList> deleteOperation(@PathParam("operationId") String operationId) {
        ServiceResult<Operation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
        new BatchOperation();
        Operation old = daoLogic.deleteOperation(operationId, errors, true);
        result.setResult(old);
        // The status is set to ok once the DAO call returns.
        ResultUtils.ok(result);

        return result;

    }

    /**
     * Deletes one operation rule by its path id. It builds its result in the same way as
     * deleteOperation.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/operation/rule/{ruleId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Operation, ServiceErrorList> deleteOperationRule(@PathParam("ruleId") String ruleId) {
        ServiceResult<Operation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
        new BatchOperation();
        Operation old = daoLogic.deleteOperationRule(ruleId, errors, true);
        result.setResult(old);
        ResultUtils.ok(result);

        return result;

    }

    /**
     * Creates an operation through the DAO's child path. It validates in the same way as
     * createOperation and reports errors and EntityNotFoundException in the same way.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/operation/child")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<BatchOperation, ServiceErrorList> createOperationChild(Operation logic) {

        ServiceResult<BatchOperation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        ValidatorLogic validate = new ValidatorLogic();
        ValidationErrorList validateErrors = validate.validate(logic);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
            try {
                BatchOperation batch = new BatchOperation();
                daoLogic.createFromChild(logic, batch, errors);
                result.setResult(batch);
                ResultUtils.ok(result);
            } catch (EntityNotFoundException ex) {
                errors.add(ex.getError());
                ResultUtils.not_acceptable(result);
            }
        }
        return result;

    }

    /**
     * Lists asset rules one page at a time. The filter uses the same fields as the operation
     * listing, and orderon is passed on as the sort argument.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @GET
    @Path("/rule")
    @Produces({MediaType.APPLICATION_JSON})
    public Result<PaginationList<AssetRule>> allRules(@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted,
            @DefaultValue("") @QueryParam("operationId") String operationId,
            @DefaultValue("") @QueryParam("assetId") String assetId,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description) {
        Result<PaginationList<AssetRule>> result = new Result<>();
        PaginationList<AssetRule> sites = new PaginationList<>();
        result.setResult(sites);

        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);

        DaoAssetRule daoRule = new DaoAssetRule(sessionFactory);
        Criterion filter = daoRule.buildFilter(deleted, operationId, assetId, name, description);
        CenterResult<AssetRule> serviceResult = daoRule.getAll(limit, offset, orderOn, filter);
        sites.setList(serviceResult.getList());
        // The total is the DAO's count of all matching rules, not the size of this page.
        sites.setTotRowCount(serviceResult.getCount());
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Creates an asset rule. Unlike the operation handlers, it decides success from the error list
     * the DAO fills, not from an exception.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/rule")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<AssetRule, ServiceErrorList> createRule(AssetRule logic) {

        ServiceResult<AssetRule, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        ValidatorRule validate = new ValidatorRule();
        ValidationErrorList validateErrors = validate.validate(logic);
        if (!validateErrors.getValidationErrorList().isEmpty()) {
            errors.addAll(validateErrors.getValidationErrorList());
            ResultUtils.not_acceptable(result);
        } else {
            DaoAssetRule daoRule = new DaoAssetRule(sessionFactory);
            daoRule.create(logic, errors);
            // An empty error list after create means success, and the submitted rule object is
            // echoed back as the result.
            if (errors.isEmpty()) {
                result.setResult(logic);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        }

        return result;
    }

    /**
     * Deletes all operation rules for a schema. The result is the Operation returned by
     * deleteForSchemaId, and the status is set to ok after the call.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/for/schema/{schemaId}")
    @Produces({MediaType.APPLICATION_JSON})
    public ServiceResult<Operation, ServiceErrorList> deleteAllSchemaRules(@PathParam("schemaId") String schemaId) {
        ServiceResult<Operation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        // If schemaId is not an integer, a warning is logged and intSchemaId stays 0, which is the
        // value passed to the DAO.
        int intSchemaId = 0;
        try {
            intSchemaId = Integer.parseInt(schemaId);
        } catch (NumberFormatException ex) {
            logger.warn("Could not parse schemaId: " + schemaId);
        }

        DaoOperationLogic daoLogic = new DaoOperationLogic(sessionFactory);
        new BatchOperation();
        Operation old = daoLogic.deleteForSchemaId(intSchemaId, errors, true);
        result.setResult(old);
        ResultUtils.ok(result);

        return result;

    }

}
