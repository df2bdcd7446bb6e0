/*
 * Serves a JAX-RS resource under /systemuser that lists, creates, updates, deletes and
 * re-validates user accounts and their application roles, and changes their passwords. Each
 * endpoint builds a Result or ServiceResult, gathers problems in a ServiceErrorList, and sets the
 * response status through ResultUtils (teapot marks a missing or unknown entity). Persistence goes
 * through the injected SystemUserDao; the other DAOs are created per call and given its session
 * factory. Creation and update follow a fixed order: validate, check username and e-mail, persist
 * the account, ensure ROLE_USER, link the requested application roles, then write a history
 * record. The /any endpoints classify the requested roles first, to decide between a keyholder
 * account and a system user account.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.converter.ConverterBaseUser;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.converter.ConverterSystemuser;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoHistorySystemUser;
import com.elranix.glam.dao.DaoSystemPasswordPolicy;
import com.elranix.glam.dao.DaoUser;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.dao.UserAppDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.validater.ValidateSystemUser;
import com.elranix.krest.base.AppRoles;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.container.principal.KrestPrincipal;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;
import com.sun.jersey.api.core.InjectParam;

import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.RuleResult;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.security.RolesAllowed;
import javax.servlet.ServletContext;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * Spring component mounted by Jersey at /systemuser; the instance fields below are filled by
 * injection and by the JAX-RS context, and every method reads them rather than holding its own
 * copies.
 */
@Component
@Path("/systemuser")
public class GlamSystemUserService {

  /**
   * Log4j logger used by nearly every endpoint; roles() also writes through java.util.logging and
   * standard output.
   */
  private static final Logger logger = Logger.getLogger(GlamSystemUserService.class);

  /**
   * Central DAO; its session factory is handed to each helper DAO the methods create, so all of
   * them work against the same Hibernate configuration.
   */
  @InjectParam
  SystemUserDao daoSystemUser;

  @Context
  ServletContext ctx;

  /**
   * Source of the caller's principal and of isUserInRole checks; methods dereference
   * getUserPrincipal() without a null check, so they rely on an authenticated request.
   */
  @Context
  SecurityContext security;

  /**
   * Wrapper Boolean that can be null; only an explicit false blocks /any account creation and pins
   * EXTERNAL accounts on update, while null behaves like true.
   */
  @InjectParam("allowInternalAccounts")
  Boolean allowInternalAccounts;

  /**
   * Maps an application id to the role names that application knows; roles() and getUserDetails()
   * test the caller against these names, and the id that keys GLAM_ROLES is also used as the fixed
   * application id whenever a role link is written.
   */
  public static final Map<String, String[]> APPS;

  /**
   * Ten role names tested against the caller for the application id mapped to them in APPS.
   */
  public static final String[] GLAM_ROLES = {"GLAM_USER", "GLAM_KEYHOLDER", "GLAM_SUPERVISOR", "GLAM_ADMIN",
                                             "GLAM_NOC", "GLAM_DAEMON", "GLAM_SRM", "GLAM_SRM_CLIENT",
                                             "GLAM_OPERATOR", "TAG_MANAGEMENT"};
  /**
   * Three role names tested against the caller for the second application id in APPS.
   */
  public static final String[] ROLES = {"ROLE_ADMIN", "ROLE_USER", "ROLE_SERVICE"};

  static {
    // The table is filled in a local HashMap and then published read-only, so no endpoint can add
    // or remove application ids at run time; key iteration follows HashMap order, so output order
    // by application is not fixed.
    Map<String, String[]> temp = new HashMap<String, String[]>();
    temp.put("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", GLAM_ROLES);
    temp.put("26133c25-c35c-423f-b9d1-4ac860d4ace5", ROLES);
    APPS = Collections.unmodifiableMap(temp);
  }

