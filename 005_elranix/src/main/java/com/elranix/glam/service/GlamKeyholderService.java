/*
 * Serves keyholder records as JSON under /keyholder. It covers filtered listing, name
 * autocomplete, lookup, create, update, delete, conversion to system users, assigning and removing
 * keys, password change requests, and listings of schedules and access requests. Every endpoint
 * works through the injected KeyholderDao, and each other DAO is created per call and given that
 * DAO's session factory, so all of them share one factory. The converter classes turn database
 * rows into API objects, and each reply is wrapped in a Result or ServiceResult whose status is
 * set through ResultUtils. Write endpoints are limited by role, and the caller's id from
 * SecurityUtils is recorded as the last changer or passed into schedule queries.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.Domain;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.KeyholderSchedule;
import com.elranix.glam.api.KeyholderScheduleRequest;
import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.api.minimal.LockMinimal;
import com.elranix.glam.converter.ConverterDomain;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.DaoFingerprint;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DomainDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.ObjectHolderGroupDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SupervisorScheduleDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDomainObjholder;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidateAddUser;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.springframework.stereotype.Component;

/**
 * Spring component that is also the JAX-RS resource rooted at /keyholder; its two fields are
 * filled by Jersey injection before any endpoint runs.
 */
@Component
@Path("/keyholder")
public class GlamKeyholderService {

    private static final Logger logger = LogManager.getLogger(GlamKeyholderService.class);
    /**
     * Filled by Jersey; its session factory is handed to every DAO this class creates, so all of
     * them query the same database.
     */
    @InjectParam
    KeyholderDao daoKeyholder;
    /**
     * Supplies the caller's roles, which filterKeyholders checks to decide which keyholders
     * autocomplete may return.
     */
    @Context
    SecurityContext security;

