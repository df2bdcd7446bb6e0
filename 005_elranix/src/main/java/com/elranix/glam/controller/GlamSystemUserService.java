/*
 * Exposes a JAX-RS resource under /systemuser for reading the caller's own roles and details,
 * listing users, creating, updating, validating, invalidating and deleting them, and changing
 * passwords. Each handler builds a Result or ServiceResult, fills it through DAOs that share the
 * session factory of the injected SystemUserDao, and sets its status with ResultUtils before
 * returning it. Role answers come from the static APPS table checked with
 * SecurityContext.isUserInRole. Stored role assignments are read and written through UserAppDao
 * and KrfUserRoleDao. The create, update and password handlers gather every problem in one
 * ServiceErrorList and write only when it is empty, then add a history row for the changed user.
 * New and changed passwords both pass through validateAndUpdatePassword, which applies the stored
 * password policy before rehashing.
 */
package com.elranix.glam.controller;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.converter.ConverterBaseUser;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterSystemuser;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.DaoHistoryObjholder;
import com.elranix.glam.dao.DaoHistorySystemUser;
import com.elranix.glam.dao.DaoUser;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KrfRoleDao;
import com.elranix.glam.dao.KrfUserRoleDao;
import com.elranix.glam.dao.SystemUserDao;
import com.elranix.glam.dao.UserAppDao;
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
import com.elranix.sog.logic.dao.DaoSystemPasswordPolicy;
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS root resource; the injected fields below belong to the instance,
 * while APPS and the role arrays are shared constants read by every handler.
 */
@Component
@Path("/systemuser")
public class GlamSystemUserService {

    private static final Logger logger = LogManager.getLogger(GlamSystemUserService.class);

    /**
     * Main data access for GLAM system users; its session factory is also handed to every DAO
     * built inside the handlers, so all of them work against the same Hibernate source.
     */
    @InjectParam
    SystemUserDao daoSystemUser;
    
    @Context
    ServletContext ctx;
    
    /**
     * Supplies the caller's principal and role checks; the handlers call getUserPrincipal()
     * directly, so they rely on the request being authenticated.
     */
    @Context
    SecurityContext security;
    
    /**
     * Only an explicit false blocks creating and updating internal users; a null value lets both
     * proceed.
     */
    @InjectParam("allowInternalAccounts")
    Boolean allowInternalAccounts;
    
    /**
     * Maps an application id to the role names probed for it. The first id is also the application
     * id written on every role row that addSystemUser and updateSystemUser insert.
     */
    public final static Map<String, String[]> APPS;
    /**
     * Role names probed for the first application id; their order here is the order they appear in
     * role answers for that application.
     */
    public final static String[] GLAM_ROLES = new String[] {
                    "GLAM_USER",
                    "GLAM_KEYHOLDER",
                    "GLAM_SUPERVISOR",
                    "GLAM_ADMIN",
                    "GLAM_NOC",
                    "GLAM_DAEMON",
                    "GLAM_SRM",
                    "GLAM_SRM_CLIENT",
                    "GLAM_OPERATOR",
                    "GLAM_CASH_MANAGEMENT",
                    "GLAM_USER_ADMIN",
                    "GLAM_SITE_REQUESTER",
                    "GLAM_SITE_APPROVER",
                    "GLAM_BULK_SCHEDULE_UPLOADER"
                };
    
    /**
     * Role names probed for the second application id.
     */
    public final static String[] ROLES = new String[] {
                    "ROLE_ADMIN",
                    "ROLE_USER",
                    "ROLE_SERVICE"
                    };
    
