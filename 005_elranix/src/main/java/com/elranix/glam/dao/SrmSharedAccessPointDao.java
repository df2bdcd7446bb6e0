/*
 * Data access for GlamSrmSharedAccessPoint rows, each keyed by glamSrmShId and an access point id.
 * Rows can be looked up by full key, listed by access point, or paged by glamSrmShId. Every add,
 * update and delete saves a DaoHistorySharedLock record in the same session. Most operations exist
 * both in a form that uses its own session and in one that takes the caller's Session. The change
 * wrappers open a session and transaction, delegate, commit, and roll back and rethrow on
 * HibernateException.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPointPK;
import com.elranix.krest.dao.Dao;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class SrmSharedAccessPointDao extends Dao<GlamSrmSharedAccessPoint> {

	public SrmSharedAccessPointDao() {
		super();
	}

	/**
	 * Matches both key parts, glamSrmShId and accessPointId, through findBy from Dao without a
	 * caller session.
	 */
	public GlamSrmSharedAccessPoint findByPK(GlamSrmSharedAccessPointPK pk) {
		Criterion crit = Expression.conjunction()
			.add(Expression.eq("glamSrmSharedAccessPointPK.glamSrmShId", pk.getGlamSrmShId()))
		    .add(Expression.eq("glamSrmSharedAccessPointPK.accessPointId", pk.getAccessPointId()));
		return this.findBy(GlamSrmSharedAccessPoint.class, crit);
	}

	/**
	 * The same full-key lookup, run in the caller's session.
	 */
	public GlamSrmSharedAccessPoint findByPK(GlamSrmSharedAccessPointPK pk, Session s) {
		Criterion crit = Expression.conjunction()
			.add(Expression.eq("glamSrmSharedAccessPointPK.glamSrmShId", pk.getGlamSrmShId()))
			.add(Expression.eq("glamSrmSharedAccessPointPK.accessPointId", pk.getAccessPointId()));
		return this.findBy(GlamSrmSharedAccessPoint.class, crit, s);
	}
	
	/**
	 * Returns every row for the access point. Integer.MAX_VALUE as the limit with offset 0 turns
	 * off paging, and rows come newest first by glamSrmShareCreatedOn.
	 */
	public List<GlamSrmSharedAccessPoint> findLockSharedWith(String lockId) {
		return this.getList(
				GlamSrmSharedAccessPoint.class,
				Integer.MAX_VALUE, 0,
				Order.desc("glamSrmShareCreatedOn"),
				Expression.eq("glamSrmSharedAccessPointPK.accessPointId", lockId)
				);
	}

	public List<GlamSrmSharedAccessPoint> findLockSharedWith(String lockId, Session s) {
		return this.getList(
				GlamSrmSharedAccessPoint.class,
				Integer.MAX_VALUE, 0,
				Order.desc("glamSrmShareCreatedOn"),
				Expression.eq("glamSrmSharedAccessPointPK.accessPointId", lockId),
				s
				);
	}

	/**
	 * Paged by limit and offset and filtered on glamSrmShId. The order is accessPointId
	 * descending, and since that completes the key for a fixed glamSrmShId, the order is
	 * deterministic across pages.
	 */
	public List<GlamSrmSharedAccessPoint> findStakeholderSharedLocks(String shId, int limit, int offset, Session s) {
		return this.getList(
				GlamSrmSharedAccessPoint.class,
				limit, offset,
				Order.desc("glamSrmSharedAccessPointPK.accessPointId"),
				Expression.eq("glamSrmSharedAccessPointPK.glamSrmShId", shId),
				s
				);
	}

	/**
	 * Adds the row and its creation history in one transaction, and a rollback undoes both.
	 */
	public void addWithHistory(GlamSrmSharedAccessPoint sharedLock, String userId)
			throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			addWithHistory(s, sharedLock, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Does no transaction handling and sets no last-changed fields, unlike the route variants. The
	 * add and the history save share the caller's session.
	 */
	public void addWithHistory(Session s, GlamSrmSharedAccessPoint sharedLock, String userId)
			throws HibernateException {
		this.add(sharedLock, s);
		DaoHistorySharedLock history = new DaoHistorySharedLock();
		s.save(history.created(sharedLock, userId));
	}

	public void updateWithHistory(GlamSrmSharedAccessPoint dboKeyholderGroup,
			String userId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			updateWithHistory(s, dboKeyholderGroup, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Updates in the caller's session and records an update history entry there, and the caller
	 * commits.
	 */
	public void updateWithHistory(Session s, GlamSrmSharedAccessPoint entity,
			String userId) throws HibernateException {
		this.update(entity, s);
		DaoHistorySharedLock history = new DaoHistorySharedLock();
		s.save(history.updated(entity, userId));
	}

	public void deleteWithHistory(GlamSrmSharedAccessPoint entity,
			String userId) throws HibernateException {
		Session s = null;
		try {
			s = sessionFactory.openSession();
			s.beginTransaction();
			deleteWithHistory(s, entity, userId);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			if (s != null && s.getTransaction() != null) {
				s.getTransaction().rollback();
			}
			throw ex;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Deletes in the caller's session and records the deletion history from the same entity object
	 * afterwards.
	 */
	public void deleteWithHistory(Session s, GlamSrmSharedAccessPoint dboRoute,
			String userId) throws HibernateException {
		this.delete(dboRoute, s);
		DaoHistorySharedLock history = new DaoHistorySharedLock();
		s.save(history.deleted(dboRoute, userId));		
	}
}
