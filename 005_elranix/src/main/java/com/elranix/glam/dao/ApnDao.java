/*
 * Queries APN records with optional name and APN filters, paging, and a sort column chosen from a
 * fixed whitelist. buildFilter produces the Criterion that getCount and getList take, and each
 * query opens and closes its own session.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamApn;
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
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

public class ApnDao extends DaoNumericId<GlamApn>{

	private static final Logger logger = Logger.getLogger(ApnDao.class);

	private static final String DEFAULT_APN_ORDER_ON = "apnName";
	/**
	 * Maps request sort keys to entity properties: "apn" to apn and "name" to apnName; any other
	 * key falls back to apnName.
	 */
	private static final Map<String, String> STATIC_APN_ORDER_ON;
	static {
		Map<String, String> temp = new HashMap<String, String>();
		temp.put("apn", "apn");
		temp.put("name", "apnName");
		STATIC_APN_ORDER_ON = Collections.unmodifiableMap(temp);
	}

	/**
	 * Blank arguments add nothing, so with both blank the result is null, which the query methods
	 * treat as no filter. Values are used as LIKE patterns exactly as given, so partial matches
	 * need wildcards from the caller.
	 */
	public Criterion buildFilter(String apnName, String apn) {
		Criterion filter = null;

		if (apnName != null && !apnName.isEmpty()) {
			filter = and(filter, Expression.like("apnName", apnName));
		}

		if (apn != null  && !apn.isEmpty()) {
			filter = and(filter, Expression.like("apn", apn));
		}

		return filter;
	}

	/**
	 * Returns 0 both when nothing matches and when Hibernate fails, since the error is only
	 * logged.
	 */
	public int getCount(Criterion crit) {
		if (logger.isDebugEnabled()) 
           logger.debug( "getUserCount" );
		int count = 0;
		Session s = null;

		try {
			s = this.sessionFactory.openSession();
			Number num = null;

			Criteria critMain = s.createCriteria(GlamApn.class);

			if (crit != null) {
				critMain.add(crit);
			}

			num = (Number)critMain.setProjection(
					Projections.countDistinct(Projections.id().toString())).uniqueResult();
			if (num != null) {
				count = num.intValue();
			}

		} catch (HibernateException ex) {
			logger.error( "DAO getCount error: " + ex );
		} finally {
			if (s != null) { 
				s.clear();
				s.close();
			}
		}

		return count;
	}

	/**
	 * limit and offset page the sorted result; for example, limit 20 with offset 40 gives the
	 * third page of twenty. On a HibernateException an empty list is returned.
	 */
	public List<GlamApn> getList( int limit, int offset, String orderon, String orderby, Criterion filterApn ) {
		if( logger.isDebugEnabled() ) 
			logger.debug( "Getting apn details..." );

		Session s = null;
		Order		order = null;
		List<GlamApn> apns = new ArrayList<GlamApn>();

		try {
			s = this.sessionFactory.openSession();

			Criteria critMain = s.createCriteria(GlamApn.class);
			if (filterApn != null) {
				critMain.add(filterApn);
			}

			if (order == null) {
				// An empty orderon sorts on apnName, just as an unknown one does; the direction
				// comes from SortingUtils and orderby.
				if (!orderon.isEmpty()) {
					if(STATIC_APN_ORDER_ON.containsKey(orderon)) {
						order = SortingUtils.getOrderDirection(orderby, STATIC_APN_ORDER_ON.get(orderon));
					} else {
						order = SortingUtils.getOrderDirection(orderby, DEFAULT_APN_ORDER_ON);
					}
				}
				else {
					order = SortingUtils.getOrderDirection(orderby, DEFAULT_APN_ORDER_ON);
				}
				critMain.addOrder(order);
			}

			apns = critMain.setMaxResults(limit).setFirstResult(offset)
					.addOrder(order).list();
			if (logger.isDebugEnabled()) 
				logger.debug("Number of keyholders: " + apns.size());

		} catch (HibernateException ex) {
			logger.error("Get apnd caused error: " + ex);

			if (s.getTransaction() != null && s.getTransaction().isActive()) {
				s.getTransaction().rollback();
			}
			return apns;

		} finally {
			if (s != null) {
				s.close();
			}
		}

		return apns;
	}

	public GlamApn findByName(String apnName) {
		return findBy(GlamApn.class, Expression.eq("apnName", apnName));
	}

	public GlamApn findById(int apnId) {
		return findBy(GlamApn.class, Expression.eq("apnId", apnId));
	}

	/**
	 * Runs the lookup in the caller's session instead of opening a new one.
	 */
	public GlamApn findById(Session s, int apnId) {
		return findBy(GlamApn.class, Expression.eq("apnId", apnId), s);
	}
}
