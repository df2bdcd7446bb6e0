/*
 * Reads and writes keyholder groups and their supervisor links. Reads count groups, list a page of
 * them sorted on an allowed key, or fetch one group or link; most of them log a HibernateException
 * and return zero, an empty list or null. Writes that open their own session begin a transaction,
 * commit, and on failure roll back and rethrow. The overloads that take a Session leave the commit
 * to the caller. The history-keeping writes, together with addOrUpdate, save a
 * DaoHistoryKeyholderGroup record in the same transaction, so a change and its history commit or
 * roll back together.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisorPK;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class ObjectHolderGroupDao extends DaoNumericId<GlamKeyholderGroup> {
	private final static Logger logger = Logger.getLogger(ObjectHolderGroupDao.class);
	private static final String DEFAULT_ORDER_ON = "groupName";
	/**
	 * Maps the sort keys that clients may send to entity properties. Both "name" and "groupName"
	 * resolve to groupName, and the map cannot be changed after the static block.
	 */
	private static final Map<String, String> STATIC_GROUP_ORDER_ON;
	
	static {
		Map<String, String> temp = new HashMap<>();
		
		temp.put("groupName", "groupName");
		temp.put("name", "groupName");
		
		STATIC_GROUP_ORDER_ON = Collections.unmodifiableMap(temp);
	}
	
	public ObjectHolderGroupDao() {
	}
	
	/**
	 * Gives null when name is null or empty, which sends listGroups down its unfiltered branch.
	 * The name is used as a LIKE pattern as it is, so the caller supplies any wildcards; for
	 * example, "A%" matches group names that start with A.
	 */
	public Criterion buildFilter(String name) {
		Criterion filter = null;
		
		if (name != null && !name.isEmpty()) {
			filter = and(filter, Expression.like("groupName", name));
		}
		
		return filter;
	}
	
	public GlamKeyholderGroup findById(int id) {
		Criterion crit = Expression.eq("groupId", id);
		return findBy(GlamKeyholderGroup.class, crit);
	}
	
	public GlamKeyholderGroup findById(int id, Session s) {
		Criterion crit = Expression.eq("groupId", id);
		return findBy(GlamKeyholderGroup.class, crit, s);
	}
	
	/**
	 * Counts the groups that match crit, or all groups when crit is null, with a rowCount
	 * projection. An error is logged and gives 0, which looks the same as no matches.
	 */
	public int getCount(Criterion crit) {
		if (logger.isDebugEnabled()) logger.debug("getUserCount");
		
		int count = 0;
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			Number num = null;
			Criteria critMain = s.createCriteria(GlamKeyholderGroup.class);
			
			if (crit != null) {
				critMain.add(crit);
			}
			
			num = (Number) critMain.setProjection(Projections.rowCount()).uniqueResult();
			
			if (num != null) {
				count = num.intValue();
			}
		}
		catch (HibernateException ex) {
			logger.error("DAO getCount error: " + ex);
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Sort key resolution: "name" becomes groupName, an unknown key such as "foo" falls back to
	 * groupName, and an empty key also uses groupName. orderby goes to SortingUtils to pick the
	 * direction. limit and offset page the rows; for example, limit 20 with offset 40 returns rows
	 * 41 to 60. On error the initial empty list is returned.
	 */
	public List<GlamKeyholderGroup> listGroups(int limit, int offset, String orderon, String orderby, Criterion filter) {
		if (logger.isDebugEnabled()) logger.debug("Getting keys...");
		
		Session s = null;
		Order order = null;
		List<GlamKeyholderGroup> groups = new ArrayList<>();
		
		try {
			s = sessionFactory.openSession();
			
			//	Set up criteria
			Criteria critMain = s.createCriteria(GlamKeyholderGroup.class);
			
			if (order == null) {
				if (!orderon.isEmpty()) {
					//	Known sort keys map to their column, anything else falls back to the default
					if (STATIC_GROUP_ORDER_ON.containsKey(orderon)) {
						order = SortingUtils.getOrderDirection(orderby, STATIC_GROUP_ORDER_ON.get(orderon));
					}
					else {
						order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
					}
				}
				else {
					order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
				}
				
				//	Order the exposed column
				critMain.addOrder(order);
			}
			
			//	Filtered or not
			if (filter == null) {
				// setFirstResult skips offset rows, and setMaxResults caps the page at limit rows.
				groups = critMain.setMaxResults(limit)
						.setFirstResult(offset)
						.list();
			}
			else {
				groups = critMain.setMaxResults(limit)
						.setFirstResult(offset)
						.add(filter)        //	Filter
						.list();
			}
			
			if (logger.isDebugEnabled()) logger.debug("Number of keyholders: " + groups.size());
		}
		catch (HibernateException ex) {
			logger.error("Get keys caused error: " + ex);
			//	Try to roll back
			if (s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
		}
		finally {
			if (s != null)
				s.close();
		}
		
		return groups;
	}
	
	/**
	 * Saves one supervisor link in its own transaction and rethrows after rolling back on failure.
	 */
	public void add(GlamKeyholderGroupSupervisor domainAP) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			s.save(domainAP);
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * saveOrUpdate inserts the link or updates it. The history record is always written through
	 * created(), even when an existing link was updated.
	 */
	public void addOrUpdate(GlamKeyholderGroupSupervisor domainAP, String userId) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			s.saveOrUpdate(domainAP);
			
			//	History
			DaoHistoryKeyholderGroup history = new DaoHistoryKeyholderGroup();
			
			s.save(history.created(domainAP, userId));
			
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * The delete and its "deleted" history record share one transaction, so neither is kept
	 * without the other.
	 */
	public void deleteWithHistory(GlamKeyholderGroupSupervisor domainAP, String userId) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			s.delete(domainAP);
			
			//	History
			DaoHistoryKeyholderGroup history = new DaoHistoryKeyholderGroup();
			
			s.save(history.deleted(domainAP, userId));
			
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Runs the session overload inside its own transaction. That overload rethrows errors; here
	 * they are logged, an active transaction is rolled back, and 0 is returned.
	 */
	public int getSupervisorCount(String usrId) {
		if (logger.isDebugEnabled()) logger.debug("getSupervisorCount");
		
		int count = 0;
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			count = getSupervisorCount(usrId, s);
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			logger.error("DAO getSupervisorCount error: " + ex);
			if (s != null && s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Counts the supervisor links whose composite key has this usrId. Errors are logged and
	 * rethrown, and nothing is rolled back, so the caller's transaction handling decides what
	 * happens.
	 */
	public int getSupervisorCount(String usrId, Session s) {
		if (logger.isDebugEnabled()) logger.debug("getSupervisorCount");
		
		int count = 0;
		
		try {
			Number num = null;
			Criterion crit = Expression.eq("glamKeyholderGroupSupervisorPK.usrId", usrId);
			
			Criteria critMain = s.createCriteria(GlamKeyholderGroupSupervisor.class);
			critMain.add(crit);        //	Filter
			
			num = (Number) critMain.setProjection(Projections.rowCount()).uniqueResult();
			
			if (num != null)
				count = num.intValue();
		}
		catch (HibernateException ex) {
			logger.error("DAO getSupervisorCount error: " + ex);
			throw ex;
		}
		
		return count;
	}
	
	public void delete(GlamKeyholderGroupSupervisor domainAP) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			s.delete(domainAP);
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * A null pk fails before any session is opened. Both key parts must match, so a link missing
	 * either part returns null. Errors are logged, an active transaction is rolled back, and the
	 * error is rethrown.
	 */
	public GlamKeyholderGroupSupervisor find(GlamKeyholderGroupSupervisorPK pk) throws HibernateException, NonUniqueResultException {
		if (logger.isDebugEnabled()) logger.debug("Getting entity...");
		
		if (pk == null) {
			throw new NullPointerException("Criterion CANNOT be NULL.");
		}
		
		Session s = null;
		GlamKeyholderGroupSupervisor entity = null;
		
		try {
			s = sessionFactory.openSession();
			
			//	Set up a composite PK CRIT
			Criterion crit = Expression.conjunction()
					.add(Expression.eq("glamKeyholderGroupSupervisorPK.groupId", pk.getGroupId()))
					.add(Expression.eq("glamKeyholderGroupSupervisorPK.usrId", pk.getUsrId()));
			
			entity = (GlamKeyholderGroupSupervisor) s.createCriteria(GlamKeyholderGroupSupervisor.class)
					.add(crit)                //	Filter
					.uniqueResult();
		}
		catch (HibernateException ex) {
			logger.error("Get keys caused error: " + ex);
			//	Try to roll back
			if (s.getTransaction() != null && s.getTransaction().isActive())
				s.getTransaction().rollback();
			throw ex;
		}
		finally {
			if (s != null) {
				s.clear();
				s.close();
			}
		}
		
		return entity;
	}
	
	/**
	 * The group and its "created" history record commit together. The id that add produced is
	 * returned only after the commit succeeds.
	 */
	public int addWithHistory(GlamKeyholderGroup dboKeyholderGroup, String userId) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			int id = add(dboKeyholderGroup, s);
			
			//	History
			DaoHistoryKeyholderGroup history = new DaoHistoryKeyholderGroup();
			
			s.save(history.created(dboKeyholderGroup, userId));
			s.getTransaction().commit();
			
			return id;
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Wraps the session overload in its own transaction, so the update and its history commit or
	 * roll back as a unit.
	 */
	public void updateWithHistory(GlamKeyholderGroup dboKeyholderGroup, String userId) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			updateWithHistory(s, dboKeyholderGroup, userId);
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * Updates the group and saves an "updated" history record in the caller's session. Nothing is
	 * committed here.
	 */
	public void updateWithHistory(Session s, GlamKeyholderGroup dboRoute, String userId) throws HibernateException {
		update(dboRoute, s);
		
		//	History
		DaoHistoryKeyholderGroup history = new DaoHistoryKeyholderGroup();
		
		s.save(history.updated(dboRoute, userId));
	}
	
	/**
	 * Same wrapping as the update: the session overload does the work, and this method owns the
	 * transaction.
	 */
	public void deleteWithHistory(GlamKeyholderGroup dboKeyholderGroup, String userId) throws HibernateException {
		Session s = null;
		
		try {
			s = sessionFactory.openSession();
			
			s.beginTransaction();
			deleteWithHistory(s, dboKeyholderGroup, userId);
			s.getTransaction().commit();
		}
		catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null)
				s.getTransaction().rollback();
			
			throw ex;
		}
		finally {
			if (s != null)
				s.close();
		}
	}
	
	/**
	 * The delete and its history record join the caller's transaction; nothing is committed here.
	 * The group's keyholders stay, in no group; its supervisor links go with it.
	 */
	public void deleteWithHistory(Session s, GlamKeyholderGroup dboRoute, String userId) throws HibernateException {
		// The keyholder references are cleared and the supervisor links removed before the group
		// row is deleted, so no row still refers to the group when it goes. These bulk HQL
		// statements bypass the session cache, so entities already loaded in s keep their old
		// values.
		s.createQuery("UPDATE GlamObjHolderOnly SET objHolderGroup = null WHERE objHolderGroup = :group").setParameter("group", dboRoute).executeUpdate();
		s.createQuery("DELETE FROM GlamKeyholderGroupSupervisor WHERE glamKeyholderGroup = :group").setParameter("group", dboRoute).executeUpdate();
		delete(dboRoute, s);
		
		//	History
		DaoHistoryKeyholderGroup history = new DaoHistoryKeyholderGroup();
		
		// The history record is saved after the delete, in the same session, and the caller's
		// commit persists both.
		s.save(history.deleted(dboRoute, userId));
	}
}
