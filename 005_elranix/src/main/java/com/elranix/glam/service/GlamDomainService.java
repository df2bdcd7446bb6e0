/*
 * Exposes domain management as JSON endpoints under /domain. It covers listing and lookup, create
 * and update, moving a domain under another parent, applying or lifting lockdown across a domain
 * subtree, and linking or unlinking access points and object holders. Every endpoint works through
 * the injected DomainDao, and other DAOs are created per call on its session factory. Requests are
 * converted between API and database forms with ConverterDomain, and writes carry the caller's id
 * from SecurityUtils. Outcomes go into Result or ServiceResult objects; batch endpoints collect
 * per-item successes and errors and report success if any item succeeded.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Domain;
import com.elranix.glam.api.DomainOperation;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.dao.DomainDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamDomainObjholderPK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateDomain;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * Spring component mapped as a JAX-RS resource under /domain; the role lists on each write method
 * limit who may call it, while the two read endpoints carry none.
 */
@Component
@Path("/domain")
public class GlamDomainService {
    /**
     * Shared log4j logger; debug messages are only built after an isDebugEnabled check, so no
     * string concatenation happens when debug is off.
     */
    private static final Logger logger = Logger.getLogger(GlamDomainService.class);

    /**
     * Injected DomainDao used by every endpoint; its session factory is also handed to the
     * TransactionDao, ScheduleDao, LockDao and KeyholderDao instances created inside methods, so
     * all lookups share one factory.
     */
    @InjectParam
    DomainDao daoDomain;

    /**
     * CRUD - Read All
     *
     * List domains, optionally filtered by parent and name.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Domain>> all(@DefaultValue(value = "1000") @QueryParam(value = "limit") int limit,
            @DefaultValue(value = "0") @QueryParam(value = "offset") int offset,
            @DefaultValue(value = "keyBoxNo") @QueryParam(value = "orderon") String orderOn,
            @DefaultValue(value = "ASC") @QueryParam(value = "orderby") String orderBy,
            @DefaultValue(value = "") @QueryParam(value = "parentId") String domainParentId,
            @DefaultValue(value = "") @QueryParam(value = "ignoreTree") String ignoreTree,
            @DefaultValue(value = "") @QueryParam(value = "name") String domainName) {
        // The page echoes the requested offset and row count, and its total count comes from the
        // same filter as the page, so a client can work out the number of pages.
        Result <PaginationList<Domain>> result = new Result<PaginationList<Domain>>();
        PaginationList<Domain> domainResult = new PaginationList<Domain>();
        domainResult.setQueryOffset(offset);
        domainResult.setQueryRowCount(limit);
        Criterion filter = null;
        // A parent and name filter is built only when ignoreTree is empty, its default; any other
        // value, e.g. ignoreTree=true, leaves filter null, so count and list both run unfiltered
        // and parentId and name are ignored.
        if (ignoreTree != null && ignoreTree.isEmpty()) {
            filter = daoDomain.buildFilter(domainParentId, domainName);
        }

        // Counting runs before listing with the same filter, so totRowCount covers all matching
        // rows, not just the page of up to limit rows starting at offset.
        int cnt = daoDomain.getCount(filter);
        domainResult.setTotRowCount(cnt);
        // Sorting defaults to keyBoxNo ascending; orderOn and orderBy are passed to the DAO as
        // received.
        List<GlamDomain> domains =
                daoDomain.listDomains(limit, offset, orderOn, orderBy, filter);
        ConverterDomain conv = new ConverterDomain();
        // A null list from the DAO leaves the page empty, and the response is still OK.
        if (domains != null) {
            for (GlamDomain domain : domains) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Domain details: " + domain.getDomainId());
                }

                // Each database row is converted before being appended, so the page holds only API
                // Domain objects.
                Domain dm = conv.toAPIInstance(domain);
                domainResult.getList().add(dm);
            }
        }

        result.setResult(domainResult);
        // The list endpoint reports OK whether or not any rows matched.
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Return details concerning a specific domain.
     */
    @GET
    @Path("/find/by/id/{domainId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<Domain> getDomainById(
            @PathParam(value = "domainId") String domainId) {
        // Status codes here are set directly from StatusCode rather than through ResultUtils, and
        // a bad id also sets SFC_INVALID_ARGUMENTS as the service result code.
        Result<Domain> result = new Result<Domain>();
        // Validate...
        // Return 400 if the arguments are invalid.
        if (domainId == null || domainId.isEmpty()) {
            result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
            result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
            result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
            return result;
        }

        int intDomainId = 0;

        try {
            // The id must parse as a decimal int: "42" becomes 42, while "abc" or a value above
            // Integer.MAX_VALUE throws and gives the same bad-request answer as an empty id.
            intDomainId = Integer.parseInt(domainId);
        } catch (NumberFormatException ex) {
            logger.error("Invalid domain id received.");
            result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
            result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
            result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
            return result;
        }

        //-- Look up the domain; an unknown id still returns OK with no result.
        GlamDomain glamDomain = daoDomain.findById(intDomainId);

        if (glamDomain != null) {
            ConverterDomain conv = new ConverterDomain();
            result.setResult(conv.toAPIInstance(glamDomain));
        } else {
            result.setResult(null);
        }

        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        return result;

    }

