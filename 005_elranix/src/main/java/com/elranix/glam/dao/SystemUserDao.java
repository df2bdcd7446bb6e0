/*
 * Provides Hibernate data access for system users (GlamSystemuser), their base KrfUser records,
 * object-holder rows, links to application roles under one fixed application id, and per-user mail
 * subscriptions. Most operations come in pairs. One overload opens its own session, begins a
 * transaction, delegates to an overload that takes a Session, then commits or rolls back and
 * closes. The Session overloads let a caller chain several steps inside one transaction. Each
 * account change is paired with a history row (GlamHisSystemuser or GlamHisObjholder) carrying an
 * action label. The password methods check the current password, validate the new one against the
 * stored policy and rehash it in memory before a separate update persists the user.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemMail;
import com.elranix.glam.dbo.GlamSystemMailPK;
import com.elranix.glam.dbo.GlamSystemPasswordPolicy;
import com.elranix.glam.dbo.GlamSystemUserOnly;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.SystemUser;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * Builds on the generic Dao for GlamSystemuser, whose sessionFactory, findBy helpers, the and
 * helper and inTransaction are used throughout. Each method either opens and closes its own
 * session or works inside a session the caller supplies. Callers must not close a supplied session
 * while these methods run.
 */
public class SystemUserDao extends Dao<GlamSystemuser> {

    /**
     * Output from this class is logged under the SystemDetailDao logger category, so logging
     * configuration for that category also controls these messages.
     */
    private static final Logger logger = Logger.getLogger(SystemDetailDao.class);

    /**
     * Property used for sorting when the requested sort key is empty or is not a key of
     * STATIC_SYSUSER_ORDER_ON.
     */
    private static final String DEFAULT_SYSUSER_ORDER_ON = "usrFirstname";

    /**
     * Maps sort keys accepted by getUsers to the property name handed to SortingUtils. A key
     * missing from this map falls back to DEFAULT_SYSUSER_ORDER_ON instead of reaching the query.
     */
    private static final Map<String, String> STATIC_SYSUSER_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("usrFirstname", "username");
        // Only the unmodifiable view is published, and temp is not reachable after this block, so
        // the lookup table cannot change after class initialisation.
        STATIC_SYSUSER_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Returns a Criterion object for further use, can be inserted into secondary
     * queries
     */
    public Criterion buildFilter(String firstName, String lastName, String userName) {

        // filter stays null until the first non-empty term is found. If all three inputs are
        // empty, null is returned, and getCount and getUsers then add no restriction.
        Criterion filter = null;

        // firstName and lastName are dereferenced without a null check, so callers must pass
        // non-null strings, using an empty string for "no condition". userName alone may be null.
        if (!firstName.isEmpty()) {
            // '*' is the user-facing wildcard and becomes LIKE's '%'. For example 'Jo*' gives
            // usrFirstname LIKE 'Jo%'. Input without '*' is matched as the exact value, apart from
            // any '%' or '_' the caller typed.
            firstName = firstName.replace('*', '%');
            filter = and(filter, Expression.like("usrFirstname", firstName));
        }

        if (!lastName.isEmpty()) {
            lastName = lastName.replace('*', '%');
            // Each non-empty term is ANDed onto the previous ones, so first 'A*' plus last 'B*'
            // selects users matching both patterns, not either.
            filter = and(filter, Expression.like("usrLastname", lastName));
        }

        if (userName != null && !userName.isEmpty()) {
            userName = userName.replace('*', '%');
            filter = and(filter, Expression.like("usrUsername", userName));
        }

        return filter;
    }

    /**
     * Counts users matching crit, or all users when crit is null, in a fresh session. A
     * HibernateException is logged and 0 is returned, so a result of 0 can mean either no match or
     * a failed query.
     */
    public int getCount(Criterion crit) {

        if (logger.isDebugEnabled()) {
            logger.debug("getUserCount");
        }

        int count = 0;
        Session s = null;
        try {

            s = sessionFactory.openSession();
            Number num = null;

            Criteria mainCrit = s.createCriteria(GlamSystemuser.class);

            if (crit != null) {
                mainCrit.add(crit);
            }

            // A count projection makes uniqueResult return a single Number instead of entity rows.
            ProjectionList projections = Projections.projectionList();
            projections.add(Projections.countDistinct(Projections.id().toString()));

            num = (Number) mainCrit.setProjection(projections).uniqueResult();

            // A null result leaves count at its initial 0.
            if (num != null) {
                count = num.intValue();
            }

        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {
                // The session is cleared and closed on both success and failure, so nothing loaded
                // here stays attached.
                s.clear();
                s.close();
            }
        }

        return count;
	}

