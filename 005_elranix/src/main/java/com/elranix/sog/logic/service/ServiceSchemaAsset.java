/*
 * Provides REST handlers under /asset for schema assets, asset groups, feature assignment, links
 * between assets, asset approval, editing, deletion, name autocompletion and creation of a test
 * asset in DISCOVERED state. Most handlers follow one pattern: build a ServiceResult with an
 * attached ServiceErrorList, run a validator where one exists, and call a DAO that appends to the
 * same list. They then choose ok or not_acceptable by whether the list is empty. The schema asset
 * and group paths pass the injected cash management engine to their DAOs. The approval, update,
 * delete, autocomplete and test-asset paths open their own Hibernate sessions, run criteria
 * queries and transactions directly, and close the session in a finally block. Access is limited
 * per method by RolesAllowed annotations.
 */
package com.elranix.sog.logic.service;

import com.elranix.glam.api.iot.Device;
import com.elranix.glam.asset.tracking.Asset;
import com.elranix.glam.converter.ConverterAsset;
import com.elranix.glam.converter.iot.ConverterDevice;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.EventLogStaticLockDao;
import com.elranix.glam.dao.GlamAssetDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.exception.InvalidOperationErrorException;
import com.elranix.glam.message.IMessageService;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.elranix.sog.logic.api.AssetGroup;
import com.elranix.sog.logic.api.AssetGroupCreate;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.api.SchemaAssetCreate;
import com.elranix.sog.logic.dao.DaoAssetGroup;
import com.elranix.sog.logic.dao.DaoLogicFeature;
import com.elranix.sog.logic.dao.DaoSchemaAsset;
import com.elranix.sog.logic.rules.ICashMangementEngine;
import com.elranix.sog.logic.validator.ValidateAssetGroup;
import com.elranix.sog.logic.validator.ValidatorAsset;
import com.google.common.collect.Iterables;
import com.sun.jersey.api.core.InjectParam;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

/**
 * This class will perform GLAM site asset CRUD rest operations.
*/
@Component
@Path("/asset")
public class ServiceSchemaAsset {
    