  /**
   * Returns one AppRoles entry per application for which the caller holds at least one listed
   * role, carrying only the held roles. Example: a caller holding just GLAM_NOC, with no appId,
   * gets a single entry for the GLAM_ROLES application with roles [GLAM_NOC]; the ROLES
   * application is left out because none of its three roles match.
   */
  @GET
  @Path("/roles/")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<AppRoles[]> roles(@QueryParam("appId") String appId) {
    Result<AppRoles[]> result = new Result<AppRoles[]>();
    List<AppRoles> roles = new ArrayList<AppRoles>();
    // The principal name is logged only at debug level; the string is not built otherwise.
    if (logger.isDebugEnabled()) {
      logger.debug("Princicle logged in name: " + security.getUserPrincipal().getName());
    }
    // With the expected principal type the user id is read directly and only logged.
    if (security.getUserPrincipal() instanceof KrestPrincipal) {
      logger.info("User ID: " + ((KrestPrincipal) security.getUserPrincipal()).getUserId());
    } else {
      // instanceof fails when the principal class was defined by another class loader even if its
      // name matches, so this branch swaps the thread context loader, reads getUserId
      // reflectively, and then puts the saved loader back.
      if (security.getUserPrincipal().getClass().getClassLoader() != this.getClass().getClassLoader()) {
        // Assume that the principle is from a different class loader, change the context class loader
        // and try to compare both the original and the new class objects
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(security.getUserPrincipal().getClass().getClassLoader());
        try {
          // Reflective lookup by name; each failure below is only logged or printed, so role
          // computation carries on whatever happens here.
          Method m = security.getUserPrincipal().getClass().getMethod("getUserId");
          String s = (String) m.invoke(security.getUserPrincipal());
        } catch (IllegalAccessException ex) {
          java.util.logging.Logger.getLogger(GlamSystemUserService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
          java.util.logging.Logger.getLogger(GlamSystemUserService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
          java.util.logging.Logger.getLogger(GlamSystemUserService.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
          System.out.println("NoSuchMethodException " + ex);
        } catch (SecurityException ex) {
          System.out.println("SecurityException " + ex);
        }

        // The outcome of this second type test is only printed; it does not affect which roles are
        // returned.
        if (security.getUserPrincipal() instanceof KrestPrincipal) {
          System.out.println("Now it the same");
        } else {
          System.out.println("still not the same");
        }
        // Restores the loader saved before the swap so later code on this thread sees the
        // container's original context loader.
        Thread.currentThread().setContextClassLoader(current);
        System.out.println("CLASSLOADED DIFFERS...");
      }
      System.out.println(security.getUserPrincipal().getClass().getCanonicalName());
    }
    // A specific application was asked for: only its role list is checked, and an application
    // where the caller holds nothing yields an empty array with an ok status.
    if (appId != null && !appId.isEmpty()) {
      String[] appRoles = APPS.get(appId);
      if (appRoles != null) {
        AppRoles appRole = new AppRoles();
        appRole.setAppId(appId);
        boolean addApp = false;
        for (String role : appRoles) {
          if (security.isUserInRole(role)) {
            appRole.getRoles().add(role);
            addApp = true;
          }
        }
        if (addApp) {
          roles.add(appRole);
        }
      } else {
        // An appId that is not a key of APPS returns at once with the teapot status and no result
        // set.
        return ResultUtils.teapot(result);
      }
    } else {
      // No appId: every application in APPS is checked in turn with the same filtering.
      for (String keyAppId : APPS.keySet()) {
        AppRoles appRole = new AppRoles();
        appRole.setAppId(keyAppId);
        String[] appRoles = APPS.get(keyAppId);
        boolean addApp = false;
        for (String role : appRoles) {
          if (security.isUserInRole(role)) {
            appRole.getRoles().add(role);
            addApp = true;
          }
        }
        if (addApp) {
          roles.add(appRole);
        }
      }
    }
    // Converts the list to an array sized to match; a caller holding none of the listed roles gets
    // an empty array, still with an ok status.
    result.setResult(roles.toArray(new AppRoles[roles.size()]));
    ResultUtils.ok(result);
    return result;
  }

  /**
   * Loads the caller's own account by the id from SecurityUtils and returns it with one
   * UserAppRole per held role, unlike roles() which groups roles per application. Example: a
   * caller holding GLAM_ADMIN and GLAM_NOC gets two entries that share the same appId.
   */
  @GET
  @Path("/details/")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<SystemUser> getUserDetails(@QueryParam("appId") String appId) {
    Result<SystemUser> result = new Result<SystemUser>();
    try {
      // A BaseUserDao is created per call and given the injected DAO's session factory; the same
      // pattern recurs throughout this class.
      BaseUserDao daoBaseUser = new BaseUserDao();
      daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
      KrfUser user = daoBaseUser.findById(SecurityUtils.getUserId());
      // A null lookup, such as a principal whose id has no account row, yields the teapot status
      // with no user attached.
      if (user == null) {
        logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
        ResultUtils.teapot(result);
      } else {
        ConverterBaseUser conv = new ConverterBaseUser();
        SystemUser sysUser = conv.toAPIInstance(user);
        // Starts from an empty role list so that only the roles computed below are returned,
        // whatever the converter may have filled.
        sysUser.setUserAppRole(new ArrayList<UserAppRole>());

        if (appId != null && !appId.isEmpty()) {

          // FilterUtils splits appId into several ids; ids that are not keys of APPS are skipped
          // without any error.
          String[] apps = FilterUtils.getStringIdRange(appId);
          if (apps != null) {
            for (String singleAppId : apps) {
              String[] appRoles = APPS.get(singleAppId);
              if (appRoles != null) {
                UserAppRole appRole = new UserAppRole();
                appRole.setAppId(singleAppId);
                for (String role : appRoles) {
                  if (security.isUserInRole(role)) {
                    // The filled entry is stored and a fresh one is created for the same
                    // application, so the next matching role does not overwrite the entry already
                    // in the list.
                    appRole.setRole(role);
                    sysUser.getUserAppRole().add(appRole);
                    appRole = new UserAppRole();
                    appRole.setAppId(singleAppId);
                  }
                }
              }
            }

          } else {
            ResultUtils.teapot(result);
          }

        } else {
          for (String keyAppId : APPS.keySet()) {
            UserAppRole appRole = new UserAppRole();
            appRole.setAppId(keyAppId);
            String[] appRoles = APPS.get(keyAppId);
            for (String role : appRoles) {
              if (security.isUserInRole(role)) {
                appRole.setRole(role);
                sysUser.getUserAppRole().add(appRole);
                appRole = new UserAppRole();
                appRole.setAppId(keyAppId);
              }
            }
          }
        }
        result.setResult(sysUser);
        ResultUtils.ok(result);
      }
    } catch (HibernateException ex) {
      logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
      ResultUtils.internal_error(result);
    }


    return result;
  }

  /**
   * Changes the password of the account named in the path. Whether the caller is the owner
   * (principal name equals the stored username) and whether they hold GLAM_ADMIN are passed to the
   * DAO, which decides what is allowed and returns the errors. An empty error list echoes the
   * request body with an updated status; a missing account gives teapot, and a null id or body
   * gives bad request.
   */
  @PUT
  @Path("/password/{userId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> updateUserPassword(@PathParam("userId") String userId,
                                                                        SystemUser user) throws IOException {
    String lastChangedBy = SecurityUtils.getUserId();
    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    if (userId != null && user != null) {
      BaseUserDao daoBaseUser = new BaseUserDao();
      daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
      ServiceErrorList serviceErrorList = new ServiceErrorList();
      KrfUser sysUser = daoBaseUser.findById(userId);
      if (sysUser != null) {
        try {
          // Exact, case-sensitive comparison of principal name and stored username; updateForUser
          // compares them ignoring case.
          boolean ownUserRequestChange = security.getUserPrincipal().getName().equals(sysUser.getUsrUsername());
          boolean admin = security.isUserInRole("GLAM_ADMIN");
          // The DAO applies the password rules and returns any errors; only an empty list counts
          // as success.
          serviceErrorList = daoSystemUser.changeUserPassword(ownUserRequestChange, admin, user, sysUser);

          if (serviceErrorList.isEmpty()) {
            result.setResult(user);
            ResultUtils.updated(result);
          } else {
            result.setServiceResult(serviceErrorList);
            // The DAO's errors are returned with a not-acceptable status so the client can show
            // each policy or permission problem.
            ResultUtils.not_acceptable(result);
          }

        } catch (HibernateException ex) {
          ResultUtils.internal_error(result);
        }
      } else {
        result.setResult(null);
        ResultUtils.teapot(result);
      }
    } else {
      ResultUtils.bad_request(result);
    }

    return result;
  }

  /**
   * Same flow as updateUserPassword, but the target is the logged-in user's own id, so the owner
   * flag is true whenever the principal name matches the stored username exactly.
   */
  @PUT
  @Path("/password")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> updateOwnPassword(SystemUser user) throws IOException {
    String loggedUserId = SecurityUtils.getUserId();
    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    // A null id from SecurityUtils, for example with no resolvable login, or a null body gives bad
    // request before any lookup.
    if (loggedUserId != null && user != null) {
      BaseUserDao daoBaseUser = new BaseUserDao();
      daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
      ServiceErrorList serviceErrorList = new ServiceErrorList();
      KrfUser sysUser = daoBaseUser.findById(loggedUserId);
      if (sysUser != null) {
        try {
          boolean ownUserRequestChange = security.getUserPrincipal().getName().equals(sysUser.getUsrUsername());
          boolean admin = security.isUserInRole("GLAM_ADMIN");
          serviceErrorList = daoSystemUser.changeUserPassword(ownUserRequestChange, admin, user, sysUser);

          if (serviceErrorList.isEmpty()) {
            result.setResult(user);
            ResultUtils.updated(result);
          } else {

            result.setServiceResult(serviceErrorList);
            ResultUtils.not_acceptable(result);
          }

        } catch (HibernateException ex) {
          ResultUtils.internal_error(result);
        }
      } else {
        result.setResult(null);
        ResultUtils.teapot(result);
      }
    } else {
      ResultUtils.bad_request(result);
    }

    return result;
  }

  /**
   * Returns one page of system users with their application roles. The filter is built from
   * firstName, lastName and userName, and the same filter drives both the count and the page
   * query, so totRowCount covers every match while the list holds at most limit rows from offset.
   * Example: 60 matches with limit 25 and offset 50 give totRowCount 60 and 10 listed users.
   */
  @GET
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  public Result<PaginationList<SogSystemUser>> all(
    @DefaultValue("25") @QueryParam("limit") int limit,
    @DefaultValue("0") @QueryParam("offset") int offset,
    @DefaultValue("name") @QueryParam("orderon") String orderOn,
    @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
    @DefaultValue("true") @QueryParam("returnchildren") boolean returnChildren,
    @DefaultValue("") @QueryParam("isActive") String isActive,
    @DefaultValue("false") @QueryParam("deleted") boolean deleted,
    @DefaultValue("true") @QueryParam("tagged") boolean tagged,
    @DefaultValue("true") @QueryParam("domained") boolean domained,
    @DefaultValue("false") @QueryParam("keyed") boolean keyed,
    @DefaultValue("") @QueryParam("firstName") String firstName,
    @DefaultValue("") @QueryParam("lastName") String lastName,
    @DefaultValue("") @QueryParam("isKeyAssign") String isKeyAssigned,
    @DefaultValue("") @QueryParam("boxNo") String boxNo,
    @DefaultValue("") @QueryParam("domainId") String domainId,
    @DefaultValue("") @QueryParam("notDomainId") String notDomainId,
    @DefaultValue("") @QueryParam("groupId") String groupId,
    @DefaultValue("") @QueryParam("notGroupId") String notGroupId,
    @DefaultValue("") @QueryParam("isSupervisor") String isSupervisor,
    @DefaultValue("") @QueryParam("tagId") String tagId,
    @DefaultValue("") @QueryParam("notTagId") String notTagId,
    @DefaultValue("") @QueryParam("userName") String userName,
    @DefaultValue("false") @QueryParam("incPwd") boolean includePassword) {
    List<GlamSystemuser> users = new ArrayList<GlamSystemuser>();

    Result<PaginationList<SogSystemUser>> result = new Result<PaginationList<SogSystemUser>>();
    PaginationList<SogSystemUser> retUsers = new PaginationList<SogSystemUser>();
    // Echoes the requested paging window so the client can tell which slice it received.
    retUsers.setQueryOffset(offset);
    retUsers.setQueryRowCount(limit);

    Criterion filter = daoSystemUser.buildFilter(firstName, lastName, userName);
    int totCount = daoSystemUser.getCount(filter);
    retUsers.setTotRowCount(totCount);

    // Sorting is passed through as the column name and direction strings; the final argument is
    // null.
    users = daoSystemUser.getUsers(limit, offset, orderOn, orderBy, filter, null);
    ConverterSystemuser conv = new ConverterSystemuser();
    ConverterKey convKey = new ConverterKey();
    ConverterTag convTag = new ConverterTag();

    if (users != null) {
      KeyDao daoKey = new KeyDao();

      for (GlamSystemuser user : users) {
        if (logger.isDebugEnabled()) {
          logger.debug("User details: " + user.getUsrFirstname());
        }
        SogSystemUser sysUser = conv.toAPIInstance(user);

        // One extra role query is made for each listed user, so the number of queries grows with
        // the page size.
        List<KrfUserApplication> userAppRoles = daoSystemUser.getUserApplicationRoles(user.getUsrId());
        List<UserAppRole> roles = new ArrayList<UserAppRole>();
        // Each stored user-application link becomes a UserAppRole carrying the application id and
        // role id from the composite key, plus the role name taken from the linked role entity.
        for (KrfUserApplication userAppRole : userAppRoles) {
          UserAppRole appRole = new UserAppRole();
          appRole.setAppId(userAppRole.getKrfUserApplicationPK().getAppId());
          appRole.setRoleId(userAppRole.getKrfUserApplicationPK().getAppRoleId());
          appRole.setRole(userAppRole.getAppRoleId().getAppRoleName());
          roles.add(appRole);
        }
        sysUser.setUserAppRole(roles);
        // The stored password column is copied into the response only when incPwd is true and the
        // caller holds GLAM_ADMIN; otherwise the converter's output is left as is.
        if (includePassword && security.isUserInRole("GLAM_ADMIN")) {
          sysUser.setPassword(user.getUsrPassword());
        }
        retUsers.getList().add(sysUser);
      }
    }

    result.setResult(retUsers);
    ResultUtils.ok(result);
    return result;
  }

  /**
   * Creates a system user for GLAM_ADMIN callers. Validation errors, a taken username, and a
   * missing e-mail when unsafe-event mail is requested are all collected first, and the account is
   * persisted only when the list is empty and the username was free. After the insert it ensures
   * ROLE_USER, links the requested roles, and writes an ADDED history record.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @POST
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> addSystemUser(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
    String lastChangedBy = SecurityUtils.getUserId();
    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();

    if (user != null) {
      // The request body is set as the result up front so every error response echoes what was
      // sent.
      result.setResult(user);
      ValidationErrorList validationErrors = new ValidateSystemUser().validate(user);

      ServiceErrorList serviceErrorList = new ServiceErrorList();
      serviceErrorList.addAll(validationErrors.getValidationErrorList());


      // Before we can add an user we need to see if the username already exists or else this will post a
      // database error and won't look nice to the user or developer
      KrfUser existingUser = null;
      boolean addUser = false;
      try {
        BaseUserDao daoBaseUser = new BaseUserDao();
        daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
        // No match means the username is free. A match records a UniquenessError on "username" and
        // swaps the result for the existing account's view; NonUniqueResultException, meaning
        // several rows already share the name, is reported the same way.
        existingUser = daoBaseUser.findByUsername(user.getUserName());
        if (existingUser == null) {
          addUser = true;
        } else {
          result.setServiceResultCode("SFC_ERR_VALIDATION");

          UniquenessError err = new UniquenessError();
          err.setFieldName("username");
          serviceErrorList.add(err);
          ((ServiceResult) result).setResult(new ConverterBaseUser().toAPIInstance(existingUser));
        }
      } catch (NonUniqueResultException ex) {
        logger.error("Key already exists.");
        result.setServiceResultCode("SFC_ERR_VALIDATION");

        UniquenessError err = new UniquenessError();
        err.setFieldName("username");
        serviceErrorList.add(err);
      } catch (HibernateException ex) {
        // Any other Hibernate failure is only logged; addUser stays false, so the request ends not
        // acceptable even when the error list is empty.
        logger.error("Could not add new key. " + ex);
      }

      // Asking for unsafe-event e-mail (emailUnsafe true) requires an e-mail in the request,
      // because there is no stored record to fall back on when creating.
      if (user.getEmailUnsafe() != null && user.getEmailUnsafe() && (user.getEmail() == null || user.getEmail().isEmpty())) {
        if (logger.isDebugEnabled()) logger.debug("Email address is required if the user wants to be notified.");
        ValidationError ve = new ValidationError();
        ve.setFieldName("email");
        serviceErrorList.getServiceErrorList().add(ve);
      }

      ConverterSystemuser conv = new ConverterSystemuser();
      GlamSystemuser glamSystemUser = conv.toDBOInstance(user);
      // New accounts created here are always marked active before they are persisted.
      glamSystemUser.setUsrIsActive(true);
      // Now take the raw password and check against the password policy
      user.setNewPassword(user.getPassword());
      if (user.getNewPassword() != null) daoSystemUser.checkAgainstPolicy(user, glamSystemUser, serviceErrorList);
 
      // Both conditions are needed: an empty list alone is not enough, since a Hibernate failure
      // during the username lookup leaves no error but also no confirmed free username.
      if ( serviceErrorList.getServiceErrorList().isEmpty() && addUser) {

        List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
        if ( user.getUserAppRole() != null ) {
          // Each requested role is resolved by id first and by name if that fails; a role that
          // resolves neither way is dropped without an error.
          for (UserAppRole reqRole : user.getUserAppRole()) {
            KrfApplicationRole appRole = null;
            if (reqRole.getRoleId() != null) {
              appRole = daoSystemUser.findApplicationRoleById(reqRole.getRoleId());
            }
            if (appRole == null) {
              appRole = daoSystemUser.findApplicatoinRole(reqRole.getRole());
            }
            if (appRole != null) {
              requestedRoles.add(appRole);
            }
          }
        }

        UserAppDao daoUserApp = new UserAppDao();
        daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());


        String id = null;
        try {
          String lastId = SecurityUtils.getUserId();
          glamSystemUser.setLastChangedBy(lastId);
          glamSystemUser.setLastChangedOn(Calendar.getInstance().getTime());
          // add returns the generated id, which is stored back on the entity so the history
          // snapshot taken later carries it.
          id = daoSystemUser.add(glamSystemUser);
          glamSystemUser.setUsrId(id);
          // The unsafe-event e-mail preference is written for true and for false, and skipped only
          // when the request leaves it null.
          if (user.getEmailUnsafe() != null) {
            if (logger.isDebugEnabled()) logger.debug("User wants to be notified via e-mail.");
            daoSystemUser.emailUnsafe(glamSystemUser, user.getEmailUnsafe());
          }
          // The created status is set before roles are assigned; role and history failures below
          // are only logged, so the response stays created even if they fail.
          ResultUtils.created(result);
          user.setUserId(id);
          // The response's role list is reset so it ends up reporting only the links actually
          // written below.
          user.setUserAppRole(new ArrayList<UserAppRole>());
        } catch (HibernateException ex) {
          logger.error("Could not add the keyholder. " + ex);
          ResultUtils.internal_error(result);
        }

        // id is null only when the insert threw, in which case no roles or history are written.
        if (id != null) {
          try {
            // In all cases we will have a user_role entry as "ROLE_USER"
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
            // ROLE_USER is looked up, or created if absent, and attached when the new user lacks
            // it, so every account created here carries that base role.
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());
            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(id, roleId);
            if (checkUserRole == null) {
              if (logger.isInfoEnabled())
                logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
              KrfUserRole baseUserRole = new KrfUserRole(roleId, id);
              daoBaseUserRole.add(baseUserRole);
            }

            UserApplicationDao daoUserAppRole = new UserApplicationDao();
            daoUserAppRole.setSessionFactory(daoSystemUser.getSessionFactory());
            // Probably should check if exists!!!
            KrfUserApplication addUserRole = null;
            for (KrfApplicationRole newUserRole : requestedRoles) {
              // Every link uses the fixed application id that keys GLAM_ROLES in APPS, while the
              // echoed entry takes its application id from the role record itself.
              KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), newUserRole.getAppRoleId());
              addUserRole = new KrfUserApplication(pk);
              // The save-or-update variant records history under the caller's id, which was
              // captured at the start of the request.
              daoUserAppRole.saveOrUpdateWithHistory(addUserRole, lastChangedBy);
              UserAppRole appRole = new UserAppRole();
              appRole.setAppId(newUserRole.getAppId().getAppId());
              appRole.setRoleId(newUserRole.getAppRoleId());
              appRole.setRole(newUserRole.getAppRoleName());
              user.getUserAppRole().add(appRole);
            }

            DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
            daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
            // The history snapshot is taken from the persisted entity after its id has been set.
            GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSystemUser,SecurityUtils.getUserId());
            hisSysUser.setHisAction("ADDED");
            daoHisSys.add(hisSysUser);

          } catch (HibernateException ex) {
            logger.error("Could not assign role to system user.");
          }
        }

      } else {
        // Reached when validation, uniqueness, e-mail or policy checks failed, or when the
        // username lookup failed; the collected errors go back with a not-acceptable status.
        ResultUtils.not_acceptable(result);
        result.setServiceResult(serviceErrorList);
      }
    } else {
      ResultUtils.bad_request(result);
    }

    return result;
  }

  /**
   * Updates an existing system user for GLAM_ADMIN callers: validates the update, loads the
   * record, copies the request onto it, and persists it. It then applies the password-change
   * request and e-mail preference, ensures ROLE_USER, reconciles application role links against
   * the request, and writes an UPDATED history record.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @PUT
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> updateSystemUser(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    String lastChangedBy = SecurityUtils.getUserId();

    if (user != null) {
      result.setResult(user);
      // validateUpdate is used instead of validate, so the update rules can differ from the
      // creation rules.
      ValidationErrorList validationErrors = new ValidateSystemUser().validateUpdate(user);

      ServiceErrorList serviceErrorList = new ServiceErrorList();
      serviceErrorList.addAll(validationErrors.getValidationErrorList());

      //Now update the object
      if (serviceErrorList.getServiceErrorList().isEmpty()) {
        GlamSystemuser glamUser = null;
        // A missing record yields teapot, and the echoed body is cleared so the client does not
        // mistake it for saved data.
        glamUser = daoSystemUser.findById(user.getUserId());
        if (glamUser == null) {
          ResultUtils.teapot(result);
          result.setResult(null);
        } else {
          if (user.getEmailUnsafe() != null && user.getEmailUnsafe()) {
            logger.debug("User email: " + user.getEmail());
            // Either an e-mail in the request or one already stored satisfies the unsafe-event
            // e-mail requirement; only when both are empty does the update stop here.
            if ((user.getEmail() == null || user.getEmail().isEmpty()) && (glamUser.getUsrContactEmail() == null || glamUser.getUsrContactEmail().isEmpty())) {
              if (logger.isDebugEnabled())
                logger.debug("Email notification email but NO valid email found.");
              ValidationError ve = new ValidationError();
              ve.setFieldName("email");
              serviceErrorList.getServiceErrorList().add(ve);
              ResultUtils.not_acceptable(result);
              result.setServiceResult(serviceErrorList);
              return result;
            }
          }

          UserAppDao daoUserApp = new UserAppDao();
          daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());

          ConverterSystemuser conv = new ConverterSystemuser();
          // Request fields are copied onto the loaded entity, so fields the converter does not
          // touch keep their stored values.
          conv.updateDBOIntance(user, glamUser);
          String id = null;
          try {
            glamUser.setLastChangedBy(SecurityUtils.getUserId());
            glamUser.setLastChangedOn(Calendar.getInstance().getTime());
            daoSystemUser.update((IPrimaryKey) glamUser);

            // A password change is requested only when the request asks for it and the stored flag
            // is not already set, which avoids issuing the request twice.
            if (user.getPasswordChangeRequired() != null && user.getPasswordChangeRequired()) {
              if ( !glamUser.getPasswordChangeRequired())
                daoSystemUser.requestPasswordChange(user, serviceErrorList);
            }

            if (user.getEmailUnsafe() != null) {
              daoSystemUser.emailUnsafe(glamUser, user.getEmailUnsafe());
            }

            // In all cases we will have a user_role entry as "ROLE_USER"
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());
            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(glamUser.getUsrId(), roleId);
            if (checkUserRole == null) {
              if (logger.isInfoEnabled())
                logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
              KrfUserRole baseUserRole = new KrfUserRole(roleId, glamUser.getUsrId());
              daoBaseUserRole.add(baseUserRole);
            }

            // Current links are loaded before the diff because the loop below removes matched
            // entries from this list, leaving only the candidates for deletion.
            final List<KrfUserApplication> userAppRoles = daoSystemUser.findUserAppRoles(glamUser.getUsrId());

            List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
            // Request roles are resolved by id and then by name; unknown ones are logged and left
            // out of the comparison.
            if (user.getUserAppRole() != null) {
              for (UserAppRole reqRole : user.getUserAppRole()) {
                if (logger.isDebugEnabled()) {
                  logger.debug("User requested role: " + reqRole.getRole());
                }
                KrfApplicationRole appRole = null;
                if (reqRole.getRoleId() != null) {
                  appRole = daoSystemUser.findApplicationRoleById(reqRole.getRoleId());
                }
                if (appRole == null) {
                  appRole = daoSystemUser.findApplicatoinRole(reqRole.getRole());
                }
                if (appRole != null) {
                  requestedRoles.add(appRole);
                } else {
                  logger.error("Unknown role requested.");
                }
              }
            }

            if (user.getUserAppRole() != null && !user.getUserAppRole().isEmpty()) {
              // So there are roles requested
              UserApplicationDao daoUserAppRole = new UserApplicationDao();
              daoUserAppRole.setSessionFactory(daoSystemUser.getSessionFactory());
              // A null list means no links could be found for this user, so every resolved
              // requested role is added with history.
              if (userAppRoles == null) {
                // User had not got an entry for this app, add all entries
                for (KrfApplicationRole add : requestedRoles) {
                  KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                  KrfUserApplication addUserRole = new KrfUserApplication(pk);
                  daoUserAppRole.addWithHistory(addUserRole, lastChangedBy);
                }
              } else {

                // Got to check if a new role needs to be added and/or delete the old role

                // Runs O(n^2), we might need to improve this.
                // Remove elements both from current and requested role lists as the intersection needs no
                // change.
                Iterator<KrfApplicationRole> itNewRoles = requestedRoles.iterator();
                // Pairs requested and current roles by name and removes each matched pair from
                // both lists; break limits every requested role to one match. Example: current
                // {GLAM_ADMIN, GLAM_NOC} and requested {GLAM_NOC, GLAM_USER} leave requested
                // {GLAM_USER} to add and current {GLAM_ADMIN} to delete.
                while ( itNewRoles.hasNext()) {
                  KrfApplicationRole nar = itNewRoles.next();
                  Iterator<KrfUserApplication> itCurrent = userAppRoles.iterator();
                  while (itCurrent.hasNext()) {
                    KrfUserApplication car = itCurrent.next();
                    if ( nar.getAppRoleName().equals(car.getAppRoleId().getAppRoleName())) {
                      itCurrent.remove();
                      itNewRoles.remove();
                      break;
                    }
                  }
                }

                // requestedRoles has got the new records, add them.
                if ( !user.getUserAppRole().isEmpty()) {
                  // What remains in requestedRoles has no current link, so each one gets a new
                  // link written with history.
                  for (KrfApplicationRole add : requestedRoles) {
                    KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                    KrfUserApplication addUserRole = new KrfUserApplication(pk);
                    daoUserAppRole.addWithHistory(addUserRole, lastChangedBy);
                  }
                }

                // userAppRoles has got the deleted ones, delete them

                if (!userAppRoles.isEmpty()) {
                  // Leftover links are deleted only when the role is GLAM_ADMIN, GLAM_NOC or
                  // TAG_MANAGEMENT. Example: a leftover GLAM_ADMIN link is deleted, while a
                  // leftover GLAM_USER link stays.
                  for (KrfUserApplication delOld : userAppRoles) {
                    // this stops System User from deleting their roles they were assigned to their details but
                    // are not getting returned when user's edit above is performed - we need to refactor this
                    // part to get the selected rows from the client so we can update the result set safely
                    // @TODO - fix this up!
                    if (delOld.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN") || delOld.getAppRoleId().getAppRoleName().equals("GLAM_NOC") || delOld.getAppRoleId().getAppRoleName().equals("TAG_MANAGEMENT"))
                      daoUserAppRole.deleteWithHistory(delOld, lastChangedBy);
                  }
                }
              }

            } else {
              // The request carried no roles; a user without links needs no change.
              if (userAppRoles == null) {
                if (logger.isDebugEnabled()) logger.debug("User not assigned any roles for Glam.");
              } else {
                //User wants to delete all its roles - delete the previous ones
                UserApplicationDao daoUserAppRole = new UserApplicationDao();
                daoUserAppRole.setSessionFactory(daoSystemUser.getSessionFactory());
                // Every current link is a candidate, but the same three-name rule applies, so only
                // GLAM_ADMIN, GLAM_NOC and TAG_MANAGEMENT links are removed.
                for (KrfUserApplication userAppRole : userAppRoles) {
                  if (logger.isDebugEnabled())
                    logger.debug("Deleting role: " + userAppRole.getAppRoleId().getAppRoleName() + " user id: " + userAppRole.getKrfUser().getUsrFirstname());
                  /* this stops System User from deleting their roles they were assigned to their details but
                         are not getting returned when user's edit above is performed - we need to refactor this
                         part to get the selected rows from the client so we can update the result set safely
                         user.getUserAppRole() is not containing all roles assigned to the user (db) so we need
                         to fix this up.
                   */
                  // @TODO
                  if (userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN") || userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_NOC") || userAppRole.getAppRoleId().getAppRoleName().equals("TAG_MANAGEMENT"))
                    daoUserAppRole.deleteWithHistory(userAppRole, lastChangedBy);

                }

              }
            }


            // The UPDATED history record is written after the role changes; a Hibernate failure
            // anywhere in this block skips it and returns an internal error.
            DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
            daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
            GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamUser,SecurityUtils.getUserId());
            hisSysUser.setHisAction("UPDATED");
            daoHisSys.add(hisSysUser);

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
   * Deletes a batch of users for GLAM_ADMIN callers and reports per user. Successes go into the
   * result list as converted deleted records; failures go into the multi-error list with the
   * original request entry. The status is ok when at least one deletion succeeded and not
   * acceptable otherwise. Example: three entries, one being the caller, one unknown and one
   * deleted, give ok with one success and two errors.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @DELETE
  @Path("/")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> deleteSystemUser(List<SystemUser> users) throws IOException {
    ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> result = new ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>>();
    List<SystemUser> success = new ArrayList<SystemUser>();
    MultiServiceErrorList<SystemUser> errors = new MultiServiceErrorList<SystemUser>();
    // Both lists are attached before the loop, so the response carries whatever was collected even
    // on an early return.
    result.setResult(success);
    result.setServiceResult(errors);
    String lastChangedBy = SecurityUtils.getUserId();

    if (users != null) {
      // A principal without a name ends the request with an internal error before any deletion.
      if (security.getUserPrincipal().getName() == null) {
        ResultUtils.internal_error(result);
        return result;
      }
      ConverterSystemuser conv = new ConverterSystemuser();
      GlamSystemuser glamUser = null;
      for (SystemUser user : users) {
        // Callers cannot delete their own account; the entry gets a CANNOT_DELETE_SELF error and
        // the loop moves on to the next user.
        if (user.getUserId().equals(lastChangedBy)) {
          logger.warn("User trying to delete their own account.");
          MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
          error.getErrors().add(new InvalidOperationError("CANNOT_DELETE_SELF", "Cannot delete own account."));
          errors.getMultiErrors().add(error);
          continue;
        }
        try {
          // The DAO returns the deleted record, or null when no user has that id, which becomes an
          // EntityNotFoundError.
          final GlamSystemuser deletedUser = daoSystemUser.deleteUser(user.getUserId(),lastChangedBy);
          if (deletedUser == null) {
            MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
            error.getErrors().add(new EntityNotFoundError("user"));
            errors.getMultiErrors().add(error);
          } else {
            success.add(conv.toAPIInstance(deletedUser));
          }
        } catch (HibernateException ex) {
          logger.error("Could not delete the keyholder. " + ex);
          MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
          error.getErrors().add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
          errors.getMultiErrors().add(error);
        }
      }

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
   * Turns system users into keyholders for GLAM_ADMIN callers; the DAO builds the whole
   * ServiceResult, and this method only picks the status from whether any user was converted.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @PUT
  @Path("/convert/to/keyholder")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> convertToKeyholder(List<SystemUser> sysusers) throws IOException {
    ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> result = new ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>>();
    String lastChangedBy = SecurityUtils.getUserId();

    if (sysusers != null) {
      try {
        // The DAO's result replaces the one built above, so its success and error lists are the
        // ones returned.
        result = daoSystemUser.convertToKeyholder(sysusers, lastChangedBy);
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
   * Checks newPassword against the stored password policy and, when it passes, resets the
   * account's salt and hash. It returns true when no new password is given or no validator is
   * configured. A policy failure adds one InvalidOperationError per validator message and returns
   * false. The creation and password endpoints call the DAO's method of the same name rather than
   * this one.
   */
  protected boolean validateAndUpdatePassword(SystemUser user, KrfUser sysUser, ServiceErrorList errors) {
    boolean valid = true;
    if (GeneralUtils.isNotNullOrEmpty(user.getNewPassword())) {
      DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(daoSystemUser.getSessionFactory());
      PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator();
      if (pwdValidator == null) {
        // No validator found, assume password is valid
        return true;
      }

      // The vt-middleware validator works on a PasswordData wrapping the candidate password.
      PasswordData pwdData = new PasswordData(new Password(user.getNewPassword()));

      RuleResult ruleResult = pwdValidator.validate(pwdData);
      if (ruleResult.isValid()) {
        if (logger.isDebugEnabled()) logger.debug("Password is valid...updating it!");
        try {
          // The password is first digested with GeneralUtils.MD5Hash, and that digest is hashed by
          // PasswordHash with the account's own iteration count; the resulting salt and hash
          // replace the stored ones.
          String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
          PasswordHashDetails newPasswordDetails = PasswordHash.createHash(sysUser.getUsrIteration(), md5Password);
          sysUser.resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());
        } catch (NoSuchAlgorithmException ex) {
          logger.error("Could not update user hash details: " + ex);
        } catch (InvalidKeySpecException ex) {
          logger.error("Could not update user hash details: " + ex);
        }
      } else {
        StringBuilder errorMsg = new StringBuilder();
        // Each failed rule message becomes its own error, so a password that breaks two rules
        // produces two entries.
        for (String msg : pwdValidator.getMessages(ruleResult)) {
          errorMsg.append(msg);
          InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_POLICY_MISMATCH", msg);
          errors.add(err);
          if (logger.isInfoEnabled()) {
            logger.info("Password policy check failed:");
            logger.info(msg);
          }
        }
        valid = false;
      }
    }

    return valid;

  }
  
  
  /**
   * Invalidates an account for GLAM_ADMIN callers. The guard reports which input is missing: field
   * "user" when there is no body, or "userId" when the id is null or empty. The DAO does the
   * change and fills the error list, and an empty list means ok with the request echoed back.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @PUT
  @Path("/invalidate")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> inValidateUser(SystemUser user) {

    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList();
    // The error list is attached to the result from the start, so each early failure already
    // carries its errors.
    result.setServiceResult(errors);

    if (user == null || GeneralUtils.isNullOrEmpty(user.getUserId())) {
      logger.warn("Incomplete user details.");
      ValidationError ve = new ValidationError();
      if (user == null) {
        ve.setFieldName("user");
      } else {
        ve.setFieldName("userId");
      }
      ve.setIsRequired(true);
      errors.add(ve);
      ResultUtils.not_acceptable(result);
    } else {
      
      // The DAO adds its own errors to the same list, which decides the status below.
      daoSystemUser.inValidateUser(user, errors);
      if (errors.isEmpty()) {
        result.setResult(user);
        ResultUtils.ok(result);
      } else {
        ResultUtils.not_acceptable(result);
      }
    }

    return result;
  }
  
  
  /**
   * Re-validates an account; same guard, DAO delegation and status rules as inValidateUser.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @PUT
  @Path("/validate")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> validateUser(SystemUser user) {

    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList();
    result.setServiceResult(errors);

    if (user == null || GeneralUtils.isNullOrEmpty(user.getUserId())) {
      logger.warn("Incomplete user details.");
      ValidationError ve = new ValidationError();
      if (user == null) {
        ve.setFieldName("user");
      } else {
        ve.setFieldName("userId");
      }
      ve.setIsRequired(true);
      errors.add(ve);
      ResultUtils.not_acceptable(result);
    } else {
      
      daoSystemUser.validateUser(user, errors);
      if (errors.isEmpty()) {
        result.setResult(user);
        ResultUtils.ok(result);
      } else {
        ResultUtils.not_acceptable(result);
      }
    }

    return result;
  }

  
  /**
   * Flags an account so its owner must change the password; same guard, DAO delegation and status
   * rules as inValidateUser.
   */
  @RolesAllowed({"GLAM_ADMIN"})
  @PUT
  @Path("/request/password/change")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceResult<SystemUser, ServiceErrorList> requestPasswordChange(SystemUser user) {

    ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
    ServiceErrorList errors = new ServiceErrorList();
    result.setServiceResult(errors);

    if (user == null || GeneralUtils.isNullOrEmpty(user.getUserId())) {
      logger.warn("Incomplete user details.");
      ValidationError ve = new ValidationError();
      if (user == null) {
        ve.setFieldName("user");
      } else {
        ve.setFieldName("userId");
      }
      ve.setIsRequired(true);
      errors.add(ve);
      ResultUtils.not_acceptable(result);
    } else {
      
      daoSystemUser.requestPasswordChange(user, errors);
      if (errors.isEmpty()) {
        result.setResult(user);
        ResultUtils.ok(result);
      } else {
        ResultUtils.not_acceptable(result);
      }
    }

    return result;
  }  
    
    /**
     * Creates the system-user record for addSystemUserAny. It returns the persisted entity, or
     * null when the DAO policy check rejects the password or Hibernate fails. On success it writes
     * the generated id and active flag back onto the request object and resets its role list. On a
     * policy failure the DAO has added the errors; on a Hibernate failure nothing is added to the
     * list and only a log entry is written.
     */
    protected GlamSystemuser handleSystemUserAccount(SogSystemUser user, ServiceErrorList serviceErrorList) {
        ConverterSystemuser conv = new ConverterSystemuser();
        GlamSystemuser glamSystemUser = conv.toDBOInstance(user);
        String id = null;
        try {
            String lastId = SecurityUtils.getUserId();
            
            glamSystemUser.setLastChangedBy(lastId);
            glamSystemUser.setLastChangedOn(Calendar.getInstance().getTime());
            
            // The DAO's policy check runs before anything is stored, so a rejected password leaves
            // the database untouched.
            boolean passwordChangeValid = daoSystemUser.validateAndUpdatePassword(user, glamSystemUser, serviceErrorList);
            if(!passwordChangeValid) {
                return null;
            }
            DaoUser userDao = new DaoUser(true);
            // The active-account handling runs before the insert, so its changes to the entity are
            // included in the stored row.
            userDao.handleUserActiveAccount(glamSystemUser, lastId);
            
            id = daoSystemUser.add(glamSystemUser);
            glamSystemUser.setUsrId(id);
            if(user.getEmailUnsafe() != null) {
                if(logger.isDebugEnabled())
                    logger.debug("User wants to be notified via e-mail.");
                daoSystemUser.emailUnsafe(glamSystemUser, user.getEmailUnsafe().booleanValue());
            }
            // A password change is requested only when asked for and not already flagged on the
            // new entity; it runs after the insert so the DAO can find the account by id.
            if(user.getPasswordChangeRequired() != null && user.getPasswordChangeRequired() && !glamSystemUser.getPasswordChangeRequired()) {
                daoSystemUser.requestPasswordChange(user, serviceErrorList);
            }
            
            // The active flag is read back from the entity because handleUserActiveAccount may
            // have changed it.
            user.setIsActive(glamSystemUser.getUsrIsActive());
            user.setUserId(id);
            user.setUserAppRole(new ArrayList<UserAppRole>());
            
            return glamSystemUser;
        } catch(HibernateException ex) {
            logger.error("Could not add the keyholder. " + ex);
        }
        
        return null;
    }
    
    /**
     * Creates the keyholder record for addSystemUserAny inside its own session and transaction, so
     * the keyholder row and its objholder role are committed together. It returns the entity, or
     * null on a policy failure or a Hibernate error; on a Hibernate error an active transaction is
     * rolled back. The finally block clears and closes the session on every path, including the
     * early policy return, where nothing has been committed.
     */
    protected GlamObjholder handleKeyholderUserAccount(SystemUser user, ServiceErrorList serviceErrorList) {
        ConverterKeyholder conv = new ConverterKeyholder();
        GlamObjholder glamKeyholder = conv.toDBOInstance(user);
        String usrId = null;
        
        Session s = null;
        
        try {
           
            s = daoSystemUser.getSessionFactory().openSession();
            s.beginTransaction();
            
            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoSystemUser.getSessionFactory());
            
            // The password check runs before any insert, so a rejected password leaves no
            // keyholder row.
            boolean passwordChangeValid = daoSystemUser.validateAndUpdatePassword(user, glamKeyholder, serviceErrorList);
            if(!passwordChangeValid) {
                if(logger.isInfoEnabled())
                    logger.info("Keyholder provided password but it did not meet policy standards!");
                return null;
            }
            
            String lastId = SecurityUtils.getUserId();
            
            glamKeyholder.setLastChangedBy(lastId);
            glamKeyholder.setLastChangedOn(Calendar.getInstance().getTime());
            // New keyholders start active and, further down, are marked as owner, before the
            // active-account handling runs.
            glamKeyholder.setObjholderActive(Boolean.TRUE);
            DaoUser userDao = new DaoUser(true);
            userDao.handleUserActiveAccount(glamKeyholder, lastId);
            
            glamKeyholder.setObjholderIsOwner(Boolean.TRUE);
            // The insert uses the session opened here rather than the DAO's own, which puts it in
            // the open transaction.
            usrId = daoKeyholder.add(glamKeyholder, s);
            // The id is written onto the request at once, even when it is null.
            user.setUserId(usrId);
            if(usrId != null) {
                // The objholder role is added in the same session before commit, so it is stored
                // only if the keyholder row is.
                daoKeyholder.handleObjholderRole(s, usrId, lastId);
            }
            s.getTransaction().commit();
            // The password-change request is made after commit, so it sees the committed
            // keyholder.
            if(user.getPasswordChangeRequired() != null && user.getPasswordChangeRequired() && !glamKeyholder.getPasswordChangeRequired()) {
                daoSystemUser.requestPasswordChange(user, serviceErrorList);
            }
        } catch(HibernateException ex) {
            logger.error("Could not add the keyholder. " + ex);
            if(s != null && s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            
            return null;
        } finally {
            if(s != null) {
                // Clearing before closing detaches every entity the session loaded, so later code
                // does not reuse them through this session.
                s.clear();
                s.close();
            }
            
        }
        
        return glamKeyholder;
    }
    
    /**
     * Completes account creation for addSystemUserAny. It ensures ROLE_USER, links each
     * already-resolved role under the fixed application id, and appends a matching UserAppRole to
     * the request's list, which must be non-null. It then writes an ADDED history record for
     * whichever entity is non-null. Hibernate failures are only logged, so the caller's created
     * status is not changed by them.
     */
    protected void handleUserRoles(String id, UserAppDao daoUserApp, SogSystemUser user, List<KrfApplicationRole> requestedRoles, GlamSystemuser glamSysuser, GlamObjholder glamObjholder) {
        try {
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
            
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());

            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(id, roleId);
            if(checkUserRole == null) {
                if(logger.isInfoEnabled())
                    logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                KrfUserRole baseUserRole = new KrfUserRole(roleId, id);
                daoBaseUserRole.add(baseUserRole);
            }
            
            for(KrfApplicationRole newUserRole: requestedRoles) {
                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", id, newUserRole.getAppRoleId());
                KrfUserApplication addUserRole = new KrfUserApplication(pk);
                // Plain add is used here, without the history variant used by addSystemUser.
                daoUserApp.add(addUserRole);

                UserAppRole appRole = new UserAppRole();
                appRole.setAppId(newUserRole.getAppId().getAppId());
                appRole.setRoleId(newUserRole.getAppRoleId());
                appRole.setRole(newUserRole.getAppRoleName());
                user.getUserAppRole().add(appRole);
            }
            
            if(glamSysuser != null) {
                DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSysuser, SecurityUtils.getUserId());
                        
                hisSysUser.setHisAction("ADDED");
                daoHisSys.add(hisSysUser);
            }
            
            if(glamObjholder != null) {
                DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                daoHisObj.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamObjholder, SecurityUtils.getUserId());
                // Keyholders created through this path are recorded in history as not being
                // supervisors.
                hisOh.setIsSupervisor(false);
                hisOh.setHisAction("ADDED");
                daoHisObj.add(hisOh);
            }

        } catch(HibernateException ex) {
            logger.error("Could not assign role to system user.");
        }
    }
    
    /**
     * Requests a password change for the id in the path, for GLAM_USER_ADMIN callers. A bare
     * SogSystemUser carrying only that id is handed to the DAO, and the status follows whether the
     * DAO added errors.
     */
    @RolesAllowed({"GLAM_USER_ADMIN"})
    @PUT
    @Path("/request/password/change/{userId}")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> requestPasswordChange(@PathParam("userId") String userId) {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        
        // An empty or null id is rejected with a required-field error before the DAO is called.
        if(GeneralUtils.isNullOrEmpty(userId)) {
            logger.warn("Incomplete user details.");
            ValidationError ve = new ValidationError();
            ve.setFieldName("userId");
            ve.setIsRequired(Boolean.TRUE);
            errors.add(ve);
            ResultUtils.not_acceptable(result);
            return result;
        }
        
        SystemUser user = new SogSystemUser();
        user.setUserId(userId);
        
        daoSystemUser.requestPasswordChange(user, errors);
        if(errors.isEmpty()) {
            result.setResult(user);
            ResultUtils.ok(result);
        } else {
            ResultUtils.not_acceptable(result);
        }
        
        return result;
    }
    
    /**
     * Holds the result of classifying requested roles: whether the user needs a keyholder account,
     * a system user account, or both, whether cash management was asked for, and the final role
     * list. All flags start false; the outer class also reads the fields directly.
     */
    private final class UserRoleManagement {
        private boolean isKeyholder;
        private boolean isCashManagement;
        private boolean isSystemUser;
        private List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();

        /**
         * @return the isKeyholder
         */
        public boolean isIsKeyholder() {
            return isKeyholder;
        }

        /**
         * @param isKeyholder the isKeyholder to set
         */
        public void setIsKeyholder(boolean isKeyholder) {
            this.isKeyholder = isKeyholder;
        }

        /**
         * @return the isCashManagement
         */
        public boolean isIsCashManagement() {
            return isCashManagement;
        }

        /**
         * @param isCashManagement the isCashManagement to set
         */
        public void setIsCashManagement(boolean isCashManagement) {
            this.isCashManagement = isCashManagement;
        }

        /**
         * @return the requestedRoles
         */
        public List<KrfApplicationRole> getRequestedRoles() {
            return requestedRoles;
        }

        /**
         * @param requestedRoles the requestedRoles to set
         */
        public void setRequestedRoles(List<KrfApplicationRole> requestedRoles) {
            this.requestedRoles = requestedRoles;
        }

        /**
         * @return the isSystemUser
         */
        public boolean isIsSystemUser() {
            return isSystemUser;
        }

        /**
         * @param isSystemUser the isSystemUser to set
         */
        public void setIsSystemUser(boolean isSystemUser) {
            this.isSystemUser = isSystemUser;
        }
        
        /**
         * Sections are joined without separators, so a NOC-only request prints "Is Keyholder:
         * falseIs CashManagement: falseRoles: [GLAM_NOC]"; the isSystemUser flag is not printed.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Is Keyholder: " + isKeyholder);
            sb.append("Is CashManagement: " + isCashManagement);
            sb.append("Roles: [");
            for(KrfApplicationRole appRol: requestedRoles) {
                sb.append(appRol.getAppRoleName());
            }
            
            sb.append("]");

            return sb.toString();
        }
    }
    
    /**
     * Resolves the request's roles and derives the account types they need. GLAM_SITE_REQUESTER
     * and GLAM_SUPERVISOR need a keyholder; GLAM_SITE_APPROVER, GLAM_NOC, GLAM_ADMIN,
     * GLAM_USER_ADMIN, GLAM_CASH_MANAGEMENT and GLAM_BULK_SCHEDULE_UPLOADER need a system user. A
     * role outside both lists sets neither flag. With no roles requested, GLAM_NOC is looked up
     * and used as the only role.
     */
    protected UserRoleManagement handleUserRoles(SogSystemUser user) {
        UserRoleManagement result = new UserRoleManagement();
        
        List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
        if(user.getUserAppRole() != null && !user.getUserAppRole().isEmpty()) {
            for(UserAppRole reqRole: user.getUserAppRole()) {
                KrfApplicationRole appRole = null;
                if(reqRole.getRoleId() != null) {
                    appRole = daoSystemUser.findApplicationRoleById(reqRole.getRoleId());
                }
                if(appRole == null) {
                    appRole = daoSystemUser.findApplicatoinRole(reqRole.getRole());
                }
                if(appRole != null) {
                    requestedRoles.add(appRole);
                    // The cash-management flag is set during resolution, before the classification
                    // loop, so GLAM_USER_ADMIN is removed below whatever its position in the
                    // request.
                    if(GeneralUtils.equals(appRole.getAppRoleName(), "GLAM_CASH_MANAGEMENT")) {
                        result.setIsCashManagement(true);
                    }
                }
            }
        } else {
            if(logger.isInfoEnabled())
                logger.info("Roles empty need at least one!");
            // The default role is added exactly as found by name; a request without roles
            // therefore always yields the system-user flag, as long as GLAM_NOC resolves.
            KrfApplicationRole appRole = daoSystemUser.findApplicatoinRole("GLAM_NOC");
            requestedRoles.add(appRole);
        }
        
        KrfApplicationRole onlyOneRole = null;
        
        // Work out which account types the requested roles need; cash management users lose the user admin role.
        Iterator<KrfApplicationRole> it = requestedRoles.iterator();
        // One pass sets the account flags and prunes the list. Example: {GLAM_USER_ADMIN,
        // GLAM_CASH_MANAGEMENT} leaves isSystemUser and isCashManagement true and the list
        // {GLAM_CASH_MANAGEMENT}; the system-user flag set by GLAM_USER_ADMIN stays.
        while(it.hasNext()) {
            KrfApplicationRole requestRole = it.next();
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SITE_REQUESTER")) {
                result.setIsKeyholder(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SUPERVISOR")) {
                result.setIsKeyholder(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SITE_APPROVER")) {
                result.setIsSystemUser(true);
            }

            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_NOC")) {
                result.setIsSystemUser(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_ADMIN")) {
                result.setIsSystemUser(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_USER_ADMIN")) {
                result.setIsSystemUser(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_CASH_MANAGEMENT")) {
                result.setIsSystemUser(true);
            }
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_BULK_SCHEDULE_UPLOADER")) {
                result.setIsSystemUser(true);
            }
            if(result.isCashManagement) {
                if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_USER_ADMIN")) {
                    // Removal goes through the iterator because the list is being walked; removing
                    // through the list itself would throw a ConcurrentModificationException on the
                    // next step.
                    it.remove();
                }
            }
        }
        
        if(onlyOneRole != null) {
            if(logger.isInfoEnabled())
                logger.info("Restrict user only to this role: " + onlyOneRole.getAppRoleName());
            requestedRoles.clear();
            requestedRoles.add(onlyOneRole);
        }
        
        result.setRequestedRoles(requestedRoles);
        if(logger.isDebugEnabled())
            logger.debug(result.toString());
        
        return result;
    }
    
    /**
     * Add a user with the requested roles, creating a keyholder or a system user account depending on those roles.
     * @param role
     * @param user
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @POST
    @Path("/any")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)    
    public ServiceResult<SystemUser, ServiceErrorList> addSystemUserAny(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
        // Creates a user for GLAM_USER_ADMIN callers, picking a keyholder or system-user record
        // from the requested roles. The checks come first: validation, the internal-accounts
        // switch, username uniqueness, e-mail, a required new password and its confirmation. Then
        // the account is created, and handleUserRoles adds ROLE_USER, the role links and history.
        // A null id from account creation ends with the errors gathered so far and a
        // not-acceptable status.
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();

        if(user != null) {
            result.setResult(user);
            
            ValidationErrorList validationErrors = new ValidateSystemUser().validate(user);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // When internal accounts are switched off the request is refused at once, before the
            // username lookup, even if validation also failed.
            if(allowInternalAccounts != null && !allowInternalAccounts) {
                if(logger.isDebugEnabled())
                    logger.debug("System does not allow internal accounts to be created!");
                serviceErrorList.add(new InvalidOperationError("SFC_INVALID_REQUEST", "INT_USER_ADD_NOT_ALLOWED", "System does not allow adding of new users"));
                
                result.setServiceResult(serviceErrorList);
                ResultUtils.not_acceptable(result);
                return result;
            }
            
            KrfUser existingUser = null;
            boolean addUser = false;
            
            try {
                BaseUserDao daoBaseUser = new BaseUserDao();
                daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
                existingUser = daoBaseUser.findByUsername(user.getUserName());
                if(existingUser == null) {
                    addUser = true;
                } else {
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("username");
                    serviceErrorList.add(err);
                    result.setResult(new ConverterBaseUser().toAPIInstance(existingUser));
                }
            } catch(NonUniqueResultException ex) {
                logger.error("Key already exists.");
                result.setServiceResultCode("SFC_ERR_VALIDATION");
                UniquenessError err = new UniquenessError();
                err.setFieldName("username");
                serviceErrorList.add(err);
            } catch(HibernateException ex) {
                logger.error("Could not add new key. " + ex);
            }

            if(user.getEmailUnsafe() != null && user.getEmailUnsafe() && (user.getEmail() == null || user.getEmail().isEmpty())) {
                if(logger.isDebugEnabled())
                    logger.debug("Email address is required if the user wants to be notified.");
                ValidationError ve = new ValidationError();
                ve.setFieldName("email");
                serviceErrorList.getServiceErrorList().add(ve);
            }

            if(serviceErrorList.getServiceErrorList().isEmpty() && addUser) {
                // This path requires newPassword, whereas addSystemUser reads password; an empty
                // value is refused before any role lookup.
                if (GeneralUtils.isNullOrEmpty(user.getNewPassword())) {
                    serviceErrorList.add(new InvalidOperationError("SFC_INVALID_REQUEST", "NEW_PASSWORD_REQ", "Password is required."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(serviceErrorList);
                    return result;
                }
                // GeneralUtils.equals compares newPassword with confirmPassword, and any
                // difference stops the request.
                if(!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                    InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_CONFIRM_MISMATCH", "Password confirmation mismatches.");
                    serviceErrorList.add(err);
                    result.setServiceResult(serviceErrorList);
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                
                UserRoleManagement userRoleDetails = handleUserRoles(user);
                
                List<KrfApplicationRole> requestedRoles = userRoleDetails.getRequestedRoles();


                String id = null;
                UserAppDao daoUserApp = new UserAppDao();
                daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());

                GlamSystemuser glamSysuser = null; 
                GlamObjholder glamObjholder = null;
                // The keyholder flag wins when both flags are set, so a request for
                // GLAM_SUPERVISOR and GLAM_ADMIN creates only a keyholder record.
                if(userRoleDetails.isIsKeyholder()) {
                    glamObjholder = handleKeyholderUserAccount(user, serviceErrorList);
                    id = glamObjholder == null ? null : glamObjholder.getUsrId();
                } else {
                    glamSysuser = handleSystemUserAccount(user, serviceErrorList);
                    id = glamSysuser == null ? null : glamSysuser.getUsrId();
                }
                
                if(id == null) {
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(serviceErrorList);
                    return result;
                }
                
                // The response reports the user as inactive whatever flag the account helper wrote
                // back, and its role list is reset so handleUserRoles can fill it with the linked
                // roles.
                user.setIsActive(false);
                user.setUserId(id);
                user.setUserAppRole(new ArrayList<UserAppRole>());
                
                if(id != null) {
                    handleUserRoles(id, daoUserApp, user, requestedRoles, glamSysuser, glamObjholder);
                    ResultUtils.created(result);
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
     * Update the user's role, cannot leave blank roles, system users should at least have 1 role.
     * @param role
     * @param user
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @PUT
    @Path("/any")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> updateSystemUserAny(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
        // Updates any user account for GLAM_USER_ADMIN callers. It also adds or removes the
        // keyholder and system-user records as the requested roles now need, and reconciles role
        // links. Deletions are limited to eight GLAM role names and guarded so the user-admin role
        // is not lost below the minimum. An empty role request still triggers account-type
        // handling (GLAM_NOC by default) but leaves the links untouched.
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        
        if(user != null) {
            result.setResult(user);
            
            ValidationErrorList validationErrors = new ValidateSystemUser().validateUpdate(user);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            if(serviceErrorList.getServiceErrorList().isEmpty()) {
                
                KrfUser glamUser = null;
                // The base lookup can return a system user or an objholder subtype; the history
                // branch at the end depends on which one.
                glamUser = daoSystemUser.findBaseUserById(user.getUserId());
                
                if(glamUser != null) {
                    // emailAddressRequired() decides whether an e-mail is needed; a stored e-mail
                    // satisfies it as well as one in the request.
                    if(user.emailAddressRequired()) {
                        logger.debug("User email: " + user.getEmail());
                        if((user.getEmail() == null || user.getEmail().isEmpty()) && (glamUser.getUsrContactEmail() == null || glamUser.getUsrContactEmail().isEmpty())) {
                            if(logger.isDebugEnabled())
                                logger.debug("Email notification email but NO valid email found.");
                            ValidationError ve = new ValidationError();
                            ve.setFieldName("email");
                            serviceErrorList.getServiceErrorList().add(ve);
                            
                            ResultUtils.not_acceptable(result);
                            result.setServiceResult(serviceErrorList);
                            return result;
                        }
                    }
                    String loggedUserId = SecurityUtils.getUserId();
                    
                    UserAppDao daoUserApp = new UserAppDao();
                    daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
                    
                    ConverterSystemuser conv = new ConverterSystemuser();
                    
                    // The stored account type is captured before the converter overwrites it, so
                    // it can be restored below.
                    SystemUser.eAccountType userAccount = glamUser.getAccountType();
                    
                    conv.updateDBOIntance(user, glamUser);
                    
                    
                    // With internal accounts switched off, an account stored as EXTERNAL stays
                    // EXTERNAL whatever the request says. Example: stored EXTERNAL and requested
                    // INTERNAL ends EXTERNAL; with the switch null, the converter's value is kept.
                    if(allowInternalAccounts != null && !allowInternalAccounts && userAccount == SystemUser.eAccountType.EXTERNAL) {
                        glamUser.setAccountType(SystemUser.eAccountType.EXTERNAL);
                    }
                    
                    String id = null;
                    try {
                        glamUser.setLastChangedBy(SecurityUtils.getUserId());
                        glamUser.setLastChangedOn(Calendar.getInstance().getTime());
                        daoSystemUser.update(glamUser);
                        if(user.getPasswordChangeRequired() != null && user.getPasswordChangeRequired() && !glamUser.getPasswordChangeRequired()) {
                            daoSystemUser.requestPasswordChange(user, serviceErrorList);
                        }
                        if(user.getEmailUnsafe() != null) {
                            // The preference is written against a GlamSystemuser holding only the
                            // id, which works whatever subtype was loaded.
                            daoSystemUser.emailUnsafe(new GlamSystemuser(glamUser.getUsrId()), user.getEmailUnsafe().booleanValue());
                        }
                        if(user.getEmailSiteInspection() != null) {
                            daoSystemUser.emailSiteInspection(glamUser, user.getEmailSiteInspection());
                        }
                        KrfRoleDao daoKrfRole = new KrfRoleDao();
                        daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
                        String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
                        
                        KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
                        daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());
                        
                        KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(glamUser.getUsrId(), roleId);
                        if(checkUserRole == null) {
                            if(logger.isInfoEnabled())
                                logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                            KrfUserRole baseUserRole = new KrfUserRole(roleId, glamUser.getUsrId());
                            daoBaseUserRole.add(baseUserRole);
                        }
                        
                        // roleCopy keeps the full set of current links, because the diff below
                        // empties userAppRoles while the user-admin check still needs the complete
                        // set.
                        List<KrfUserApplication> roleCopy = new ArrayList<KrfUserApplication>();
                        List<KrfUserApplication> userAppRoles = daoSystemUser.findUserAppRoles(glamUser.getUsrId());
                        boolean hasUserAdminRole = false;
                        if(userAppRoles != null && !userAppRoles.isEmpty()) {
                            for(KrfUserApplication userAppRole: userAppRoles) {
                                if(userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_USER_ADMIN")) {
                                    hasUserAdminRole = true;
                                }
                                roleCopy.add(userAppRole);
                            }
                        }
                        // Classification also runs for an empty request, which then defaults to
                        // GLAM_NOC and so keeps a system-user record.
                        UserRoleManagement userRoleDetails = handleUserRoles(user);
                        
                        List<KrfApplicationRole> requestedRoles = userRoleDetails.getRequestedRoles();
                        // Keyholder-needing roles make the DAO ensure an objholder record;
                        // otherwise any existing one is removed.
                        if(userRoleDetails.isKeyholder) {
                            if(logger.isDebugEnabled())
                                logger.debug("User still requires a keyholder account.");
                            daoSystemUser.checkObjholderUser(glamUser, loggedUserId);
                        } else {
                            if(logger.isDebugEnabled())
                                logger.debug("User does NOT require a keyholder account.");
                            daoSystemUser.removeObjectHolder(glamUser, loggedUserId);
                        }
                        if(userRoleDetails.isSystemUser) {
                            if(logger.isDebugEnabled())
                                logger.debug("User requires a system user account.");
                            daoSystemUser.checkSystemUser(glamUser, loggedUserId);
                        } else {
                            if(logger.isDebugEnabled())
                                logger.debug("User does NOT require a system user account.");
                            // When no system-user role remains, a DELETED history snapshot is
                            // written before the system-user record is removed.
                            DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                            GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamUser, loggedUserId);
                            daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                            hisSysUser.setHisAction("DELETED");
                            daoHisSys.add(hisSysUser);
                            daoSystemUser.removeSystemUser(glamUser, loggedUserId);
                        }

                        if(user.getUserAppRole() != null && !user.getUserAppRole().isEmpty()) {
                            // A null list means no links could be found, so every requested role
                            // is linked with a plain add.
                            if(userAppRoles == null) {
                                for(KrfApplicationRole add: requestedRoles) {
                                    KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                                    KrfUserApplication addUserRole = new KrfUserApplication(pk);
                                    daoUserApp.add(addUserRole);
                                }
                            } else {
                                // Same name-based pairing as updateSystemUser: matched pairs leave
                                // both lists, so requestedRoles ends with links to add and
                                // userAppRoles with deletion candidates.
                                Iterator<KrfApplicationRole> itNewRoles = requestedRoles.iterator();
                                while(itNewRoles.hasNext()) {
                                    KrfApplicationRole nar = itNewRoles.next();
                                    Iterator<KrfUserApplication> itCurrent = userAppRoles.iterator();
                                    while(itCurrent.hasNext()) {
                                        KrfUserApplication car = itCurrent.next();
                                        if(nar.getAppRoleName().equals(car.getAppRoleId().getAppRoleName())) {
                                            itCurrent.remove();
                                            itNewRoles.remove();
                                            break;
                                        }
                                    }
                                }
                                if(!user.getUserAppRole().isEmpty()) {
                                    for(KrfApplicationRole add: requestedRoles) {
                                        KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                                        KrfUserApplication addUserRole = new KrfUserApplication(pk);
                                        daoUserApp.add(addUserRole);
                                    }
                                }

                                if(!userAppRoles.isEmpty()) {
                                    for(KrfUserApplication delOld: userAppRoles) {
                                        // Only these eight role names may be deleted here;
                                        // leftover links to any other role stay.
                                        if(delOld.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_NOC")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_USER_ADMIN")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_CASH_MANAGEMENT")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_SITE_APPROVER")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_SITE_REQUESTER")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_SUPERVISOR")
                                                ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_BULK_SCHEDULE_UPLOADER")
                                                ){
                                            // When the user currently holds GLAM_USER_ADMIN, each
                                            // deletion first asks the DAO, given the full link
                                            // snapshot, whether enough user admins would remain; a
                                            // refusal returns at once with REQ_USER_ADMIN_ROLES
                                            // and skips the history record.
                                            if(hasUserAdminRole) {
                                                if(logger.isDebugEnabled())
                                                    logger.debug("Make sure about User Admin roles.");
                                                if(daoUserApp.checkUserAdminRoles(user.getUserId(), roleCopy)) {
                                                    daoUserApp.delete(delOld);
                                                } else {
                                                    serviceErrorList.add(new InvalidOperationError("SFC_INVALID_REQUEST", "REQ_USER_ADMIN_ROLES", "Two user admins are required"));
                                                    result.setServiceResult(serviceErrorList);
                                                    ResultUtils.not_acceptable(result);
                                                    return result;
                                                }
                                            } else {
                                                daoUserApp.delete(delOld);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if(logger.isInfoEnabled())
                                logger.info("User needs roles so we do not do anything with this request.");
                        }
                        
                        // History goes to the table matching the loaded subtype; other KrfUser
                        // types get no history record.
                        if(glamUser instanceof GlamSystemuser) {
                            DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                            daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                            GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser((GlamSystemuser)glamUser, loggedUserId);
                            hisSysUser.setHisAction("UPDATED");
                            daoHisSys.add(hisSysUser);
                        } else if(glamUser instanceof GlamObjholder) {
                            DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                            daoHisObj.setSessionFactory(daoSystemUser.getSessionFactory());
                            GlamHisObjholder hisOh = daoHisObj.fromObjHolder((GlamObjholder)glamUser, loggedUserId);
                            hisOh.setIsSupervisor(Boolean.FALSE);
                            hisOh.setHisAction("UPDATED");
                            daoHisObj.add(hisOh);
                        }

                        ResultUtils.updated(result);
                    } catch(HibernateException ex) {
                        logger.error("Could not update system user details. " + ex);
                        ResultUtils.internal_error(result);
                    }
                } else {
                    ResultUtils.teapot(result);
                    result.setResult(null);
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
     * Lets a GLAM_DAEMON caller change another account's password after proving the current one.
     * EXTERNAL accounts return ok with nothing changed, and the caller's own account is refused.
     * The new password must match its confirmation and pass the DAO policy, which also resets the
     * hash. The username may be replaced, and history is written as UPDATED or INVALIDATED
     * according to the stored active flag.
     */
    @RolesAllowed({"GLAM_DAEMON"})
    @PUT
    @Path("/password/for/{userId}")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<SystemUser, ServiceErrorList> updateForUser(@PathParam("userId") String userId, SystemUser user) throws IOException {
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        result.setServiceResult(serviceErrorList);
        
        if(userId != null && user != null) {
            BaseUserDao daoBaseUser = new BaseUserDao();
            daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());

            KrfUser sysUser = daoBaseUser.findById(userId);
            if(sysUser == null) {
                result.setResult(null);
                ResultUtils.teapot(result);
                return result;
            }
            // EXTERNAL accounts are acknowledged with ok but left unchanged, so the caller gets no
            // error for them.
            if(sysUser.getAccountType() == SystemUser.eAccountType.EXTERNAL) {
                if(logger.isDebugEnabled())
                    logger.debug("Account for: " + sysUser.getUsrUsername() + " is an EXTERNAL account...ignoring update request!");
                ResultUtils.ok(result);
                return result;
            }
            // Case-insensitive comparison, so the caller cannot reach their own account by
            // changing the case of the username.
            boolean sameAsLoggedUser = security.getUserPrincipal().getName().equalsIgnoreCase(sysUser.getUsrUsername());
            if(sameAsLoggedUser) {
                InvalidOperationError err = new InvalidOperationError("UNAUTHORIZED", "Not allowed to change this user password.");
                serviceErrorList.add(err);
                // Returns at once with the error in the list and no status set by this method.
                return result;
            }
            // The stored seed, hash and iteration count are combined so PasswordHash can recompute
            // and compare against the supplied current password.
            PasswordHashDetails pwdHashDetails = new PasswordHashDetails(sysUser.getUsrPasswordSeed(), sysUser.getUsrPassword());
            pwdHashDetails.setIterations(sysUser.getUsrIteration());
            try {
                // The current password is lower-cased before validation, and an empty one counts
                // as incorrect; the confirmation check still runs so all errors come back
                // together.
                if(GeneralUtils.isNullOrEmpty(user.getPassword()) || !PasswordHash.validatePassword(user.getPassword().toLowerCase(), pwdHashDetails)) {
                    if(logger.isDebugEnabled())
                        logger.debug("Password mismatch...cannot change user password!");
                    InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_INCORRECT", "Password incorrect.");
                    serviceErrorList.add(err);
                }
            } catch(NoSuchAlgorithmException ex) {
                logger.error("Could not compare password: " + ex);
            } catch(InvalidKeySpecException ex) {
                logger.error("Could not compare password: " + ex);
            }
            if(!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_CONFIRM_MISMATCH", "Password confirmation mismatches.");
                serviceErrorList.add(err);
            }
            
            if(!serviceErrorList.getServiceErrorList().isEmpty()) {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
                return result;
            }
            
            UserAppDao daoUserApp = new UserAppDao();
            daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
            //validate password against policy, and if valid, update it, else return with error.
            boolean passwordChangeValid = daoSystemUser.validateAndUpdatePassword(user, sysUser, serviceErrorList);
            if(!passwordChangeValid) {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
                return result;
            }
            //update the username
            if(GeneralUtils.isNotNullOrEmpty(user.getUserName())) {
                sysUser.setUsrUsername(user.getUserName());
            }
            
            String currentUserId = SecurityUtils.getUserId();
            try {
                sysUser.setLastChangedBy(currentUserId);
                sysUser.setLastChangedOn(Calendar.getInstance().getTime());
                daoBaseUser.update(sysUser);
                user.setUserId(sysUser.getUsrId());
                // The request's active flag is overwritten with the stored value here, so the
                // history action below follows the stored state: an inactive account is recorded
                // as INVALIDATED.
                user.setIsActive(sysUser.getUsrIsActive());
                result.setResult(user);
                // The updated status is set before history is written; a Hibernate failure while
                // writing history replaces it with an internal error.
                ResultUtils.updated(result);

                if(sysUser instanceof GlamSystemuser) {
                    DaoHistorySystemUser daoHis = new DaoHistorySystemUser();
                    daoHis.setSessionFactory(daoSystemUser.getSessionFactory());
                    GlamHisSystemuser hisSystemUser = daoHis.fromSysUser((GlamSystemuser)sysUser, currentUserId);

                    if(user.isActive())
                        hisSystemUser.setHisAction("UPDATED");
                    else
                        hisSystemUser.setHisAction("INVALIDATED");

                    daoHis.add(hisSystemUser);
                } else if(sysUser instanceof GlamObjholder) {
                    DaoHistoryObjholder daoHis = new DaoHistoryObjholder();
                    daoHis.setSessionFactory(daoSystemUser.getSessionFactory());
                    GlamHisObjholder hisGlamObjholder = daoHis.fromObjHolder((GlamObjholder)sysUser, currentUserId);
                    if(user.isActive())
                        hisGlamObjholder.setHisAction("UPDATED");
                    else
                        hisGlamObjholder.setHisAction("INVALIDATED");

                    daoHis.add(hisGlamObjholder);
                }
            } catch(HibernateException ex) {
                logger.error("Could not update user password. " + ex);
                ResultUtils.internal_error(result);
            }
            
            return result;
        }
        // Reached only when the path id or the body is null.
        ResultUtils.bad_request(result);
        return result;
    }
}