    /**
     * Returns one page of users: limit rows starting at offset, sorted per orderon and orderby,
     * restricted by filter when it is non-null. In the same session, each returned user's
     * unsafe-email flag is set when that user has the subscription. A query failure is not logged
     * and yields the list as it stood, which is empty if the main query failed.
     */
    public List<GlamSystemuser> getUsers(int limit, int offset, String orderon, String orderby, Criterion filter, Criterion roleFilter) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Getting keyholders...");
		}
		
		Session s = null;
		List<GlamSystemuser> users = new ArrayList<GlamSystemuser>();
		
    	try {
            s = sessionFactory.openSession();

    		Criteria critMain = s.createCriteria(GlamSystemuser.class);


	        // order starts as null, so the ordering block below runs on every call.
	        Order order = null;

	        if (order == null) {
	            // orderon must be non-null. An empty or unknown key sorts on usrFirstname. A known
	            // key is translated through the map, so orderon "usrFirstname" becomes property
	            // "username". orderby is passed unchanged to SortingUtils, which builds the Order
	            // from it.
	            if (!orderon.isEmpty()) {
	                if (STATIC_SYSUSER_ORDER_ON.containsKey(orderon)) {
	                    order = SortingUtils.getOrderDirection(orderby, STATIC_SYSUSER_ORDER_ON.get(orderon));
	                } else {
	                    order = SortingUtils.getOrderDirection(orderby, DEFAULT_SYSUSER_ORDER_ON);
	                }
	            } else {
	                order = SortingUtils.getOrderDirection(orderby, DEFAULT_SYSUSER_ORDER_ON);
	            }

	            critMain.addOrder(order);
	        }

			if (filter != null) {
				critMain.add(filter);
			}


			boolean useDistinct = false;
			if (useDistinct) {
				critMain.setProjection(Projections.distinct(Projections.id()));
				List<String> usrIds = critMain.setMaxResults(limit)
											   .setFirstResult(offset)
											   .addOrder(order)
											   .list();
				if (usrIds.size() > 0) {
					Criteria crit = s.createCriteria(GlamObjholder.class);
					users = crit.add(Expression.in("usrId", usrIds)).list();
				}
			} else {
				// Paging happens in the database query. For example, limit 20 with offset 40
				// returns rows 41 to 60 of the sorted, filtered result.
				users = critMain.setMaxResults(limit)
								 .setFirstResult(offset)
								   .addOrder(order)
							 .list();
			}
                        
            // The flag check runs one count query per user in the still-open session, so a page of
            // n users costs n extra queries. setEmailUnsafe is called only for true, leaving the
            // entity's existing value otherwise.
            if (users != null) {
                for (GlamSystemuser systemUser : users) {
                    boolean emailUnsafe = userRegisteredUnsafeEmails(s, systemUser);
                    if (emailUnsafe) {
                        systemUser.setEmailUnsafe(emailUnsafe);
                    }
                }
            }
			
			if (logger.isDebugEnabled()) {
				logger.debug("Number of keyholders: " + users.size());
			}
				
    	} catch (HibernateException ex) {
    		// Returning from the catch still runs the finally block, so the session is closed on
    		// this path too.
    		return users;
    	} finally {
            if (s != null) {
                s.close();
            }
    	}
    	
    	return users;
    }

    /**
     * Loads the user's application-role links under the fixed application id in a fresh session. A
     * failure is logged and the empty list created above is returned, so callers cannot tell "no
     * roles" from "query failed".
     */
    public List<KrfUserApplication> getUserApplicationRoles(String usrId) {
        
        List<KrfUserApplication> usrAppRoles = new ArrayList();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting keyholders...");
        }
		
		Session s = null;
        
        try {
            s = sessionFactory.openSession();

            // The same application id literal is used by findUserAppRoles, convertToKeyholder,
            // removeObjectHolder and removeUserRoles. All of them must agree, or role links would
            // be read and written under different applications.
            Criteria critMain = s.createCriteria(KrfUserApplication.class)
                                 .add(Expression.eq("krfUserApplicationPK.appId", "dfcc552b-62ef-11e2-a2e9-e8039a3b0793"))
                                 .add(Expression.eq("krfUserApplicationPK.usrId", usrId));
                                 

            // list() replaces the initial empty list only when the query succeeds.
            usrAppRoles = critMain.list();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of application roles: " + usrAppRoles.size());
            }
            
        } catch (HibernateException ex) {
            logger.error("Could not retrieve user roles.");
        } finally {
            if (s != null) {
                s.close();
            }
        }
        
        return usrAppRoles;
        
    }

    /**
     * Queries the base KrfUser type, so any account with that username is found, whatever its
     * subtype. changeUserPassword relies on this for its username uniqueness check.
     */
    public KrfUser findBaseUserByUsername(String username) {
        return findBy(KrfUser.class, Expression.eq("usrUsername", username));
    }

    /**
     *	Find a system user by its username
     *	@param 	username
     *	@return GlamSystemuser if found, null otherwise
     */
    public GlamSystemuser findByUsername(String username) {
        return findBy(GlamSystemuser.class, Expression.eq("usrUsername", username));
    }

    /**
     *	Find a system user by its id
     *	@param 	usrId
     *	@return GlamSystemuser if found, null otherwise
     */
    public GlamSystemuser findById(String usrId) {
        return findBy(GlamSystemuser.class, Expression.eq("usrId", usrId));
    }

    /**
     *	Find a system user by its id within the given session
     *	@param 	usrId
     *	@return GlamSystemuser if found, null otherwise
     */
    public GlamSystemuser findById(String usrId, Session s) {
        return findBy(GlamSystemuser.class, Expression.eq("usrId", usrId), s);
    }

    /**
     * Deletes a user's system-user side in one transaction and returns the loaded user, or null
     * when no user has that id. Domain links go first, then a DELETED history row is written. If
     * the user has no object-holder row, the whole GlamSystemuser is deleted. Otherwise only the
     * system-user part and the GLAM_ADMIN and GLAM_NOC role links are removed, keeping the
     * keyholder. All of the user's GlamSystemMail rows are then deleted. A HibernateException
     * rolls everything back and is rethrown.
     */
    public GlamSystemuser deleteUser(String userId, String lastChangedBy) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }

        Session s = null;
        GlamSystemuser entity = null;

        try {
            s = sessionFactory.openSession();
            // Every delete and history insert below commits or rolls back together under this one
            // transaction.
            s.beginTransaction();

            GlamSystemuser sysUser = (GlamSystemuser) s.createCriteria(GlamSystemuser.class)
                                                              .add(Expression.eq("usrId", userId))
                                                              .uniqueResult();
            
            if (sysUser != null) {
                
                // The user's domain links first: GlamDomain owns the join table, so deleting the
                // user alone leaves them pointing at it.
                s.createSQLQuery("DELETE FROM glam_domain_systemuser WHERE user_id = :userId").setString("userId", userId).executeUpdate();
                
                // The presence of a GlamObjHolderOnly row for the id decides the branch: with one,
                // the account is also an object holder and must survive.
                GlamObjHolderOnly checkKeyholder = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                                                                         .add(Expression.eq("usrId", userId))
                                                                         .uniqueResult();
                
                if (checkKeyholder == null) {
                    if (logger.isDebugEnabled()) logger.debug("No object holder found, this was only a system user...deleting system user.");
                    
                    DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                    // History is built from the still-loaded sysUser before anything is deleted,
                    // with the authenticated user from SecurityUtils as actor. The lastChangedBy
                    // argument is used only for the role-link history in the other branch.
                    GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(sysUser, SecurityUtils.getUserId());
                    hisSysUser.setHisAction("DELETED");
                    daoHisSys.add(hisSysUser, s);
                    // flush writes the history insert and the native domain-link delete, and clear
                    // empties the session before sysUser is passed to delete.
                    s.flush();
                    s.clear();
                    s.delete(sysUser);
                    
                } else {
                    if (logger.isDebugEnabled()) logger.debug("Object holder found, only deleteing system user.");
                    
                    DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
                    GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(sysUser, SecurityUtils.getUserId());
                    hisSysUser.setHisAction("DELETED");
                    daoHisSys.add(hisSysUser, s);
                    s.flush();
                    // Bulk HQL deletes bypass the session cache. Clearing first means no managed
                    // copy of the row being removed is left in the session.
                    s.clear();
                    
                    // Remove the system user part and its admin/NOC roles, keep the object holder
                    Query qUpdateAP = s.createQuery("DELETE FROM  GlamSystemUserOnly WHERE usrId = :usrId");
                    qUpdateAP.setString("usrId", userId);
                    qUpdateAP.executeUpdate();
                    
                    UserApplicationDao daoUserApp = new UserApplicationDao();
                    // Role names are compared exactly. Only GLAM_ADMIN and GLAM_NOC links are
                    // deleted, each with history carrying lastChangedBy, and every other role
                    // link, such as the keyholder role, is kept.
                    List<KrfUserApplication> userRoles = daoUserApp.findForUserId(userId, s);
                    for (KrfUserApplication userAppRole : userRoles) {
                        if (userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_ADMIN") ||
                            userAppRole.getAppRoleId().getAppRoleName().equals("GLAM_NOC")) {
                            daoUserApp.deleteWithHistory(s, userAppRole, lastChangedBy);
                        }
                    }
                }
                
                // entity is set only when a user was found, so a null return tells the caller
                // nothing was deleted.
                entity = sysUser;
				
				// Notification subscriptions are removed in both branches, after the account
				// changes and inside the same transaction.
				Query notifications = s.createQuery("DELETE FROM GlamSystemMail WHERE glamSystemMailPK.userId = :userId");
				notifications.setString("userId", sysUser.getUsrId());
				notifications.executeUpdate();
            }

            s.getTransaction().commit();
            
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            // Only an active transaction is rolled back. The exception is then rethrown so the
            // caller sees the failure instead of a null result.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return entity;
    }
    
    /**
     * Converts each listed system user into a keyholder within one transaction. For each user it
     * adds an object-holder row, the base ROLE_USER role if missing, and the GLAM_KEYHOLDER
     * application role under the fixed application id. A user id that is not found becomes a
     * per-user EntityNotFoundError in the error list and does not stop the batch. A
     * HibernateException rolls back the whole batch, including users already placed in the success
     * list, and is rethrown.
     */
    public ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> convertToKeyholder(List<SystemUser> systemUsers, String lastChangedBy) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }
        
        ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>> result = new ServiceResult<List<SystemUser>, MultiServiceErrorList<SystemUser>>();
        List<SystemUser> success =  new ArrayList<SystemUser>();
        MultiServiceErrorList<SystemUser> errors = new MultiServiceErrorList<SystemUser>();
        
        // result holds the success and errors lists themselves, so adding to them in the loop
        // fills the returned result.
        result.setResult(success);
        result.setServiceResult(errors);

        Session s = null;
        GlamObjholder entity = null;

        try {

            UserApplicationDao daoUserAppRole = new UserApplicationDao();
            daoUserAppRole.setSessionFactory(sessionFactory);

            s = sessionFactory.openSession();
            s.beginTransaction();

            int buc = 0;
            for (SystemUser sysUser : systemUsers) {

                GlamSystemuser glamSysUser = (GlamSystemuser) s.createCriteria(GlamSystemuser.class)
                                                               .add(Expression.eq("usrId", sysUser.getUserId()))
                                                               .uniqueResult();

                if (glamSysUser != null) {

                    // The object-holder row uses the same user id as the system user, which is how
                    // other methods find it through GlamObjHolderOnly.
                    GlamObjHolderOnly glamObjHolder = new GlamObjHolderOnly(glamSysUser.getUsrId());
                    s.saveOrUpdate(glamObjHolder);

                    KrfRoleDao daoKrfRole = new KrfRoleDao();
                    // findOrCreateRoleId works in session s, so a ROLE_USER role it has to create
                    // is part of this transaction.
                    String roleId = daoKrfRole.findOrCreateRoleId("ROLE_USER", s);

                    KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
                    // ROLE_USER is added only when the user lacks it, so converting the same user
                    // twice does not add a second base role.
                    KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(glamSysUser.getUsrId(), roleId, s);
                    if (checkUserRole == null) {
                        if (logger.isInfoEnabled()) logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                        KrfUserRole baseUserRole = new KrfUserRole(roleId, glamSysUser.getUsrId());
                        daoBaseUserRole.add(baseUserRole);

                    }

                    // Set keyholder ROLE.
                    ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
                    String appRoleId = daoAppRole.findOrCreateRoleId("GLAM_KEYHOLDER", s);
                    // The keyholder link combines the fixed application id, the user id from the
                    // request and the role id. It is saved through saveOrUpdateWithHistory so a
                    // history entry records lastChangedBy.
                    KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", sysUser.getUserId(), appRoleId);
                    KrfUserApplication addUserRole = new KrfUserApplication(pk);
                    daoUserAppRole.saveOrUpdateWithHistory(s, addUserRole, lastChangedBy);
                    
                    success.add(sysUser);

                    // buc++ compares the old value, so flush and clear run after the 1st, 21st,
                    // 41st ... converted user, keeping the session small on large batches. Users
                    // that are not found do not advance the counter.
                    if (buc++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }

                } else {
                    // Each failure is wrapped with the SystemUser it belongs to, so the caller can
                    // tell which input failed.
                    MultiServiceError<SystemUser> error = new MultiServiceError<SystemUser>(sysUser);
                    error.getErrors().add(new EntityNotFoundError("user"));
                    errors.getMultiErrors().add(error);
                }

            }

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("Converting keyholder to system user caused an error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return result;
    }

    /**
     * Loads one application role by id in a fresh session without a transaction. It returns null
     * when none matches, and uniqueResult throws if several rows match. Query failures are logged
     * and rethrown.
     */
    public KrfApplicationRole findApplicationRoleById(String roleId) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }

        Session s = null;
        KrfApplicationRole entity = null;

        try {
            s = sessionFactory.openSession();

            entity = (KrfApplicationRole) s.createCriteria(KrfApplicationRole.class)
                                           .add(Expression.eq("appRoleId", roleId))
                                           .uniqueResult();

        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return entity;
    }

    /**
     * Runs the same query as getUserApplicationRoles, but a failure is logged and rethrown instead
     * of producing an empty list.
     */
    public List<KrfUserApplication> findUserAppRoles(String userId) throws HibernateException {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }

        Session s = null;
        KrfApplicationRole entity = null;
        
        List<KrfUserApplication> listResult = null;

        try {
            // Both conditions are combined in one conjunction: the fixed application id and the
            // given user id.
            Criterion crit = Expression.conjunction()
                                       .add(Expression.eq("krfUserApplicationPK.appId", "dfcc552b-62ef-11e2-a2e9-e8039a3b0793"))
                                       .add(Expression.eq("krfUserApplicationPK.usrId", userId));
            
            s = sessionFactory.openSession();

            listResult = s.createCriteria(KrfUserApplication.class)
                          .add(crit)
                          .list();
            
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return listResult;
        
    }

    /**
     * Returns the first role with that name, or null when none exists. Up to ten matches are
     * fetched, so duplicate names do not raise an error as uniqueResult would. With no ordering,
     * which duplicate comes first depends on the database.
     */
    public KrfApplicationRole findApplicatoinRole(String appRoleName) throws HibernateException {
        
        if (logger.isDebugEnabled()) {
                logger.debug("Getting entity...");
        }
	
        Session s = null;
        KrfApplicationRole entity = null;
	try {
            s = sessionFactory.openSession();
            
            List<KrfApplicationRole> listResult = s.createCriteria(KrfApplicationRole.class)
                                                   .add(Expression.eq("appRoleName", appRoleName))
                                                   .setMaxResults(10).list();
            
            if (!listResult.isEmpty()) {
                entity = listResult.get(0);
            }
            
	} catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
    } finally {
        if (s != null) {
            s.clear();
            s.close();
        }
    }
	
		return entity;
	}


    /**
     * Notification number used in GlamSystemMailPK for the unsafe-email subscription. A user is
     * subscribed when a GlamSystemMail row with their id and this number exists.
     */
    private static final int UNSAFE_EMAIL = 58;

    /**
     * Opens a session for the Session overload, which manages its own transaction. Failures are
     * logged, rolled back and not rethrown, so the caller gets no signal that the subscription did
     * not change.
     */
    public void emailUnsafe(GlamSystemuser user, boolean enable) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            emailUnsafe(s, user, enable);
        } catch (HibernateException ex) {
            logger.error("Could not enable unsafe emails." + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Begins and commits its own transaction on the given session and does not roll back; the
     * exception is rethrown to the caller. Enabling saves or updates the row for the user id and
     * UNSAFE_EMAIL. Disabling deletes an instance built from that key without loading it first.
     */
    public void emailUnsafe(Session s, GlamSystemuser user, boolean enable) throws HibernateException {
        try {
            s.beginTransaction();
            GlamSystemMailPK pk = new GlamSystemMailPK(user.getUsrId(), UNSAFE_EMAIL);
            GlamSystemMail mail = new GlamSystemMail(pk);
            if (enable) {
                s.saveOrUpdate(mail);
            } else {
                s.delete(mail);
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            throw ex;
        }
    }
    
    /**
     * Notification number used in GlamSystemMailPK for the site inspection subscription, in the
     * same way as UNSAFE_EMAIL.
     */
    private static final int SITE_INSPECTION_EMAIL = 341;

    /**
     * Subscribes the user to the site inspection mails (notification 341), or unsubscribes.
     */
    public void emailSiteInspection(final KrfUser user, final boolean enable) {
        try {
            // The row is loaded with get first. Enabling an existing subscription or disabling an
            // absent one therefore writes nothing. The session and transaction come from
            // inTransaction, and the lambda returns null because no value is needed.
            inTransaction(s -> {
                GlamSystemMailPK pk = new GlamSystemMailPK(user.getUsrId(), SITE_INSPECTION_EMAIL);
                Object mail = s.get(GlamSystemMail.class, pk);
                if (enable && mail == null) {
                    s.save(new GlamSystemMail(pk));
                } else if (!enable && mail != null) {
                    s.delete(mail);
                }
                return null;
            });
        } catch (HibernateException ex) {
            logger.error("Could not change site inspection emails." + ex);
        }
    }

    /**
     * Returns true when the user has a GlamSystemMail row keyed by their id and UNSAFE_EMAIL, by
     * counting matches. Runs in the caller's session and lets query failures propagate. getUsers
     * calls it once per listed user.
     */
    private boolean userRegisteredUnsafeEmails(Session s, GlamSystemuser user) throws HibernateException {
        boolean receiveMail = false;
        
        try {
            // The composite-key condition already pins the single possible row. The extra userId
            // condition selects the same row, so the count is 0 or 1.
            Criteria crit = s.createCriteria(GlamSystemMail.class)
                             .add(Expression.eq("glamSystemMailPK.userId", user.getUsrId()))
                             .add(Expression.eq("glamSystemMailPK", new GlamSystemMailPK(user.getUsrId(), UNSAFE_EMAIL)))
                             .setProjection(Projections.count("glamSystemMailPK.userId"));
            
            Number num = (Number) crit.uniqueResult();
            if (num != null && num.intValue() > 0) {
                receiveMail = true;
            }
        } catch (HibernateException ex) {
            throw ex;
        }
        
        return receiveMail;
    }

    
    /**
     * Runs the Session overload in its own transaction. Failures are logged and rolled back but
     * not rethrown, and the method then returns false.
     */
    public boolean inValidateUser(SystemUser user, ServiceErrorList errors) {
        Session s = null;
        boolean sysUser = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            sysUser = inValidateUser(s, user, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not validate user. " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return sysUser;
    }
    
    /**
     * Looks the account up as KrfUser by the DTO's user id. If it is found, the DTO is marked
     * inactive and the entity is passed to the KrfUser overload. An unknown id changes neither the
     * DTO nor the database.
     */
    public boolean inValidateUser(Session session, SystemUser user, ServiceErrorList errors) throws HibernateException {
        boolean sysUser = false;

        KrfUser glamSysUser = (KrfUser) session.createCriteria(KrfUser.class)
                                               .add(Expression.eq("usrId", user.getUserId()))
                                               .uniqueResult();

        if (glamSysUser != null) {
            user.setIsActive(Boolean.FALSE);
            inValidateUser(session, glamSysUser, errors);
        }
        
        return sysUser;
    }

    /**
     * Invalidates the account through KrfUser.invalidate, stamps lastChangedBy with the
     * authenticated user and schedules the update. It then writes an INVALIDATED history row for
     * each subtype check that matches. The two instanceof checks are independent, so an entity
     * matching both gets both history rows.
     */
    public boolean inValidateUser(Session session, KrfUser glamSysUser, ServiceErrorList errors) throws HibernateException {
        boolean sysUser = false;
        
        if (glamSysUser != null) {
            
            String userId = SecurityUtils.getUserId();

            glamSysUser.invalidate();
            glamSysUser.setLastChangedBy(userId);
            session.update(glamSysUser);

            if (glamSysUser instanceof GlamObjholder) {
                GlamObjholder glamObjHolder = (GlamObjholder) session.createCriteria(GlamObjholder.class)
                                                                     .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                     .uniqueResult();

                if (glamObjHolder != null) {
                    // The row reloaded for history is evicted before the history entity is built
                    // from it.
                    session.evict(glamObjHolder);
                    DaoHistoryObjholder his = new DaoHistoryObjholder();
                    GlamHisObjholder hisGlamObjholder = his.fromObjHolder(glamObjHolder, userId);
                    hisGlamObjholder.setHisAction("INVALIDATED");
                    session.save(hisGlamObjholder);
                }
            }

            if (glamSysUser instanceof GlamSystemuser) {
                GlamSystemuser glamSystemUser = (GlamSystemuser) session.createCriteria(GlamSystemuser.class)
                                                                        .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                        .uniqueResult();

                if (glamSystemUser != null) {
                    session.evict(glamSystemUser);
                    DaoHistorySystemUser his = new DaoHistorySystemUser();
                    GlamHisSystemuser hisGlamSysUser = his.fromSysUser(glamSystemUser, userId);
                    hisGlamSysUser.setHisAction("INVALIDATED");
                    session.save(hisGlamSysUser);
                }
            }
        }
        
        return sysUser;
    }
    
    /**
     * Runs the Session overload in its own transaction. Failures are logged and rolled back but
     * not rethrown, and the method then returns false.
     */
    public boolean requestPasswordChange(SystemUser user, ServiceErrorList errors) {
        Session s = null;
        boolean sysUser = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            sysUser = requestPasswordChange(s, user, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not request password change for user. " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return sysUser;
    }
    
    /**
     * The new token and the required flag are copied back to the DTO after the entity is updated,
     * so the caller can pass the token on.
     */
    public boolean requestPasswordChange(Session session, SystemUser user, ServiceErrorList errors) throws HibernateException {
        boolean sysUser = false;

        KrfUser glamSysUser = (KrfUser) session.createCriteria(KrfUser.class)
                                               .add(Expression.eq("usrId", user.getUserId()))
                                               .uniqueResult();

        if (glamSysUser != null) {
            requestPasswordChange(session, glamSysUser, errors);
            user.setPasswordChangeRequired(Boolean.TRUE);
            user.setPasswordToken(glamSysUser.getPasswordChangeToken());
        }
        
        return sysUser;
    }
    
    /**
     * Marks the account as needing a password change and gives it a fresh token from generateGUID.
     * It stamps who changed it and when, schedules the update, and writes
     * PASSWORD_CHANGE_REQUESTED history for each subtype check that matches. The same token is
     * then read back by the SystemUser overload.
     */
    public boolean requestPasswordChange(Session session, KrfUser glamSysUser, ServiceErrorList errors) throws HibernateException {
        boolean sysUser = false;
        
        if (glamSysUser != null) {
            
            String userId = SecurityUtils.getUserId();
            
            int timenow = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
            
            glamSysUser.setPasswordChangeRequired(true);
            // Each request replaces any earlier token, so only the most recently issued one
            // remains on the account.
            glamSysUser.setPasswordChangeToken(generateGUID());
            glamSysUser.setLastChangedBy(userId);
            glamSysUser.setLastChangedOn(Calendar.getInstance().getTime());
            session.update(glamSysUser);

            if (glamSysUser instanceof GlamObjholder) {
                GlamObjholder glamObjHolder = (GlamObjholder) session.createCriteria(GlamObjholder.class)
                                                                     .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                     .uniqueResult();

                if (glamObjHolder != null) {
                    // The reloaded row is evicted before its history snapshot is built, as in the
                    // other history-writing methods.
                    session.evict(glamObjHolder);
                    DaoHistoryObjholder his = new DaoHistoryObjholder();
                    GlamHisObjholder hisGlamObjholder = his.fromObjHolder(glamObjHolder, userId);
                    hisGlamObjholder.setHisAction("PASSWORD_CHANGE_REQUESTED");
                    session.save(hisGlamObjholder);
                }
            }

            if (glamSysUser instanceof GlamSystemuser) {
                GlamSystemuser glamSystemUser = (GlamSystemuser) session.createCriteria(GlamSystemuser.class)
                                                                        .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                        .uniqueResult();

                if (glamSystemUser != null) {
                    session.evict(glamSystemUser);
                    DaoHistorySystemUser his = new DaoHistorySystemUser();
                    GlamHisSystemuser hisGlamSysUser = his.fromSysUser(glamSystemUser, userId);
                    hisGlamSysUser.setHisAction("PASSWORD_CHANGE_REQUESTED");
                    session.save(hisGlamSysUser);
                }
            }
        }
        
        return sysUser;
    }
    
    /**
     * Compares a candidate password with the account's stored one. When passwordSecured is true,
     * the lowercased candidate is checked against the stored seed, hash and iteration count
     * through PasswordHash.validatePassword. Otherwise the stored and given strings are compared
     * ignoring case. validateAndUpdatePassword passes an MD5 digest, while changeUserPassword and
     * resetUserPassword pass the entered password.
     */
    public boolean checkPasswordMatch(KrfUser sysUser, String password) {
    
        boolean passwordMatch = false;

        if (sysUser.getPasswordSecured() != null && sysUser.getPasswordSecured()) {

            // The stored seed and hash, plus the iteration count recorded when they were created,
            // let PasswordHash repeat the same derivation for the candidate.
            PasswordHashDetails pwdHashDetails = new PasswordHashDetails(sysUser.getUsrPasswordSeed(), sysUser.getUsrPassword());
            pwdHashDetails.setIterations(sysUser.getUsrIteration());

            try {
                // In hashed mode a null or empty candidate never matches. Hashing exceptions are
                // logged and also give false.
                if (!GeneralUtils.isNullOrEmpty(password)
                        && PasswordHash.validatePassword(password.toLowerCase(), pwdHashDetails)) {
                    passwordMatch = true;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Password mismatch...cannot change user password!");
                    }
                }
            } catch (NoSuchAlgorithmException ex) {
                logger.error("Could not compare password: " + ex);
            } catch (InvalidKeySpecException ex) {
                logger.error("Could not compare password: " + ex);
            }
        } else {
            
            // In plain mode both the stored password and the candidate are dereferenced, so
            // neither may be null. For example, stored "Secret" and input "SECRET" match.
            if (!sysUser.getUsrPassword().toLowerCase().equals(password.toLowerCase())) {
                logger.warn("Password did not match user details.");
                passwordMatch = false;
            } else {
                passwordMatch = true;
            }
        }
        
        return passwordMatch;
    }
    
    /**
     * Checks user.getNewPassword against the system password policy. When it passes, sysUser's
     * salt, hash and iteration count are replaced in memory only; nothing is saved here. Each
     * failed rule adds one InvalidOperationError carrying the validator's message, and the method
     * returns false. When no validator is produced the password is accepted. It does not perform
     * the previous-password check or skip empty passwords, unlike validateAndUpdatePassword.
     */
    public boolean checkAgainstPolicy(SystemUser user, KrfUser sysUser, ServiceErrorList errors) {
        boolean valid = true;
        boolean passwordValid = false;
        InvalidOperationError err = null;
        DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(getSessionFactory());
        GlamSystemPasswordPolicy policyDetails = daoPasswordPolicy.getGlamSystemPolicy();

        // A null validator, for whatever policy state createPasswordValidator treats that way,
        // makes every new password pass below.
        PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator(policyDetails);
        if (pwdValidator != null) {
            PasswordData pwdData = new PasswordData(new Password(user.getNewPassword()));
            RuleResult ruleResult = pwdValidator.validate(pwdData);
            passwordValid = ruleResult.isValid();
            if (!passwordValid) {
                
                StringBuilder errorMsg = new StringBuilder();
                // One error per message means a password breaking, say, length and digit rules
                // produces two separate errors for the caller.
                for (String msg : pwdValidator.getMessages(ruleResult)) {
                    
                    errorMsg.append(msg);
                    err = new InvalidOperationError("SFC_INVALID_REQUEST", 
                                                    "SFC_PASSWORD_POLICY_MISMATCH",
                                                    msg);
                    errors.add(err);
                    
                    if (logger.isInfoEnabled()) {
                        logger.info("Password policy check failed:");
                        logger.info(msg);
                    }
                    
                }

                valid = false;
            }
        } else {
            passwordValid = true;
        }

        if (passwordValid) {

            if (logger.isDebugEnabled()) {
                logger.debug("Password is valid...updating it!");
            }

            try {

                // The stored hash is derived from the MD5 digest of the new password, not from the
                // password text, so a check must digest the candidate in the same way.
                String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
                
                Random random = new Random();
                // A user without an iteration count gets a random one from 1000 to 4999, since
                // nextInt(4000) yields 0 to 3999 and 1000 is added. An existing count is reused
                // for that user.
                int iterations = (sysUser.getUsrIteration() == null) ? random.nextInt(4000) + 1000 : sysUser.getUsrIteration();

                PasswordHashDetails newPasswordDetails = PasswordHash.createHash(iterations, md5Password);
                // The count is stored next to the salt and hash because checkPasswordMatch reads
                // it back to repeat the derivation.
                sysUser.resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());
                sysUser.setUsrIteration(iterations);
            } catch (NoSuchAlgorithmException ex) {
                // A hashing failure is only logged. The method still returns valid as true while
                // sysUser keeps its old credentials.
                logger.error("Could not update user hash details: " + ex);
            } catch (InvalidKeySpecException ex) {
                logger.error("Could not update user hash details: " + ex);
            }
        }
        
        return valid;
        
    }
    
    /**
     * Applies the same policy check and in-memory rehash as checkAgainstPolicy, with two
     * differences. It does nothing and returns true when no new password is given. When the policy
     * is enabled and forbids previous passwords, it first rejects a new password that matches the
     * current one. It returns false on any policy error, and errors are appended to the caller's
     * list.
     */
    public boolean validateAndUpdatePassword(SystemUser user, KrfUser sysUser, ServiceErrorList errors) {
        
        boolean valid = true;
        
        if (GeneralUtils.isNotNullOrEmpty(user.getNewPassword())) {

            boolean passwordValid = false;
            InvalidOperationError err = null;
            
            DaoSystemPasswordPolicy daoPasswordPolicy = new DaoSystemPasswordPolicy(getSessionFactory());
            GlamSystemPasswordPolicy policyDetails = daoPasswordPolicy.getGlamSystemPolicy();
           
            // Reuse is checked only when a policy exists, is enabled and explicitly disallows
            // previous passwords. A null allow-previous flag permits reuse.
            if (policyDetails != null
                    && policyDetails.getPolicyEnabled()
                    && policyDetails.getAllowPreviousPassword() != null
                    && !policyDetails.getAllowPreviousPassword()) {
                
                // The MD5 digest of the new password is compared with the stored credentials
                // through checkPasswordMatch, which lowercases it before hashing.
                String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
                
                boolean passwordMatch = checkPasswordMatch(sysUser, md5Password);
                
                // Rejecting here returns before the policy validator runs, so the caller sees only
                // this one error.
                if (passwordMatch) {
                    err = new InvalidOperationError("SFC_INVALID_REQUEST",
                                                    "SFC_PASSWORD_POLICY_MISMATCH",
                                                    "Your new password needs to be different from the current one");
                    errors.add(err);
                    return false;
                }
            }

            // The validator is requested even when policyDetails is null or the policy is
            // disabled. A null result means the new password passes.
            PasswordValidator pwdValidator = daoPasswordPolicy.createPasswordValidator(policyDetails);
            if (pwdValidator != null) {
                
                PasswordData pwdData = new PasswordData(new Password(user.getNewPassword()));
                RuleResult ruleResult = pwdValidator.validate(pwdData);
                passwordValid = ruleResult.isValid();
                if (!passwordValid) {

                    StringBuilder errorMsg = new StringBuilder();
                    for (String msg : pwdValidator.getMessages(ruleResult)) {

                        errorMsg.append(msg);
                        err = new InvalidOperationError("SFC_INVALID_REQUEST", 
                                                        "SFC_PASSWORD_POLICY_MISMATCH",
                                                        msg);
                        errors.add(err);

                        if (logger.isInfoEnabled()) {
                            logger.info("Password policy check failed:");
                            logger.info(msg);
                        }
                    }

                    valid = false;
                }
            } else {
                passwordValid = true;
            }


            // Only the in-memory sysUser changes. changeUserPassword and resetUserPassword persist
            // it afterwards through BaseUserDao.update.
            if (passwordValid) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Password is valid...updating it!");
                }

                try {

                    String md5Password = GeneralUtils.MD5Hash(user.getNewPassword());
                    
                    Random random = new Random();
                    // For example, a null stored count that draws 2500 gives 3500 iterations,
                    // while a stored 4200 is kept as 4200.
                    int iterations = (sysUser.getUsrIteration() == null) ? random.nextInt(4000) + 1000 : sysUser.getUsrIteration();

                    PasswordHashDetails newPasswordDetails = PasswordHash.createHash(iterations, md5Password);
                    sysUser.resetPassword(newPasswordDetails.getSalt(), newPasswordDetails.getHash());
                    sysUser.setUsrIteration(iterations);
                } catch (NoSuchAlgorithmException ex) {
                    logger.error("Could not update user hash details: " + ex);
                } catch (InvalidKeySpecException ex) {
                    logger.error("Could not update user hash details: " + ex);
                }
            }
        }
        
        return valid;
    }
    
    /**
     * Validates and applies a password change, and optionally a username change, to sysUser, then
     * persists it and writes history. An admin may change anyone's password. Anyone else only when
     * sameAsLoggedUser, which also requires the correct current password. Errors are collected and
     * returned. A null sysUser or an EXTERNAL account yields an empty list with no change made.
     */
    public ServiceErrorList changeUserPassword(boolean sameAsLoggedUser, boolean adminUser, SystemUser user, KrfUser sysUser) {
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        
        if (sysUser != null) {

            // EXTERNAL accounts return an empty error list without any change.
            if (sysUser.getAccountType() == SystemUser.eAccountType.EXTERNAL) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Account for: " + sysUser.getUsrUsername() + " is an EXTERNAL account...ignoring update request!");
                }
                return serviceErrorList;
            }

            InvalidOperationError err = null;
            // A caller who is neither admin nor the account's owner gets a single UNAUTHORIZED
            // error. None of the other checks run, and the non-empty list stops the save below.
            if (!adminUser && !sameAsLoggedUser) {
                err = new InvalidOperationError("UNAUTHORIZED", "Not allowed to change this user password.");
                serviceErrorList.add(err);
            } else {

                System.out.println("user username [" + user.getUserName() + "]");

                // Found object, now update the fields sent in the request
                if (GeneralUtils.isNotNullOrEmpty(user.getUserName())
                        && !Objects.equals(sysUser.getUsrUsername(), user.getUserName())) {

                    // Only a username that differs from the current one reaches this lookup. Since
                    // the names differ, any account found must be a different one, and a
                    // UniquenessError on "username" results.
                    KrfUser checkUserName = findBaseUserByUsername(user.getUserName());

                    if (checkUserName != null) {
                        logger.warn("Username already in use and NOT the same user. Returning uniqueness fault.");
                        UniquenessError err1 = new UniquenessError();
                        err1.setFieldName("username");
                        serviceErrorList.add(err1);
                    }
                }

                // Only a user changing their own password must confirm the current one. An admin
                // changing another account skips this.
                if (sameAsLoggedUser) {
                    boolean passwordMatch = checkPasswordMatch(sysUser, user.getPassword());
                    if (!passwordMatch) {
                        err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_INCORRECT", "Password incorrect.");
                        serviceErrorList.add(err);
                    }
                }

                // A confirmation mismatch adds another error. The username, current-password and
                // confirmation checks all run, so several errors can come back together.
                if (!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                    err = new InvalidOperationError(
                            "SFC_INVALID_REQUEST",
                            "SFC_PASSWORD_CONFIRM_MISMATCH",
                            "Password confirmation mismatches.");
                    serviceErrorList.add(err);
                }


            }


            // The save path runs only when every check above passed.
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                UserAppDao daoUserApp = new UserAppDao();
                daoUserApp.setSessionFactory(getSessionFactory());

                // This also rehashes sysUser in memory. On a policy failure it returns with those
                // errors and nothing is persisted, not even the username.
                boolean passwordChangeValid = validateAndUpdatePassword(user, sysUser, serviceErrorList);
                if (!passwordChangeValid) {
                    return serviceErrorList;
                }

                // The new username is applied only after the password passed policy, and only when
                // one was given.
                if (GeneralUtils.isNotNullOrEmpty(user.getUserName())) {
                    sysUser.setUsrUsername(user.getUserName());
                }

                String currentUserId = SecurityUtils.getUserId();

                BaseUserDao daoBaseUser = new BaseUserDao();
                daoBaseUser.setSessionFactory(getSessionFactory());

                // The two branches differ only in what they log. Both continue to the same save,
                // with the authenticated user as lastChangedBy.
                if (sysUser.getUsrId().equals(currentUserId)) {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Own user changing password is fine.");
                    }
                } else {

                    boolean allowChange = false;

                    if (logger.isDebugEnabled()) {
                        logger.debug("Another user is changing the password, invalidate account!");
                    }

                    int i = (int) (Calendar.getInstance().getTimeInMillis() / 1000L);

                }

                try {
                    // The entity is saved through BaseUserDao.update. The DTO then receives the id
                    // and active flag back, and that flag picks the history action: UPDATED when
                    // active, INVALIDATED otherwise.
                    sysUser.setLastChangedBy(currentUserId);
                    sysUser.setLastChangedOn(Calendar.getInstance().getTime());
                    daoBaseUser.update(sysUser);

                    user.setUserId(sysUser.getUsrId());
                    user.setIsActive(sysUser.getUsrIsActive());

                    // The history type follows the runtime class. GlamSystemuser is tested first
                    // with else-if, so an object matching both types gets only a system-user
                    // history row.
                    if (sysUser instanceof GlamSystemuser) {
                        DaoHistorySystemUser daoHis = new DaoHistorySystemUser();
                        daoHis.setSessionFactory(getSessionFactory());
                        GlamHisSystemuser hisSystemUser = daoHis.fromSysUser((GlamSystemuser) sysUser, currentUserId);
                        if (user.isActive()) {
                            hisSystemUser.setHisAction("UPDATED");
                        } else {
                            hisSystemUser.setHisAction("INVALIDATED");
                        }
                        daoHis.add(hisSystemUser);
                    } else if (sysUser instanceof GlamObjholder) {
                        DaoHistoryObjholder daoHis = new DaoHistoryObjholder();
                        daoHis.setSessionFactory(getSessionFactory());
                        GlamHisObjholder hisGlamObjholder = daoHis.fromObjHolder((GlamObjholder) sysUser, currentUserId);
                        if (user.isActive()) {
                            hisGlamObjholder.setHisAction("UPDATED");
                        } else {
                            hisGlamObjholder.setHisAction("INVALIDATED");
                        }
                        daoHis.add(hisGlamObjholder);
                    }
                } catch (HibernateException ex) {
                    // The failure is logged and rethrown, so the caller gets the exception instead
                    // of an error list.
                    logger.error("Could not update user password. " + ex);
                    throw ex;
                }
            }
        }
        
        return serviceErrorList;
    }
    
    /**
     * Variant of changeUserPassword for the account's owner. It has no permission or username
     * handling, always requires the current password, and records the account's own id as the
     * changer. Validation, persistence and history otherwise follow the same steps.
     */
    public ServiceErrorList resetUserPassword(SystemUser user, KrfUser sysUser) {
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        
        if (sysUser != null) {

            if (sysUser.getAccountType() == SystemUser.eAccountType.EXTERNAL) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Account for: " + sysUser.getUsrUsername() + " is an EXTERNAL account...ignoring update request!");
                }
                return serviceErrorList;
            }

            InvalidOperationError err = null;
            // checkPasswordMatch receives the entered current password here, not a digest.
            boolean passwordMatch = checkPasswordMatch(sysUser, user.getPassword());
            
            if (!passwordMatch) {
                err = new InvalidOperationError("SFC_INVALID_REQUEST", "SFC_PASSWORD_INCORRECT", "Password incorrect.");
                serviceErrorList.add(err);
            }

            if (!GeneralUtils.equals(user.getNewPassword(), user.getConfirmPassword())) {
                err = new InvalidOperationError(
                        "SFC_INVALID_REQUEST",
                        "SFC_PASSWORD_CONFIRM_MISMATCH",
                        "Password confirmation mismatches.");
                serviceErrorList.add(err);
            }
            
            // Both the current-password and confirmation checks run before this point, so either
            // or both errors can be returned together.
            if (serviceErrorList.getServiceErrorList().isEmpty()) {

                UserAppDao daoUserApp = new UserAppDao();
                daoUserApp.setSessionFactory(getSessionFactory());

                boolean passwordChangeValid = validateAndUpdatePassword(user, sysUser, serviceErrorList);
                if (!passwordChangeValid) {
                    return serviceErrorList;
                }
                
                BaseUserDao daoBaseUser = new BaseUserDao();
                daoBaseUser.setSessionFactory(getSessionFactory());

                // The account's own id, not SecurityUtils.getUserId, becomes lastChangedBy and the
                // history actor.
                String currentUserId = sysUser.getUsrId();

                try {
                    sysUser.setLastChangedBy(currentUserId);
                    sysUser.setLastChangedOn(Calendar.getInstance().getTime());
                    daoBaseUser.update(sysUser);

                    user.setUserId(sysUser.getUsrId());
                    user.setIsActive(sysUser.getUsrIsActive());

                    if (sysUser instanceof GlamSystemuser) {
                        DaoHistorySystemUser daoHis = new DaoHistorySystemUser();
                        daoHis.setSessionFactory(getSessionFactory());
                        GlamHisSystemuser hisSystemUser = daoHis.fromSysUser((GlamSystemuser) sysUser, currentUserId);
                        if (user.isActive()) {
                            hisSystemUser.setHisAction("UPDATED");
                        } else {
                            hisSystemUser.setHisAction("INVALIDATED");
                        }
                        daoHis.add(hisSystemUser);
                    } else if (sysUser instanceof GlamObjholder) {
                        DaoHistoryObjholder daoHis = new DaoHistoryObjholder();
                        daoHis.setSessionFactory(getSessionFactory());
                        GlamHisObjholder hisGlamObjholder = daoHis.fromObjHolder((GlamObjholder) sysUser, currentUserId);
                        if (user.isActive()) {
                            hisGlamObjholder.setHisAction("UPDATED");
                        } else {
                            hisGlamObjholder.setHisAction("INVALIDATED");
                        }
                        daoHis.add(hisGlamObjholder);
                    }
                } catch (HibernateException ex) {
                    logger.error("Could not update user password. " + ex);
                    throw ex;
                }
            }
        }
        
        return serviceErrorList;
    }
    
    /**
     * Runs the Session overload in its own transaction. Failures are logged and rolled back but
     * not rethrown, and the method then returns false.
     */
    public boolean validateUser(SystemUser user, ServiceErrorList errors) {
        Session s = null;
        boolean sysUser = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            sysUser = validateUser(s, user, errors);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not validate user. " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
        return sysUser;
    }
    
    /**
     * Reactivates the account by user id. It sets usrIsActive true and copies the active and
     * passwordChangeRequired flags back to the DTO. It then schedules the update and writes
     * VALIDATED history for each subtype check that matches. validated is the constant true, so
     * this runs whenever the user exists, and an unknown id changes nothing.
     */
    public boolean validateUser(Session session, SystemUser user, ServiceErrorList errors) throws HibernateException {
        boolean sysUser = false;

        KrfUser glamSysUser = (KrfUser) session.createCriteria(KrfUser.class)
                                               .add(Expression.eq("usrId", user.getUserId()))
                                               .uniqueResult();

        if (glamSysUser != null) {

            String userId = SecurityUtils.getUserId();
                        
            int timenow = (int)(Calendar.getInstance().getTimeInMillis() / 1000L);
            boolean validated = true;
            if (validated) {
                glamSysUser.setUsrIsActive(true);
                user.setIsActive(glamSysUser.getUsrIsActive());
                // passwordChangeRequired is copied unchanged, so a pending change request survives
                // validation.
                user.setPasswordChangeRequired(glamSysUser.getPasswordChangeRequired());
                session.update(glamSysUser);

                if (glamSysUser instanceof GlamObjholder) {
                    GlamObjholder glamObjHolder = (GlamObjholder) session.createCriteria(GlamObjholder.class)
                                                                         .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                         .uniqueResult();

                    if (glamObjHolder != null) {
                        // The reloaded row is evicted before its history snapshot is built, as in
                        // inValidateUser.
                        session.evict(glamObjHolder);
                        DaoHistoryObjholder his = new DaoHistoryObjholder();
                        GlamHisObjholder hisGlamObjholder = his.fromObjHolder(glamObjHolder, userId);
                        hisGlamObjholder.setHisAction("VALIDATED");
                        session.save(hisGlamObjholder);
                    }
                }

                if (glamSysUser instanceof GlamSystemuser) {
                    GlamSystemuser glamSystemUser = (GlamSystemuser) session.createCriteria(GlamSystemuser.class)
                                                                            .add(Expression.eq("usrId", glamSysUser.getUsrId()))
                                                                            .uniqueResult();

                    if (glamSystemUser != null) {
                        session.evict(glamSystemUser);
                        DaoHistorySystemUser his = new DaoHistorySystemUser();
                        GlamHisSystemuser hisGlamSysUser = his.fromSysUser(glamSystemUser, userId);
                        hisGlamSysUser.setHisAction("VALIDATED");
                        session.save(hisGlamSysUser);
                    }
                }
            }
        }
        
        return sysUser;
    }

    /**
     * Runs the Session overload in its own transaction. Failures are logged and rolled back but
     * not rethrown. The finally flushes the session before closing it.
     */
    public void checkObjholderUser(KrfUser user, String lastId) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            checkObjholderUser(s, user, lastId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not confirm GlamObjholder account.");
            logger.error(ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
    }
    
    /**
     * Inserts the object-holder row with native SQL, so no entity for it becomes managed in the
     * session. is_deleted is set with a bit-value literal for 0 and objholder_is_owner with one
     * for 1.
     */
    public void rawInsertObjholder(Session s, KrfUser user) {
        Query qObjholder = s.createSQLQuery("INSERT INTO glam_objholder (user_id,is_deleted,objholder_is_owner) VALUES (:usrId,b'0',b'1')");
        qObjholder.setParameter("usrId", user.getUsrId());
        qObjholder.executeUpdate();
    }
    
    /**
     * Creates the object-holder part only when no GlamObjHolderOnly row exists for the user. It
     * then writes ADDED history built from the KrfUser with lastId as actor and returns true, or
     * false when the row already existed. An existing row is flushed and evicted, so nothing from
     * this lookup stays attached to the caller's session.
     */
    public boolean checkObjholderUser(Session s, KrfUser user, String lastId) throws HibernateException {

        boolean created = false;
        GlamObjHolderOnly glamCheckObjholder = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                                                                    .add(Expression.eq("usrId", user.getUsrId()))
                                                                    .uniqueResult();

        if (glamCheckObjholder == null) {
            rawInsertObjholder(s, user);
            created = true;
            // Also add to history
            DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
            // The history row is built from the base KrfUser passed in, because the native insert
            // above leaves no GlamObjholder entity to copy from.
            GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(user, lastId, true, true);
            hisSysUser.setHisAction("ADDED");
            daoHisSys.add(hisSysUser, s);
        }

        if (glamCheckObjholder != null) {
            s.flush();
            s.evict(glamCheckObjholder);
        }
        
        return created;
    }
    
    /**
     * Runs the Session overload in its own transaction and returns whether a row was created. On
     * failure it logs, rolls back and returns false instead of throwing.
     */
    public boolean checkSystemUser(KrfUser user, String lastId) throws HibernateException {
        boolean checked = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            checked = checkSystemUser(s, user, lastId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not check system user account [" + user.getUsrId() + "]");
            logger.error(ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
        return checked;
    }
    
    /**
     * Inserts the system-user row with native SQL, supplying only user_id and is_deleted as a
     * bit-value 0.
     */
    public void rawInsertSystemuser(Session s, KrfUser user) {
        Query qObjholder = s.createSQLQuery("INSERT INTO glam_systemuser (user_id,is_deleted) VALUES (:usrId,b'0')");
        qObjholder.setParameter("usrId", user.getUsrId());
        qObjholder.executeUpdate();
    }
    
    /**
     * Mirrors checkObjholderUser for the system-user part. When GlamSystemUserOnly finds no row,
     * it inserts one with native SQL, writes ADDED history with lastId as actor and returns true.
     * Otherwise it flushes, evicts the found row and returns false.
     */
    public boolean checkSystemUser(Session s, KrfUser user, String lastId) throws HibernateException {
        boolean created = false;
        GlamSystemUserOnly glamCheckObjholder = (GlamSystemUserOnly) s.createCriteria(GlamSystemUserOnly.class)
                                                                    .add(Expression.eq("usrId", user.getUsrId()))
                                                                    .uniqueResult();
        if (glamCheckObjholder == null) {
            rawInsertSystemuser(s, user);
            // Also add to history
            DaoHistorySystemUser daoHisSys = new DaoHistorySystemUser();
            GlamHisSystemuser hisSysUser = daoHisSys.fromSysUser(user, lastId);
            hisSysUser.setHisAction("ADDED");
            daoHisSys.add(hisSysUser, s);
            created = true;
        }

        if (glamCheckObjholder != null) {
            s.flush();
            s.evict(glamCheckObjholder);
        }
        
        return created;
    }
    
    /**
     * Runs the Session overload in its own transaction. Failures are logged and rolled back but
     * not rethrown, and the finally flushes before closing.
     */
    public void removeObjectHolder(KrfUser user, String lastId) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            removeObjectHolder(s, user, lastId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not remove GlamObjholder account.");
            logger.error(ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
    }
    
    /**
     * Removes the keyholder side of an account. When an object-holder row exists, it unassigns the
     * user from every GlamAccessObject, deletes the user's GlamFingerprint rows, writes DELETED
     * history and deletes the row. In every case it then deletes the GLAM_KEYHOLDER link under the
     * fixed application id, if that role exists. The system-user part is left in place.
     */
    public void removeObjectHolder(Session s, KrfUser user, String lastId) throws HibernateException {

        int count = 0;
        
        GlamObjHolderOnly checkObjholder = (GlamObjHolderOnly) s.createCriteria(GlamObjHolderOnly.class)
                                                                .add(Expression.eq("usrId", user.getUsrId()))
                                                                .uniqueResult();

        if (checkObjholder != null) {
            
            // There is a key holder, hit keys and fingerprints
            Query qUpdateKeys = s.createQuery("UPDATE GlamAccessObject SET userId = NULL WHERE userId = :userId");
            qUpdateKeys.setString("userId", user.getUsrId());
            count = qUpdateKeys.executeUpdate();
            
            Query qRemoveFingerprint = s.createQuery("DELETE FROM GlamFingerprint WHERE fpUserId = :userId");
            qRemoveFingerprint.setString("userId", user.getUsrId());
            count = qRemoveFingerprint.executeUpdate();
            
            DaoHistoryObjholder daoHisSys = new DaoHistoryObjholder();
            // History is written before the delete, while the user's details are still at hand.
            // The actor is lastId.
            GlamHisObjholder hisSysUser = daoHisSys.fromObjHolder(user, lastId, false, false);
            hisSysUser.setHisAction("DELETED");
            daoHisSys.add(hisSysUser, s);
            s.delete(checkObjholder);
            s.flush();
            s.evict(checkObjholder);
        }

        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
        // The role is loaded only for its id. It, its user-application collection, the transient
        // link and its key are evicted afterwards, so nothing from this step stays attached to the
        // caller's session.
        KrfApplicationRole userKeyholderRole = daoAppRole.findByName("GLAM_KEYHOLDER", s);
        
        if (userKeyholderRole != null) {
            s.evict(userKeyholderRole.getKrfUserApplicationCollection());
            KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", user.getUsrId(), userKeyholderRole.getAppRoleId());
            UserAppDao daoUserApp = new UserAppDao();
            
            // The link is deleted through a new instance built from its composite key rather than
            // a loaded one.
            KrfUserApplication delRoleKeyholder = new KrfUserApplication(pk);
            daoUserApp.delete(delRoleKeyholder, s);
            s.flush();
            
            s.evict(delRoleKeyholder);
            s.evict(pk);
            s.evict(userKeyholderRole);
        }
    }

    /**
     * Deletes the user's link to each named application role under the fixed application id. Names
     * with no matching role are skipped, and no history is written.
     */
    protected void removeUserRoles(Session s, String[] roles, String userId) {

        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
        UserAppDao daoUserApp = new UserAppDao();
        
        for (String role : roles) {
            KrfApplicationRole userKeyholderRole = daoAppRole.findByName(role, s);

            if (userKeyholderRole != null) {

                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, userKeyholderRole.getAppRoleId());

                KrfUserApplication delRoleKeyholder = new KrfUserApplication(pk);
                daoUserApp.delete(delRoleKeyholder, s);
            }
        }
    }
    
    /**
     * Runs the Session overload in its own transaction. It returns true only when a system-user
     * row existed and was deleted; a failure is logged, rolled back and reported as false. The
     * lastId argument is not passed on.
     */
    public boolean removeSystemUser(KrfUser user, String lastId) {
        boolean removed = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            removed = removeSystemUser(s, user.getUsrId());
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not remove system account.");
            logger.error(ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
        return removed;
    }

    /**
     * Deletes the system-user part if present, then removes the GLAM_ADMIN and GLAM_NOC links
     * whether or not it was present. Calling it for a pure keyholder therefore still strips those
     * roles. No history row is written, unlike deleteUser.
     */
    public boolean removeSystemUser(Session s, String userId) throws HibernateException {
        boolean removed = false;

        GlamSystemUserOnly glamCheckObjholder = (GlamSystemUserOnly) s.createCriteria(GlamSystemUserOnly.class)
                                                                      .add(Expression.eq("usrId", userId))
                                                                      .uniqueResult();
        
        if (glamCheckObjholder != null) {
            s.delete(glamCheckObjholder);
            s.flush();
            s.evict(glamCheckObjholder);
            removed = true;
        }

        // The role links are removed even when no system-user row was found, so the method's
        // return value says nothing about roles.
        removeUserRoles(s, new String[]{"GLAM_ADMIN", "GLAM_NOC"}, userId);
        
        return removed;
    }

    public KrfUser findBaseUserById(String usrId) {
        return findBy(KrfUser.class, Expression.eq("usrId", usrId));
    }
    
    /**
     * Updates any KrfUser in its own transaction. It returns true after commit; on failure it
     * rolls back and rethrows, so false is never returned.
     */
    public boolean update(KrfUser log) throws HibernateException {

        boolean success = false;

        if (logger.isDebugEnabled()) {
            logger.debug("Updating clazz: " + log.getClass().toString());
        }

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            s.update(log);
            s.getTransaction().commit();
            success = true;
        } catch (HibernateException ex) {
            logger.error("Error updating clazz: " + log.getClass().toString() + " " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return success;
    }

    /**
     * Creates the system-user part for an existing user id in two transactions on one session. The
     * first saves GlamSystemUserOnly with isDeleted false. The second refreshes a full
     * GlamSystemuser from the database and saves ADDED history, with the user as their own actor.
     * If the second transaction fails, the first stays committed and the method returns false.
     */
    public boolean softCreateSystemUser(String userId) {
        boolean created = false;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            GlamSystemUserOnly sysUser = new GlamSystemUserOnly(userId);
            sysUser.setIsDeleted(false);
            // This commit writes the row before the refresh below reads it back.
            s.saveOrUpdate(sysUser);
            s.getTransaction().commit();
            
            s.beginTransaction();
            GlamSystemuser glamSysUser = new GlamSystemuser(userId);
            // refresh loads the full entity state from the database, so the history snapshot holds
            // the stored columns rather than the defaults of a new object.
            s.refresh(glamSysUser);
            
            DaoHistorySystemUser daoHistory = new DaoHistorySystemUser();
            GlamHisSystemuser historyItem = daoHistory.fromSysUser(glamSysUser, userId);
            historyItem.setHisAction("ADDED");
            s.save(historyItem);
            s.getTransaction().commit();
            
            created = true;
            
        } catch (HibernateException ex) {
            logger.error("Could not soft create system account.");
            logger.error(ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.flush();
                s.close();
            }
        }
        return created;
    }
    
}
