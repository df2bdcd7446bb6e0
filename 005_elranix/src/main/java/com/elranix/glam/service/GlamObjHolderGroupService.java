/*
 * Handles REST requests under /group for keyholder groups: paged listing, create, update and
 * delete of groups, granting or removing a group supervisor, and moving keyholders into or out of
 * a group. Every handler goes through the injected ObjectHolderGroupDao. Handlers that need
 * keyholder, role, user-application or history tables build those DAOs per call and hand them the
 * same session factory. Single-item handlers answer with a result code set through ResultUtils.
 * Batch handlers process each list item on its own and collect successes and per-item errors in
 * parallel lists, so one bad item never stops the rest.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.GroupOperation;
import com.elranix.glam.api.KeyholderGroup;
import com.elranix.glam.converter.ConverterOHGroup;
import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ObjectHolderGroupDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisorPK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateObjHolderGroup;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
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

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/group")
public class GlamObjHolderGroupService  {

    private static final Logger logger = Logger.getLogger(GlamObjHolderGroupService.class);

    /**
     * Injected by Jersey. Besides its own queries, its session factory is lent to each
     * KeyholderDao, ApplicationRoleDao, UserApplicationDao and DaoHistoryObjholder built below, so
     * this field must be set before any handler runs.
     */
    @InjectParam 
    ObjectHolderGroupDao daoObjHolderGroup;

    
    /**
     * Get the keyholder groups available..
     * 
     * @param groupName
     * @return 
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<KeyholderGroup>> all(@DefaultValue("1000") @QueryParam("limit") int limit,
                                    @DefaultValue("0") @QueryParam("offset") int offset,
                                    @DefaultValue("name") @QueryParam("orderon") String orderOn,
                                    @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
                                    @DefaultValue("") @QueryParam("name") String groupName) {
        
        // The result is filled step by step: paging echo, total count, then the converted page.
        // Unlike the other handlers it sets the OK code and the SFC_OK service code directly,
        // without ResultUtils.
        Result<PaginationList<KeyholderGroup>> result = new Result<PaginationList<KeyholderGroup>>();
        
        PaginationList<KeyholderGroup> groupResult = new PaginationList<KeyholderGroup>();
        
        // The requested offset and limit are echoed back so the client can page. With no query
        // parameters this gives offset 0 and row count 1000.
        groupResult.setQueryOffset(offset);
        groupResult.setQueryRowCount(limit);
        
        // One filter serves both the count and the page query, so the total matches the same name
        // filter as the rows. For example, 2500 matching groups with the default limit report a
        // total of 2500 but return only the first 1000.
        Criterion filter = daoObjHolderGroup.buildFilter(groupName);
        int cnt = daoObjHolderGroup.getCount(filter);
        groupResult.setTotRowCount(cnt);

        List<GlamKeyholderGroup> groups = daoObjHolderGroup.listGroups(limit, offset, orderOn, orderBy, filter);
        ConverterOHGroup conv = new ConverterOHGroup();
        
        // A null list from the DAO leaves an empty page with the count already set, not an error.
        if (groups != null) {
            for (GlamKeyholderGroup group : groups) {
                if (logger.isDebugEnabled()) logger.debug("Domain details: " + group.getGroupId());
                KeyholderGroup g = conv.toAPIInstance(group);
                groupResult.getList().add(g);
            }
        }
        
        result.setResult(groupResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        return result;
    }    
    
    
    /**
     * Creates a group from the JSON body. A null body gives bad_request, validation errors give
     * not_acceptable with the error list attached, and success gives created with the new id
     * written back into the returned body.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<KeyholderGroup, ServiceErrorList> addGroup(KeyholderGroup group) throws IOException {

        ServiceResult<KeyholderGroup, ServiceErrorList> result = new ServiceResult<KeyholderGroup, ServiceErrorList>();

        if (group != null) {
            // The user id is read before validation so the history row written by addWithHistory
            // records who made the change.
            String userId = SecurityUtils.getUserId();
            // The response carries the caller's own object, so setting the id on it later makes
            // the generated id visible to the client.
            result.setResult(group);
            // get a list of validation errors..
            ValidationErrorList validationErrors = new ValidateObjHolderGroup().validate(group);
    
            ServiceErrorList serviceErrorList = new ServiceErrorList();

            // Validation errors are copied into a ServiceErrorList because that is the error type
            // this endpoint's ServiceResult carries.
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            boolean add = true;

            // add is fixed to true, so only an empty error list decides whether the insert runs.
            if (serviceErrorList.getServiceErrorList().isEmpty() && add) {
                ConverterOHGroup conv = new ConverterOHGroup();
                GlamKeyholderGroup glamGroup = conv.toDBOInstance(group);

                try {
                    // addWithHistory returns the generated key, which is written into the response
                    // body on the next line.
                    int id = daoObjHolderGroup.addWithHistory(glamGroup, userId);
                
                    group.setGroupId(id);
                    ResultUtils.created(result);

                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                    
                    // Set after internal_error so the general error service code is the one the
                    // client sees.
                    result.setServiceResultCode("SFC_ERR_GENERAL");
                }
            }
            else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }
    
    /**
     * Update an existing keyholder group
     * 
     * @param group
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<KeyholderGroup, ServiceErrorList> updateGroup(KeyholderGroup group) throws IOException {

        // Updates an existing group identified by the groupId in the body, after the same
        // validation used for creation.
        ServiceResult<KeyholderGroup, ServiceErrorList> result = new ServiceResult<KeyholderGroup, ServiceErrorList>();
        
        if (group != null) {
            result.setResult(group);
            // get a list of validation errors..
            ValidationErrorList validationErrors = new ValidateObjHolderGroup().validate(group);
    
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            boolean add = true;

            if (serviceErrorList.getServiceErrorList().isEmpty() && add) {

                // The stored group must be loaded first so the converter can copy the request
                // fields onto a managed entity instead of building a new one.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());
                
                // An unknown id clears the result and returns straight away with the teapot code,
                // so no update or history is written.
                if (glamGroup == null) {
                    result.setResult(null);
                    ResultUtils.teapot(result);
                    return result;
                }
                
                ConverterOHGroup conv = new ConverterOHGroup();
                // Request values are copied onto the loaded entity in place, and that same entity
                // is passed to updateWithHistory.
                conv.updateDBOIntance(group, glamGroup);
                
                try {
                    daoObjHolderGroup.updateWithHistory(glamGroup, SecurityUtils.getUserId());
                    ResultUtils.updated(result);                
                    
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
            else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }    
    

    /**
     * For each item, makes keyholder usrId a supervisor of groupId. It gives the user the
     * GLAM_SUPERVISOR application role if they lack it, stores a supervisor record for the pair
     * and writes an ASSIGN_SUPERVISOR history row. An unknown group or user skips the item with a
     * not-found error.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/assign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>> assignContact(List<KeyholderGroup> groups) throws IOException {

        ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>> result = new ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>>();        
        List<KeyholderGroup> success = new ArrayList<KeyholderGroup>();            
        MultiServiceErrorList<KeyholderGroup> errors = new MultiServiceErrorList<KeyholderGroup>();            
        
        // Both lists are attached before the loop, so the response always carries them, empty on
        // bad_request.
        result.setResult(success);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();
        
        if (groups != null) {

            for (KeyholderGroup group : groups) {
                
                // find the group..
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());                
                if (glamGroup == null) { 
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("group"));
                    errors.getMultiErrors().add(error);
                    continue;
                }                
                
                // find the keyholder...
                KeyholderDao daoKeyholder = new KeyholderDao();
                // The keyholder DAO is created for each item but reuses the group DAO's session
                // factory, so both run against the same database.
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(group.getUsrId());                
                if (glamHolder == null) { 
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("user"));
                    errors.getMultiErrors().add(error);
                    continue;
                }
                
                // find the supervisor group..
                GlamKeyholderGroupSupervisorPK pk = new GlamKeyholderGroupSupervisorPK(group.getUsrId(), group.getGroupId());
                GlamKeyholderGroupSupervisor supervisorGroup = daoObjHolderGroup.find(pk);   
                
                // always use a fresh supervisor record for this key
                supervisorGroup = new GlamKeyholderGroupSupervisor(pk);
                
                try {
                    // find the current supervsor role and assign it to the user - if they don't have it already..
                    ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                    daoAppRole.setSessionFactory(daoKeyholder.getSessionFactory());
                    
                    // The role id found here is the third part of the user-application key below.
                    String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_SUPERVISOR");
                    
                    UserApplicationDao daoUserApp = new UserApplicationDao();
                    daoUserApp.setSessionFactory(daoKeyholder.getSessionFactory());
                    
                    // The first key part is a fixed literal; deAssignContact uses the same
                    // literal, and the two must stay identical or de-assignment will not find the
                    // role row that was added here.
                    KrfUserApplicationPK appRolePk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793",
                                                                          glamHolder.getUsrId(), 
                                                                          appRoleId);
                    
                    // check if it is already there..
                    KrfUserApplication existingAppRole = daoUserApp.findByPk(appRolePk);
                    
                    // The role row is added only when missing, so assigning a user to a second
                    // group leaves their existing role row alone.
                    if (existingAppRole == null) {
                        if (logger.isInfoEnabled()) logger.info("Keyholder was not assigned 'GLAM_SUPERVISOR'...updating this.");
                        KrfUserApplication userApp = new KrfUserApplication(appRolePk);
                        daoUserApp.addWithHistory(userApp, userId);
                    }
                    
                    // The record saved holds only its key, so addOrUpdate inserts a new pair or
                    // rewrites an existing one with no other fields set.
                    daoObjHolderGroup.addOrUpdate(supervisorGroup, userId);

                    // add this change to the keyholder change table
                    DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                    daoHisObj.setSessionFactory(daoKeyholder.getSessionFactory());
                    
                    // The history row starts as a copy of the keyholder's current data, then is
                    // marked as a supervisor with the ASSIGN_SUPERVISOR action.
                    GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamHolder, SecurityUtils.getUserId());
                    hisOh.setIsSupervisor(true);
                    hisOh.setHisAction("ASSIGN_SUPERVISOR");
                    
                    daoHisObj.add(hisOh);
                    
                    // The success entry is built from the stored group, not from the request item,
                    // so it shows the group as the database holds it.
                    success.add(new ConverterOHGroup().toAPIInstance(glamGroup));
                    
                } catch (HibernateException ex) {
                    // A failure here records an error for this item only. Steps already run in
                    // this iteration, such as adding the role row, are not undone by this handler.
                    logger.error("Could not add the keyholder. " + ex);
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new InternalServerError(ex.getMessage(), "SFC_ERR_GENERAL"));
                    errors.getMultiErrors().add(error);                    
                }
            }
            
            // Any single success gives ok even if other items failed. An empty input list, or one
            // where every item failed, gives not_acceptable.
            if (!success.isEmpty()) {
                ResultUtils.ok(result);
            }
            else {
                ResultUtils.not_acceptable(result);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }        

    
    
    /**
     * Reverses assignContact for each item. It deletes the (usrId, groupId) supervisor record and
     * writes a DEASSIGN_SUPERVISOR history row, and removes the GLAM_SUPERVISOR role only when
     * this is the user's last supervised group.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/deassign")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>> deAssignContact(List<KeyholderGroup> groups) throws IOException {

        ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>> result = new ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>>();        
        List<KeyholderGroup> success = new ArrayList<KeyholderGroup>();        
        MultiServiceErrorList<KeyholderGroup> errors = new MultiServiceErrorList<KeyholderGroup>();           
        
        result.setResult(success);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();
        
        if (groups != null) {

            for (KeyholderGroup group : groups) {
                
                // find the group..
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());                
                if (glamGroup == null) { 
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("group"));
                    errors.getMultiErrors().add(error);
                    continue;
                }                
                
                // find the keyholder...
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(group.getUsrId());                
                if (glamHolder == null) { 
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("user"));
                    errors.getMultiErrors().add(error);
                    continue;
                }
                
                if (logger.isDebugEnabled()) logger.debug("Looking for user: " + group.getUsrId() + " group " +  group.getGroupId());
                
                // find the supervisor group..
                GlamKeyholderGroupSupervisorPK pk = new GlamKeyholderGroupSupervisorPK(group.getUsrId(), group.getGroupId());
                GlamKeyholderGroupSupervisor supervisorGroup = daoObjHolderGroup.find(pk);                   
                
                // With no supervisor record there is nothing to remove, so the request item itself
                // is counted as a success and no history is written.
                if (supervisorGroup == null) {
                    if (logger.isInfoEnabled()) logger.info("User was never a supervisor. Smile and wave.");
                    success.add(group);
                    continue;
                }                
                
                try {
                    
                    // first check if they still supervise this group or any other..
                    int supRoleCount = daoObjHolderGroup.getSupervisorCount(glamHolder.getUsrId());
                    
                    // A count of 1 means this is the user's only supervisor record, so the role
                    // goes too. With a count of 2 the role is kept and only this record is
                    // deleted; removing the remaining group later sees 1 and drops the role.
                    if (supRoleCount <= 1) {
                        if (logger.isDebugEnabled()) logger.debug("Last supervisor role being removed...");
                        
                        // find the supervisor role and remove it from the user - if they still have it..
                        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                        daoAppRole.setSessionFactory(daoKeyholder.getSessionFactory());

                        String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_SUPERVISOR");

                        UserApplicationDao daoUserApp = new UserApplicationDao();
                        daoUserApp.setSessionFactory(daoKeyholder.getSessionFactory());

                        KrfUserApplicationPK appRolePk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793",
                                                                              glamHolder.getUsrId(), 
                                                                              appRoleId);

                        // check if it is still there..
                        KrfUserApplication existingAppRole = daoUserApp.findByPk(appRolePk);

                        // The role row may already be gone, so it is deleted only when found.
                        if (existingAppRole != null) {
                            daoUserApp.deleteWithHistory(existingAppRole, userId);
                        }
                    }
                    
                    // delete the supervisor record...
                    daoObjHolderGroup.deleteWithHistory(supervisorGroup, userId);

                    DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                    daoHisObj.setSessionFactory(daoKeyholder.getSessionFactory());
                    
                    // Unlike assignContact, the supervisor flag is not set on this history row;
                    // only the action differs.
                    GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamHolder, SecurityUtils.getUserId());
                    hisOh.setHisAction("DEASSIGN_SUPERVISOR");
                    
                    daoHisObj.add(hisOh);
                    
                    success.add(new ConverterOHGroup().toAPIInstance(glamGroup));

                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new InternalServerError(ex.getMessage(), "SFC_ERR_GENERAL"));
                    errors.getMultiErrors().add(error);                    
                }
            }
            
            // Uses the same rule as assignContact: one success gives ok, none gives
            // not_acceptable.
            if (!success.isEmpty()) {
                ResultUtils.ok(result);
            }
            else {
                ResultUtils.not_acceptable(result);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }        
    
    /**
     * Assign a keyholder to a specific group.
     * 
     * @param groups
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/add")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> addObjHolderToGroup(List<GroupOperation> groups) throws IOException {

        // For each operation, moves keyholder usrId into group groupId, replacing whatever group
        // the keyholder held before. Failed items are reported with the operation itself plus an
        // error list.
        ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> result = new ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>();
        
        List<GroupOperation> successfull = new ArrayList<GroupOperation>();            
        MultiServiceErrorList<GroupOperation> errors = new MultiServiceErrorList<GroupOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);        
        
        String userId = SecurityUtils.getUserId();

        if (groups != null) {

            for (GroupOperation op : groups) {
                
                // find the group..
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(op.getGroupId());                
                // The error list is attached to the MultiServiceError before it is filled. Because
                // the same list object is shared, the not-found error added afterwards still shows
                // up in the response.
                if (glamGroup == null) { 
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new EntityNotFoundError("group", Integer.toString(op.getGroupId())));
                    continue;
                }                
                
                // find the keyholder...
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(op.getUsrId());                
                if (glamHolder == null) { 
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new EntityNotFoundError("user", op.getUsrId()));
                    continue;
                }
                
                try {
                    // carry out the operation...
                    glamHolder.setGroup(glamGroup);
                    daoKeyholder.updateWithHistory(glamHolder, userId);
                    
                    // add the operation to the successfull list...
                    successfull.add(op);
                    
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                }
            }
            
            // decide on the an appr. result code..
            if (!successfull.isEmpty()) {
                // A successful batch reports updated here, whereas the remove endpoint reports ok.
                ResultUtils.updated(result);
            }
            else {
                ResultUtils.not_acceptable(result);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }    
    
    
    /**
     * Delete an object holder from any object holder groups they are assigned to.
     * 
     * @param groups
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/remove")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> delObjHolderFromGroup(List<GroupOperation> groups) throws IOException {

        // For each operation, clears the keyholder's group assignment. The groupId must name an
        // existing group, but it is not compared with the keyholder's current group: any existing
        // id clears whatever group the keyholder holds.
        ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> result = new ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>();      
        
        List<GroupOperation> successfull = new ArrayList<GroupOperation>();            
        MultiServiceErrorList<GroupOperation> errors = new MultiServiceErrorList<GroupOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);        
        
        String userId = SecurityUtils.getUserId();
        
        if (groups != null) {

            for (GroupOperation op : groups) {
                
                // find the group..
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(op.getGroupId());                
                if (glamGroup == null) { 
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new EntityNotFoundError("group", Integer.toString(op.getGroupId())));
                    continue;
                }                
                
                // find the keyholder...
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(op.getUsrId());                
                if (glamHolder == null) { 
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new EntityNotFoundError("user", op.getUsrId()));
                    continue;
                }
                
                try {
                    // carry out the operation...
                    glamHolder.clearGroup();
                    daoKeyholder.updateWithHistory(glamHolder, userId);
                    
                    // add the operation to the successfull list...
                    successfull.add(op);
                    
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError  = new MultiServiceError<GroupOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);

                    serviceErrors.add(new InternalServerError("Error resetting previous object holder. " + ex, "SFC_ERR_GENERAL"));
                }
            }
            
            // decide on the an appr. result code..
            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            }
            else {
                ResultUtils.not_acceptable(result);
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }       
    

    
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyholderGroup> deleteGroup(@DefaultValue("") @PathParam("groupId") String groupId) throws IOException {

        // Deletes the group named in the path. A non-numeric id gives bad_request, an unknown id
        // gives the teapot code, and success returns the deleted group as it was loaded.
        Result<KeyholderGroup> result = new Result<KeyholderGroup>();
        
        if (groupId != null) {

           int grpId = 0;
           
           try {
               // The path value defaults to an empty string. Both "" and a value such as "12a"
               // make parseInt throw, which is answered with bad_request before any lookup.
               grpId = Integer.parseInt(groupId);
           }
           catch(NumberFormatException ex) {
                ResultUtils.bad_request(result);
                return result;
           }            
            
            GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(grpId);
            
            // As in updateGroup, a missing group is reported with the teapot code and a null
            // result.
            if (glamGroup == null) {
                result.setResult(null);
                ResultUtils.teapot(result);
            }
            else {                
                
                try {
                    daoObjHolderGroup.deleteWithHistory(glamGroup, SecurityUtils.getUserId());
                    // The response is built from the entity object still in memory, so it shows
                    // the values the group had before the delete.
                    result.setResult(new ConverterOHGroup().toAPIInstance(glamGroup));
                    ResultUtils.ok(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update child domain. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        }
        else
            ResultUtils.bad_request(result);

        return result;
        
    }       
    
}
