/*
 * Creates and updates user accounts together with their application roles.
 * handleUserRoles(SystemUser) resolves the requested roles and uses their names to decide whether
 * the user needs a keyholder account or a system user account. addUser then builds one of those
 * accounts and calls the other handleUserRoles overload to write the role links and an ADDED
 * history row. update reloads the base user, adds or removes the keyholder and system user
 * accounts to match the new roles, diffs the role links and writes an UPDATED history row. Every
 * helper DAO is built per call on daoSystemUser's session factory, so that DAO must be set before
 * any of these methods run.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.converter.ConverterKeyholder;
import com.elranix.glam.converter.ConverterSystemuser;
import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.base.UserAppRole;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.spring.security.PasswordHash;
import com.elranix.spring.security.PasswordHashDetails;

import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.RuleResult;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DaoRoleManager 
{
    private final static Logger logger = Logger.getLogger(DaoRoleManager.class);
    /**
     * Supplies every lookup and write used here, and its session factory is handed to each helper
     * DAO created in these methods.
     */
    private SystemUserDao daoSystemUser;
    
    private SessionFactory sessionFactory;
    private Boolean checkPassword;
    
    public SystemUserDao getDaoSystemUser() {
        return daoSystemUser;
    }

    public void setDaoSystemUser(SystemUserDao daoSystemUser) {
        this.daoSystemUser = daoSystemUser;
    }        

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Boolean getCheckPassword() {
        return checkPassword;
    }

    public void setCheckPassword(Boolean checkPassword) {
        this.checkPassword = checkPassword;
    }
    
    /**
     * Result of resolving a request's roles: the distinct roles found, plus flags saying which
     * account types those roles call for. Both flags can be true at once.
     */
    private final class UserRoleManagement 
    {
        /**
         * Set when a GLAM_SUPERVISOR or GLAM_KEYHOLDER role is among the resolved roles.
         */
        private boolean isKeyholder;
        private boolean isCashManagement;
        /**
         * Set when a GLAM_NOC or GLAM_ADMIN role is among the resolved roles.
         */
        private boolean isSystemUser;
        
        private List<KrfApplicationRole> requestedRoles;

        public UserRoleManagement() 
        {
            this.requestedRoles = new ArrayList<KrfApplicationRole>();
        }

        public boolean isIsKeyholder() {
            return isKeyholder;
        }

        public void setIsKeyholder(boolean isKeyholder) {
            this.isKeyholder = isKeyholder;
        }

        public boolean isIsCashManagement() {
            return isCashManagement;
        }

        public void setIsCashManagement(boolean isCashManagement) {
            this.isCashManagement = isCashManagement;
        }

        public List<KrfApplicationRole> getRequestedRoles() {
            return requestedRoles;
        }

        public void setRequestedRoles(List<KrfApplicationRole> requestedRoles) {
            this.requestedRoles = requestedRoles;
        }

        public boolean isIsSystemUser() {
            return isSystemUser;
        }

        public void setIsSystemUser(boolean isSystemUser) {
            this.isSystemUser = isSystemUser;
        }        

        @Override
        public String toString() 
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Is Keyholder: "+ isKeyholder);sb.append("\n");
            sb.append("Is CashManagement: "+ isCashManagement);sb.append("\n");
            sb.append("Roles: [");
            
            for(KrfApplicationRole appRol : requestedRoles)
            {
                sb.append(appRol.getAppRoleName());
                sb.append("\n");
            }
            
            sb.append("]");
            return sb.toString();
        }                
    }
    
    /**
     * Applies the password policy to the user's new password and, if it passes, stores a fresh
     * salt and hash on sysUser. When there is no new password (null or empty), nothing is checked
     * or changed and true is returned. A policy failure adds one InvalidOperationError per rule
     * message to errors and returns false. A hashing exception is only logged and still returns
     * true; resetPassword is then not reached, so the password fields stay as they were.
     */
    protected boolean validateAndUpdatePassword(SystemUser user, KrfUser sysUser, ServiceErrorList errors)
    {        
        boolean valid = true;
        
        // Do password policy enforcement
        if(GeneralUtils.isNotNullOrEmpty(user.getNewPassword()))
        {                
            DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(daoSystemUser.getSessionFactory());
            PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator();                
            PasswordData pwdData = new PasswordData(new Password(user.getNewPassword()));
            RuleResult ruleResult = pwdValidator.validate(pwdData);

            if (ruleResult.isValid()) 
            {
                if(logger.isDebugEnabled())
                    logger.debug("Password is valid...updating it!");
                try 
                {                        
                    // The plain password is first MD5-hashed, and that digest is hashed again by
                    // PasswordHash with the user's own iteration count. resetPassword receives the
                    // salt and hash from that second step.
                    String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
                    PasswordHashDetails newPasswordDetails = PasswordHash.createHash(sysUser.getUsrIteration(), md5Password);
                    (sysUser).resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());                        
                } 
                catch (NoSuchAlgorithmException ex) 
                {
                    logger.error("Could not update user hash details: " + ex);
                } 
                catch (InvalidKeySpecException ex) 
                {
                    logger.error("Could not update user hash details: " + ex);
                }

            } 
            else 
            {                    
                StringBuilder errorMsg = new StringBuilder();

                // Each failing rule adds its own error entry with the same two codes, so the
                // caller sees every broken rule and not just the first one.
                for (String msg : pwdValidator.getMessages(ruleResult)) 
                {
                    errorMsg.append(msg);
                    InvalidOperationError err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_POLICY_MISMATCH", msg);
                    errors.add(err);                        
                    
                    if(logger.isInfoEnabled())
                    {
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
     * Resolves the requested roles to application role records and flags the account types they
     * need. Each request is looked up by role id first, then by role name if that finds nothing;
     * requests that resolve to nothing are dropped. With no requested roles at all, GLAM_NOC is
     * used. For example, GLAM_KEYHOLDER plus GLAM_NOC gives isKeyholder and isSystemUser both
     * true.
     */
    protected UserRoleManagement handleUserRoles(SystemUser user)
    {
        UserRoleManagement result = new UserRoleManagement();
        List<KrfApplicationRole> requestedRoles = new ArrayList<KrfApplicationRole>();
        
        if( (user.getUserAppRole() != null) && (!user.getUserAppRole().isEmpty()) )
        {
            for (UserAppRole reqRole : user.getUserAppRole()) 
            {
                KrfApplicationRole appRole = null;
                if(reqRole.getRoleId() != null)
                {
                    appRole = daoSystemUser.findApplicationRoleById(reqRole.getRoleId());                    
                }

                // if the app role was not found by id, look it up by name
                if(appRole == null)
                {
                    appRole = daoSystemUser.findApplicatoinRole(reqRole.getRole());
                }

                // A role requested twice, for example once by id and once by name, resolves to the
                // same record and is added once, as judged by contains.
                if ((appRole != null) && (!requestedRoles.contains(appRole))) 
                {
                    requestedRoles.add(appRole);                        
                }
            }
        }
        else
        {
            if(logger.isInfoEnabled())
                logger.info("Roles empty need at least one!");
            
            // assign default role: NOC
            
            KrfApplicationRole appRole = daoSystemUser.findApplicatoinRole("GLAM_NOC");
            // Reached when the request lists no roles. The role found by the name GLAM_NOC becomes
            // the only role, which in turn sets isSystemUser below.
            requestedRoles.add(appRole);
        }
        
        // decide which accounts (keyholder / system user) the requested roles need

        KrfApplicationRole onlyOneRole = null;
        
        // Flags are only ever switched on, so one matching role is enough. Names other than these
        // four keep the role but ask for neither account type.
        for(KrfApplicationRole requestRole : requestedRoles)
        {
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_SUPERVISOR"))
                result.setIsKeyholder(true);
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_KEYHOLDER"))
                result.setIsKeyholder(true);

            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_NOC"))
                result.setIsSystemUser(true);
            
            if(GeneralUtils.equals(requestRole.getAppRoleName(), "GLAM_ADMIN"))
                result.setIsSystemUser(true);
        }
        
        // restrict the user to a single role if one was chosen
        
        if(onlyOneRole != null  )
        {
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
        

    // Adds a GLAM system user account.
    protected GlamSystemuser handleSystemUserAccount(SogSystemUser user, ServiceErrorList serviceErrorList)
    {
        ConverterSystemuser conv = new ConverterSystemuser();        
        GlamSystemuser glamSystemUser = conv.toDBOInstance(user);
        String id = null;
        boolean passwordChangeValid = false;
        
        try
        {
            String lastId = SecurityUtils.getUserId();
            glamSystemUser.setLastChangedBy(lastId);
            glamSystemUser.setLastChangedOn(Calendar.getInstance().getTime());

            // Password policy only applies to internal and system account types
            if((user.getAccountType() == SystemUser.eAccountType.INTERNAL) || (user.getAccountType() == SystemUser.eAccountType.SYSTEM))
            {
                // Checked before daoSystemUser.add, so a rejected password never creates a row. On
                // success the new salt and hash are already on glamSystemUser when it is saved.
                passwordChangeValid = validateAndUpdatePassword(user, glamSystemUser, serviceErrorList);
                if(!passwordChangeValid)
                    return null;  
            }

            id = daoSystemUser.add(glamSystemUser);
            glamSystemUser.setUsrId(id);
            
            if(user.getEmailUnsafe() != null)
            {
                if(logger.isDebugEnabled())
                    logger.debug("User wants to be notified via e-mail.");
                // Only called when the request carries an emailUnsafe value, and only after the
                // new id is set on the record.
                daoSystemUser.emailUnsafe(glamSystemUser, user.getEmailUnsafe());
            }
            
            user.setIsActive(glamSystemUser.getUsrIsActive());
            user.setUserId(id);
            user.setUserAppRole(new ArrayList<UserAppRole>());                    
        }
        catch(HibernateException ex)
        {
            logger.error("Could not add the keyholder. " + ex);
            return null;
        }
        
        return glamSystemUser;
    }
    
    // adding a keyholder
    protected GlamObjholder handleKeyholderUserAccount(SystemUser user, ServiceErrorList serviceErrorList, String lastChangedBy)
    {
        ConverterKeyholder conv = new ConverterKeyholder();
        GlamObjholder glamKeyholder = conv.toDBOInstance(user);
        String usrId = null;
        boolean passwordChangeValid = false;
        Session s = null;

        try
        {
            s = daoSystemUser.getSessionFactory().openSession();
            s.beginTransaction();

            KeyholderDao daoKeyholder = new KeyholderDao();
            daoKeyholder.setSessionFactory(daoSystemUser.getSessionFactory());

            // Password policy only applies to internal and system account types
            if((user.getAccountType() == SystemUser.eAccountType.INTERNAL) || (user.getAccountType() == SystemUser.eAccountType.SYSTEM))
            {
                passwordChangeValid = validateAndUpdatePassword(user, glamKeyholder, serviceErrorList);
                if(!passwordChangeValid)
                {
                    if(logger.isInfoEnabled())
                        logger.info("Keyholder provided password but it did not meet policy standards!");
                    return null;
                }
            }                

            String lastId = SecurityUtils.getUserId();
            glamKeyholder.setLastChangedBy(lastId);
            glamKeyholder.setLastChangedOn(Calendar.getInstance().getTime());
            // New keyholders always start active and as owner, whatever the converted request
            // said.
            glamKeyholder.setObjholderActive(Boolean.TRUE);
            glamKeyholder.setObjholderIsOwner(Boolean.TRUE);                    
                                        
            usrId = daoKeyholder.add(glamKeyholder, s);
            user.setUserId(usrId);

            // handleObjholderRole is skipped when add returned no id, and the transaction is still
            // committed.
            if(usrId != null)
                daoKeyholder.handleObjholderRole(s, usrId, lastChangedBy);
            
            s.getTransaction().commit();
        }
        catch(HibernateException ex)
        {
            logger.error("Could not add the keyholder. " + ex);
            if(s!=null && s.getTransaction()!=null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            return null;
        }finally
        {
            if (s != null) 
            {
                s.clear();
                s.close();
            }
        }
                
        return glamKeyholder;
    }
    
    // assigns the base user role and the requested application roles, then writes history
    protected void handleUserRoles(String id, UserAppDao daoUserApp, SogSystemUser user, List<KrfApplicationRole> requestedRoles, GlamSystemuser glamSysuser, GlamObjholder glamObjholder)
    {        
        try
        {
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
            
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());
            
            // The existence check keeps the user from getting a second ROLE_USER link.
            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(id, roleId);
            if(checkUserRole == null)
            {
                if(logger.isInfoEnabled())
                    logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
               
                KrfUserRole baseUserRole = new KrfUserRole(roleId, id);
                daoBaseUserRole.add(baseUserRole);                    
            }

            for (KrfApplicationRole newUserRole : requestedRoles) 
            {
                // Each link key combines the same fixed first value, the user id and the role id.
                // update writes its links with that same fixed value.
                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", id, newUserRole.getAppRoleId());
                KrfUserApplication addUserRole = new KrfUserApplication(pk);
                daoUserApp.add(addUserRole);
                UserAppRole appRole = new UserAppRole();
                appRole.setAppId(newUserRole.getAppId().getAppId());
                appRole.setRoleId(newUserRole.getAppRoleId());
                appRole.setRole(newUserRole.getAppRoleName());
                user.getUserAppRole().add(appRole);
            }
            
            // update history
            
            if(glamSysuser != null)
            {                
                DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamSysuser, SecurityUtils.getUserId());
                hisSysUser.setHisAction("ADDED");
                daoHisSys.add(hisSysUser);
            }            
            
            if(glamObjholder != null)
            {
                DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                daoHisObj.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisObjholder hisOh = daoHisObj.fromObjHolder(glamObjholder, SecurityUtils.getUserId());
                hisOh.setIsSupervisor(false);
                hisOh.setHisAction("ADDED");
                daoHisObj.add(hisOh);
            }
            
        }catch(HibernateException ex)
        {
            logger.error("Could not assign role to system user.");
            throw ex;
        }    
    }
    
    // Creates a new user with the requested roles
    public boolean addUser(SogSystemUser user, ServiceErrorList serviceErrorList, boolean active, String lastChangedBy)
    {
        UserRoleManagement userRoleDetails = handleUserRoles(user);                                
        List<KrfApplicationRole> requestedRoles = userRoleDetails.getRequestedRoles();
        String id = null;
        UserAppDao daoUserApp = new UserAppDao();
        daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());
        GlamSystemuser glamSysuser = null;
        GlamObjholder  glamObjholder = null;
        
        if(userRoleDetails.isIsKeyholder())
        {
            glamObjholder = handleKeyholderUserAccount(user, serviceErrorList, lastChangedBy);
            id = glamObjholder == null ? null : glamObjholder.getUsrId();                    
        }
        else
        {
            glamSysuser = handleSystemUserAccount(user, serviceErrorList);
            id = glamSysuser == null ? null : glamSysuser.getUsrId();
        }
        
        if(id == null)
        {
            logger.error("Could not create user");
           return false; 
        }
        
        user.setIsActive(active);
        user.setUserId(id);
        // The role list is reset here because handleUserRoles(id, ...) appends to it and needs a
        // non-null list.
        user.setUserAppRole(new ArrayList<UserAppRole>());
        
        try
        {
            handleUserRoles(id, daoUserApp, user, requestedRoles, glamSysuser, glamObjholder);
        }
        catch(HibernateException ex)
        {
            logger.error("Could not create user roles. " + ex);
            return false;
        }
        return true;
    }
            
    /**
     * Brings an existing user's accounts and role links in line with the roles now requested; a
     * missing user returns false. The account flags are the same as in addUser, but here each
     * account type is added or removed on its own, so a user can hold both. Role links are diffed
     * by name against the stored ones: matches are kept, new roles are added, and stale
     * GLAM_ADMIN, GLAM_NOC or GLAM_SUPERVISOR links are deleted. Any HibernateException returns
     * false.
     */
    public boolean update(SystemUser user, ServiceErrorList serviceErrorList, boolean active, String loggedUserId)
    {        
        String id = null;
        
        try 
        {            
            KrfUser glamUser = daoSystemUser.findBaseUserById(user.getUserId());
            if(glamUser == null)
                return false;
            
            // Without a caller id, the user stands as its own changer for the history and account
            // calls below, and the audit stamp on the base user is not touched.
            if(loggedUserId == null)
            {
                loggedUserId = glamUser.getUsrId();
            }
            else
            {
                glamUser.setLastChangedBy(SecurityUtils.getUserId());
                glamUser.setLastChangedOn(Calendar.getInstance().getTime());
                daoSystemUser.update(glamUser);
            }
            
            // We always check the base user role!
            
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            daoKrfRole.setSessionFactory(daoSystemUser.getSessionFactory());
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER");
            
            // Insert role data
            
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            daoBaseUserRole.setSessionFactory(daoSystemUser.getSessionFactory());
            
            // Same ROLE_USER check as when adding, so a user that lacks the base role gains it on
            // the next update.
            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(glamUser.getUsrId(), roleId);
            if(checkUserRole == null)
            {
                if(logger.isInfoEnabled())
                    logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                KrfUserRole baseUserRole = new KrfUserRole(roleId, glamUser.getUsrId());
                daoBaseUserRole.add(baseUserRole);                    
            }
            
            List<KrfUserApplication> userCurrentRoles = new ArrayList<KrfUserApplication>();
            // Read before any role changes, so it holds the links as stored before this update and
            // forms the current side of the diff below.
            userCurrentRoles = daoSystemUser.findUserAppRoles(glamUser.getUsrId());
            boolean hasUserAdminRole = false;                                            
                                                                                                                                            
            // Handle role assignments
            
            UserRoleManagement userRoleDetails = handleUserRoles(user);                                
            List<KrfApplicationRole> requestedRoles = userRoleDetails.getRequestedRoles();
            
            if(userRoleDetails.isKeyholder)
            {    
                if(logger.isDebugEnabled())
                    logger.debug("User still requires a keyholder account.");
                daoSystemUser.checkObjholderUser(glamUser, loggedUserId);
            }
            else
            {
                if(logger.isDebugEnabled())
                    logger.debug("User does NOT require a keyholder account.");
                daoSystemUser.removeObjectHolder(glamUser, loggedUserId);
            }                        
            
            if(userRoleDetails.isSystemUser)
            {
                if(logger.isDebugEnabled())
                    logger.debug("User requires a system user account.");
                daoSystemUser.checkSystemUser(glamUser, loggedUserId);
            }            
            else
            {
                if(logger.isDebugEnabled())
                    logger.debug("User does NOT require a system user account.");
                
                // The DELETED history row is built from the base user as loaded above and written
                // before removeSystemUser is called.
                DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(glamUser, loggedUserId);
                daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                hisSysUser.setHisAction("DELETED");
                daoHisSys.add(hisSysUser);
                
                daoSystemUser.removeSystemUser(glamUser, loggedUserId);                
            }
                        
            // Handle roles
                        
            UserAppDao daoUserApp = new UserAppDao();
            daoUserApp.setSessionFactory(daoSystemUser.getSessionFactory());            
            
                                    
            // The list is empty only when none of the requested roles could be resolved, because a
            // request with no roles falls back to GLAM_NOC. In that case the stored links are left
            // as they are.
            if(requestedRoles != null && (!requestedRoles.isEmpty()))
            {           
                // The request's role list is cleared and not refilled in this method.
                if(user.getUserAppRole() != null)
                    user.getUserAppRole().clear();

                // insert all => new user must have roles!
                if(userCurrentRoles == null)
                {
                    for (KrfApplicationRole add : requestedRoles) 
                    {
                        KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                        KrfUserApplication addUserRole = new KrfUserApplication(pk);
                        daoUserApp.add(addUserRole);                                
                    }                    
                }
                else
                {
                    // Removes each role name found on both sides from both lists. This leaves only
                    // roles to add in requestedRoles and only candidates to drop in
                    // userCurrentRoles. For example, current GLAM_NOC and GLAM_ADMIN against
                    // requested GLAM_ADMIN and GLAM_KEYHOLDER leaves GLAM_KEYHOLDER to add and
                    // GLAM_NOC to drop. Removal goes through the iterators, and the break stops
                    // one requested role from removing two current links.
                    Iterator<KrfApplicationRole> itNewRoles = requestedRoles.iterator();
                    while(itNewRoles.hasNext())
                    {
                        KrfApplicationRole nar = itNewRoles.next();
                        Iterator<KrfUserApplication> itCurrent = userCurrentRoles.iterator();

                        while(itCurrent.hasNext())
                        {
                            KrfUserApplication car = itCurrent.next();            
                            if(nar.getAppRoleName().equals(car.getAppRoleId().getAppRoleName()))
                            {
                                itCurrent.remove();
                                itNewRoles.remove();
                                break;
                            }
                        }
                    }

                    // we add first then delete

                    if(!requestedRoles.isEmpty())
                    {   
                        for (KrfApplicationRole add : requestedRoles) {
                            KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUserId(), add.getAppRoleId());
                            KrfUserApplication addUserRole = new KrfUserApplication(pk);
                            daoUserApp.add(addUserRole);                                
                        }                    
                    }

                    if(!userCurrentRoles.isEmpty())
                    {
                        for (KrfUserApplication delOld : userCurrentRoles) 
                        {
                            // Only leftover links named GLAM_ADMIN, GLAM_NOC or GLAM_SUPERVISOR
                            // are deleted; any other leftover, such as GLAM_KEYHOLDER, stays.
                            // hasUserAdminRole is false as set above, so it does not change the
                            // outcome. In the example above, GLAM_NOC is deleted.
                            if(    ( (!delOld.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN")) 
                                  && (!delOld.getAppRoleId().getAppRoleName().equals("GLAM_NOC"))
                                  && (!delOld.getAppRoleId().getAppRoleName().equals("GLAM_SUPERVISOR"))) 
                                  || hasUserAdminRole )
                                continue;

                            daoUserApp.delete(delOld);
                        }        
                    }
                }

            }
            else
            {
                if(logger.isInfoEnabled())
                    logger.info("User needs roles so we do not do anything with this request.");
            }
            
            
            // update history
            
            if(glamUser instanceof GlamSystemuser)
            {
                DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                daoHisSys.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser((GlamSystemuser)glamUser, loggedUserId);
                hisSysUser.setHisAction("UPDATED");
                daoHisSys.add(hisSysUser);
            }
            else if(glamUser instanceof GlamObjholder)
            {
                DaoHistoryObjholder daoHisObj = new DaoHistoryObjholder();
                daoHisObj.setSessionFactory(daoSystemUser.getSessionFactory());
                GlamHisObjholder hisOh = daoHisObj.fromObjHolder((GlamObjholder)glamUser, loggedUserId);
                hisOh.setIsSupervisor(false);
                hisOh.setHisAction("UPDATED");
                daoHisObj.add(hisOh);
            }
            
            return true;
        } 
        catch (HibernateException ex) 
        {
            logger.error("Could not update system user details. " + ex);
            return false;
        }                        
    }                        
}
