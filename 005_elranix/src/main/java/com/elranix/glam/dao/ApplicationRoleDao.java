/*
 * Looks up application roles by application or by name, and resolves a role name to its id. When
 * the role does not exist, it is created under a fixed application. Lookups and findOrCreateRoleId
 * come in two forms: one opens and closes its own session, the other works in a session the caller
 * supplies.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfApplication;
import com.elranix.krest.manager.dbo.KrfApplicationRole;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class ApplicationRoleDao extends Dao<KrfApplicationRole> {

	private static final Logger logger = Logger.getLogger(ApplicationRoleDao.class);

	public List<KrfApplicationRole> findApplicationRoles(String appId) {
		// Integer.MAX_VALUE as the limit returns every role of the application, sorted by name in
		// descending order.
		return getList(KrfApplicationRole.class, Integer.MAX_VALUE, 0, 
				Order.desc("appRoleName"), Expression.eq("appId.appId", appId));
	}
	
	public List<KrfApplicationRole> findApplicationRoles(String appId, Session s) {
		return getList(KrfApplicationRole.class, Integer.MAX_VALUE, 0, 
				Order.desc("appRoleName"), Expression.eq("appId.appId", appId), s);
	}
	
	public KrfApplicationRole findByName(String role) {
		return findBy(KrfApplicationRole.class, Expression.eq("appRoleName", role));
	}

	public KrfApplicationRole findByName(String role, Session s) {
		return findBy(KrfApplicationRole.class, Expression.eq("appRoleName", role), s);
	}

	public String findOrCreateRoleId(String role) {
		if (logger.isDebugEnabled()) 
			logger.debug("Getting entity...");
		Session s = null;
		String appRoleId = null;

		try {
			s = this.sessionFactory.openSession();
			KrfApplicationRole appRole = findByName(role, s);

			if (appRole != null) {
				appRoleId = appRole.getAppRoleId();
			} else {
				// The transaction is opened only when a new role has to be inserted; an existing
				// role is just read.
				s.beginTransaction();
				logger.error("App role " + role + " unknown...adding it.");
				appRole = new KrfApplicationRole();
				appRole.setAppRoleName(role);
				// New roles are always attached to the application with this fixed id.
				KrfApplication app = (KrfApplication)s.createCriteria(KrfApplication.class).add(
						Expression.eq("appId", "dfcc552b-62ef-11e2-a2e9-e8039a3b0793")).uniqueResult();

				// If that application is missing, nothing is added and null is returned, though
				// the empty transaction still commits.
				if (app != null) {
					appRole.setAppId(app);
					appRoleId = add(appRole,s);
				}
				s.getTransaction().commit();
			}

		} catch (NonUniqueResultException ex) {
			// A non-unique lookup result rolls back any open transaction and is rethrown to the
			// caller.
			if (s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			throw ex;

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
		return appRoleId;
	}

	/**
	 * Begins, commits and closes nothing; transaction and session handling are left to the caller.
	 */
	public String findOrCreateRoleId(String role, Session s) {
		if (logger.isDebugEnabled()) 
			logger.debug("Getting entity...");
		String appRoleId = null;

		try {
			KrfApplicationRole appRole = findByName(role, s);

			if (appRole != null) {
				appRoleId = appRole.getAppRoleId();
			} else {
				logger.error("App role " + role + " unknown...adding it.");
				appRole = new KrfApplicationRole();
				appRole.setAppRoleName(role);
				KrfApplication app = (KrfApplication)s.createCriteria(KrfApplication.class).add(
						Expression.eq("appId", "dfcc552b-62ef-11e2-a2e9-e8039a3b0793")).uniqueResult();

				if (app != null) {
					appRole.setAppId(app);
					appRoleId = add(appRole,s);
				}
			}

		} catch (NonUniqueResultException ex) {
			throw ex;

		} catch (HibernateException ex) {
			throw ex;
		}
		return appRoleId;
	}


}
