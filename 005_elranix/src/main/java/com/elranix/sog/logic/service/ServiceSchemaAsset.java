package com.elranix.sog.logic.service;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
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
import com.sun.jersey.api.core.InjectParam;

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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * This class will perform GLAM site asset CRUD rest operations.
*/
@Component
@Path("/asset")
public class ServiceSchemaAsset {
    
    /**
     * The logger is registered under ServiceSiteSchema, not this class. Log output from this
     * service therefore appears under that category.
     */
    private static final Logger logger = LogManager.getLogger(ServiceSiteSchema.class );
    @InjectParam
    SessionFactory sessionFactory;
    /**
     * The engine may be absent. Every use below is either null-checked or passed through to the
     * DAO as is.
     */
    @InjectParam("cashManagementEngine")
    ICashMangementEngine cashManagementEngine;
       
    
    /**
     * Lists schema assets, one page at a time. Empty-string defaults mean "no filter" for each
     * optional criterion.
     */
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
        
        Result<PaginationList<SchemaAsset>> result=new Result();
        
        PaginationList<SchemaAsset> sites=new PaginationList();
        result.setResult(sites); 
        // The requested offset and limit are echoed back with the page. The caller can then pair
        // them with the total row count to page further, for example offset 25, limit 25 and a
        // total of 60 means rows 26 to 50.
        sites.setQueryOffset(offset);
        sites.setQueryRowCount(limit);
        DaoSchemaAsset daoAsset=new DaoSchemaAsset(sessionFactory);
        Criterion filter= daoAsset.buildFilter(deleted, schemaId, name,description,assetId,notAssetId,noRulesDefined,notAssetType);
        // This second filter uses only pointId and schemaId. It narrows which site-asset rows are
        // joined, separately from the main asset filter.
        Criterion filterSiteApAsset= daoAsset.buildSiteApFilter(pointId, schemaId);
        // Lock information is fetched only when both pointId and schemaId are given, meaning the
        // request is for a particular site's assets.
        boolean retrieveLock=(!GeneralUtils.isNullOrEmpty(pointId) && !GeneralUtils.isNullOrEmpty(schemaId));//only retrieve when asked for site asset.
        boolean boolRetrieveFeatures=GeneralUtils.getBoolean(retrieveFeatures);
        CenterResult<SchemaAsset> serviceResult=daoAsset.getAll(limit,offset,orderOn,filter,filterSiteApAsset,retrieveLock,boolRetrieveFeatures);
        // The engine gets the loaded list before it is attached to the response, so any change it
        // makes to those objects is what the caller receives.
        if (cashManagementEngine!=null){
            cashManagementEngine.handleSchemaAssets(serviceResult.getList());  //give them to cashManagementEngine!
        }
        
        sites.setList(serviceResult.getList());
        // The total comes from the DAO count for the filter, not from the size of this page.
        sites.setTotRowCount(serviceResult.getCount());

        ResultUtils.ok(result);
        return result;
        
    }
    
    /**
     * Validation runs first. The DAO is reached only when there are no validation errors, and the
     * DAO may still add errors of its own.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> create( SchemaAssetCreate asset) {
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidatorAsset validate=new ValidatorAsset();
        ValidationErrorList validateErrors=validate.validate(asset);
        
        // The name is read before validation, so a null request body fails here with an exception
        // rather than as a validation error.
        if (logger.isDebugEnabled() ) logger.debug("Create Glam site asset: " + asset.getName() );
         if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
         }
         else{
            DaoSchemaAsset daoSchema=new DaoSchemaAsset(sessionFactory);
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
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        ValidatorAsset validate=new ValidatorAsset();
        // Update uses validateUpdate rather than validate, so the rules differ from create.
        ValidationErrorList validateErrors=validate.validateUpdate(asset);
        
        if (logger.isDebugEnabled() ) logger.debug("Update asset: " + asset.getName() );
         if (!validateErrors.getValidationErrorList().isEmpty() ) {
             errors.addAll(validateErrors.getValidationErrorList());
             ResultUtils.not_acceptable(result);
         }
         else{
            DaoSchemaAsset daoSchema=new DaoSchemaAsset(sessionFactory);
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
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoSchemaAsset daoGlamSite=new DaoSchemaAsset(sessionFactory);
        // The result is attached even when errors were reported, so a failed delete may still
        // return an object.
        SchemaAsset schema=daoGlamSite.delete(assetId,errors);
        result.setResult(schema);
        
        if (errors.isEmpty()){
            ResultUtils.ok(result);
        }else{
            ResultUtils.not_acceptable(result);
        }
        

        return result;
    }
    
    /**
     * Restore shares the DELETE path but uses PUT. Errors from the DAO are gathered but not
     * checked, so the status is always ok.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/{assetId}") 
    @Produces({"application/json"})
    public ServiceResult<SchemaAsset,ServiceErrorList> restore( @PathParam("assetId") String assetId) {
        
        ServiceResult<SchemaAsset,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        DaoSchemaAsset daoGlamSite=new DaoSchemaAsset(sessionFactory);
        SchemaAsset schema=daoGlamSite.restore(assetId,errors);
        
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
            // Unlike DaoSchemaAsset, this DAO takes its session factory through a setter. The
            // factory must be set before create is called.
            DaoAssetGroup daoAssetGroup=new DaoAssetGroup();
            daoAssetGroup.setSessionFactory(sessionFactory);
            daoAssetGroup.create(group, this.cashManagementEngine, errors);
            if (errors.isEmpty() ){
                // The response echoes the request object, not a reloaded entity. Whatever the DAO
                // sets on it in place is what the caller sees.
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
    
    /**
     * Delete by request body. It checks the group with the update rules and passes null where the
     * engine would go, so no engine handling takes place on this path.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/group/")
    @Produces({"application/json"})    
    public ServiceResult<AssetGroup, ServiceErrorList> deleteAssetGroup( AssetGroup group) {
        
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
        
        ServiceResult<AssetGroup,ServiceErrorList> result=new ServiceResult();
        ServiceErrorList errors=new ServiceErrorList();
        result.setServiceResult(errors);
        
        Integer intGroupId=null;
        // A groupId that is not numeric, such as "abc", leaves intGroupId null. That is then
        // reported as a missing required groupId field rather than as a parse failure.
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
            // Only the id is set on this group. The DAO receives a placeholder group identified by
            // id alone.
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
        // The calling user's id is passed to the DAO before the assignment, so the change can be
        // linked to that user.
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema=daoLogicFeature.assignToSchemaAsset(assetId,featureId,errors);
        result.setResult(schema);
        // The status is ok even if errors were added. Callers must inspect the error list to
        // detect a failure.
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
        daoLogicFeature.setUserId(SecurityUtils.getUserId());
        SchemaAsset schema=daoLogicFeature.removeFromSchemaAsset(assetId,featureId,errors);
        result.setResult(schema);
        // As with assignment, the status is ok whatever the DAO reports in errors.
        ResultUtils.ok(result);
        return result;
    }
}