    /**
     * CRUD - Add
     *
     * Add a new Domain.
     *
     * @return 201.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Domain, ServiceErrorList> addDomain(Domain domain) throws IOException {
        // Validation errors and any uniqueness error from the parent lookup are gathered in one
        // ServiceErrorList; the domain is saved only when that list is still empty.
        ServiceResult<Domain, ServiceErrorList> result = new ServiceResult<Domain, ServiceErrorList>();
        boolean add = true;

        if (domain == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        // The request object is echoed back as the result, so on success the client receives it
        // with the new id filled in.
        result.setResult(domain);
        ValidationErrorList validationErrors = (new ValidateDomain()).validate(domain);
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        serviceErrorList.addAll(validationErrors.getValidationErrorList());

        GlamDomain existingDomain = null;
        GlamDomain parent = null;

        //-- Manage any Parent Id...
        try {
            // A parent id is optional; when one is given it is looked up, so that only an existing
            // domain's id is copied into the new row below.
            if (domain.getDomainParentId() != null) {
                parent = daoDomain.findById(domain.getDomainParentId());
                // A missing parent is only logged: no error is added, so the domain is still
                // created and this code sets no parent id on it.
                if (parent == null) {
                    logger.error("Parent null.");
                }
            }
        } catch (NonUniqueResultException ex) {
            logger.error("Key already exists.");
            result.setServiceResultCode("SFC_ERR_VALIDATION");
            UniquenessError err = new UniquenessError();
            err.setFieldName("name");
            serviceErrorList.add(err);
        } catch (HibernateException ex) {
            logger.error("Could not add new key. " + ex);
        }


        //-- Convert object from API to DBO instance
        if (serviceErrorList.getServiceErrorList().isEmpty() && add) {
            ConverterDomain conv = new ConverterDomain();
            // The converted row receives the parent's id only when the lookup found one.
            GlamDomain glamDomain = conv.toDBOInstance(domain);
            
            if (parent != null) {
                glamDomain.setParentDomainId(parent.getDomainId());
            }
            //-- Add to the database.
            try {
                String userId = SecurityUtils.getUserId();
                // addWithHistory returns the generated id, which is copied into the echoed request
                // after the created status is set.
                int id = daoDomain.addWithHistory(glamDomain, userId);
                ResultUtils.created(result);
                domain.setDomainId(id);
            } catch (HibernateException ex) {
                logger.error("Could not add the keyholder. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            // Validation or uniqueness errors give the not-acceptable status, with the full error
            // list attached for the client.
            ResultUtils.not_acceptable(result);
            result.setServiceResult(serviceErrorList);
        }
        return result;
    }

    /**
     * CRUD - Update
     *
     * Update a current domain.
     *
     * @return 200 or 500.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Domain, ServiceErrorList> updateDomain(Domain domain)
            throws IOException {
        ServiceResult<Domain, ServiceErrorList> result = new ServiceResult<Domain, ServiceErrorList>();
        GlamDomain existingDomain = null;

        if (domain == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        //-- Check if the domain id exists, if not return teapot.
        try {
            // The id inside the body selects the row to update; a database failure here ends with
            // the internal-error status before any validation runs.
            existingDomain = daoDomain.findById(domain.getDomainId());
        } catch (HibernateException ex) {
            logger.error("Could not return domain details. " + ex);
            ResultUtils.internal_error(result);
            return result;
        }

        // An unknown id is answered with the teapot status and the request echoed back as the
        // result.
        if (existingDomain == null) {
            ResultUtils.teapot(result);
            result.setResult(domain);
            return result;
        }

        //-- check if the input fields are correct...
        result.setResult(domain);
        // Validation runs only once the domain is known to exist; any error gives the
        // not-acceptable status with the list, and the row is not written.
        ValidationErrorList validationErrors = (new ValidateDomain()).validate(domain);
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        serviceErrorList.addAll(validationErrors.getValidationErrorList());

        ConverterDomain conv = new ConverterDomain();

        if (serviceErrorList.getServiceErrorList().isEmpty()) {
            // Request fields are copied onto the loaded row, so the update writes the stored
            // entity rather than a new object.
            conv.updateDBOIntance(domain, existingDomain);
            //-- Do we have a parent?
            if (domain.getDomainParentId() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Parent Id found in update, taking this into account.");
                }
                GlamDomain glamParent = daoDomain.findById(domain.getDomainParentId());
                if (glamParent == null) {
                    logger.info("Silently ignore parent change.");
                } else {
                    // The parent id is written only when it differs; the Integer ids are compared
                    // with equals, so boxed values outside the small-integer cache still compare
                    // by value.
                    if (existingDomain.getParentDomainId() == null
                            || !existingDomain.getParentDomainId().equals(glamParent.getDomainId())) {
                        existingDomain.setParentDomainId(glamParent.getDomainId());
                    }
                }
            }
            //-- Update domain with other details.
            try {
                String userId = SecurityUtils.getUserId();
                // updateWithHistory records the caller's id with the change; the status becomes
                // updated on success and internal-error on a Hibernate failure.
                daoDomain.updateWithHistory(existingDomain, userId);
                ResultUtils.updated(result);
            } catch (HibernateException ex) {
                logger.error("Could not add the keyholder. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(serviceErrorList);
        }
        return result;
    }

    /**
     * Move node after creation..
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/move/to")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Domain, ServiceErrorList> moveTo(@QueryParam(value = "domainId") String domainId,
            @DefaultValue(value = "") @QueryParam(value = "parentId") String parentId)
            throws IOException {
        // Moves a domain to the root or under another domain, rejecting a parent that is the
        // domain itself or lies in its own subtree.
        ServiceResult<Domain, ServiceErrorList> result = new ServiceResult<Domain, ServiceErrorList>();

        // Only null is caught here; an empty domainId fails the parse below and also gives the
        // bad-request status.
        if (domainId == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        // The caller's id is read once and used by whichever update branch runs.
        String userId = SecurityUtils.getUserId();
        int intDomainId = 0;

        try {
            intDomainId = Integer.parseInt(domainId);
        } catch (NumberFormatException ex) {
            logger.error("Invalid domain id received.");
            ResultUtils.bad_request(result);
            return result;
        }

        //-- Check if the domain id exists.
        GlamDomain glamDomain = daoDomain.findById(intDomainId);
        // A missing domain gives the teapot status with a null result.
        if (glamDomain == null) {
            ResultUtils.teapot(result);
            result.setResult(null);
            return result;
        }

        //-- Without a parent Id this node becomes a root...
        if (parentId == null || parentId.isEmpty()) {
            glamDomain.setParentDomainId(null);
            //-- We have a valid node, add it to the database...
            try {
                daoDomain.updateWithHistory(glamDomain, userId);
                // The response carries the domain as stored after the update, now with no parent.
                result.setResult(new ConverterDomain().toAPIInstance(glamDomain));
                ResultUtils.updated(result);
            } catch (HibernateException ex) {
                logger.error("Could not move domain.");
            }
        } else {
            int intParentId = 0;
            //-- Now get the parent details...
            try {
                intParentId = Integer.parseInt(parentId);
            } catch (NumberFormatException ex) {
                logger.error("Invalid domain id received.");
                ResultUtils.bad_request(result);
                return result;
            }

            //-- Check if the node is trying to be its own parent...
            if (intDomainId == intParentId) {
                logger.error("Trying to assign domain as its own parent...");
                ConverterDomain conv = new ConverterDomain();
                result.setResult(conv.toAPIInstance(glamDomain));
                ServiceErrorList errList = new ServiceErrorList();
                errList.add(new InvalidOperationError("SFC_INVALID_ARGUMENTS", "SFC_INVALID_ASSIGN",
                        "Cannot assign domain as parent to itself."));
                result.setServiceResult(errList);
                result.setResultCode(9);
                ResultUtils.invalid_request(result);
                return result;
            }

            //-- Get the domain details, and check that it exists.
            GlamDomain glamParent = daoDomain.findById(intParentId);

            // An unknown parent gives the teapot status; the parent id is cleared only on the
            // returned API copy, and the stored row is not written.
            if (glamParent == null) {
                ResultUtils.teapot(result);
                Domain tmp = new ConverterDomain().toAPIInstance(glamDomain);
                tmp.setDomainParentId(null);
                result.setResult(tmp);
            } else {
                //-- Check that the new parent is not below this node in the tree...
                Integer ancestorId = glamParent.getParentDomainId();
                // seen records each ancestor id visited; seen.add returns false on a repeat, which
                // ends the walk if the stored tree already contains a loop.
                Set<Integer> seen = new HashSet<Integer>();
                // The walk also stops at a root, whose parent id is null, or at an ancestor id
                // that no longer loads.
                while (ancestorId != null && seen.add(ancestorId)) {
                    if (ancestorId.intValue() == intDomainId) {
                        logger.error("Trying to assign domain below one of its own sub-domains...");
                        result.setResult(new ConverterDomain().toAPIInstance(glamDomain));
                        ServiceErrorList errList = new ServiceErrorList();
                        errList.add(new InvalidOperationError("SFC_INVALID_ARGUMENTS", "SFC_INVALID_ASSIGN",
                                "Cannot assign domain as parent to itself."));
                        result.setServiceResult(errList);
                        ResultUtils.invalid_request(result);
                        return result;
                    }
                    GlamDomain ancestor = daoDomain.findById(ancestorId);
                    ancestorId = (ancestor == null) ? null : ancestor.getParentDomainId();
                }
                // Reached only when the walk found no ancestor equal to the domain being moved.
                glamDomain.setParentDomainId(glamParent.getDomainId());
                //-- We have a valid node, add it to the database...
                try {
                    daoDomain.updateWithHistory(glamDomain, userId);
                    // The reply shows the domain as saved, with its new parent id.
                    Domain tmp = new ConverterDomain().toAPIInstance(glamDomain);
                    result.setResult(tmp);
                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not move domain.");
                }
            }
        }

        // Each branch that does not return early falls through to here with the status it set.
        return result;
    }

    /**
     * Sets or clears the lockdown flag on each domain that FilterUtils.descendChildren lists for
     * domainId, then on every access point linked to those domains, optionally passing their
     * schedules to suspendSchedules. apply is the new flag value: true when applying, false when
     * removing. Processing continues past failures, and the final status is internal-error if any
     * write failed, otherwise OK.
     */
    private ServiceResult<Domain, com.elranix.krest.manager.validator.ServiceErrorList> lockDown(String domainId, boolean suspendSchedule, boolean apply) {
        ServiceResult<Domain, com.elranix.krest.manager.validator.ServiceErrorList> result =
                new ServiceResult<Domain, com.elranix.krest.manager.validator.ServiceErrorList>();
        // The domain id is passed on as the raw string; the descendant ids come back as integers
        // and each is loaded separately below.
        ArrayList<Integer> domainChildren = FilterUtils.descendChildren(true, domainId, daoDomain.getSessionFactory());
        List<GlamTransaction> activeTransactions = null;
        boolean failed = false;
        TransactionDao daoTrans = null;
        ScheduleDao daoSched = null;
        // Transaction and schedule DAOs are created only when schedules are to be suspended, and
        // they share the injected DAO's session factory.
        if (suspendSchedule) {
            daoTrans = new TransactionDao();
            daoTrans.setSessionFactory(daoDomain.getSessionFactory());
            daoSched = new ScheduleDao();
            daoSched.setSessionFactory(daoDomain.getSessionFactory());
            // Only consider transactions within two hours either side of now.
            Date now = Calendar.getInstance().getTime();
            // Times are whole seconds: the millisecond clock is divided by 1000 and cast to int,
            // then 7200 seconds are subtracted and added. With now at 1,000,000 s the window runs
            // from 992,800 to 1,007,200.
            int start = (int) (now.getTime() / 1000) - 60 * 60 * 2;
            int end = (int) (now.getTime() / 1000) + 60 * 60 * 2;
            // Active transactions are fetched once for the whole run and shared by every access
            // point below.
            activeTransactions = daoTrans.getActiveTransactionsInTimespan(start, end);
        }
        for (Integer id : domainChildren) {
            // Ids that no longer resolve to a domain are skipped without an error.
            GlamDomain glamDomain = daoDomain.findById(id);
            if (glamDomain != null) {
                // The domain row is written first; its access points are still processed even if
                // this write fails.
                glamDomain.setInLockdown(apply);
                try {
                    String userId = SecurityUtils.getUserId();
                    daoDomain.updateWithHistory(glamDomain, userId);
                    result.setResult(new ConverterDomain().toAPIInstance(glamDomain));
                    // The result holds only the last domain processed. Its status is overwritten
                    // on every success; any failure is recorded and reported once all domains are
                    // processed.
                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not add domain access point. " + ex);
                    ResultUtils.internal_error(result);
                    failed = true;
                }
                //-- Look for domain access points, 1000 at a time...
                int limit = 1000;
                boolean done = false;
                // A fresh LockDao and ConverterLock are made for each domain, both working on the
                // shared session factory.
                LockDao daoLock = new LockDao();
                daoLock.setSessionFactory(daoDomain.getSessionFactory());
                ConverterLock conv = new ConverterLock();
                while (!done) {
                    List<GlamDomainAccessPoint> domainLocks = daoDomain.findDomainAccessPoints(id, limit, apply);
                    for (GlamDomainAccessPoint dap : domainLocks) {
                        // The flag is set on the access point reached through the link row, which
                        // is then stamped with the caller and the current time before it is
                        // written.
                        dap.getGlamAccessPoint().setInLockdown(apply);
                        //-- Update the lock's user record.
                        try {
                            dap.getGlamAccessPoint().setLastChangedBy(SecurityUtils.getUserId());
                            dap.getGlamAccessPoint().setLastChangedOn(Calendar.getInstance().getTime());
                            // The converter builds the access-point user record from the access
                            // point, and that record is what daoLock.update writes.
                            GlamAccessPointUser apUser = conv.updateUserLockFromDBOIntance(dap.getGlamAccessPoint());
                            daoLock.update(apUser);

                            result.setResult(new ConverterDomain().toAPIInstance(glamDomain));
                            ResultUtils.updated(result);
                        } catch (HibernateException ex) {
                            logger.error("Could not add domain access point. " + ex);
                            ResultUtils.internal_error(result);
                            failed = true;
                        }
                        // Schedules are touched only when suspension was requested and the
                        // transaction list was fetched; a failure here is logged but does not mark
                        // the run as failed, unlike the writes above.
                        if (suspendSchedule && activeTransactions != null) {
                            try {
                                // @TODO : Have a check to see if this was actually effective
                                daoTrans.suspendSchedules(activeTransactions, dap.getGlamAccessPoint(), apply);
                            } catch (HibernateException ex) {
                                logger.error("Could not suspend schedules for this lock: "
                                        + dap.getGlamAccessPoint().toString() + ". " + ex);
                            }
                        }
                    }
                    // A short batch ends the paging loop for this domain.
                    if (domainLocks.size() < limit) {
                        done = true;
                    }
                }
            }
        }
        // The failure flag sets the final status and replaces whatever the last step set; with no
        // descendants the loop does nothing and the result is OK with no domain set by this
        // method.
        if (failed) {
            ResultUtils.internal_error(result);
        } else {
            ResultUtils.ok(result);
        }
        return result;
    }