    static {
        // Filled as a mutable map first and then wrapped read-only, so no caller can add or remove
        // applications at run time.
        Map<String, String[]> temp = new HashMap<String, String[]>();
        temp.put("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", GLAM_ROLES);
        temp.put("26133c25-c35c-423f-b9d1-4ac860d4ace5", ROLES);
        
        APPS = Collections.unmodifiableMap(temp);
    }

    
    /**
     * Answers which APPS roles the caller holds, grouped into one AppRoles per application. With
     * appId, only that application is checked; without it, every entry is. An application where
     * the caller holds none of the roles is left out, so a caller holding only GLAM_USER gets a
     * single AppRoles for the first id, listing just GLAM_USER.
     */
    @GET
    @Path("/roles/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<AppRoles[]> roles(@QueryParam("appId") String appId) {
        Result<AppRoles[]> result = new Result<AppRoles[]>();
        
        List<AppRoles > roles = new ArrayList<AppRoles>();
        
        if(logger.isDebugEnabled())
            logger.debug("Princicle logged in name: " + security.getUserPrincipal().getName());
        
        // A principal loaded by a different class loader fails this instanceof test even when its
        // class has the same name, so that case is examined separately.
        if(!(security.getUserPrincipal() instanceof KrestPrincipal)) {
            if(security.getUserPrincipal().getClass().getClassLoader() != this.getClass().getClassLoader()) {
                // Saves the thread's context class loader so it can be put back after the probe;
                // meanwhile the principal's own loader is installed.
                ClassLoader current = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(security.getUserPrincipal().getClass().getClassLoader());
                try {
                    // Calling getUserId through reflection works across class loaders where a cast
                    // to KrestPrincipal would not; the returned value is discarded.
                    Method m = security.getUserPrincipal().getClass().getMethod("getUserId");
                    //does not matter :-) only checking if class has casted
                    String s = (String)m.invoke(security.getUserPrincipal());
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
                // Re-tests the instanceof only to print the outcome; nothing later depends on it.
                if(security.getUserPrincipal() instanceof KrestPrincipal)
                    System.out.println("Now it the same");
                else
                    System.out.println("still not the same");
                
                // Puts back the context class loader saved before the probe, so later code on this
                // thread sees the original one.
                Thread.currentThread().setContextClassLoader(current);
                System.out.println("CLASSLOADED DIFFERS...");
            }
           
            System.out.println(security.getUserPrincipal().getClass().getCanonicalName());
        } else
            logger.info("User ID: " + ((KrestPrincipal)security.getUserPrincipal()).getUserId());
        // The role answer relies only on SecurityContext.isUserInRole, so the class-loader
        // handling above affects logging but not the result.
        if(appId != null && !appId.isEmpty()) {
            String[] appRoles = APPS.get(appId);
            // An appId that is not in APPS leaves the role list empty.
            if(appRoles != null) {
                AppRoles appRole = new AppRoles();
                appRole.setAppId(appId);
                // addApp records whether any role matched, so an application with no held roles
                // adds no empty AppRoles.
                boolean addApp = false;
                for(String role: appRoles) {
                    if(security.isUserInRole(role)) {
                        appRole.getRoles().add(role);
                        addApp = true;
                    }
                }
                if(addApp)
                    roles.add(appRole);
            } else {
                ResultUtils.teapot(result);
            }
        } else {
            // Without appId every application in APPS is checked; the map is backed by a HashMap,
            // so the order of applications in the answer is not fixed.
            for(String keyAppId : APPS.keySet()) {
                AppRoles appRole = new AppRoles();
                appRole.setAppId(keyAppId);
                String[] appRoles = APPS.get(keyAppId);
                boolean addApp = false;
                for(String role: appRoles) {
                    if(security.isUserInRole(role)) {
                        appRole.getRoles().add(role);
                        addApp = true;
                    }
                }
                if(addApp)
                    roles.add(appRole);
            }
        }
       
        
        // Sizing the array exactly lets toArray fill it in place.
        result.setResult(roles.toArray(new AppRoles[roles.size()]));
        ResultUtils.ok(result);
        return result;
    }
    
    /**
     * Loads the caller's KrfUser by principal name and returns it as a SystemUser with one
     * UserAppRole per held role. appId may name several ids, split by
     * FilterUtils.getStringIdRange, and ids missing from APPS are skipped. Unlike roles, each held
     * role becomes its own entry, so holding GLAM_USER and GLAM_ADMIN gives two entries that share
     * the first application id.
     */
    @GET
    @Path("/details/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<SystemUser> getUserDetails(@QueryParam("appId") String appId) {
        Result<SystemUser> result = new Result<SystemUser>();
        
        try {
            // A BaseUserDao is built per request and pointed at the shared session factory, so it
            // reads the same data source as daoSystemUser.
            BaseUserDao daoBaseUser = new BaseUserDao();
            daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
            // The principal name serves as the primary key for this lookup.
            KrfUser user = daoBaseUser.findById(security.getUserPrincipal().getName());
            
            if(user == null) {
                logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
                ResultUtils.teapot(result);
            } else {
                ConverterBaseUser conv = new ConverterBaseUser();
                SystemUser sysUser = conv.toAPIInstance(user);
                // Starts from an empty list, so the answer carries only roles the security context
                // confirms below.
                sysUser.setUserAppRole(new ArrayList<UserAppRole>());
                
                if(appId != null && !appId.isEmpty()) {
                    String[] apps = FilterUtils.getStringIdRange(appId);
                    if(apps != null) {
                        for(String singleAppId : apps) {
                            String[] appRoles = APPS.get(singleAppId);
                            if(appRoles != null) {
                                UserAppRole appRole = new UserAppRole();
                                appRole.setAppId(singleAppId);
                                for(String role: appRoles) {
                                    if(security.isUserInRole(role)) {
                                        appRole.setRole(role);
                                        sysUser.getUserAppRole().add(appRole);
                                        // A fresh UserAppRole follows each add because the added
                                        // object stays in the list; reusing it would overwrite the
                                        // role already stored there.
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
                    for(String keyAppId : APPS.keySet()) {
                        UserAppRole appRole = new UserAppRole();
                        appRole.setAppId(keyAppId);
                        String[] appRoles = APPS.get(keyAppId);
                        for(String role: appRoles) {
                            if(security.isUserInRole(role)) {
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
        } catch(HibernateException ex) {
            logger.error("Could not retrieve user information for id: " + security.getUserPrincipal().getName());
            ResultUtils.internal_error(result);
        }
        
        return result;
    }
    
    /**
     * Checks the new password against the policy built by DaoSystemPasswordPolicy and, if it
     * passes, sets a new salt and hash on sysUser in memory; saving is left to the caller. A null
     * or empty new password skips everything and returns true, so callers must demand one
     * themselves where it is mandatory. On a policy failure each message becomes its own error and
     * false is returned.
     */
    protected boolean validateAndUpdatePassword(SystemUser user, KrfUser sysUser, ServiceErrorList errors) {
        boolean valid = true;
        if(GeneralUtils.isNotNullOrEmpty(user.getNewPassword())) {
            DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(daoSystemUser.getSessionFactory());
            PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator();
            PasswordData pwdData = new PasswordData(new Password(user.getNewPassword()));
            
            RuleResult ruleResult = pwdValidator.validate(pwdData);
            if (ruleResult.isValid()) {
                if(logger.isDebugEnabled())
                    logger.debug("Password is valid...updating it!");
                try {
                    // The new password first goes through GeneralUtils.MD5Hash, and that digest,
                    // not the raw text, is what PasswordHash salts and hashes with the account's
                    // iteration count.
                    String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
                    PasswordHashDetails newPasswordDetails = PasswordHash.createHash(sysUser.getUsrIteration(), md5Password);
                    // resetPassword takes the fresh salt and hash together, so the stored pair
                    // always belongs together.
                    sysUser.resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());
                } catch(NoSuchAlgorithmException ex) {
                    logger.error("Could not update user hash details: " + ex);
                } catch(InvalidKeySpecException ex) {
                    logger.error("Could not update user hash details: " + ex);
                }
            } else {
                StringBuilder errorMsg = new StringBuilder();
                // getMessages gives one message per failed rule, so a password that breaks two
                // rules yields two InvalidOperationErrors in errors.
                for(String msg : pwdValidator.getMessages(ruleResult)) {
                    errorMsg.append(msg);
                    InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_POLICY_MISMATCH", msg);
                    errors.add(err);
                    if(logger.isInfoEnabled()) {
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
     * Changes the password, and optionally the username, of the caller's own account or of another
     * one. GLAM_USER_ADMIN holders and the account's owner get through; otherwise GLAM_ADMIN
     * holders may change a GlamObjholder account. An owner must also give the current password,
     * and the new and confirmation passwords must match. Every check adds to one error list, and
     * nothing is written unless it ends up empty.
     */
    @PUT
    @Path("/password/{userId}")
    @Produces("application/json")
    @Consumes("application/json")
    public ServiceResult<SystemUser, ServiceErrorList> updateUserPassword(@PathParam("userId") String userId, SystemUser user) throws IOException {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        
        // Both the path id and a request body are required; otherwise the answer is a bad request.
        if(userId != null && user != null) {
            BaseUserDao daoBaseUser = new BaseUserDao();
            daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());

            ServiceErrorList serviceErrorList = new ServiceErrorList();
            
            KrfUser sysUser = daoBaseUser.findById(userId);
            if(sysUser != null) {
                // External accounts get OK but are left untouched, before any permission check
                // runs.
                if(sysUser.getAccountType() == SystemUser.eAccountType.EXTERNAL) {
                    if(logger.isDebugEnabled())
                        logger.debug("Account for: " + sysUser.getUsrUsername() + " is an EXTERNAL account...ignoring update request!");
                    ResultUtils.ok(result);
                    return result;
                }
                boolean adminUser = security.isUserInRole("GLAM_USER_ADMIN");
                // Ownership is decided by comparing the principal name with the stored username,
                // ignoring case.
                boolean sameAsLoggedUser = security.getUserPrincipal().getName().equalsIgnoreCase(sysUser.getUsrUsername());
                boolean keyholderPasswordChange = sysUser instanceof GlamObjholder;
                if(adminUser || sameAsLoggedUser) {
                    // A lookup runs when the request names a user while none is stored, or when
                    // the stored name is non-empty and differs from the requested one; a found
                    // record means the name already belongs to someone else.
                    if((GeneralUtils.isNotNullOrEmpty(user.getUserName()) && sysUser.getUsrUsername() == null) || (!sysUser.getUsrUsername().isEmpty() && !sysUser.getUsrUsername().equals(user.getUserName()))) {
                        KrfUser checkUserName = daoSystemUser.findBaseUserByUsername(user.getUserName());
                        if(checkUserName != null) {
                            //username already busy, cannot use it really, else if same user then it should be the same record.
                            logger.warn("Username already in use and NOT the same user. Returning uniqueness fault.");
                            // Only this branch sets the validation result code; the keyholder
                            // branch adds the same error without it.
                            result.setServiceResultCode("SFC_ERR_VALIDATION");
                            UniquenessError err = new UniquenessError();
                            err.setFieldName("username");
                            serviceErrorList.add(err);
                        }
                    }
                    // Only the account's owner must prove the current password; an admin changing
                    // someone else's password skips this step.
                    if(sameAsLoggedUser) {
                        // Rebuilds the stored hash details, iteration count included, so
                        // validatePassword can hash the supplied password the same way and compare
                        // the two.
                        PasswordHashDetails pwdHashDetails = new PasswordHashDetails(sysUser.getUsrPasswordSeed(), sysUser.getUsrPassword());
                        pwdHashDetails.setIterations(sysUser.getUsrIteration());
                        try {
                            // The supplied current password is lower-cased before comparison, and
                            // a null or empty one counts as a mismatch.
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
                    }
                    // The new password and its confirmation must agree before any policy check is
                    // tried.
                    if(!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                        InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_CONFIRM_MISMATCH", "Password confirmation mismatches.");
                        serviceErrorList.add(err);
                    }
                } else if(keyholderPasswordChange) {
                    boolean isBSCAdmin = security.isUserInRole("GLAM_ADMIN");
                    if(isBSCAdmin) {
                        if((GeneralUtils.isNotNullOrEmpty(user.getUserName()) && sysUser.getUsrUsername() == null) || (!sysUser.getUsrUsername().isEmpty() && !sysUser.getUsrUsername().equals(user.getUserName()))) {
                            // Same username collision rule as above, looked up through daoBaseUser
                            // instead of daoSystemUser.
                            KrfUser checkUserName = daoBaseUser.findBaseUserByUsername(user.getUserName());
                            if(checkUserName != null) {
                                //username already busy, cannot use it really, else if same user then it should be the same record.
                                logger.warn("Username already in use and NOT the same user. Returning uniqueness fault.");
                                UniquenessError err = new UniquenessError();
                                err.setFieldName("username");
                                serviceErrorList.add(err);
                            }
                        }
                        if(!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                            InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_CONFIRM_MISMATCH", "Password confirmation mismatches.");
                            serviceErrorList.add(err);
                        }
                    } else {
                        InvalidOperationError err = new InvalidOperationError("UNAUTHORIZED", "Not allowed to change this user password.");
                        serviceErrorList.add(err);
                    }
                } else {
                    InvalidOperationError err = new InvalidOperationError("UNAUTHORIZED", "Not allowed to change this user password.");
                    serviceErrorList.add(err);
                }
                // The write path runs only when no check above added an error.
                if(serviceErrorList.getServiceErrorList().isEmpty()) {
                    UserAppDao daoUserApp = new UserAppDao();
                    daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
                    //validate password against policy, and if valid, update it, else return with error.
                    boolean passwordChangeValid = validateAndUpdatePassword(user, sysUser, serviceErrorList);
                    if(!passwordChangeValid) {
                        ResultUtils.not_acceptable(result);
                        result.setServiceResult(serviceErrorList);
                        return result;
                    }
                    //update the username
                    if(GeneralUtils.isNotNullOrEmpty(user.getUserName())) {
                        sysUser.setUsrUsername(user.getUserName());
                    }
                    
                    //Special part to behave differently depending if it is same user or not. Two admin user checks are required then!
                    String currentUserId = SecurityUtils.getUserId();
                    // Here ownership is judged by the user id from SecurityUtils, not by the
                    // principal name used in the permission check.
                    if(sysUser.getUsrId().equals(currentUserId)) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("Own user changing password is fine.");
                        }
                    } else {
                        boolean allowChange = false;
                        // allowAdminUserChange can veto a change made by another user; when it
                        // does, LAST_ADMIN is returned and nothing is saved.
                        allowChange = daoBaseUser.allowAdminUserChange(userId, currentUserId);
                        if(!allowChange) {
                            logger.warn("Cannot invalidate second last admin!");
                            InvalidOperationError err = new InvalidOperationError("LAST_ADMIN", "Cannot invalidate second last admin.");
                            serviceErrorList.add(err);
                            ResultUtils.not_acceptable(result);
                            result.setServiceResult(serviceErrorList);
                            return result;
                        }
                        if(logger.isDebugEnabled()) {
                            logger.debug("Another user is changing the password, invalidate account!");
                        }
                        // Seconds since the epoch, truncated to int; 5,500 ms, for example,
                        // becomes 5.
                        int timeNow = (int) (Calendar.getInstance().getTimeInMillis()/1000);
                        // When another user sets the password, invalidate is called on the
                        // account, and the acting user and time go into the A validation fields.
                        sysUser.invalidate();
                        sysUser.setUserValidatedByA(currentUserId);
                        sysUser.setUserValidatedOnByA(timeNow);
                    }
                    
                    try {
                        sysUser.setLastChangedBy(currentUserId);
                        sysUser.setLastChangedOn(Calendar.getInstance().getTime());
                        // One save persists the new hash, username, validation and last-changed
                        // fields set above.
                        daoBaseUser.update(sysUser);
                        // The answer echoes the request body, with id and active flag taken from
                        // the stored entity.
                        user.setUserId(sysUser.getUsrId());
                        user.setIsActive(sysUser.getUsrIsActive());
                        result.setResult(user);
                        ResultUtils.updated(result);
                        
                        // History is kept per subtype: GlamSystemuser and GlamObjholder each have
                        // their own history DAO, and other KrfUser types get no history row.
                        if(sysUser instanceof GlamSystemuser) {
                            DaoHistorySystemUser daoHis = new DaoHistorySystemUser();
                            daoHis.setSessionFactory(daoSystemUser.getSessionFactory());
                            GlamHisSystemuser hisSystemUser = daoHis.fromSysUser((GlamSystemuser)sysUser, currentUserId);
                            
                            // The action follows the active flag copied back above: UPDATED while
                            // the account is active, INVALIDATED otherwise.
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
                } else {
                    ResultUtils.not_acceptable(result);
                    result.setServiceResult(serviceErrorList);
                }
            } else {
                // An unknown user id clears the payload and answers through ResultUtils.teapot.
                result.setResult(null);
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
    /**
     * Passes the body to SystemUserDao.validateUser together with the caller's role mix and
     * answers OK with the body when no errors come back. isBSCOnly is true only for callers
     * holding GLAM_ADMIN without GLAM_USER_ADMIN; a caller holding both gets false. A missing body
     * or empty userId gives a required-field error naming whichever one was absent.
     */
    @RolesAllowed({"GLAM_USER_ADMIN", "GLAM_ADMIN"})
    @PUT
    @Path("/validate")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> validateUser(SystemUser user) {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        // The error list is attached up front, so every return path, success included, carries it.
        result.setServiceResult(errors);
        if(user != null && !GeneralUtils.isNullOrEmpty(user.getUserId())) {
            boolean isBSCOnly = security.isUserInRole("GLAM_ADMIN") && !security.isUserInRole("GLAM_USER_ADMIN");
            daoSystemUser.validateUser(user, isBSCOnly, errors);
            if(errors.isEmpty()) {
                result.setResult(user);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            logger.warn("Incomplete user details.");
            ValidationError ve = new ValidationError();
            if(user == null)
                ve.setFieldName("user");
            else
                ve.setFieldName("userId");
            ve.setIsRequired(Boolean.TRUE);
            errors.add(ve);
            ResultUtils.not_acceptable(result);
        }
        return result;
    }
    
    /**
     * Same flow as validateUser, but delegating to SystemUserDao.inValidateUser with the same
     * isBSCOnly flag and the same required-field handling.
     */
    @RolesAllowed({"GLAM_USER_ADMIN", "GLAM_ADMIN"})
    @PUT
    @Path("/invalidate")
    @Produces(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> inValidateUser(SystemUser user) {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);
        if(user != null && !GeneralUtils.isNullOrEmpty(user.getUserId())) {
            boolean isBSCOnly = security.isUserInRole("GLAM_ADMIN") && !security.isUserInRole("GLAM_USER_ADMIN");
            daoSystemUser.inValidateUser(user, isBSCOnly, errors);
            if(errors.isEmpty()) {
                result.setResult(user);
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            logger.warn("Incomplete user details.");
            ValidationError ve = new ValidationError();
            if(user == null)
                ve.setFieldName("user");
            else
                ve.setFieldName("userId");
            ve.setIsRequired(Boolean.TRUE);
            errors.add(ve);
            ResultUtils.not_acceptable(result);
        }
        return result;
    }

    /**
     * This gets all the system users using the supplied load parameters.
     * @return all users matching the name, username, active and role filters, always with OK.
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
            @DefaultValue("false") @QueryParam("incPwd") boolean includePassword,
            @DefaultValue("") @QueryParam("userRole") String userRole) {

        List<KrfUser> users = new ArrayList<KrfUser>();
        
        Result<PaginationList<SogSystemUser>> result = new Result<PaginationList<SogSystemUser>>();
        PaginationList<SogSystemUser> retUsers = new PaginationList<SogSystemUser>();
        // The paging window is echoed back so a client can ask for the next page; with limit 25,
        // offset 0 is followed by offset 25.
        retUsers.setQueryOffset(offset);
        retUsers.setQueryRowCount(limit);
        
        // The same criteria feed both the count and the page query, so the total matches the
        // filtered set.
        Criterion filter = daoSystemUser.buildFilter(firstName, lastName, userName, isActive);
        Disjunction filterRoles = daoSystemUser.buildRoleFilter(userRole);
        
        // The total is counted apart from the page, so with 60 matches and limit 25 the list holds
        // 25 entries while totRowCount reports 60.
        int totCount = daoSystemUser.getCount(filter, filterRoles);
        retUsers.setTotRowCount(totCount);
        
        users = daoSystemUser.getUsers(limit, offset, orderOn, orderBy, filter, filterRoles);
        
        ConverterSystemuser conv = new ConverterSystemuser();
        ConverterKey converterKey = new ConverterKey();
        ConverterTag converterTag = new ConverterTag();
        if(users != null) {
            KeyDao keyDao = new KeyDao();
            for(KrfUser user : users) {
                if(logger.isDebugEnabled())
                    logger.debug("User details: " + user.getUsrFirstname());

                // Converted without role data; the application roles are filled in separately
                // below.
                SogSystemUser sysUser = conv.toAPIInstance(user, null);

                // Roles come from KrfUserApplication rows: the app id and role id from the
                // composite key, the role name from the linked role entity.
                List<KrfUserApplication> userAppRoles = daoSystemUser.getUserApplicationRoles(user.getUsrId());
                List<UserAppRole> roles = new ArrayList<UserAppRole>();
                for(KrfUserApplication userAppRole: userAppRoles) {
                    UserAppRole appRole = new UserAppRole();
                    appRole.setAppId(userAppRole.getKrfUserApplicationPK().getAppId());
                    appRole.setRoleId(userAppRole.getKrfUserApplicationPK().getAppRoleId());
                    appRole.setRole(userAppRole.getAppRoleId().getAppRoleName());
                    roles.add(appRole);
                }
                sysUser.setUserAppRole(roles);

                // The stored password hash goes into the answer only when incPwd is set and the
                // caller holds GLAM_USER_ADMIN.
                if(includePassword && security.isUserInRole("GLAM_USER_ADMIN"))
                    sysUser.setPassword(user.getUsrPassword());

                retUsers.getList().add(sysUser);
            }
        } 
        result.setResult(retUsers);
        ResultUtils.ok(result);

        return result;
    }

    /**
     * This adds a new system user. If there is already a user with the same username, it will tell the caller they are not uniquely identified.
     * @param role allowed role to assign, NOT FULLY IMPLEMENTED, NOT ALLOWED TO ASSIGN ROLE AT THE MOMENT
     * @param user the user to add
     * @return Created when added successfully, Not acceptable when validation fails, Internal server error when errors occur while accessing the data.
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)    
    public ServiceResult<SystemUser, ServiceErrorList> addSystemUser(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();

        if(user != null) {
            // The request body is the default payload, replaced by the existing record when the
            // username clashes.
            result.setResult(user);
            
            // Field validation runs first, and its errors are merged with later ones so a single
            // answer can report every problem.
            ValidationErrorList validationErrors = new ValidateSystemUser().validate(user);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // With internal accounts switched off, the request is refused before any database
            // lookup, along with any field errors already gathered.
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
                // A user found under this username blocks the add; NonUniqueResultException means
                // several records already share it and is handled the same way.
                existingUser = daoBaseUser.findByUsername(user.getUserName());
                if(existingUser == null) {
                    addUser = true;
                } else {
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("username");
                    serviceErrorList.add(err);
                    result.setResult((SystemUser)new ConverterBaseUser().toAPIInstance(existingUser));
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

            // Asking for e-mail notification requires an e-mail address in the request.
            if(user.getEmailUnsafe() != null && user.getEmailUnsafe() && (user.getEmail() == null || user.getEmail().isEmpty())) {
                if(logger.isDebugEnabled())
                    logger.debug("Email address is required if the user wants to be notified.");
                ValidationError ve = new ValidationError();
                ve.setFieldName("email");
                serviceErrorList.getServiceErrorList().add(ve);
            }

            
            // Both conditions are needed: after a lookup failure addUser is false even though no
            // error was recorded.
            if(serviceErrorList.getServiceErrorList().isEmpty() && addUser) {

                List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
                if(user.getUserAppRole() != null) {
                    // Each requested role is looked up by id first, and by name when the id is
                    // missing or unknown; roles matching neither are dropped without an error.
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
                        }
                    }
                }

                UserAppDao daoUserApp = new UserAppDao();
                daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
                
                ConverterSystemuser conv = new ConverterSystemuser();
                // Conversion comes before the password checks, which then write salt and hash onto
                // this entity.
                GlamSystemuser glamSystemUser = conv.toDBOInstance(user);
                // The new and confirmation passwords must agree; this runs only after the
                // uniqueness and field checks passed.
                if(!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                    InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_CONFIRM_MISMATCH", "Password confirmation mismatches.");
                    serviceErrorList.add(err);
                    result.setServiceResult(serviceErrorList);
                    ResultUtils.not_acceptable(result);
                    return result;
                }
                String id = null;
                try {
                    String lastId = SecurityUtils.getUserId();

                    glamSystemUser.setLastChangedBy(lastId);
                    glamSystemUser.setLastChangedOn(Calendar.getInstance().getTime());

                    // Unlike an update, a new account must have a password, because
                    // validateAndUpdatePassword returns true for an empty one without setting a
                    // hash.
                    if (GeneralUtils.isNullOrEmpty(user.getNewPassword())) {
                        serviceErrorList.add(new InvalidOperationError("SFC_INVALID_REQUEST", "NEW_PASSWORD_REQ", "Password is required."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResult(serviceErrorList);
                        return result;
                    }

                    boolean passwordChangeValid = validateAndUpdatePassword(user, glamSystemUser, serviceErrorList);
                    if (!passwordChangeValid) {
                        ResultUtils.not_acceptable(result);
                        result.setServiceResult(serviceErrorList);
                        return result;
                    }
                    // Runs before add, so anything it sets on the entity is part of the inserted
                    // row.
                    DaoUser userDao = new DaoUser(true);
                    userDao.handleUserActiveAccount(glamSystemUser, lastId);
                    
                    // add returns the generated id, which is copied onto the entity for the
                    // history row and onto the answer.
                    id = daoSystemUser.add(glamSystemUser);
                    glamSystemUser.setUsrId(id);
                    // Any non-null flag, true or false, is passed on, so an explicit false is
                    // recorded too.
                    if(user.getEmailUnsafe() != null) {
                        if(logger.isDebugEnabled())
                            logger.debug("User wants to be notified via e-mail.");
                        daoSystemUser.emailUnsafe(glamSystemUser, user.getEmailUnsafe().booleanValue());
                    }
                    // The created status is set before roles are assigned; a later failure there
                    // is only logged and leaves it as is.
                    ResultUtils.created(result);
                    user.setIsActive(glamSystemUser.getUsrIsActive());
                    user.setUserId(id);
                    // The answer's role list is reset so it shows only the roles actually inserted
                    // below.
                    user.setUserAppRole(new ArrayList<UserAppRole>());
                } catch(HibernateException ex) {
                    logger.error("Could not add the keyholder. " + ex);
                    ResultUtils.internal_error(result);
                }


                // id stays null when the insert failed, so no roles or history are written for a
                // user that does not exist.
                if(id != null) {
                    // Assign ROLE_USER and the requested application roles to the new user.
                    try {
                        KrfRoleDao daoKrfRole = new KrfRoleDao();
                        daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
                        // Every new user gets the generic ROLE_USER row, and the role is created
                        // if it does not exist yet; the existence check avoids a duplicate
                        // user-role row.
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
                            // Role rows use the first APPS id, the one mapped to GLAM_ROLES,
                            // whatever application the resolved role belongs to; the answer entry
                            // reports the role's own application id.
                            KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), newUserRole.getAppRoleId());
                            KrfUserApplication addUserRole = new KrfUserApplication(pk);
                            daoUserApp.add(addUserRole);

                            UserAppRole appRole = new UserAppRole();
                            appRole.setAppId(newUserRole.getAppId().getAppId());
                            appRole.setRoleId(newUserRole.getAppRoleId());
                            appRole.setRole(newUserRole.getAppRoleName());
                            user.getUserAppRole().add(appRole);
                        }

                        DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                        daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                        // The history row carries the acting user's id and action ADDED, written
                        // after the roles are in place.
                        GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSystemUser, SecurityUtils.getUserId());

                        hisSysUser.setHisAction("ADDED");
                        daoHisSys.add(hisSysUser);

                    } catch(HibernateException ex) {
                        logger.error("Could not assign role to system user.");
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
     * Update an existing system user who has access to the GLAM application specifically.
     * @param role
     * @param user
     * @return
     * @throws IOException 
     */
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SystemUser, ServiceErrorList> updateSystemUser(@DefaultValue("") @QueryParam("role") String role, SogSystemUser user) throws IOException {
        ServiceResult<SystemUser, ServiceErrorList> result = new ServiceResult<SystemUser, ServiceErrorList>();
        
        if(user != null) {
            result.setResult(user);
            
            // validateUpdate applies the update rules rather than the creation rules used by
            // addSystemUser.
            ValidationErrorList validationErrors = new ValidateSystemUser().validateUpdate(user);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            if(allowInternalAccounts != null && !allowInternalAccounts) {
                serviceErrorList.add(new InvalidOperationError("SFC_INVALID_REQUEST", "INT_USER_UPDATE_NOT_ALLOWED", "System does not allow updating of internal users"));
                
                result.setServiceResult(serviceErrorList);
                ResultUtils.not_acceptable(result);
                return result;
            }
            
            if(serviceErrorList.getServiceErrorList().isEmpty()) {
                
                GlamSystemuser glamUser = null;
                // The user must already exist as a GlamSystemuser; otherwise the answer goes
                // through ResultUtils.teapot with no payload.
                glamUser = daoSystemUser.findById(user.getUserId());
                
                if(glamUser == null) {
                    ResultUtils.teapot(result);
                    result.setResult(null);
                } else {
                    
                    // Notification needs an e-mail either in the request or already stored; an
                    // empty request e-mail is accepted when one is on record.
                    if(user.getEmailUnsafe() != null && user.getEmailUnsafe()) {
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
                    
                    UserAppDao daoUserApp = new UserAppDao();
                    daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
                    
                    ConverterSystemuser conv = new ConverterSystemuser();
                    // Copies request fields onto the loaded entity, so the following update saves
                    // the merged state.
                    conv.updateDBOIntance(user, glamUser);
                    
                    String id = null;
                    try {
                        glamUser.setLastChangedBy(SecurityUtils.getUserId());
                        glamUser.setLastChangedOn(Calendar.getInstance().getTime());
                        daoSystemUser.update((IPrimaryKey) glamUser);
                        // A non-null flag, true or false, is stored; null skips the call.
                        if(user.getEmailUnsafe() != null) {
                            daoSystemUser.emailUnsafe(glamUser, user.getEmailUnsafe().booleanValue());
                        }
                        
                        KrfRoleDao daoKrfRole = new KrfRoleDao();
                        daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
                        // ROLE_USER is ensured here as well, so an account without it gains it on
                        // its next update.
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
                        
                        // The user's current application roles, used below to work out what to add
                        // and what to remove.
                        List<KrfUserApplication> userAppRoles = daoSystemUser.findUserAppRoles(glamUser.getUsrId());
                        
                        List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
                        // A missing role list in the request is treated as empty.
                        for(UserAppRole reqRole: user.getUserAppRole() != null ? user.getUserAppRole() : new ArrayList<UserAppRole>()) {
                            if(logger.isDebugEnabled())
                                logger.debug("User requested role: " + reqRole.getRole());
                            KrfApplicationRole appRole = null;
                            
                            if(reqRole.getRoleId() != null) {
                                appRole = daoSystemUser.findApplicationRoleById(reqRole.getRoleId());
                            }
                            if(appRole == null)
                                appRole = daoSystemUser.findApplicatoinRole(reqRole.getRole());
                            
                            if(appRole != null) {
                                requestedRoles.add(appRole);
                            } else {
                                logger.error("Unknown role requested.");
                            }
                        }
                        // When roles are requested they are compared with the current ones; when
                        // none are, only GLAM_ADMIN and GLAM_NOC assignments are removed.
                        if(user.getUserAppRole() != null && !user.getUserAppRole().isEmpty()) {
                            // With no current roles, every resolved requested role is inserted.
                            if(userAppRoles == null) {
                                for(KrfApplicationRole add: requestedRoles) {
                                    KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                                    KrfUserApplication addUserRole = new KrfUserApplication(pk);
                                    daoUserApp.add(addUserRole);
                                }
                            } else {
                                // Pairs each requested role with a current one of the same name
                                // and removes both, leaving requestedRoles as roles to add and
                                // userAppRoles as roles not requested. With current GLAM_USER and
                                // GLAM_ADMIN and requested GLAM_USER and GLAM_NOC, GLAM_USER drops
                                // out of both, GLAM_NOC is added and GLAM_ADMIN is left over.
                                Iterator<KrfApplicationRole> itNewRoles = requestedRoles.iterator();
                                while(itNewRoles.hasNext()) {
                                    KrfApplicationRole nar = itNewRoles.next();
                                    Iterator<KrfUserApplication> itCurrent = userAppRoles.iterator();
                                    while(itCurrent.hasNext()) {
                                        KrfUserApplication car = itCurrent.next();
                                        if(nar.getAppRoleName().equals(car.getAppRoleId().getAppRoleName())) {
                                            itCurrent.remove();
                                            itNewRoles.remove();
                                            // break stops at the first match, so one requested
                                            // role removes at most one current row.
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

                                // Of the unrequested roles left over, only GLAM_ADMIN and GLAM_NOC
                                // rows are deleted; any other leftover assignment stays.
                                if(!userAppRoles.isEmpty()) {
                                    for(KrfUserApplication delOld: userAppRoles) {
                                        if(delOld.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN")
                                        ||delOld.getAppRoleId().getAppRoleName().equals("GLAM_NOC")){
                                            daoUserApp.delete(delOld);
                                        }
                                    }
                                }
                            }
                        } else {
                            if(userAppRoles == null) {
                                if(logger.isDebugEnabled())
                                    logger.debug("User not assigned any roles for Glam.");
                            } else {
                                // With no roles in the request, assignments other than GLAM_ADMIN
                                // and GLAM_NOC are kept.
                                for(KrfUserApplication userAppRole: userAppRoles) {
                                    if(logger.isDebugEnabled())
                                        logger.debug("Deleting role: " + userAppRole.getAppRoleId().getAppRoleName() + " user id: " + userAppRole.getKrfUser().getUsrFirstname());
                                    if(userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN")
                                            ||userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_NOC")){
                                        daoUserApp.delete(userAppRole);
                                    }
                                }
                            }
                        }


                        // One UPDATED history row records the state after the merge, however the
                        // roles changed.
                        DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                        daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                        GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamUser, SecurityUtils.getUserId());
                        hisSysUser.setHisAction("UPDATED");
                        daoHisSys.add(hisSysUser);

                        ResultUtils.updated(result);
                    } catch(HibernateException ex) {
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
     * Deletes each listed user on its own and reports per-user errors next to the list of deleted
     * users. A user id equal to the principal name counts as the caller and is refused, and
     * allowAdminUserChange may veto the others. The overall status is OK when at least one user
     * was deleted and not-acceptable otherwise; sending the caller, a vetoed admin and one plain
     * user returns OK with one deleted user and two error entries.
     */
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @DELETE
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> deleteSystemUser(List<SystemUser> users) throws IOException {
        ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> result = new ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>>();
        List<SystemUser> success = new ArrayList<SystemUser>();
        MultiServiceErrorList<SystemUser> errors = new MultiServiceErrorList<SystemUser>();
        result.setResult(success);
        result.setServiceResult(errors);
        if(users != null) {
            // Without a principal name the self check cannot run, so the whole batch is refused.
            if(security.getUserPrincipal().getName() == null) {
                ResultUtils.internal_error(result);
                return result;
            }
            ConverterSystemuser conv = new ConverterSystemuser();
            GlamSystemuser glamUser = null;
            // The acting user's id is fetched once and reused for every veto check in the loop.
            String curLoggedUserId = SecurityUtils.getUserId();
            for(SystemUser user: users) {
                if(user.getUserId().equals(security.getUserPrincipal().getName())) {
                    logger.warn("User trying to delete their own account.");
                    MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
                    error.getErrors().add(new InvalidOperationError("CANNOT_DELETE_SELF", "Cannot delete own account."));
                    errors.getMultiErrors().add(error);
                } else {
                    BaseUserDao daoBaseUser = new BaseUserDao();
                    daoBaseUser.setSessionFactory(daoSystemUser.getSessionFactory());
                    boolean allowDelete = daoBaseUser.allowAdminUserChange(user.getUserId(), curLoggedUserId);
                    if(!allowDelete) {
                        logger.warn("User trying to delete their own account.");
                        InvalidOperationError err = new InvalidOperationError("LAST_ADMIN", "Cannot delete second last admin.");
                        MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
                        error.getErrors().add(err);
                        errors.getMultiErrors().add(error);
                        // continue moves on to the next user, so a veto on one entry does not stop
                        // the batch.
                        continue;
                    }
                    try {
                        // A null return from deleteUser is reported for this entry as entity not
                        // found.
                        GlamSystemuser deltedUser = daoSystemUser.deleteUser(user.getUserId());
                        if(deltedUser == null) {
                            MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
                            error.getErrors().add(new EntityNotFoundError("user"));
                            errors.getMultiErrors().add(error);
                        } else {
                            success.add(conv.toAPIInstance(deltedUser));
                        }
                    } catch (HibernateException ex) {
                        logger.error("Could not delete the keyholder. " + ex);
                        MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(user);
                        error.getErrors().add(new InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        errors.getMultiErrors().add(error);
                    }
                }
            }
            if(success.isEmpty())
                ResultUtils.not_acceptable(result);
            else
                ResultUtils.ok(result);
        } else {
            ResultUtils.bad_request(result);
        }
        
        return result;
    }
    
    @RolesAllowed({"GLAM_USER_ADMIN"}) 
    @PUT
    @Path("/convert/to/keyholder")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> convertToKeyholder(List<SystemUser> sysusers) throws IOException {
        ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> result = new ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>>();
        
        
        ResultUtils.ok(result);
        return result;
    }

}