    private static final Logger logger = LogManager.getLogger(ServiceSiteSchema.class );
    /**
     * Injected Hibernate factory; each handler builds fresh DAOs or opens its own session from it
     * per request.
     */
    @InjectParam
    SessionFactory sessionFactory;
    /**
     * Engine that all() hands listed schema assets to, and that the create and update paths pass
     * to their DAOs. all() tolerates it being null.
     */
    @InjectParam("cashManagementEngine")
    ICashMangementEngine cashManagementEngine;
    /**
     * Passed to EventLogStaticLockDao when approval and test-asset creation log their events.
     */
    @InjectParam("messageService")
    IMessageService messageService;
       
    
    @RolesAllowed({"GLAM_ADMIN","GLAM_NOC","GLAM_DAEMON","GLAM_SUPERVISOR","GLAM_CASH_MANAGEMENT","GLAM_SITE_APPROVER" })
    @GET
    @Path("/")
    @Produces({"application/json"})
    public Result<PaginationList<SchemaAsset>> all( 
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("deleted") String deleted, 
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("") @QueryParam("schemaId") String schemaId,  
            @DefaultValue("") @QueryParam("pointId") String pointId,
            @DefaultValue("") @QueryParam("assetId") String assetId, //asset id to retrieve
            @DefaultValue("") @QueryParam("notAssetId") String notAssetId,
            @DefaultValue("") @QueryParam("noRulesDefined") String noRulesDefined,
            @DefaultValue("") @QueryParam("notAssetType") String notAssetType,
            @DefaultValue("") @QueryParam("retrieveFeatures") String retrieveFeatures
        ) {
        
        // Returns one page of schema assets: up to limit rows starting at offset, ordered on
        // orderOn in the orderBy direction. The query parameters are turned into two Criterion
        // filters by the DAO.
        Result<PaginationList<SchemaAsset>> result=new Result();
        
        PaginationList<SchemaAsset> sites=new PaginationList();
        result.setResult(sites); 
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);
        DaoSchemaAsset daoAsset=new DaoSchemaAsset(sessionFactory);
        // Every filter string defaults to empty and is handed to buildFilter as is; how an empty
        // value affects the query is decided there.
        Criterion filter= daoAsset.buildFilter(deleted, schemaId, name,description,assetId,notAssetId,noRulesDefined,notAssetType);
        // A separate site access point filter is built from pointId and schemaId, so the DAO can
        // apply it apart from the general filter.
        Criterion filterSiteApAsset= daoAsset.buildSiteApFilter(pointId, schemaId);
        // Lock data is fetched only when both pointId and schemaId are non-empty. For example,
        // pointId "4" with schemaId "" skips it.
        boolean retrieveLock=(!GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId));//only retrieve when asked for site asset.
        // The text flag is parsed by GeneralUtils.getBoolean, so the DAO receives a plain boolean.
        boolean boolRetrieveFeatures=GeneralUtils.getBoolean(retrieveFeatures);
        CenterResult<SchemaAsset> serviceResult=daoAsset.getAll(limit,offset,orderOn,orderBy,filter,filterSiteApAsset,retrieveLock,boolRetrieveFeatures);
        // The engine is optional. When present it receives the same list object that is returned
        // below, so any change it makes to those items shows up in the response.
        if (cashManagementEngine!=null){
            cashManagementEngine.handleSchemaAssets(serviceResult.getList());  //give them to cashManagementEngine!
        }
        
        sites.setList(serviceResult.getList());
        // The page holds at most limit rows, while the total comes from the DAO count, which lets
        // clients page through the full set.
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);
        return result;
        
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> create( SchemaAssetCreate asset) {
        
        // Creates a schema asset. ValidatorAsset checks the body first, and only a body with no
        // validation errors reaches the DAO.
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidatorAsset validate=new ValidatorAsset();
        ValidationErrorList validateErrors=validate.validate(asset);
        
        if (logger.isDebugEnabled() ) logger.debug("Create Glam site asset: " + asset.getName() );
         if (!validateErrors.getValidationErrorList().isEmpty() ) {
             // Validation errors are copied into the service error list, so the caller finds them
             // in the same place as DAO errors.
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
         }
         else{
            DaoSchemaAsset daoSchema=new DaoSchemaAsset(sessionFactory);
            // The DAO reports problems by appending to errors rather than throwing. The list's
            // emptiness after the call decides success, and only then is the created asset
            // returned.
            SchemaAsset createdAsset=daoSchema.create(asset, cashManagementEngine, errors);
            if (errors.isEmpty()){
                result.setResult(createdAsset);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
         }
         return result;
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> update( SchemaAssetCreate asset) {
        
        // Follows the same flow as create, but the body is checked with validateUpdate and written
        // through the DAO update method.
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidatorAsset validate=new ValidatorAsset();
        ValidationErrorList validateErrors=validate.validateUpdate(asset);
        
        if (logger.isDebugEnabled() ) logger.debug("Update asset: " + asset.getName() );
         if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
         }
         else{
            DaoSchemaAsset daoSchema=new DaoSchemaAsset(sessionFactory);
            // The DAO appends to the shared error list; a non-empty list afterwards turns the
            // response into not_acceptable with no asset set.
            SchemaAsset createdAsset=daoSchema.update(asset, cashManagementEngine, errors);
            if (errors.isEmpty()){
                result.setResult(createdAsset);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
         }
         return result;
    }
    
    
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{assetId}")
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> delete( @PathParam("assetId") String assetId) {
        
        // Deletes the schema asset named in the path. Whatever the DAO returns is set on the
        // result on both outcomes, and only the error list decides the status.
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoSchemaAsset daoSchemaAsset=new DaoSchemaAsset(sessionFactory);
        SchemaAsset schema=daoSchemaAsset.delete(assetId,errors);
        result.setResult(schema);
        
        if (errors.isEmpty()){
            ResultUtils.ok(result);
        }else{
            ResultUtils.not_acceptable(result);
        }
        

        return result;
    }
    
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/{assetId}") 
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> restore( @PathParam("assetId") String assetId) {
        
        // A PUT on the asset id path restores that asset through the DAO. The result is marked ok
        // without reading errors, so any DAO errors reach the caller only through the error list.
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoSchemaAsset daoSchemaAsset=new DaoSchemaAsset(sessionFactory);
        SchemaAsset schema=daoSchemaAsset.restore(assetId,errors);
        
        result.setResult(schema);
        ResultUtils.ok(result);

        return result;
    }
    /*
    * Create an AssetGroup
    @param group the AssetGroup to be inserted.
    @returns ServiceResult<AssetGroupCreate, ServiceErrorList> created AssetGroup and/or errors
    */
    
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/group/")
    @Produces({"application/json"})    
    public ServiceResult<AssetGroupCreate, ServiceErrorList> createAssetGroup( AssetGroupCreate group) {
        
        // Validates the group, then creates it through DaoAssetGroup. The request body itself is
        // returned as the result on success.
        ServiceResult<AssetGroupCreate,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidateAssetGroup validate=new ValidateAssetGroup();
        ValidationErrorList validateErrors=validate.validate(group);
        
        if (logger.isDebugEnabled() ) logger.debug("Create Glam site asset group: " + group.getName() );
        if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
        }
        else{
            DaoAssetGroup daoAssetGroup=new DaoAssetGroup();
            // This DAO takes its factory through a setter rather than its constructor, so the
            // setter runs before create.
            daoAssetGroup.setSessionFactory(sessionFactory);
            daoAssetGroup.create(group, this.cashManagementEngine, errors);
            if (errors.isEmpty() ){
                result.setResult(group);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
            
        }
        return result;
    }
    
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/group/")
    @Produces({"application/json"})    
    public ServiceResult<AssetGroupCreate, ServiceErrorList> updateAssetGroup( AssetGroupCreate group) {
        
        // Same flow as createAssetGroup, with validateUpdate and the DAO update method.
        ServiceResult<AssetGroupCreate,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidateAssetGroup validate=new ValidateAssetGroup();
        ValidationErrorList validateErrors=validate.validateUpdate(group);
        
        if (logger.isDebugEnabled() ) logger.debug("Update Glam site asset group: " + group.getName() );
        if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
        }
        else{
            DaoAssetGroup daoAssetGroup=new DaoAssetGroup();
            daoAssetGroup.setSessionFactory(sessionFactory);
            daoAssetGroup.update(group, this.cashManagementEngine, errors);
            if (errors.isEmpty() ){
                result.setResult(group);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
            
        }
        return result;
    }
    
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/group/")
    @Produces({"application/json"})    
    public ServiceResult<AssetGroup, ServiceErrorList> deleteAssetGroup( AssetGroup group) {
        
        // Deletes the group given in the request body. It is checked with validateUpdate, and null
        // is passed where create and update pass the cash management engine.
        ServiceResult<AssetGroup,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidateAssetGroup validate=new ValidateAssetGroup();
        ValidationErrorList validateErrors=validate.validateUpdate(group);
        
        if (logger.isDebugEnabled() ) logger.debug("Update Glam site asset group: " + group.getName() );
        if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
        }
        else{
            DaoAssetGroup daoAssetGroup=new DaoAssetGroup();
            daoAssetGroup.setSessionFactory(sessionFactory);
            daoAssetGroup.delete(group,null, errors);
            if (errors.isEmpty() ){
                result.setResult(group);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
            
        }
        return result;
    }
    
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/group/{groupId}")
    @Produces({"application/json"})    
    public ServiceResult<AssetGroup, ServiceErrorList> deleteAssetGroup( @PathParam("groupId") String groupId) {
        
        // Deletes the group whose numeric id is given in the path.
        ServiceResult<AssetGroup,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        Integer intGroupId=null;
        // For example, "12" parses to 12 and goes to the DAO. "abc" or an empty segment throws
        // NumberFormatException, leaves intGroupId null and produces a required-field error on
        // groupId.
        try{
            intGroupId=Integer.parseInt(groupId);
           
        }catch(NumberFormatException ex){
            logger.warn("Could not parse: " + groupId );            
        }
        if (intGroupId==null){
            ValidationError err=new ValidationError();
            err.setFieldName("groupId");
            err.setIsRequired(true);
            errors.add(err);
            ResultUtils.not_acceptable(result);
        }else{
            DaoAssetGroup daoAssetGroup=new DaoAssetGroup();
            daoAssetGroup.setSessionFactory(sessionFactory);
            // Only the id is set on this group. The same object, holding whatever the DAO put on
            // it, is returned on success.
            AssetGroup group=new AssetGroup();
            group.setGroupId(intGroupId);
            daoAssetGroup.delete(group,null, errors);
            if (errors.isEmpty() ){
                result.setResult(group);
                ResultUtils.ok(result);
            }else{
                ResultUtils.not_acceptable(result);
            }
        }
        return result;
    }
    
    
    /**
    * Assign a feature to an schema asset.
    *
    */
    @RolesAllowed({"GLAM_ADMIN","GLAM_DAEMON"})
    @PUT
    @Path("/{assetId}/feature/{featureId}")  
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> assignFeatureToAsset( 
                                                @PathParam("assetId") String assetId,
                                                @PathParam("featureId") String featureId
                                                ) {
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoLogicFeature daoLogicFeature=new DaoLogicFeature(sessionFactory);
        // The current user id from SecurityUtils reaches the DAO before the assignment. The status
        // is set to ok without reading errors, so a failed assignment shows only in the error list
        // and the returned schema value.
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema=daoLogicFeature.assignToSchemaAsset(assetId,featureId,errors);
        result.setResult(schema);
        ResultUtils.ok(result);

        return result;
    }
    
    /**
    * Remove a feature from an schema asset.
    *
    */
    @RolesAllowed({"GLAM_ADMIN","GLAM_DAEMON"})
    @DELETE
    @Path("/{assetId}/feature/{featureId}")  
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> removeFeatureFromAsset( 
                                                @PathParam("assetId") String assetId,
                                                @PathParam("featureId") String featureId
                                                ) {
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoLogicFeature daoLogicFeature=new DaoLogicFeature(sessionFactory);
        // As with assignment, the user id is set first and the result is marked ok whatever the
        // DAO added to errors.
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema=daoLogicFeature.removeFromSchemaAsset(assetId,featureId,errors);
        result.setResult(schema);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * GET /asset/linked
     *
     * Get list of linked assets
     *
     * @param limit
     *            the maximum number of records returned
     * @param offset
     *            the offset of the first record returned
     * @param orderOn
     *            name of the column to order on
     * @param iotEnabled
     *            whether to include the first linked device of each asset
     * @param assetId
     *            the asset whose linked assets are returned
     */
    @GET
    @Path("/linked")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<PaginationList<com.elranix.glam.asset.tracking.Asset>, ServiceErrorList> allLinkedAssets(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("false") @QueryParam("isDeleted") String isDeleted,
            @DefaultValue("") @QueryParam("name") String name,
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("") @QueryParam("state") String state,
            @DefaultValue("") @QueryParam("type") String type,
            @DefaultValue("") @QueryParam("id") String id,

            @DefaultValue("false") @QueryParam("iotEnabled") boolean iotEnabled,

            @DefaultValue("") @QueryParam("assetId") String assetId
    ) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting linked assets");
        }

        // Asset here is the imported tracking Asset, the same type the signature spells out in
        // full.
        ServiceResult<PaginationList<Asset>, ServiceErrorList> result = new ServiceResult<PaginationList<Asset>, ServiceErrorList>();
        PaginationList<Asset> assetList = new PaginationList<Asset>();
        assetList.setQueryOffset(offset);
        assetList.setQueryRowCount(limit);

        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        result.setResult(assetList);

        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);

        // The filter selects assets linked to assetId. Paging, ordering and the iotEnabled flag
        // are applied by the DAO call below.
        Criterion filter = dao.buildLinkedFilter(assetId);
        CenterResult<GlamAsset> allAssetResult = dao.allLinked(limit, offset, orderOn, orderBy, filter, iotEnabled);

        // The total comes from the DAO count, while the loop below fills at most one page of
        // converted assets.
        assetList.setTotRowCount(allAssetResult.getCount());

        ConverterAsset converter = new ConverterAsset();
        ConverterDevice convertDevice = new ConverterDevice();

        for (GlamAsset glamAsset : allAssetResult.getList()) {
            Asset asset = converter.toAPIInstance(glamAsset, null);
            
            // A device is attached only when iotEnabled is true and the asset has at least one
            // device. Iterables.get with index 0 takes the first device in the collection's
            // iteration order, so an asset with three devices still shows one.
            if (iotEnabled && glamAsset.getDevices() != null && !glamAsset.getDevices().isEmpty()) {
                Device device = convertDevice.toAPIInstance(Iterables.get(glamAsset.getDevices(), 0));
                asset.setDevice(device);
            }
            
            assetList.getList().add(asset);
        }

        ResultUtils.ok(result);
        return result;
    }

    @ApiOperation(value = "Link asset to asset")
    @PUT
    @Path("/link/{assetAId}/asset/{assetBId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Boolean, ServiceErrorList> linkAssets(@PathParam("assetAId") Integer assetAId, @PathParam("assetBId") Integer assetBId) {
        // Links two assets whose ids JAX-RS converts from the path into Integers. The DAO signals
        // failure by exception, and result true is set only when no exception was thrown.
        ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);
        // The acting user is recorded as the one who last changed the link.
        String lastChangedBy = SecurityUtils.getUserId();
        try {
            dao.linkAssets(assetAId, assetBId, lastChangedBy);
            result.setResult(true);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            logger.error("Invalid request for " + ex);
            errors.add(ex.getError());
            ResultUtils.invalid_request(result);
        }
        return result;
    }

    @ApiOperation(value = "Remove asset link(s)")
    @PUT
    @Path("/unlink/{assetId}")
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Boolean, ServiceErrorList> unlinkAsset(@PathParam("assetId") Integer assetId) {
        // Removes the links of one asset, with the same exception-to-status mapping as linkAssets.
        ServiceResult<Boolean, ServiceErrorList> result = new ServiceResult<Boolean, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        GlamAssetDao dao = new GlamAssetDao();
        dao.setSessionFactory(sessionFactory);
        String lastChangedBy = SecurityUtils.getUserId();
        try {
            dao.unlinkAsset(assetId, lastChangedBy);
            result.setResult(true);
            ResultUtils.ok(result);
        } catch (EntityNotFoundException ex) {
            logger.error("Entity not found for " + ex);
            errors.add(ex.getError());
            ResultUtils.not_found(result);
        } catch (InvalidOperationErrorException ex) {
            logger.error("Invalid request for " + ex);
            errors.add(ex.getError());
            ResultUtils.invalid_request(result);
        }
        return result;
    }

    @Path("/approve_asset")
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> approveAsset(Asset asset) {
        if (logger.isDebugEnabled()) {
            logger.debug("approving asset");
        }

        // Approves an asset in one session: it checks the name, loads the entity, copies the body
        // onto it, sets the approval fields, commits, then writes the event log and action log
        // entries.
        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        // A null body skips all work and falls through to internal_error at the end.
        if (asset != null) {
            String userId = SecurityUtils.getUserId();
            Session s = null;

            try {
                s = sessionFactory.openSession();

                //check for duplicate name
                Number count = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.ne("id", asset.getId())).add(Restrictions.eq("name", asset.getName())).add(Restrictions.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
                // The query counts non-deleted assets that share the requested name but have a
                // different id. For example, approving id 7 as "Gate" while id 3 "Gate" is not
                // deleted gives 1, and the request is rejected before anything changes.
                if (count != null && count.intValue() > 0) {
                    logger.debug("Cannot change name to " + asset.getName() + " - this name is already used");
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    return result;
                }

                // get asset in question
                GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class).add(Restrictions.eq("id", asset.getId())).uniqueResult();

                // An unknown id gets the teapot status from ResultUtils, and no error is added to
                // the list.
                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + asset.getId());
                    ResultUtils.teapot(result);
                    return result;
                }
                // An asset already in APPROVED state is returned with updated status and nothing
                // is written. Repeated approvals do not change the approver or approval time and
                // log nothing again.
                if (GeneralUtils.equals(glamAsset.getState(), "APPROVED")) {
                    logger.info("Asset already approved. No need to do anything.");
                    result.setResult(asset);
                    ResultUtils.updated(result);
                    return result;
                }

                ConverterAsset converter = new ConverterAsset();
                // Fields from the body are copied onto the loaded entity first. Any state the
                // converter copies is then overwritten with APPROVED by the lines below.
                converter.updateDBOIntance(asset, glamAsset);

                glamAsset.setLastChangedById(userId);

                glamAsset.setState("APPROVED");
                glamAsset.setApprovedById(userId);
                glamAsset.setApprovedOn(new Date());

                // The API object gets the same state so the response matches the stored row.
                asset.setState(Asset.eAssetState.APPROVED);

                GlamAssetDao dao = new GlamAssetDao();
                dao.setSessionFactory(sessionFactory);
                // Only the entity update runs inside this transaction; the event log and action
                // log calls below run after the commit.
                s.beginTransaction();
                dao.update(glamAsset, s);
                s.getTransaction().commit();

                EventLogStaticLockDao daoELStaticLock = new EventLogStaticLockDao();
                daoELStaticLock.setSessionFactory(sessionFactory);

                // Get key used for creation of asset
                GlamAccessObjectKey glamKey = new GlamAccessObjectKey();
                // The key object is built from the ids stored on the asset rather than loaded. It
                // names the key that created the asset for the registration event.
                glamKey.setAccessObjectId(glamAsset.getCreatedByKeyId());
                glamKey.setAccessObjSerialNo(glamAsset.getCreatedByKeySerial());

                // The registration event is attributed to the asset's creator, while the action
                // log entry below records the approving user.
                daoELStaticLock.logAssetEventMessage(glamAsset, glamAsset.getCreatedById(), glamKey, EventLogStaticLockDao.EVT_ASSET_REGISTERED, messageService);

                ActionLogDao daoActionLog = new ActionLogDao();
                daoActionLog.setSessionFactory(sessionFactory);
                daoActionLog.assetApproved(glamAsset, userId);

                result.setResult(asset);
                ResultUtils.updated(result);
                return result;
            } catch (HibernateException ex) {
                // On HibernateException an active transaction is rolled back, and control falls
                // through to the internal_error status at the end.
                logger.error("Could not approve asset " + asset.getId());
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
            } finally {
                // The session is closed on every exit, including the early returns above.
                if (s != null) {
                    s.close();
                }
            }
        }
        ResultUtils.internal_error(result);
        return result;
    }

    @Path("/update_asset")
    @RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC" })
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> updateAsset(Asset asset) {
        if (logger.isDebugEnabled()) {
            logger.debug("updating asset");
        }

        // Updates an asset with the same duplicate-name check and lookup as approveAsset, but
        // leaves the state alone and writes no log entries. A null body returns the result with
        // only the empty error list set.
        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (asset != null) {
            Session s = null;

            try {
                s = sessionFactory.openSession();

                //check for duplicate name
                Number count = (Number) s.createCriteria(GlamAsset.class).add(Restrictions.ne("id", asset.getId())).add(Restrictions.eq("name", asset.getName())).add(Restrictions.eq("isDeleted", false)).setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
                if (count != null && count.intValue() > 0) {
                    logger.debug("Cannot change name to " + asset.getName() + " - this name is already used");
                    errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
                    result.setResult(null);
                    ResultUtils.not_acceptable(result);
                    return result;
                }

                // get asset
                GlamAsset glamAsset = (GlamAsset) s.createCriteria(GlamAsset.class).add(Restrictions.eq("id", asset.getId())).uniqueResult();

                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + asset.getId());
                    ResultUtils.teapot(result);
                    return result;
                }

                String userId = SecurityUtils.getUserId();
                ConverterAsset converter = new ConverterAsset();
                // Fields from the body are copied onto the loaded entity, and the current user is
                // recorded as the last editor before the update.
                converter.updateDBOIntance(asset, glamAsset);
                glamAsset.setLastChangedById(userId);

                GlamAssetDao dao = new GlamAssetDao();
                dao.setSessionFactory(sessionFactory);

                // The update runs in a transaction on the same session that loaded the entity.
                s.beginTransaction();
                dao.update(glamAsset, s);
                s.getTransaction().commit();
                result.setResult(asset);
                ResultUtils.updated(result);
                return result;
            } catch (HibernateException ex) {
                // An active transaction is rolled back first, then the error is logged and
                // internal_error is set before the finally block closes the session.
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                logger.error("Could not update asset " + asset.getId());
                logger.error(ex);
                ResultUtils.internal_error(result);
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
        return result;
    }

    @Path("/delete_asset/{id}")
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> deleteAsset(@PathParam("id") Integer id) {
        if (logger.isDebugEnabled()) {
            logger.debug("deleting asset");
        }

        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        // A null id returns the result with only the empty error list attached.
        if (id != null) {
            GlamAssetDao dao = new GlamAssetDao();
            dao.setSessionFactory(sessionFactory);
            Session s = null;
            try {
                s = sessionFactory.openSession();
                // The transaction starts before the DAO delete, which receives this session, so
                // the deletion and the device reset below share one commit.
                s.beginTransaction();

                // delete asset
                GlamAsset glamAsset = dao.delete(s, id);

                // When no asset is found, the handler returns teapot before the commit, and the
                // finally block closes the session.
                if (glamAsset == null) {
                    logger.warn("Could not find asset with id: " + id);
                    ResultUtils.teapot(result);
                    return result;
                }

                // reset asset device
                Query queryResetAssetDevice = s.createQuery("UPDATE Device SET assetId = null WHERE assetId = :assetId");
                // Every Device whose assetId equals the deleted asset's id has that field set to
                // null.
                queryResetAssetDevice.setParameter("assetId", glamAsset.getId());
                queryResetAssetDevice.executeUpdate();

                s.getTransaction().commit();

                ConverterAsset conv = new ConverterAsset();
                // The deleted entity is converted back to API form and returned as the response
                // body.
                Asset asset = conv.toAPIInstance(glamAsset);
                result.setResult(asset);
                ResultUtils.ok(result);
                return result;
            } catch (HibernateException ex) {
                if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                logger.error("Could not delete asset with id: " + id);
                logger.error(ex);
                ResultUtils.internal_error(result);
                return result;
            } finally {
                if (s != null) {
                    s.close();
                }
            }
        }
        return result;
    }

    @GET
    @Path("/auto/name")
    @Produces({ MediaType.APPLICATION_JSON })
    public Result<List<String>> autoCompleteName(@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("true") @QueryParam("descend") boolean descend, @DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted) {
        // Returns up to limit names of non-deleted assets that match filter in the mode chosen by
        // match.
        Result<List<String>> result = new Result<List<String>>();

        List<GlamAsset> filteredAssets = filterAsset("name", filter, match, limit, offset);
        List<String> assetAutoFilter = new ArrayList<String>();
        result.setResult(assetAutoFilter);

        // filterAsset returns an empty list on a query failure, so this loop simply adds nothing
        // and the response is still ok.
        if (filteredAssets != null) {
            for (GlamAsset glamAsset : filteredAssets) {
                assetAutoFilter.add(glamAsset.getName());
            }
        }
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Builds a LIKE pattern on the given property. For filter "Ga", match "bw" gives "Ga%", "ew"
     * gives "%Ga", and any other value or none gives "%Ga%". An empty filter with the default mode
     * gives "%%", which matches every non-null name.
     */
    private List<GlamAsset> filterAsset(String property, String filter, String match, int limit, int offset) {
        List<GlamAsset> assetList = new ArrayList<GlamAsset>();

        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like(property, filter + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like(property, "%" + filter);
            } else {
                crit = Expression.like(property, "%" + filter + "%");
            }
        } else {
            crit = (Expression.like(property, "%" + filter + "%"));
        }

        Session s = null;

        // Rows are ordered ascending on the same property that is being matched.
        Order order = Order.asc(property);

        try {
            s = sessionFactory.openSession();

            Criteria critMain = s.createCriteria(GlamAsset.class).add(Restrictions.eq("isDeleted", false));
            critMain.add(crit);
            // setMaxResults caps the rows at limit, and only assets not flagged deleted are
            // searched.
            assetList = critMain.setMaxResults(limit).addOrder(order).list();
        } catch (HibernateException ex) {
            // On failure the initial empty list is returned after logging, and the finally block
            // still closes the session.
            logger.error("Could not autocomplete. " + ex);
            return assetList;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return assetList;
    }

    /**
     * Creates a randomly named asset in DISCOVERED state and logs its discovery.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/fake")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public ServiceResult<Asset, ServiceErrorList> fake(Asset asset) {

        // Creates a test asset in DISCOVERED state with a random name and type, then logs its
        // discovery to the action log and the event log.
        ServiceResult<Asset, ServiceErrorList> result = new ServiceResult<Asset, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        Session s = null;

        try {
            String userId = SecurityUtils.getUserId();
            s = sessionFactory.openSession();
            // The access key is looked up by a fixed accessObjectId. The new asset records that
            // same id as its creating key, with serial 1.
            GlamAccessObjectKey glamKey = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Restrictions.eq("accessObjectId", "013f41ac-d729-69e8-b366-a273b5701a3f")).uniqueResult();
            GlamAsset glamAsset = new GlamAsset();
            // The name gets a Math.random suffix, so repeated calls produce different names.
            glamAsset.setName("The asset " + Math.random());
            glamAsset.setDescription("Some random asset");
            glamAsset.setState("DISCOVERED");
            glamAsset.setCreatedById(userId);
            glamAsset.setCreatedOn(Calendar.getInstance().getTime());
            glamAsset.setCreatedByKeyId("013f41ac-d729-69e8-b366-a273b5701a3f");
            glamAsset.setCreatedByKeySerial(1);
            // Math.random()*3 truncated to int gives 0, 1 or 2. For example, 0.71 becomes 2.13 and
            // then 2, which selects "Cabinet".
            int randomType = (int) (Math.random() * 3);
            String[] validTypes = {
                    "Lock",
                    "Fibre",
                    "Cabinet"
            };
            // The asset type row is looked up by the chosen name, and its id becomes the asset's
            // type.
            GlamAssetType glamAssetType = (GlamAssetType) s.createCriteria(GlamAssetType.class).add(Restrictions.eq("name", validTypes[randomType])).uniqueResult();
            glamAsset.setTypeId(glamAssetType.getId());
            // The asset is saved in this session before both log calls, which receive the saved
            // entity and the loaded key.
            s.save(glamAsset);

            ActionLogDao daoActionLog = new ActionLogDao();
            daoActionLog.setSessionFactory(sessionFactory);
            daoActionLog.assetDiscovered(glamKey, glamAsset, userId);

            EventLogStaticLockDao daoELStaticLock = new EventLogStaticLockDao();
            daoELStaticLock.setSessionFactory(sessionFactory);
            daoELStaticLock.logAssetEventMessage(glamAsset, userId, glamKey, EventLogStaticLockDao.EVT_ASSET_DISCOVERED, messageService);

        } catch (HibernateException ex) {
            // A HibernateException is only logged. The handler still returns ok, with no result
            // set.
            logger.error(ex);
        } finally {
            if (s != null) {
                s.close();
            }
        }

        ResultUtils.ok(result);
        return result;
    }
}
