/*
 * Serves REST endpoints under /group for keyholder groups: a paged, name-filtered listing; create,
 * update and delete; assigning and removing group supervisors; and moving keyholders into or out
 * of a group. Database access starts from the injected group DAO. Other DAOs are built per request
 * and given its session factory. Write endpoints validate or look up first, convert between API
 * and database objects with ConverterOHGroup, write the change, then record history under the
 * calling user's id. Batch endpoints handle each list item on its own, collecting successes and
 * per-item errors, and choose the status by whether at least one item succeeded.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.GroupOperation;
import com.elranix.glam.api.KeyholderGroup;
import com.elranix.glam.converter.ConverterOHGroup;
import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoKeyholderGroupHistory;
import com.elranix.glam.dao.DaoKeyholderSupervisorHistory;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.ObjectHolderGroupDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamDomain;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * Handles service requests related to object holder groups.
 */
@Component
@Path("/group")
public class GlamObjHolderGroupService {

    /**
     * Log4j Logger
     */
    private static final Logger logger = LogManager.getLogger(GlamObjHolderGroupService.class);
    /**
     * Injection of the object holder group DAO
     */
    @InjectParam ObjectHolderGroupDao daoObjHolderGroup;

    /**
     * Get all existing groups
     *
     * @param limit resultset limitation
     * @param offset result offset
     * @param orderOn order by field
     * @param orderBy order by ASC/DESC
     * @param groupName filter group name
     *
     * @return PaginationList<KeyholderGroup>
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<KeyholderGroup>> all(@DefaultValue("1000") @QueryParam("limit") int limit, @DefaultValue("0") @QueryParam("offset") int offset, @DefaultValue("name") @QueryParam("orderon") String orderOn, @DefaultValue("ASC") @QueryParam("orderby") String orderBy, @DefaultValue("") @QueryParam("name") String groupName) {
        // The envelope carries a page object plus status fields; every path through this method
        // ends with OK.
        Result<PaginationList<KeyholderGroup>> result = new Result<PaginationList<KeyholderGroup>>();
        PaginationList<KeyholderGroup> domainResult = new PaginationList<KeyholderGroup>();
        // The requested window is echoed into the page so a client can tell which slice it
        // received.
        domainResult.setQueryOffset(offset);
        domainResult.setQueryRowCount(limit);

        // One filter serves both the count and the page query, so the total matches the same name
        // filter as the rows. For example, 2500 matching groups with limit 1000 and offset 1000
        // give a total of 2500 and at most 1000 rows.
        Criterion filter = daoObjHolderGroup.buildFilter(groupName);
        int cnt = daoObjHolderGroup.getCount(filter);
        domainResult.setTotRowCount(cnt);

        // orderOn and orderBy go to the DAO exactly as the client sent them, defaulting to name
        // and ASC.
        List<GlamKeyholderGroup> groups = daoObjHolderGroup.listGroups(limit, offset, orderOn, orderBy, filter);
        ConverterOHGroup conv = new ConverterOHGroup();
        // A null list from the DAO leaves the page without rows but still carrying the total count
        // set above.
        if (groups != null) {
            for (GlamKeyholderGroup group : groups) {
                // The guard skips building the message string when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug("Domain details: " + group.getGroupId());
                }
                // Each database row is converted to its API form before it is added to the page.
                KeyholderGroup g = conv.toAPIInstance(group);
                domainResult.getList().add(g);
            }
        }
        result.setResult(domainResult);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        // SFC_OK is set even when no group matched the filter.
        result.setServiceResultCode("SFC_OK");
        return result;
    }

    /**
     * Add a new group
     *
     * @param group
     *
     * @return ServiceResult<KeyholderGroup, ServiceErrorList>
     *
     * @throws IOException
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<KeyholderGroup, ServiceErrorList> addGroup(KeyholderGroup group) throws IOException {
        ServiceResult<KeyholderGroup, ServiceErrorList> result = new ServiceResult<KeyholderGroup, ServiceErrorList>();
        // A null body skips validation and returns bad request.
        if (group != null) {
            // The submitted group is set as the result before validation, so rejection responses
            // still carry it.
            result.setResult(group);
            // Validation errors are copied into a service error list. Any entry in it sends the
            // request to the not-acceptable branch.
            ValidationErrorList validationErrors = new ValidateObjHolderGroup().validate(group);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            GlamDomain existingDomain = null;
            GlamDomain parent = null;
            boolean add = true;

            if (serviceErrorList.getServiceErrorList().isEmpty() && add) {
                ConverterOHGroup conv = new ConverterOHGroup();
                // The converter builds a new database entity from the API object; no existing row
                // is read.
                GlamKeyholderGroup glamGroup = conv.toDBOInstance(group);
                try {
                    // The DAO returns the generated id, which is written back onto the submitted
                    // group that was set as the result.
                    int id = daoObjHolderGroup.add(glamGroup);
                    group.setGroupId(id);
                    // The history DAO gets the caller's id and the group DAO's session factory. It
                    // runs only after the insert returned without throwing.
                    DaoKeyholderGroupHistory daoKeyholderGroupHistory = new DaoKeyholderGroupHistory(SecurityUtils.getUserId(), daoObjHolderGroup.getSessionFactory());
                    daoKeyholderGroupHistory.added(glamGroup);
                    ResultUtils.created(result);
                } catch (HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                    result.setServiceResultCode("SFC_ERR_GENERAL");
                }
            } else {
                // The collected validation errors become the service result so the client can see
                // which fields failed.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Update existing group
     *
     * @param group
     *
     * @return ServiceResult<KeyholderGroup, ServiceErrorList>
     *
     * @throws IOException
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<KeyholderGroup, ServiceErrorList> updateGroup(KeyholderGroup group) throws IOException {
        ServiceResult<KeyholderGroup, ServiceErrorList> result = new ServiceResult<KeyholderGroup, ServiceErrorList>();
        // A null body returns bad request without validation, the same as in addGroup.
        if (group != null) {
            result.setResult(group);
            ValidationErrorList validationErrors = new ValidateObjHolderGroup().validate(group);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            GlamDomain existingDomain = null;
            GlamDomain parent = null;
            boolean add = true;

            if (serviceErrorList.getServiceErrorList().isEmpty() && add) {
                // The update works on the loaded entity, so the id in the body must name an
                // existing group.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());
                // An unknown id clears the echoed result and reports through ResultUtils.teapot,
                // not bad request.
                if (glamGroup == null) {
                    result.setResult(null);
                    ResultUtils.teapot(result);
                } else {
                    ConverterOHGroup conv = new ConverterOHGroup();
                    // Fields from the request are copied onto the loaded entity in place, and that
                    // entity is then persisted.
                    conv.updateDBOIntance(group, glamGroup);
                    try {
                        daoObjHolderGroup.update(glamGroup);
                        // The history row is written only after the update call returned without
                        // throwing.
                        DaoKeyholderGroupHistory daoKeyholderGroupHistory = new DaoKeyholderGroupHistory(SecurityUtils.getUserId(), daoObjHolderGroup.getSessionFactory());
                        daoKeyholderGroupHistory.updated(glamGroup);
                        ResultUtils.updated(result);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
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
     * Assign keyholder(s) as group supervisor, granting the 'GLAM_SUPERVISOR' role
     *
     * @param groups
     *
     * @return ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>>
     *
     * @throws IOException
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
        // Both lists are attached before the loop. The loop only appends to these same list
        // objects.
        result.setResult(success);
        result.setServiceResult(errors);
        if (groups != null) {
            // Items are independent: a failure adds a MultiServiceError naming that item, and the
            // loop goes on to the next.
            for (KeyholderGroup group : groups) {
                // The group is checked before the keyholder, so an item missing both reports only
                // the group error.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());

                if (glamGroup == null) {
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("group"));
                    errors.getMultiErrors().add(error);
                } else {
                    // A keyholder DAO is built per item on the group DAO's session factory.
                    KeyholderDao daoKeyholder = new KeyholderDao();
                    daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                    // usrId in the request names the keyholder to promote. It is also the first
                    // part of the supervisor key.
                    GlamObjholder glamHolder = daoKeyholder.findKeyholderById(group.getUsrId());
                    if (glamHolder == null) {
                        MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                        error.getErrors().add(new EntityNotFoundError("user"));
                        errors.getMultiErrors().add(error);
                    } else {
                        // A supervisor link is keyed by the pair of keyholder id and group id.
                        GlamKeyholderGroupSupervisorPK pk = new GlamKeyholderGroupSupervisorPK(group.getUsrId(), group.getGroupId());
                        GlamKeyholderGroupSupervisor supervisorGroup = daoObjHolderGroup.find(pk);
                        supervisorGroup = new GlamKeyholderGroupSupervisor(pk);

                        try {
                            ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                            daoAppRole.setSessionFactory(daoKeyholder.getSessionFactory());
                            // The role id is found by name, or created if absent, so the grant
                            // below always has a role to refer to.
                            String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_SUPERVISOR");

                            UserApplicationDao daoUserApp = new UserApplicationDao();
                            daoUserApp.setSessionFactory(daoKeyholder.getSessionFactory());
                            // The grant key joins a fixed string constant, the keyholder's usrId
                            // and the role id.
                            KrfUserApplicationPK appRolePk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", glamHolder.getUsrId(), appRoleId);

                            KrfUserApplication existingAppRole = daoUserApp.findByPk(appRolePk);
                            // The grant is added only when none exists, so supervising several
                            // groups, or assigning twice, does not add a second row.
                            if (existingAppRole == null) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Keyholder was not assigned 'GLAM_SUPERVISOR'...updating this.");
                                }
                                KrfUserApplication userApp = new KrfUserApplication(appRolePk);
                                daoUserApp.add(userApp);
                            }
                            // addOrUpdate writes the link for this pair together with the caller's
                            // id. Repeating an assignment for the same pair goes through the same
                            // call.
                            daoObjHolderGroup.addOrUpdate(supervisorGroup, SecurityUtils.getUserId());
                            DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                            daoHisObj.setSessionFactory(daoKeyholder.getSessionFactory());
                            // A history snapshot of the keyholder is taken under the caller's id,
                            // flagged as supervisor and labelled ASSIGN_SUPERVISOR.
                            GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamHolder, SecurityUtils.getUserId());
                            hisOh.setIsSupervisor(true);
                            hisOh.setHisAction("ASSIGN_SUPERVISOR");
                            daoHisObj.add(hisOh);

                            // A second, supervisor-specific history row records the group id and
                            // the keyholder id.
                            DaoKeyholderSupervisorHistory daoKeyholderSupervisorHistory = new DaoKeyholderSupervisorHistory(SecurityUtils.getUserId(), daoKeyholder.getSessionFactory());
                            daoKeyholderSupervisorHistory.added(group.getGroupId(), glamHolder.getUsrId());

                            // The success entry is the stored group converted to API form, not the
                            // submitted item.
                            success.add(new ConverterOHGroup().toAPIInstance(glamGroup));
                        } catch (HibernateException ex) {
                            logger.error("Could not add the keyholder. " + ex);
                            MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                            error.getErrors().add(new InternalServerError(ex.getMessage(), "SFC_ERR_GENERAL"));
                            errors.getMultiErrors().add(error);
                        }
                    }
                }
            }
            // Status depends only on successes. Three items with one success and two failures give
            // OK with both lists filled. An empty input list, or every item failing, gives not
            // acceptable.
            if (!success.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            // Only a null body reaches bad request; an empty list goes through the loop and ends
            // as not acceptable.
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Remove keyholder(s) as group supervisor
     *
     * @param groups
     *
     * @return ServiceResult<List<KeyholderGroup>, MultiServiceErrorList<KeyholderGroup>>
     *
     * @throws IOException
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
        if (groups != null) {
            for (KeyholderGroup group : groups) {
                // The lookups match assignContact: group first, then keyholder, each missing one
                // reported as an EntityNotFoundError.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(group.getGroupId());

                if (glamGroup == null) {
                    MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                    error.getErrors().add(new EntityNotFoundError("group"));
                    errors.getMultiErrors().add(error);
                } else {
                    KeyholderDao daoKeyholder = new KeyholderDao();
                    daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                    GlamObjholder glamHolder = daoKeyholder.findKeyholderById(group.getUsrId());
                    if (glamHolder == null) {
                        MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                        error.getErrors().add(new EntityNotFoundError("user"));
                        errors.getMultiErrors().add(error);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Looking for user: " + group.getUsrId() + " group " + group.getGroupId());
                        }
                        GlamKeyholderGroupSupervisorPK pk = new GlamKeyholderGroupSupervisorPK(group.getUsrId(), group.getGroupId());
                        // The existing supervisor link is looked up by the same pair of keyholder
                        // id and group id used when assigning.
                        GlamKeyholderGroupSupervisor supervisorGroup = daoObjHolderGroup.find(pk);

                        // A keyholder who never supervised this group counts as a success. The
                        // submitted item is echoed back, and no history is written.
                        if (supervisorGroup == null) {
                            if (logger.isInfoEnabled()) {
                                logger.info("User was never a supervisor. Smile and wave.");
                            }
                            success.add(group);
                        } else {
                            try {
                                // The link is deleted first, then a DEASSIGN_SUPERVISOR snapshot
                                // and a supervisor-history deletion row are written under the
                                // caller's id.
                                daoObjHolderGroup.delete(supervisorGroup);
                                DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                                daoHisObj.setSessionFactory(daoKeyholder.getSessionFactory());
                                GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamHolder, SecurityUtils.getUserId());
                                hisOh.setHisAction("DEASSIGN_SUPERVISOR");
                                daoHisObj.add(hisOh);

                                DaoKeyholderSupervisorHistory daoKeyholderSupervisorHistory = new DaoKeyholderSupervisorHistory(SecurityUtils.getUserId(), daoKeyholder.getSessionFactory());
                                daoKeyholderSupervisorHistory.deleted(group.getGroupId(), glamHolder.getUsrId());

                                // As with assigning, the success entry is the stored group
                                // converted to API form.
                                success.add(new ConverterOHGroup().toAPIInstance(glamGroup));
                            } catch (HibernateException ex) {
                                logger.error("Could not add the keyholder. " + ex);
                                MultiServiceError<KeyholderGroup> error = new MultiServiceError<KeyholderGroup>(group);
                                error.getErrors().add(new InternalServerError(ex.getMessage(), "SFC_ERR_GENERAL"));
                                errors.getMultiErrors().add(error);
                            }
                        }
                    }
                }
            }
            // Same status rule as assignContact: OK if any item succeeded, otherwise not
            // acceptable.
            if (!success.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Assign keyholder to group
     *
     * @param groups
     *
     * @return ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>
     *
     * @throws IOException
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/add")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> addObjHolderToGroup(List<GroupOperation> groups) throws IOException {
        ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> result = new ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>();
        // successfull and errors hold GroupOperation items, so each reply entry echoes the
        // submitted pair of group id and usrId.
        List<GroupOperation> successfull = new ArrayList<GroupOperation>();
        MultiServiceErrorList<GroupOperation> errors = new MultiServiceErrorList<GroupOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        if (groups != null) {
            for (GroupOperation op : groups) {
                // An unknown group is reported with its id as a string, and continue skips the
                // keyholder lookup.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(op.getGroupId());
                if (glamGroup == null) {
                    ServiceErrorList e = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                    errors.getMultiErrors().add(schedError);
                    e.add(new EntityNotFoundError("group", Integer.toString(op.getGroupId())));
                    continue;
                }
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                // An unknown keyholder is reported with the usrId that was sent.
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(op.getUsrId());
                if (glamHolder == null) {
                    ServiceErrorList e = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                    errors.getMultiErrors().add(schedError);
                    e.add(new EntityNotFoundError("user", op.getUsrId()));
                } else {
                    try {
                        // A keyholder already in a different group gets a removal history entry
                        // first, while the old group is still set. Moving a holder from group 4 to
                        // 7 writes a removal for 4, then an assignment for 7. A holder already in
                        // 7, or in no group, gets only the assignment entry.
                        if (glamHolder.getObjHolderGroup() != null && !glamHolder.getObjHolderGroup().getGroupId().equals(glamGroup.getGroupId())) {
                            DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder(daoKeyholder.getSessionFactory());
                            daoHisObj.deassignFromGroup(glamHolder, SecurityUtils.getUserId());
                        }
                        // Setting the new group replaces any old one, so a keyholder belongs to at
                        // most one group.
                        glamHolder.setObjHolderGroup(glamGroup);
                        daoKeyholder.update(glamHolder);
                        DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder(daoKeyholder.getSessionFactory());
                        // Assignment history is written after the update, so it reflects the new
                        // group.
                        daoHisObj.assignToGroup(glamHolder, SecurityUtils.getUserId());

                        successfull.add(op);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ServiceErrorList e = new ServiceErrorList();
                        MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                        errors.getMultiErrors().add(schedError);
                        e.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    }
                }
            }
            // A batch with at least one success reports updated here, whereas the other batch
            // endpoints report OK.
            if (!successfull.isEmpty()) {
                ResultUtils.updated(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Remove keyholder from group
     *
     * @param groups
     *
     * @return ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>
     *
     * @throws IOException
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/remove")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> delObjHolderFromGroup(List<GroupOperation> groups) throws IOException {
        ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>> result = new ServiceResult<List<GroupOperation>, MultiServiceErrorList<GroupOperation>>();
        List<GroupOperation> successfull = new ArrayList<GroupOperation>();
        MultiServiceErrorList<GroupOperation> errors = new MultiServiceErrorList<GroupOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        if (groups != null) {
            for (GroupOperation op : groups) {
                // The group id must name an existing group even though the keyholder is then
                // simply cleared of its group.
                GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(op.getGroupId());
                if (glamGroup == null) {
                    ServiceErrorList e = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                    errors.getMultiErrors().add(schedError);
                    e.add(new EntityNotFoundError("group", Integer.toString(op.getGroupId())));
                    continue;
                }
                KeyholderDao daoKeyholder = new KeyholderDao();
                daoKeyholder.setSessionFactory(daoObjHolderGroup.getSessionFactory());
                // An unknown keyholder is reported with its usrId, and the loop moves on.
                GlamObjholder glamHolder = daoKeyholder.findKeyholderById(op.getUsrId());
                if (glamHolder == null) {
                    ServiceErrorList e = new ServiceErrorList();
                    MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                    errors.getMultiErrors().add(schedError);
                    e.add(new EntityNotFoundError("user", op.getUsrId()));
                } else {
                    try {
                        DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder(daoKeyholder.getSessionFactory());
                        // The removal history is written before the group is cleared, so it names
                        // the group that was left.
                        daoHisObj.deassignFromGroup(glamHolder, SecurityUtils.getUserId());
                        // The current group is not compared with the one in the request, so a
                        // found keyholder is cleared of whatever group it is in.
                        glamHolder.setObjHolderGroup(null);
                        daoKeyholder.update(glamHolder);

                        // The submitted operation itself is echoed as the success entry.
                        successfull.add(op);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ServiceErrorList e = new ServiceErrorList();
                        MultiServiceError<GroupOperation> schedError = new MultiServiceError<GroupOperation>(op, e);
                        errors.getMultiErrors().add(schedError);
                        e.add(new InternalServerError("Error resetting previous object holder. " + ex, "SFC_ERR_GENERAL"));
                    }
                }
            }
            // OK if any item succeeded, otherwise not acceptable.
            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }

    /**
     * Delete group
     *
     * @param groupId
     *
     * @return Result<KeyholderGroup>
     *
     * @throws IOException
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<KeyholderGroup> deleteGroup(@DefaultValue("") @PathParam("groupId") String groupId) throws IOException {
        Result<KeyholderGroup> result = new Result<KeyholderGroup>();
        // The path value is parsed as an integer. A value such as "abc" makes parsing fail and
        // returns bad request at once, while "12" gives group 12.
        if (groupId != null) {
            int grpId = 0;
            try {
                grpId = Integer.parseInt(groupId);
            } catch (NumberFormatException ex) {
                ResultUtils.bad_request(result);
                return result;
            }
            // An unknown id leaves the result empty and reports through ResultUtils.teapot, as
            // updateGroup does.
            GlamKeyholderGroup glamGroup = daoObjHolderGroup.findById(grpId);
            if (glamGroup == null) {
                result.setResult(null);
                ResultUtils.teapot(result);
            } else {
                try {
                    // The row is deleted first. The history entry and the response are then built
                    // from the same in-memory entity, so the reply shows the group that was
                    // removed.
                    daoObjHolderGroup.delete(glamGroup);
                    DaoKeyholderGroupHistory daoKeyholderGroupHistory = new DaoKeyholderGroupHistory(SecurityUtils.getUserId(), daoObjHolderGroup.getSessionFactory());
                    daoKeyholderGroupHistory.deleted(glamGroup);
                    result.setResult(new ConverterOHGroup().toAPIInstance(glamGroup));
                    ResultUtils.ok(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update child domain. " + ex);
                    ResultUtils.internal_error(result);
                }
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;
    }
}