    /**
     * Retrieve a list of all the keyholders in the system.
     *
     * @param limit
     * @param offset
     * @param orderOn
     * @param orderBy
     * @param returnChildren
     * @param isActive
     * @param deleted
     * @param tagged
     * @param domained
     * @param keyed
     * @param grouped
     * @param userId
     * @param firstName
     * @param lastName
     * @param isKeyAssigned
     * @param boxNo
     * @param isOwner
     * @param domainId
     * @param notDomainId
     * @param ascend
     * @param descend
     * @param groupId
     * @param notGroupId
     * @param isSupervisor
     * @param tagId
     * @param notTagId
     * @param transactionId
     * @param notTransactionId
     * @param stakeholderId
     * @param contactCell
     * @param contactEmail
     * @param contactWork
     * @return
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Result<PaginationList<Keyholder>> all(@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("") @QueryParam("isActive") String isActive,
            @DefaultValue("false") @QueryParam("deleted") boolean deleted,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("true") @QueryParam("domained") boolean domained,
            @DefaultValue("false") @QueryParam("keyed") boolean keyed,
            @DefaultValue("true") @QueryParam("grouped") boolean grouped,
            @DefaultValue("") @QueryParam("userId") String userId,
            @DefaultValue("") @QueryParam("userName") String userName,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("") @QueryParam("isKeyAssign") String isKeyAssigned,
            @DefaultValue("") @QueryParam("boxNo") String boxNo,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue("") @QueryParam("domainId") String domainId,
            @DefaultValue("") @QueryParam("notDomainId") String notDomainId,
            @DefaultValue("false") @QueryParam("ascend") boolean ascend,
            @DefaultValue("false") @QueryParam("descend") boolean descend,
            @DefaultValue("") @QueryParam("groupId") String groupId,
            @DefaultValue("") @QueryParam("notGroupId") String notGroupId,
            @DefaultValue("") @QueryParam("isSupervisor") String isSupervisor,
            @DefaultValue("") @QueryParam("supervisorId") String supervisorId,
            @DefaultValue("") @QueryParam("tagId") String tagId,
            @DefaultValue("") @QueryParam("notTagId") String notTagId,
            @DefaultValue("") @QueryParam("transactionId") String transactionId,
            @DefaultValue("") @QueryParam("notTransactionId") String notTransactionId,
            @DefaultValue("") @QueryParam("stakeholderId") String stakeholderId,
            @DefaultValue("") @QueryParam("contactCell") String contactCell,
            @DefaultValue("") @QueryParam("contactEmail") String contactEmail,
            @DefaultValue("") @QueryParam("contactWork") String contactWork,
            @DefaultValue("false") @QueryParam("includeFingerprint") boolean includeFingerprint) {

        List<GlamObjholder> keyholders = new ArrayList<GlamObjholder>();
        Result<PaginationList<Keyholder>> result = new Result<PaginationList<Keyholder>>();
        PaginationList<Keyholder> retUsers = new PaginationList<Keyholder>();
        // Offset and limit are echoed back in the page object next to the total match count, so a
        // client can work out how many pages exist.
        retUsers.setQueryOffset(offset);
        retUsers.setQueryRowCount(limit);

        // Stay null until the branch below fills them; each branch assigns both, so the include
        // and exclude lists are always expanded the same way.
        ArrayList<Integer> domainIds = null;
        ArrayList<Integer> notDomainIds = null;


        // Both flags together fall back to using the given ids as they are. Ascend alone hands
        // them to FilterUtils.ascendToParent, and descend alone to FilterUtils.descendChildren;
        // both receive the session factory. With neither flag the ids are used as given.
        if (ascend && descend) {
            logger.warn("Cannot ascend and descend at same time, ignoring and filtering on domain id's alone.");
            domainIds = FilterUtils.filterOnDomainIds(domainId);
            notDomainIds = FilterUtils.filterOnDomainIds(notDomainId);

        } else if (ascend) {
            domainIds = FilterUtils.ascendToParent(ascend, domainId, daoKeyholder.getSessionFactory());
            notDomainIds = FilterUtils.ascendToParent(ascend, notDomainId, daoKeyholder.getSessionFactory());


        } else if (descend) {
            domainIds = FilterUtils.descendChildren(descend, domainId, daoKeyholder.getSessionFactory());
            notDomainIds = FilterUtils.descendChildren(descend, notDomainId, daoKeyholder.getSessionFactory());


        } else {
            domainIds = FilterUtils.filterOnDomainIds(domainId);
            notDomainIds = FilterUtils.filterOnDomainIds(notDomainId);
        }

        // Seven separate criteria are built from the raw request strings. The same seven go to
        // both the count and the page query, so the reported total describes the same set the page
        // is drawn from.
        Criterion filter = daoKeyholder.buildFilter(isActive, firstName, lastName, isKeyAssigned, userId, isOwner, contactCell, contactEmail, contactWork, userName);
        Criterion filterAccObj = daoKeyholder.buildAccessObjFilter(isKeyAssigned, boxNo);
        Criterion domainFilter = daoKeyholder.buildDomainFilter(domained, domainIds, notDomainIds);
        Criterion groupFilter = daoKeyholder.buildGroupFilter(grouped, groupId, notGroupId, isSupervisor, supervisorId);
        Criterion filterTags = daoKeyholder.buildTagFilter(tagged, tagId, notTagId);
        // Transaction filtering is always switched on here, whatever the other flags say; only the
        // two id strings vary.
        Criterion filterTrans = daoKeyholder.buildTransactionFilter(true, transactionId, notTransactionId);
        Criterion filterStakeholder = daoKeyholder.filterStakeholder(stakeholderId);

        // Counting runs before the page fetch and ignores limit and offset, so totRowCount is the
        // size of the whole filtered set.
        int totCount = daoKeyholder.getCount(filter, domainFilter, filterAccObj, groupFilter, filterTags, filterTrans, filterStakeholder);

        retUsers.setTotRowCount(totCount);

        // Rows within the page come back in ascending first-name order.
        Order order = Order.asc("usrFirstname");

        keyholders = daoKeyholder.getKeyholders(limit, offset, domained, order, filter, filterAccObj, domainFilter, groupFilter, filterTags, filterTrans, filterStakeholder);

        // Converters are created once and reused for every row in the loop below.
        ConverterKeyholder conv = new ConverterKeyholder();
        ConverterKey convKey = new ConverterKey();
        ConverterTag convTag = new ConverterTag();

        if (keyholders != null) {

            // Helpers for the loop are created only when the DAO returned a list; each one is
            // wired to the same session factory as daoKeyholder.
            KeyDao keyDao = new KeyDao();
            keyDao.setSessionFactory(daoKeyholder.getSessionFactory());

            DomainDao daoDomain = new DomainDao();
            daoDomain.setSessionFactory(daoKeyholder.getSessionFactory());
            ConverterDomain convDomain = new ConverterDomain();

            /// set the domain information
            Domain jsonDomain;
            DaoFingerprint daoFingerprint = new DaoFingerprint(daoKeyholder.getSessionFactory());



            // Each entity is converted, then enriched with keys, domains, tags and fingerprint
            // count according to the request flags, and appended to the page in query order.
            for (GlamObjholder user : keyholders) {
               
                if (logger.isDebugEnabled()) {
                    logger.debug("User details: " + user.getUsrFirstname());
                }             
                Keyholder keyholder = conv.toAPIInstance(user);

                List<Key> keyholderKey = new ArrayList<Key>();
                // Only GlamAccessObjectKey entries among the access objects count as keys; other
                // access object types are skipped.
                Collection<GlamAccessObject> keyholderKeys = user.getGlamAccessObjects();

                if (keyholderKeys != null) {

                    for (GlamAccessObject key : keyholderKeys) {
                        if (key instanceof GlamAccessObjectKey) {
                            keyholderKey.add(convKey.toAPIInstance((GlamAccessObjectKey) key));
                        }
                    }

                }

                // Keys are attached only when keyed is requested, but hasKeys below is set either
                // way. A client can therefore learn that a keyholder holds keys without fetching
                // them.
                if (keyed) {
                    keyholder.setAccessObjects(keyholderKey);
                }

                // The list is never null here, so this check reduces to whether at least one key
                // was found; with zero keys hasKeys keeps whatever the converter set.
                if ((keyholderKey != null) && (!keyholderKey.isEmpty())) {
                    keyholder.setHasKeys(true);
                }

                // Domains are attached only when domained is true, and then always as a list,
                // which is empty when the entity has no domain links.
                if (domained) {
                    List<Domain> objHolderDomains = new ArrayList<Domain>();
                    Collection<GlamDomainObjholder> domains = user.getGlamDomainObjholderCollection();
                    if (domains != null) {

                        for (GlamDomainObjholder objHolDomain : domains) {
                            jsonDomain = convDomain.toAPIInstance(objHolDomain.getGlamDomain());
                            objHolderDomains.add(jsonDomain);

                        }
                    }
                    keyholder.setDomains(objHolderDomains);
                }


                // Tags are appended to the tag list already on the converted keyholder rather than
                // replacing it.
                if (tagged) {
                    for (GlamTag glamTag : user.getGlamTagCollection()) {
                        keyholder.getTags().add(convTag.toAPIInstance(glamTag));

                    }

                }
                 // One count query per listed keyholder, so includeFingerprint adds up to limit
                 // extra queries; with the default limit of 25 that is up to 25 more.
                 if (includeFingerprint) {
                    Integer count = daoFingerprint.getFingerprintCount(user.getUsrId());
                    keyholder.setFingerprintCount(count);
                }
                
                // A missing owner flag is treated as owned, matching the null-or-true owner rule
                // used in filterKeyholders.
                keyholder.setIsOwner(user.getObjholderIsOwner() == null ? true : user.getObjholderIsOwner());
                retUsers.getList().add(keyholder);
            }

        }


        // A null list from the DAO still yields an ok result, with an empty page and the counted
        // total.
        result.setResult(retUsers);
        ResultUtils.ok(result);
        return result;


    }
    
     /**
     * Get auto complete information for the keyholder.
     * 
     * @param property
     * @param filter
     * @param match
     * @param ownerOnly
     * @param limit
     * @param offset
     * @return List of keyholders or null
     */
     private List<GlamObjholder> filterKeyholders(String property, String filter, String match, boolean ownerOnly, int limit, int offset) {
         
         // Shared search behind all four autocomplete endpoints. It builds a LIKE criterion on the
         // given entity property, optionally narrows it to owned keyholders, and then runs it with
         // a group restriction that depends on the caller's role. It returns null when the role
         // check grants nothing, and callers turn that into an empty list.
         List<Integer> groupId = null;
         
         Criterion crit = null;

        // Match chooses where the wildcard goes. For filter "jo", "bw" gives "jo%" (starts with),
        // "ew" gives "%jo" (ends with), and an empty, null or any other value gives "%jo%"
        // (contains). With the default empty filter, the contains pattern is "%%", which matches
        // every non-null value.
        if (((match == null) || (match.isEmpty()))) {
            crit = Expression.like(property, "%" + filter + "%");
        } else {
            if ("bw".equals(match)) {
                //starts with
                crit = Expression.like(property, filter + "%");
            } else if ("ew".equals(match)) {
                //ends with
                crit = Expression.like(property, "%" + filter);
            } else {
                crit = Expression.like(property, "%" + filter + "%");
            }

        }
        
        // A keyholder counts as an owner when objholderIsOwner is null or true; only an explicit
        // false is excluded.
        if (ownerOnly) {
            crit = Expression.and(crit, Expression.or(
                        Expression.isNull("objholderIsOwner"),
                        Expression.eq("objholderIsOwner", true)));
        }

         // Results are sorted by the same property being matched, so first-name searches come back
         // in first-name order.
         Order order = Order.asc(property);
         
         List<GlamObjholder> objHolders = null;
         
         // Roles are checked in this order. GLAM_ADMIN or GLAM_NOC searches with a null group
         // list, meaning no group restriction. A caller with none of those but with
         // GLAM_SUPERVISOR is limited to the groups they supervise. Any other caller, or a
         // supervisor with no groups, gets null.
         if (security.isUserInRole("GLAM_ADMIN") ||
                 security.isUserInRole("GLAM_NOC")) {
             objHolders = daoKeyholder.getAutoCompleteKeyholder(crit, order, limit, groupId);
        } else if (security.isUserInRole("GLAM_SUPERVISOR")) {
            // we need to filter the supervisors groups, and only display
            // keyholders relevant to them
            String userId = SecurityUtils.getUserId();
            // Supervised groups are looked up by the signed-in user's id from SecurityUtils, not
            // from the SecurityContext.
            List<GlamKeyholderGroupSupervisor> supGroups = daoKeyholder.getSupervisorGroups(userId);
            if (supGroups != null && !supGroups.isEmpty()) {
                
                groupId = new ArrayList<Integer>();
                
                for (GlamKeyholderGroupSupervisor groupSup : supGroups) {
                    // Only the group id part of each supervisor link's composite key is kept; the
                    // resulting list is passed to the DAO as the allowed groups.
                    groupId.add(groupSup.getGlamKeyholderGroupSupervisorPK().getGroupId());
                    
                }
                objHolders = daoKeyholder.getAutoCompleteKeyholder(crit, order, limit, groupId);
                
            }
        }
         
         
         
       return objHolders;
     }