    /**
     * Activate a domain lockdown and suspend all users and doors within it.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/apply/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Domain, ServiceErrorList> applyDomainLockDown(@QueryParam(value = "domainId") String domainId,
            @DefaultValue(value = "false") @QueryParam(value = "suspendSchedule") boolean suspendSchedule)
            throws IOException {
        // Only a null or empty id is rejected here; any other string is passed on to lockDown as
        // it stands.
        ServiceResult<Domain, ServiceErrorList> result = new ServiceResult<Domain, ServiceErrorList>();

        if (domainId == null || domainId.isEmpty()) {
            ResultUtils.bad_request(result);
            return result;
        }

        // The status set inside lockDown, including internal_error, is returned as it stands.
        result = lockDown(domainId, suspendSchedule, true);
        return result;
    }

    /**
     * Remove a domain lockdown and restore the users and doors within it.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/lockdown/remove/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Domain, ServiceErrorList> removeDomainLockDown(@QueryParam(value = "domainId") String domainId,
            @DefaultValue(value = "false") @QueryParam(value = "suspendSchedule") boolean suspendSchedule)
            throws IOException {
        ServiceResult<Domain, ServiceErrorList> result = new ServiceResult<Domain, ServiceErrorList>();

        if (domainId == null || domainId.isEmpty()) {
            ResultUtils.bad_request(result);
            return result;
        }

        // Calls lockDown with apply false, which clears the flag, and with suspendSchedule fixed
        // to true, so each linked access point is passed to suspendSchedules with apply false
        // whenever active transactions were found.
        result = lockDown(domainId, true, false);
        return result;
    }

    /**
     * Add a domain access point to a domain.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/add/to/ap/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<DomainOperation>,
            MultiServiceErrorList<DomainOperation>> addToDomain(List<DomainOperation> domains) throws IOException {
        // Each operation is handled on its own: failures are recorded for that operation in errors
        // and the loop moves on, so one bad item does not stop the rest.
        ServiceResult<List<DomainOperation>,
                MultiServiceErrorList<DomainOperation>> result =
                new ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>>();
        List<DomainOperation> successfull = new ArrayList<DomainOperation>();
        MultiServiceErrorList<DomainOperation> errors = new MultiServiceErrorList<DomainOperation>();

        // Both lists are attached before the null check, so even the bad-request answer for a null
        // body carries them, empty.
        result.setResult(successfull);
        result.setServiceResult(errors);

        if (domains == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        //-- Decode each message...
        for (DomainOperation op : domains) {
            //-- Get the domain information
            GlamDomain glamDomain = daoDomain.findById(op.getDomainId());
            // Unknown domain or lock ids are reported as EntityNotFoundError against that
            // operation, and its remaining steps are skipped.
            if (glamDomain == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("domain", Integer.toString(op.getDomainId())));
                continue;
            }
            // The caller id is read for each operation and recorded with each add or delete.
            String userId = SecurityUtils.getUserId();
            //-- Get Lock Id and also create Domain Access Lock PK.
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoDomain.getSessionFactory());
            // The lock is looked up by op.getLockId(), which also goes into the not-found error as
            // it is, while the int domain id is converted with Integer.toString.
            GlamAccessPoint glamLock = daoLock.findLockById(op.getLockId());

            if (glamLock == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("lock", op.getLockId()));
                continue;
            }

            // The key pairs the requested domain and lock ids; it is compared below with any
            // existing link for the lock.
            GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(op.getDomainId(), op.getLockId());
            //-- Check for Domain Access Lock in any other domains.
            GlamDomainAccessPoint lockInOtherDomain = daoDomain.findDomainAccessPointForLock(op.getLockId());
            if (lockInOtherDomain != null) {
                //-- Check if the domain access point is the domain we're trying to assign to.
                if (lockInOtherDomain.getGlamDomainAccessPointPK().equals(pk)) {
                    successfull.add(op);
                    continue;
                }
                //-- Create Domain Access Point with the pk.
                GlamDomainAccessPoint domainAccessPoint = new GlamDomainAccessPoint(pk);
                //-- Delete previous reference and assign new entry.
                try {
                    // A move deletes the old link before inserting the new one; a failure in
                    // either step is reported as a general error for this operation.
                    daoDomain.delete(lockInOtherDomain, userId);
                    daoDomain.add(domainAccessPoint, userId);
                } catch (HibernateException ex) {
                    logger.error("Could not add domain access point. " + ex);
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<DomainOperation> schedError =
                            new MultiServiceError<DomainOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);
                    serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    continue;
                }
                successfull.add(op);
                continue;
            }
            //-- Create Domain Access Point with the pk.
            GlamDomainAccessPoint domainAccessPoint = new GlamDomainAccessPoint(pk);
            //-- Add new entry.
            try {
                // A lock with no existing link simply gets a new one.
                daoDomain.add(domainAccessPoint, userId);
            } catch (HibernateException ex) {
                logger.error("Could not add domain access point. " + ex);
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                continue;
            }
            successfull.add(op);
        }

        //-- Report success if at least one operation succeeded...
        if (!successfull.isEmpty()) {
            // The status is updated if any operation succeeded, even if others failed; only an
            // empty or all-failed list gives not-acceptable. Example: three operations with one
            // success give updated plus two entries in errors.
            ResultUtils.updated(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Remove a domain access point from a domain.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/delete/from/ap/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<DomainOperation>,
            MultiServiceErrorList<DomainOperation>> delAPFromDomain(List<DomainOperation> domains)
            throws IOException {
        // Each operation removes the link between its lock and its domain; unlike addToDomain,
        // only the link is looked up, not the lock itself.
        ServiceResult<List<DomainOperation>,
                MultiServiceErrorList<DomainOperation>> result =
                new ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>>();
        List<DomainOperation> successfull = new ArrayList<DomainOperation>();
        MultiServiceErrorList<DomainOperation> errors = new MultiServiceErrorList<DomainOperation>();

        result.setResult(successfull);
        result.setServiceResult(errors);

        if (domains == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        //-- Decode each message...
        for (DomainOperation op : domains) {
            //-- Get the domain information
            GlamDomain glamDomain = daoDomain.findById(op.getDomainId());
            if (glamDomain == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("domain", Integer.toString(op.getDomainId())));
                continue;
            }

            GlamDomainAccessPointPK pk = new GlamDomainAccessPointPK(op.getDomainId(), op.getLockId());
            GlamDomainAccessPoint currentAccessPoint = null;
            // The link is looked up by the exact domain and lock pair, so a lock linked to some
            // other domain is reported as not found.
            currentAccessPoint = daoDomain.findDomainAccessPoint(pk);

            if (currentAccessPoint == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("lock", op.getLockId()));
                continue;
            }

            try {
                // The delete is recorded with the caller's id; only a successful delete counts
                // toward the result.
                daoDomain.delete(currentAccessPoint, SecurityUtils.getUserId());
                successfull.add(op);
            } catch (HibernateException ex) {
                logger.error("Could not add domain access point. " + ex);
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
            }
        }

        //-- Report success if at least one operation succeeded...
        if (!successfull.isEmpty()) {
            // Removal reports OK, not updated, when any operation succeeded.
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Assign an object holder to a domain
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/add/to/oh/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<DomainOperation>,
            MultiServiceErrorList<DomainOperation>> addObjHolderToDomain(List<DomainOperation> domains) throws IOException {
        // Links object holders, looked up through KeyholderDao by the operation's usrId, to
        // domains; each operation succeeds or fails on its own.
        ServiceResult<List<DomainOperation>,
                MultiServiceErrorList<DomainOperation>> result =
                new ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>>();
        List<DomainOperation> successfull = new ArrayList<DomainOperation>();
        MultiServiceErrorList<DomainOperation> errors = new MultiServiceErrorList<DomainOperation>();

        result.setResult(successfull);
        result.setServiceResult(errors);

        if (domains == null) {
            ResultUtils.bad_request(result);
            return result;
        }


        //-- Decode each message...
        for (DomainOperation op : domains) {
            //-- Get the domain information
            GlamDomain glamDomain = daoDomain.findById(op.getDomainId());
            if (glamDomain == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("domain", Integer.toString(op.getDomainId())));
                continue;
            }

            // A KeyholderDao is created for each operation on the shared session factory to
            // confirm the holder exists before any link is made.
            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoDomain.getSessionFactory());
            GlamObjholder glamObjHolder = daoKeyholder.findKeyholderById(op.getUsrId());
            if (glamObjHolder == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("user", op.getUsrId()));
                continue;
            }

            GlamDomainObjholderPK pk = new GlamDomainObjholderPK(op.getDomainId(), op.getUsrId());
            GlamDomainObjholder currentDomainHolder = null;
            // An existing link for this domain and holder counts as a success with no write; only
            // missing links are inserted.
            currentDomainHolder = daoDomain.find(pk);

            if (currentDomainHolder == null) {
                GlamDomainObjholder domainObjholder = new GlamDomainObjholder(pk);
                try {
                    daoDomain.add(domainObjholder, SecurityUtils.getUserId());
                    successfull.add(op);
                } catch (HibernateException ex) {
                    logger.error("Could not add domain access point. " + ex);
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    MultiServiceError<DomainOperation> schedError =
                            new MultiServiceError<DomainOperation>(op, serviceErrors);
                    errors.getMultiErrors().add(schedError);
                    serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                }
            } else {
                logger.info("Adding existing domain access point relationship.");
                successfull.add(op);
            }
        }

        //-- Report success if at least one operation succeeded...
        if (!successfull.isEmpty()) {
            ResultUtils.updated(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }

    /**
     * Remove an object holder from a domain
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/delete/from/oh/")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<DomainOperation>,
            MultiServiceErrorList<DomainOperation>> delOHFromDomain(List<DomainOperation> domains)
            throws IOException {
        // Unlinks object holders from domains; both the domain and the holder must exist, but a
        // missing link between them still counts as success.
        ServiceResult<List<DomainOperation>,
                MultiServiceErrorList<DomainOperation>> result =
                new ServiceResult<List<DomainOperation>, MultiServiceErrorList<DomainOperation>>();
        List<DomainOperation> successfull = new ArrayList<DomainOperation>();
        MultiServiceErrorList<DomainOperation> errors = new MultiServiceErrorList<DomainOperation>();

        result.setResult(successfull);
        result.setServiceResult(errors);

        if (domains == null) {
            ResultUtils.bad_request(result);
            return result;
        }

        //-- Decode each message...
        for (DomainOperation op : domains) {
            //-- Get the domain information
            GlamDomain glamDomain = daoDomain.findById(op.getDomainId());
            if (glamDomain == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("domain", Integer.toString(op.getDomainId())));
                continue;
            }

            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoDomain.getSessionFactory());
            GlamObjholder glamObjHolder = daoKeyholder.findKeyholderById(op.getUsrId());
            if (glamObjHolder == null) {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new EntityNotFoundError("user", op.getUsrId()));
                continue;
            }

            GlamDomainObjholderPK pk = new GlamDomainObjholderPK(op.getDomainId(), op.getUsrId());
            GlamDomainObjholder objHolderDomain = null;
            objHolderDomain = daoDomain.find(pk);

            // With nothing to delete the operation is treated as done, so repeating a removal
            // gives the same outcome.
            if (objHolderDomain == null) {
                successfull.add(op);
                continue;
            }

            try {
                daoDomain.delete(objHolderDomain, SecurityUtils.getUserId());
                successfull.add(op);
            } catch (HibernateException ex) {
                logger.error("Could not add domain access point. " + ex);
                ServiceErrorList serviceErrors = new ServiceErrorList();
                MultiServiceError<DomainOperation> schedError =
                        new MultiServiceError<DomainOperation>(op, serviceErrors);
                errors.getMultiErrors().add(schedError);
                serviceErrors.add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
            }
        }

        //-- Report success if at least one operation succeeded...
        if (!successfull.isEmpty()) {
            // Removal reports OK when any operation succeeded, and not-acceptable when none did or
            // the list was empty.
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }

        return result;
    }
    /**
     * Delete a domain, optionally with its sub-domains.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{domainId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_JSON)
    public Result<Domain> deleteLockById(@PathParam(value = "domainId") String domainId,
            @DefaultValue(value = "") @QueryParam(value = "deleteSubDomains") String cascade)
            throws IOException {
        // Deletes a domain by id, and its sub-domains too when deleteSubDomains is true.
        Result<Domain> result = new Result<Domain>();
        boolean cascadeDelete = false;

        // Only the text true in any letter case, e.g. TRUE or True, turns cascading on; anything
        // else, including the empty default, keeps it off.
        if (cascade != null && !cascade.isEmpty() && cascade.toLowerCase().equals("true")) {
            cascadeDelete = true;
        }

        int intDomainId = 0;

        try {
            // A non-numeric path id throws NumberFormatException and gives the bad-request code
            // with SFC_INVALID_ARGUMENTS.
            intDomainId = Integer.parseInt(domainId);
        } catch (NumberFormatException ex) {
            logger.error("Invalid domain id received.");
            result.setResultCode(StatusCode.BAD_REQUEST.getStatusCode());
            result.setResultMessage(StatusCode.BAD_REQUEST.getStatusMsg());
            result.setServiceResultCode("SFC_INVALID_ARGUMENTS");
            return result;
        }

        String userId = SecurityUtils.getUserId();

        //-- Look up the domain; nothing is deleted if it does not exist.
        GlamDomain glamDomain = daoDomain.findById(intDomainId);
        // For an unknown id this method sets no status and returns the result as constructed.
        if (glamDomain != null) {
            List<GlamDomain> delDomains = new ArrayList<GlamDomain>();
            delDomains.add(glamDomain);
            try {
                // The domain is passed in a one-element list together with the cascade flag and
                // the caller's id; success returns OK with a null result.
                daoDomain.drillDownDeleteParents(delDomains, cascadeDelete, userId);
                result.setResult(null);
                ResultUtils.ok(result);
            } catch (HibernateException ex) {
                logger.error("Could not delete domain. " + ex);
                result.setResult(null);
                ResultUtils.internal_error(result);
            }
        }

        return result;
    }
}