    /**
     * 
     * @param limit
     * @param offset
     * @param filter
     * @param match
     * @param owner
     * @return List of keyholders' first names
     */
     @GET
    @Path("/auto/firstName/")
    @Produces("application/json")
    public Result<List<String>> autoCompleteFirstname(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("owner") boolean owner) {
        
        // Returns one first name per matching keyholder, so two keyholders named alike give the
        // same string twice. A null from filterKeyholders leaves the list empty, and the status is
        // still ok.
        Result<List<String>> result = new Result<List<String>>();
        // The property name must be the entity's mapped field name, because it goes straight into
        // the criterion and the sort order.
        List<GlamObjholder> objHolders = filterKeyholders("usrFirstname", filter, match, owner, limit, offset);
        List<String> firstNames = new ArrayList<String>();
        result.setResult(firstNames);
        if (objHolders != null) {
            for (GlamObjholder holder : objHolders) {
               firstNames.add(holder.getUsrFirstname());
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
     /**
     * Full autocomplete for the first name.
     * 
     * @param limit
     * @param offset
     * @param filter
     * @param match
     * @param owner
     * @return 
     */
     @GET
    @Path("/auto/full/firstName/")
    @Produces("application/json")
    public Result<List<Keyholder>> fullAutoCompleteFirstname(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("owner") boolean owner) {
        
        // Same search as the first-name variant, but each match is converted to a full Keyholder,
        // so a client can tell apart people who share a name.
        Result<List<Keyholder>> result = new Result<List<Keyholder>>();
        List<GlamObjholder> objHolders = filterKeyholders("usrFirstname", filter, match, owner, limit, offset);
        List<Keyholder> keyholders = new ArrayList<Keyholder>();
        result.setResult(keyholders);
        ConverterKeyholder conv = new ConverterKeyholder();
        if (objHolders != null) {
            for (GlamObjholder holder : objHolders) {
               keyholders.add(conv.toAPIInstance(holder));
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Autocomplete on the last name.
     * 
     * @param limit
     * @param offset
     * @param filter
     * @param match
     * @param owner
     * @return List of lastnames
     */
     @GET
    @Path("/auto/lastName/")
    @Produces("application/json")
    public Result<List<String>> autoCompleteLastname(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("owner") boolean owner) {
        String groupId = null;
        
        Result<List<String>> result = new Result<List<String>>();
        
        // Same as the first-name variant but matched and sorted on the last-name property.
        List<GlamObjholder> objHolders = filterKeyholders("usrLastname", filter, match, owner, limit, offset);
        List<String> lastNames = new ArrayList<String>();
        result.setResult(lastNames);
        if (objHolders != null) {
            for (GlamObjholder holder : objHolders) {
               lastNames.add(holder.getUsrLastname());
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
     /**
     * Auto complete for the last name.
     * @param limit
     * @param offset
     * @param filter
     * @param match
     * @param owner
     * @return 
     */
     @GET
    @Path("/auto/full/lastName/")
    @Produces("application/json")
    public Result<List<Keyholder>> fullAutoCompleteLastname(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("") @QueryParam("filter") String filter,
            @DefaultValue("") @QueryParam("match") String match,
            @DefaultValue("true") @QueryParam("owner") boolean owner) {
        
        String groupId = null;
        
        Result<List<Keyholder>> result = new Result<List<Keyholder>>();
        // Full-object form of the last-name search; a null search result again gives an empty list
        // with ok status.
        List<GlamObjholder> objHolders = filterKeyholders("usrLastname", filter, match, owner, limit, offset);
        List<Keyholder> keyholders = new ArrayList<Keyholder>();
        ConverterKeyholder conv = new ConverterKeyholder();
        result.setResult(keyholders);
        if (objHolders != null) {
            for (GlamObjholder holder : objHolders) {
               keyholders.add(conv.toAPIInstance(holder));
            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Find a keyholder by unique id.
     * 
     * @param usrId
     * @return Keyholder object
     */
    @GET
    @Path("/find/by/id/{usrId}")
    @Produces("application/json")
    public Result<Keyholder> findById(@PathParam("usrId") String usrId) {

        // A missing keyholder is not an error: the result is null with ok status, and only a null
        // id gives bad_request.
        Result<Keyholder> result = new Result<Keyholder>();


        if (usrId != null) {
            // This lookup goes through findByIdWithApCount, unlike the other single-keyholder
            // endpoints, which use findKeyholderById.
            GlamObjholder glamObjHolder = daoKeyholder.findByIdWithApCount(usrId);
            if (glamObjHolder != null) {
                 ConverterKeyholder conv = new ConverterKeyholder();
                 Keyholder keyholder = conv.toAPIInstance(glamObjHolder);
                 result.setResult(keyholder);
                 ResultUtils.ok(result);
                
            } else {
                result.setResult(null);
                ResultUtils.ok(result);
            }
            
            
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
    }

    /**
     * Add a keyholder to the system.
     *
     * @param keyholder - the serialized keyholder.
     * @return the persisted keyholder (including assigned uuid).
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @POST
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Keyholder, ServiceErrorList> addKeyholder(Keyholder keyholder) throws IOException {
        // Validation problems from the uniqueness check, ValidateAddUser and the password policy
        // all collect into this one list. Persisting happens only if the list ends up empty.
        ServiceResult<Keyholder, ServiceErrorList> result = new ServiceResult<Keyholder, ServiceErrorList>();
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        
        if (keyholder != null) {
            
            // ensure that the keyholder username does not exist on the system.
            if ((keyholder.getUserName() != null) && (!keyholder.getUserName().isEmpty())) {
                
                KrfUser existingUser = null;
                boolean addUser = false;
                try {
                    
                    BaseUserDao daoBaseUser = new BaseUserDao();
                    daoBaseUser.setSessionFactory(daoKeyholder.getSessionFactory());
                    // No match means the name is free. A single match is reported as a uniqueness
                    // error on usrUsername; the keyholder is not added, and the status becomes
                    // not_acceptable further down.
                    existingUser = daoBaseUser.findByUsername(keyholder.getUserName());
                    
                    if (existingUser == null) {
                        addUser = true;
                    } else {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("usrUsername");
                        serviceErrorList.add(err);
                    }
                    
                } catch (NonUniqueResultException ex) {
                    // More than one existing user with this name is reported the same way as a
                    // single match: a uniqueness error on usrUsername.
                    logger.error("Keyholder already exists.");
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("usrUsername");
                    serviceErrorList.add(err);
                    
                    
                    
                } catch (HibernateException ex) {
                    // Any other lookup failure is only logged; no error is added, so the add
                    // continues to validation as if the name were free.
                    logger.error("Could not add new key. " + ex);
                }
            }
            // end validation on user username
            
            result.setResult(keyholder);
            ValidationErrorList validationErrors = new ValidateAddUser().validate(keyholder);
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // The submitted password is copied into the new-password field before the policy check
            // runs on the keyholder.
            keyholder.setNewPassword(keyholder.getPassword());
            daoKeyholder.checkAgainstPolicy(keyholder, serviceErrorList);
            
            // Persisting happens only if every check above added nothing; otherwise the caller
            // gets not_acceptable plus the full error list.
            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                try {

                    daoKeyholder.addKeyholder(keyholder);
                    
                    
                    // On success the status is created, and the result is the same object that was
                    // sent in, after addKeyholder has been given it.
                    ResultUtils.created(result);
                } catch (HibernateException ex) {

                    logger.error("Could not add keyholder to system. " + ex);
                    ResultUtils.internal_error(result);


                }
            } else {
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(serviceErrorList);
                }
            
            
        } else {
            // A missing request body is reported as an internal error here, not as a bad request.
            ResultUtils.internal_error(result);
        }

        return result;
    }

    /**
     * Update an existing keyholder.
     * 
     * @param keyholder our keyholder.
     * @return The updated keyholder.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<Keyholder, ServiceErrorList> updateKeyholder(Keyholder keyholder) throws IOException {
        // Update needs a body with a user id; otherwise it returns bad_request with no error list.
        ServiceResult<Keyholder, ServiceErrorList> result = new ServiceResult<Keyholder, ServiceErrorList>();
        // we need to actually search for the keyholder

        if (keyholder != null && keyholder.getUserId() != null) {
            
            if (logger.isDebugEnabled()) {
                logger.debug("Updating user: " + keyholder.getUserName() + " enabled: " + keyholder.isActive());
            }
            
            // first validate our input
            result.setResult(keyholder);
            
            // Update runs the same ValidateAddUser checks as add, but no uniqueness or
            // password-policy check.
            ValidationErrorList validationErrors = new ValidateAddUser().validate(keyholder);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            ConverterKeyholder conv = new ConverterKeyholder();

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                // Validation passed, so the stored record is loaded and the request's values are
                // copied onto it instead of saving the request object directly.
                GlamObjholder systemKeyholder = daoKeyholder.findKeyholderById(keyholder.getUserId());
                if (systemKeyholder == null) {
                    // Unknown ids get the teapot status, the same not-found signal used by the
                    // delete, assign, deassign and password endpoints.
                    ResultUtils.teapot(result);

                } else {
                    
                    conv.updateDBOIntance(keyholder, systemKeyholder);
                    
                    // A group id of 0 means remove from group. Any other value is looked up, and
                    // the keyholder moves only when the group exists and differs from the current
                    // one. An id with no matching group leaves membership unchanged.
                    if (keyholder.getGroupId() != 0) {
                        ObjectHolderGroupDao daoObjGroup = new ObjectHolderGroupDao();
                        daoObjGroup.setSessionFactory(daoKeyholder.getSessionFactory());
                        GlamKeyholderGroup glamGroup = daoObjGroup.findById(keyholder.getGroupId());
                        if (glamGroup != null) {
                            if (!glamGroup.equals(systemKeyholder.getObjHolderGroup())) {
                                systemKeyholder.setGroup(glamGroup);
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Removing keyholder from group.");
                        }

                        systemKeyholder.clearGroup();
                        
                    }

                    // The keyholder is saved with a history entry first. The two role checks after
                    // it then make sure the user has ROLE_USER and the GLAM_KEYHOLDER application
                    // link. A HibernateException in any of these steps gives internal_error.
                    try {
                        String lastId = SecurityUtils.getUserId();
                        daoKeyholder.updateWithHistory(systemKeyholder, lastId);
                        
                        KrfRoleDao daoKrfRole = new KrfRoleDao();
                        daoKrfRole.setSessionFactory(daoKeyholder.getSessionFactory());
                        // Creates the role record if it does not exist yet, so the role id below
                        // is always usable.
                        String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");

                        // bit of a kludge, we need to ensure this user has 'ROLE_USER'.
                        KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
                        daoBaseUserRole.setSessionFactory(daoKeyholder.getSessionFactory());

                        // Adds the user-role link only when it is missing, so repeated updates
                        // never create duplicates.
                        KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(systemKeyholder.getUsrId(), roleId);

                        if (checkUserRole == null) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                            }
                            KrfUserRole baseUserRole = new KrfUserRole(roleId, systemKeyholder.getUsrId());
                            daoBaseUserRole.add(baseUserRole);
                        }

                        // bad bit of a kludge, ensure that we have the application role on the keyholder.

                        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                        daoAppRole.setSessionFactory(daoKeyholder.getSessionFactory());

                        String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER");

                        UserApplicationDao daoUserApp = new UserApplicationDao();
                        daoUserApp.setSessionFactory(daoKeyholder.getSessionFactory());

                        // The fixed application id, the user id and the role id together form the
                        // link's primary key. findByPk therefore finds an existing link, and the
                        // add below runs only when none exists.
                        KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793",
                                systemKeyholder.getUsrId(),
                                appRoleId);

                        KrfUserApplication existingAppRole = daoUserApp.findByPk(pk);
                        if (existingAppRole == null) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Keyholder was not assigned 'GLAM_KEYHOLDER'...updating this.");
                            }
                            KrfUserApplication userApp = new KrfUserApplication(pk);
                            // Unlike the ROLE_USER link, this link is written with a history entry
                            // attributed to the caller.
                            daoUserApp.addWithHistory(userApp, lastId);
                        }
                        ResultUtils.updated(result);

                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }

                }
            } else {
                // Failed validation returns bad_request with the error list; the stored record is
                // never loaded.
                ResultUtils.bad_request(result);
                result.setServiceResult(serviceErrorList);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Returns a keyholder by id with ok status even when none is found, in which case the result
     * is null. Keys come from a separate key query rather than the entity's collections.
     */
    @GET
    @Path("/{usrId}")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Keyholder> getKeyholder(@PathParam("usrId") String usrId,
            @DefaultValue("false") @QueryParam("keyed") boolean keyed) throws IOException {
        Result<Keyholder> result = new Result<Keyholder>();
        Keyholder keyholder = null;
        GlamObjholder objHolder = daoKeyholder.findKeyholderById(usrId);
        if (objHolder != null) {
            ConverterKey convKey = new ConverterKey();
            ConverterKeyholder conv = new ConverterKeyholder();
            keyholder = conv.toAPIInstance(objHolder);
            // Keys are always fetched so hasKeys can be set; keyed only controls whether the list
            // itself is returned.
            List<Key> keyholderKey = findKeyholderKeys(usrId, convKey);

            if (keyed) {
                keyholder.setAccessObjects(keyholderKey);
            }

            if (keyholderKey != null && !keyholderKey.isEmpty()) {
                keyholder.setHasKeys(true);
            }
        }
        result.setResult(keyholder);
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        return result;

    }

    /**
     * Deletes one keyholder, restricted to GLAM_ADMIN. It also writes a history row marked DELETED
     * for that keyholder.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/{usrId}")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Keyholder> deleteKeyholder(@PathParam("usrId") String usrId) throws IOException {
        Result<Keyholder> result = new Result<Keyholder>();
        Keyholder keyholder = null;
        String lastChangedBy = com.elranix.glam.utils.SecurityUtils.getUserId();
        if (usrId != null) {
            ConverterKeyholder conv = new ConverterKeyholder();
            try {
                // A null return means no such user; the status is teapot and no history is
                // written.
                GlamObjholder deletedUser = daoKeyholder.deleteUser(usrId, lastChangedBy);
                if (deletedUser == null) {
                    ResultUtils.teapot(result);
                } else {
                    
                    // The history row is built from the deleted entity. It is marked as not a
                    // supervisor, with action DELETED, and attributed to the current user.
                    DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                    daoHisObj.setSessionFactory(daoKeyholder.getSessionFactory());
                    GlamHisObjholder hisOh = daoHisObj.fromObjHolder(deletedUser, com.elranix.glam.utils.SecurityUtils.getUserId());
                    hisOh.setIsSupervisor(false);
                    hisOh.setHisAction("DELETED");
                    daoHisObj.add(hisOh);
                    
                    // The response carries the deleted keyholder as it was converted after
                    // deletion.
                    keyholder = conv.toAPIInstance(deletedUser);
                    result.setResult(keyholder);
                    ResultUtils.ok(result);
                }
            } catch (HibernateException ex) {
                logger.error("Could not delete the keyholder. " + ex);
                ResultUtils.internal_error(result);


            }


        } else {
            ResultUtils.bad_request(result);
        }
        return result;

    }

    /**
     * Bulk delete: each keyholder is attempted on its own, and a missing user or a Hibernate
     * failure is recorded against that item without stopping the loop.
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @DELETE
    @Path("/")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> deleteKeyholders(List<Keyholder> keyholders) throws IOException {
        ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> result = new ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>>();

        List<Keyholder> success = new ArrayList<Keyholder>();
        MultiServiceErrorList<Keyholder> errors = new MultiServiceErrorList<Keyholder>();

        result.setResult(success);
        result.setServiceResult(errors);
        String lastChangedBy = com.elranix.glam.utils.SecurityUtils.getUserId();
        if (keyholders != null) {
            ConverterKeyholder conv = new ConverterKeyholder();
            GlamSystemuser glamUser = null;
            // For example, three ids with one unknown give two entries in success, one
            // EntityNotFoundError entry in errors, and ok status.
            for (Keyholder user : keyholders) {
                try {
                    GlamObjholder deletedUser = daoKeyholder.deleteUser(user.getUserId(), lastChangedBy);
                    if (deletedUser == null) {
                        MultiServiceError<Keyholder> error = new MultiServiceError<Keyholder>(user);
                        error.getErrors().add(new EntityNotFoundError("user"));
                        errors.getMultiErrors().add(error);
                    } else {
                        success.add(conv.toAPIInstance(deletedUser));
                    }
                } catch (HibernateException ex) {
                    logger.error("Could not delete the keyholder. " + ex);

                    MultiServiceError<Keyholder> error = new MultiServiceError<Keyholder>(user);
                    error.getErrors().add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    errors.getMultiErrors().add(error);
                    

                }
            }
            // The status is ok if at least one delete succeeded. It is not_acceptable when none
            // did, which includes an empty input list.
            if (success.isEmpty()) {
                ResultUtils.not_acceptable(result);
            } else {
                ResultUtils.ok(result);
            }
            
        } else {
            ResultUtils.bad_request(result);
        }
        return result;

    }

    /**
     * Removes the keyholder role from a user, converting a keyholder to a system user.
     * 
     * @return ServiceResult list of users that was converted from keyholder to system users.
     * @param keyholders
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN"})
    @PUT
    @Path("/convert/to/systemuser")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> convertSystemUsers(List<Keyholder> keyholders) throws IOException {
        // Conversion is done entirely by the DAO, which builds the returned ServiceResult; this
        // method only sets the status from it.
        ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>> result = new ServiceResult<List<Keyholder>, MultiServiceErrorList<Keyholder>>();

        String lastChangedBy = com.elranix.glam.utils.SecurityUtils.getUserId();
        if (keyholders != null) {
            try {
                
                // The result object is replaced by the DAO's, so a HibernateException leaves the
                // original, empty result to carry the internal_error status.
                result = daoKeyholder.convertToSystemUser(keyholders, lastChangedBy);
                // An empty converted list gives not_acceptable; any converted user gives ok.
                if (result.getResult().isEmpty()) {
                    ResultUtils.not_acceptable(result);

                } else {
                    ResultUtils.ok(result);
                }

            } catch (HibernateException ex) {
                logger.error("Could not convert system user to keyholder. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        return result;

    }
    
    /**
     * Assign a keyholder to a key.
     * 
     * @param usrId - unique keyholder id
     * @param keyId - unique key id
     * @return The keyholder with the newly assigned key.
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/assign")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Keyholder> assignKeyholderToKey(
            @QueryParam("usrId") String usrId,
            @QueryParam("keyId") String keyId) throws IOException {
        // ensure the keyholder exists
        // ensure the key exists, and can be assigned to a keyholder
        // return the keyholder that the key was assigned to
        
        Result<Keyholder> result = new Result<Keyholder>();
        
        // Both ids are required. The keyholder is checked first, then the key, and a missing one
        // of either gives teapot.
        if ((usrId != null) && (keyId != null)) {
            GlamObjholder sysKeyholder = daoKeyholder.findKeyholderById(usrId);
            if (sysKeyholder == null) {
                logger.error("Keyholder not found. Cannot assign key.");
                ResultUtils.teapot(result);
            } else {
                
                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoKeyholder.getSessionFactory());
                GlamAccessObjectKey sysKey = daoKey.findKeyById(keyId);
                
                if (sysKey == null) {
                    logger.error("Cannot find key. Cannot assign to to keyholder.");
                    ResultUtils.teapot(result);
                } else {
                    
                    // A null owner flag counts as owned. Only an explicit false blocks the change,
                    // returning bad_request before anything is saved.
                    if ((sysKey.getKeyIsOwner() != null) && (!sysKey.getKeyIsOwner())) {
                        logger.error("This system is NOT the owner of " + sysKey.getKeyBoxNo());
                        ResultUtils.bad_request(result);
                        return result;
                    }
                    
                    // The key is changed and saved; the keyholder entity is not modified.
                    sysKey.assignKeyholder(sysKeyholder.getUsrId());
                    try {
                        
                        // The audit fields are set right before the update, so they are saved
                        // together with the new assignment.
                        sysKey.setLastChangedBy(SecurityUtils.getUserId());
                        sysKey.setLastChangedOn(Calendar.getInstance().getTime());
                        daoKey.update(sysKey);
                        // set the return values
                        Keyholder keyholder = new ConverterKeyholder().toAPIInstance(sysKeyholder);
                        Key key = new ConverterKey().toAPIInstance(sysKey);

                        ResultUtils.updated(result);
                        result.setResult(keyholder);
                    } catch (HibernateException ex) {
                        logger.error("Could not add the keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                    
                }

            }
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
        
    }

    /**
     * De assign a key from a keyholder (it can be further used for future use).
     * @param usrId
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/deassign")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Keyholder> deAssignKeyholderKey(@QueryParam("usrId") String usrId) throws IOException {
        
        // Removes the keyholder's key by clearing the key's user id; the key record itself stays
        // for later use.
        Result<Keyholder> result = new Result<Keyholder>();
       
        if (usrId != null) {
            GlamObjholder sysKeyholder = daoKeyholder.findKeyholderById(usrId);
            if (sysKeyholder == null) {
                logger.error("Keyholder not found. Cannot assign key.");
                ResultUtils.teapot(result);
            } else {
                
                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoKeyholder.getSessionFactory());
            
                Keyholder keyholder = new ConverterKeyholder().toAPIInstance(sysKeyholder);
                
                // Only the one key that findKeyholderKey returns for this user is cleared.
                GlamAccessObjectKey sysKey = daoKey.findKeyholderKey(sysKeyholder.getUsrId());
                
                // A keyholder with no key is reported as updated with nothing changed, so
                // repeating the call is harmless.
                if (sysKey == null) {
                    ResultUtils.updated(result);
                    result.setResult(keyholder);
                } else {
                    
                    // The ownership rule is the same as in assign: a null flag counts as owned,
                    // and only false blocks the change.
                    if ((sysKey.getKeyIsOwner() != null) && (!sysKey.getKeyIsOwner())) {
                        logger.error("This system is NOT the owner of " + sysKey.getKeyBoxNo());
                        ResultUtils.bad_request(result);
                        return result;
                    }
                    
                    // Clearing the user id is what removes the assignment; the audit fields and
                    // the update follow.
                    sysKey.setUserId(null);
                    try {
                        
                        sysKey.setLastChangedBy(SecurityUtils.getUserId());
                        sysKey.setLastChangedOn(Calendar.getInstance().getTime());
                        daoKey.update(sysKey);
                        // set the return values
                   
                        ResultUtils.updated(result);
                        result.setResult(keyholder);
                    } catch (HibernateException ex) {
                        logger.error("Could not remove key from keyholder. " + ex);
                        ResultUtils.internal_error(result);
                    }
                    
                }

            }
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
        
    }
    
    /**
     * Request a password change on behalf of a keyholder.
     * 
     * @param keyholderId - the unique id of the keyholder.
     * @return Result
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_NOC"})
    @PUT
    @Path("/request/password/change/{keyholderId}")
    @Produces("application/json")
    @Consumes("application/json")
    public Result<Keyholder> requestPasswordChange(@PathParam("keyholderId") String keyholderId) throws IOException {
        
        // Asks the DAO to start a password change for an existing keyholder. Once the keyholder is
        // found, it answers ok with no result body.
        Result<Keyholder> result = new Result<Keyholder>();
       
        if (keyholderId != null) {
            GlamObjholder sysKeyholder = daoKeyholder.findKeyholderById(keyholderId);
            if (sysKeyholder == null) {
                logger.error("Keyholder not found. Could not request password change.");
                ResultUtils.teapot(result);
            } else {
                ServiceErrorList errors = new ServiceErrorList();
                // The DAO gets a fresh error list, which is not copied into the reply.
                daoKeyholder.requestPasswordChange(sysKeyholder, errors);
                ResultUtils.ok(result);

            }
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
        
    }


    

    /**
     * Looks up the single key the DAO reports for the user and converts it, or returns null when
     * there is none.
     */
    private Key findKeyholderKey(String id, ConverterKey conv) {
        Key key = null;
        KeyDao keyDao = new KeyDao();
        keyDao.setSessionFactory(daoKeyholder.getSessionFactory());
        GlamAccessObjectKey keyholderKey = keyDao.findKeyholderKey(id);
        if (keyholderKey != null) {
            key = new ConverterKey().toAPIInstance(keyholderKey);
        }
        return key;
    }

    /**
     * Returns every key assigned to the user, converted with the given converter. The list is
     * never null, so a user with no keys gives an empty list.
     */
    private List<Key> findKeyholderKeys(String id, ConverterKey conv) {
        List<Key> keys = new ArrayList<Key>();
        KeyDao keyDao = new KeyDao();
        keyDao.setSessionFactory(daoKeyholder.getSessionFactory());
        List<GlamAccessObjectKey> keyholderKeys = keyDao.findKeysAssignedToUser(id);
        if (keyholderKeys != null) {
            for (GlamAccessObjectKey key : keyholderKeys) {
                keys.add(conv.toAPIInstance(key));
            }
        }
        return keys;
    }
    
     /**
     * Obtain a list of scheduled transactions for this keyholder (i.e. for future run).
     *
     * NB: Should the API provide details to the transaction, or are the details in the transaction sufficient?
     * @param offset
     *            - the zero based offset of the first row to be returned in a
     *            paging set.
     * @param limit
     *            - the limit of the number of rows to be returned in the page.
     * @param orderOn
     *            - holds the column name by which to order the return list.
     * @param orderBy
     *            - holds the direction in which to order the column (i.e. ASC
     *            or DESC).
     * @param transDate -the date for which a schedule should be returned.
     * @param transStart - start of schedule.
     * @param transEnd   - end of schedule.
     * @return Result object containing a list of scheduled transactions.
     */
    @GET
    @Path("/schedules")
     @Produces("application/json")
    public Result<PaginationList<KeyholderSchedule>> findKeyholderSchedules(@DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("name") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("transDate") String transDate,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd,
            @DefaultValue("") @QueryParam("lockDesc") String lockDesc,
            @DefaultValue("") @QueryParam("scheduleConfirmation") String scheduleConfirmation,
            @DefaultValue("") @QueryParam("scheduleOperation") String scheduleOperation,
            @DefaultValue("") @QueryParam("jobCard") String jobCard,
            @DefaultValue("") @QueryParam("boxNo") String keyBoxNo,
            @DefaultValue("") @QueryParam("type") String accessPointType,
            @DefaultValue("") @QueryParam("isOwner") String isOwner,
            @DefaultValue("") @QueryParam("schedFieldA") String schedFieldA,
            @DefaultValue("") @QueryParam("schedFieldB") String schedFieldB,
            @DefaultValue("") @QueryParam("lockId") String lockId,
            @DefaultValue("") @QueryParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("transactionId") String transId) {
        
        System.out.println("start " + transStart + " end " + transEnd);
        
        // The page object is attached to the result up front, so every path below returns it.
        Result<PaginationList<KeyholderSchedule>> result = new Result<PaginationList<KeyholderSchedule>>();
        PaginationList<KeyholderSchedule> keyholderSchedules = new PaginationList<KeyholderSchedule>();
        result.setResult(keyholderSchedules);
        
        // The signed-in user's id is passed to the schedule filter along with the text filters
        // from the request.
        String userId = SecurityUtils.getUserId();
        ScheduleDao daoSchedule = new ScheduleDao();
        daoSchedule.setSessionFactory(daoKeyholder.getSessionFactory());

        keyholderSchedules.setQueryRowCount(limit);
        keyholderSchedules.setQueryOffset(offset);
        // Status is set to ok before querying and again at the end; nothing in between changes it.
        result.setResultCode(StatusCode.OK.getStatusCode());
        result.setResultMessage(StatusCode.OK.getStatusMsg());
        result.setServiceResultCode("SFC_OK");
        
        Integer time = null;
        Integer startTime = null;
        Integer endTime = null;

        try {
            // Date filters arrive as integer strings, and an empty string means no filter. If one
            // fails to parse, a warning is logged; values parsed before it are kept, and the
            // failing one and those after it stay null.
            time = ((transDate != null) && (!transDate.isEmpty())) ? Integer.parseInt(transDate) : null;
            startTime = ((transStart != null) && (!transStart.isEmpty())) ? Integer.parseInt(transStart) : null;
            endTime = ((transEnd != null) && (!transEnd.isEmpty())) ? Integer.parseInt(transEnd) : null;

        } catch (NumberFormatException ex) {
            logger.warn("Could not parse transaction date filter.");
        }
        // Transaction-level criteria cover the time window and the lock, key and transaction ids;
        // schedule-level criteria cover the descriptive fields.
        Criterion filter = daoSchedule.buildFilterTransaction(startTime, endTime, time, lockId, keyId, transId);

        Criterion scheduleFilter = daoSchedule.buildFilterSchedule(userId, lockDesc, keyBoxNo, null, null, accessPointType, scheduleConfirmation, scheduleOperation, jobCard, schedFieldA, schedFieldB, null, isOwner, null);
        // The total counts all matching schedules regardless of limit and offset.
        int cnt = daoSchedule.getCount(filter, scheduleFilter, false, null, null);
        keyholderSchedules.setTotRowCount(cnt);
        ConverterTag convTag = new ConverterTag();

        // The page query receives orderOn and orderBy, so ordering here follows the request
        // parameters.
        List<GlamTransactionSchedule> schedules = daoSchedule.getSchedules(limit, offset, orderOn, orderBy, filter, scheduleFilter, true, null, null, null);

        if (schedules != null) {
            // Current time in seconds since the epoch, taken once so every row in the page is
            // judged against the same moment.
            int now = (int)(System.currentTimeMillis() / 1000L);
            for (GlamTransactionSchedule glamSchedule : schedules) {
                KeyholderSchedule keyholderSchedule = new KeyholderSchedule();
                // A missing start or end becomes 0.
                if (glamSchedule.getGlamTransaction().getTransactionDateStart() != null) {
                    keyholderSchedule.setStart(glamSchedule.getGlamTransaction().getTransactionDateStart());
                } else {
                    keyholderSchedule.setStart(0);
                }

                if (glamSchedule.getGlamTransaction().getTransactionDateEnd() != null) {
                    keyholderSchedule.setEnd(glamSchedule.getGlamTransaction().getTransactionDateEnd());
                } else {
                    keyholderSchedule.setEnd(0);
                }
                
                // The end value is compared directly with now. For now = 1000, an end of 1001 is
                // not expired, an end of 1000 is expired, and a missing end (0) is always expired.
                if(keyholderSchedule.getEnd() > now) {
                    keyholderSchedule.setExpired(false);
                    
                } else {
                    keyholderSchedule.setExpired(true);
                }

                keyholderSchedule.setJobCard(glamSchedule.getSchedJobCard());
                keyholderSchedule.setSchedFieldA(glamSchedule.getSchedFieldA());
                keyholderSchedule.setSchedFieldB(glamSchedule.getSchedFieldB());

                // Only the lock's id, description and status are exposed, through a minimal lock
                // object.
                LockMinimal apiLock = new LockMinimal();
                GlamAccessPoint glamLock = glamSchedule.getGlamAccessPoint();
                apiLock.setLockId(glamLock.getAccessPointId());
                apiLock.setDescription(glamLock.getAccessPointDescription());
                apiLock.setState(glamLock.getAccessPointStatus());
                
                keyholderSchedule.setLock(apiLock);
                
                keyholderSchedules.getList().add(keyholderSchedule);

            }
        }
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Lists supervisor access requests relevant to the caller, newest first by default, as a page
     * of schedule requests with minimal lock details.
     */
    @GET
    @Path("/access-requests")
    @Produces("application/json")
    public Result<PaginationList<KeyholderScheduleRequest>> getAccessRequests(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("transactionDateStart") @QueryParam("orderon") String orderOn,
            @DefaultValue("DESC") @QueryParam("orderby") String orderBy,
            @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
            @DefaultValue("true") @QueryParam("activeonly") boolean activeOnly,
            @DefaultValue("true") @QueryParam("tagged") boolean tagged,
            @DefaultValue("") @QueryParam("transDate") String transDate,
            @DefaultValue("") @QueryParam("transStart") String transStart,
            @DefaultValue("") @QueryParam("transEnd") String transEnd,
            @DefaultValue("") @QueryParam("lockId") String lockId, 
            @DefaultValue("") @QueryParam("keyId") String keyId,
            @DefaultValue("") @QueryParam("supervisorId") String supervisorId,
            @DefaultValue("") @QueryParam("requestId") String requestId,
            @DefaultValue("") @QueryParam("lockDesc") String lockDesc,
            @DefaultValue("") @QueryParam("firstName") String firstName,
            @DefaultValue("") @QueryParam("lastName") String lastName,
            @DefaultValue("false") @QueryParam("useSchedFieldA") boolean useSchedFieldA,
            @DefaultValue("false") @QueryParam("useSchedFieldB") boolean useSchedFieldB,
            @DefaultValue("") @QueryParam("schedFieldA") String schedFieldA,
            @DefaultValue("") @QueryParam("schedFieldB") String schedFieldB) {
        
        Result<PaginationList<KeyholderScheduleRequest>> result = new Result<PaginationList<KeyholderScheduleRequest>>();
        PaginationList<KeyholderScheduleRequest> pageTransList = new PaginationList<KeyholderScheduleRequest>();
        pageTransList.setQueryRowCount(limit);
        pageTransList.setQueryOffset(offset);
        
        // Status is set to ok before any query, and no later step changes it.
        ResultUtils.ok(result);

        Integer time = null;
        Integer startTime = null;
        Integer endTime = null;

        try {
            // Parsed with the same rules as in findKeyholderSchedules: empty means no filter, and
            // a parse failure keeps only the values parsed before it.
            time = ((transDate != null) && (!transDate.isEmpty())) ? Integer.parseInt(transDate) : null;
            startTime = ((transStart != null) && (!transStart.isEmpty())) ? Integer.parseInt(transStart) : null;
            endTime = ((transEnd != null) && (!transEnd.isEmpty())) ? Integer.parseInt(transEnd) : null;

        } catch (NumberFormatException ex) {
            logger.warn("Could not parse transaction date filter.");
        }
        
        // The signed-in user's id goes into the transaction filter, together with the optional
        // supervisor and request ids.
        String userId = SecurityUtils.getUserId();
        SupervisorScheduleDao daoSupSchedule = new SupervisorScheduleDao();
        daoSupSchedule.setSessionFactory(daoKeyholder.getSessionFactory());
        
        Criterion filter = daoSupSchedule.buildFilterTransaction(startTime, endTime, lockId, userId, supervisorId, requestId);
        Criterion filterLock = daoSupSchedule.buildFilterLock(lockDesc);
        Criterion userFilter = daoSupSchedule.buildUserFilter(firstName, lastName);
        
        // The count uses the same three criteria as the page query, so the total matches the rows
        // being paged.
        int cnt = daoSupSchedule.getCount(filter, filterLock, userFilter);
        pageTransList.setTotRowCount(cnt);
        
        List<SupervisorSchedule> schedules = daoSupSchedule.getSchedules(
                limit, offset, orderOn, orderBy, useSchedFieldA, useSchedFieldB, filter, filterLock, userFilter);
        
        if (schedules != null) {
            
            List<KeyholderScheduleRequest> requests = new ArrayList<KeyholderScheduleRequest>();
            KeyholderScheduleRequest temp;
            LockMinimal apiLock;
            
            // Each supervisor schedule becomes a request with its time window, job card, the two
            // schedule fields, and its declined and active flags.
            for (SupervisorSchedule glamRequest : schedules) {
                
                temp = new KeyholderScheduleRequest();
                temp.setStart(glamRequest.getTranStart());
                temp.setEnd(glamRequest.getTransEnd());
                temp.setJobCard(glamRequest.getJobCard());
                temp.setSchedFieldA(glamRequest.getSchedFieldA());
                temp.setSchedFieldB(glamRequest.getSchedFieldB());
                temp.setDeclined(glamRequest.isDeclined());
                temp.setActive(glamRequest.isIsActive());

                apiLock = new LockMinimal();

                apiLock.setLockId(glamRequest.getLockId());
                apiLock.setDescription(glamRequest.getLockDescription());
                // Lock state is always left null, because a supervisor schedule exposes only the
                // lock's id and description.
                apiLock.setState(null);

                temp.setLock(apiLock);
                   
                requests.add(temp);
                
            }
            
            // The page's list is replaced only when the DAO returned rows; otherwise it keeps its
            // initial contents.
            pageTransList.setList(requests);
        }
        
        
        // The page is attached only at the end, after the list and total have been filled in.
        result.setResult(pageTransList);
        
        return result;
    }
    
    
}
