package com.elranix.interlock.dao;

import com.elranix.interlock.manager.dbo.PageResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Base of the interlock DAOs: holds the session factory and the generic reads and writes. Each
 * call opens its own session and closes it before returning.
 */
public class DaoBase {

	private static final Logger logger = Logger.getLogger(DaoBase.class);

	/**
	 * Type the values of a comma separated list are converted to by in().
	 */
	public enum InType {
		INTEGER,
		LONG,
		STRING
	}

	protected SessionFactory sessionFactory;

	public DaoBase() {
	}

	public DaoBase(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Rows of the class matching crit (all when null), in the given order (none when null), at
	 * most limit rows from offset on.
	 */
	public <T> List<T> getList(Class<T> clazz, int limit, int offset, Order order, Criterion crit) {
		Session s = sessionFactory.openSession();
		try {
			Criteria c = s.createCriteria(clazz);
			if (crit != null) {
				c.add(crit);
			}
			if (order != null) {
				c.addOrder(order);
			}
			c.setFirstResult(offset);
			c.setMaxResults(limit);
			return c.list();
		} finally {
			s.close();
		}
	}

	/**
	 * The single row matching crit, or null. More than one match is an error.
	 */
	public Object findBy(Class<?> clazz, Criterion crit) {
		Session s = sessionFactory.openSession();
		try {
			return s.createCriteria(clazz).add(crit).uniqueResult();
		} finally {
			s.close();
		}
	}

	/**
	 * The first row matching crit, or null.
	 */
	public Object findByFirst(Class<?> clazz, Criterion crit) {
		Session s = sessionFactory.openSession();
		try {
			List<?> rows = s.createCriteria(clazz).add(crit).setMaxResults(1).list();
			return rows.isEmpty() ? null : rows.get(0);
		} finally {
			s.close();
		}
	}

	/**
	 * Stores a new row and returns its id.
	 */
	public Serializable add(Object entity) {
		Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			Serializable id = s.save(entity);
			s.getTransaction().commit();
			return id;
		} catch (HibernateException ex) {
			rollback(s);
			throw ex;
		} finally {
			s.close();
		}
	}

	public void update(Object entity) {
		Session s = sessionFactory.openSession();
		try {
			s.beginTransaction();
			s.update(entity);
			s.getTransaction().commit();
		} catch (HibernateException ex) {
			rollback(s);
			throw ex;
		} finally {
			s.close();
		}
	}

	/**
	 * One page of the rows matching crit (all when null) in the given order, with the number of
	 * all matching rows.
	 */
	protected <T> PageResult<T> findPage(Class<T> clazz, int offset, int limit, Order order, Criterion crit) {
		Session s = sessionFactory.openSession();
		try {
			return findPage(s, clazz, offset, limit, order, crit);
		} finally {
			s.close();
		}
	}

	protected <T> PageResult<T> findPage(Session s, Class<T> clazz, int offset, int limit, Order order, Criterion crit) {
		Criteria count = s.createCriteria(clazz);
		if (crit != null) {
			count.add(crit);
		}
		count.setProjection(Projections.rowCount());
		Number total = (Number) count.uniqueResult();

		Criteria c = s.createCriteria(clazz);
		if (crit != null) {
			c.add(crit);
		}
		if (order != null) {
			c.addOrder(order);
		}
		c.setFirstResult(offset);
		c.setMaxResults(limit);
		List<T> rows = c.list();
		return new PageResult<T>(rows, total == null ? 0 : total.intValue());
	}

	/**
	 * Adds "property in (values)" to crit, values being a comma separated list converted to type.
	 * Values that do not convert are left out; when none is left crit is returned unchanged. For
	 * example "1, 2,x" with INTEGER gives property in (1, 2).
	 */
	public Criterion in(Criterion crit, String values, String property, InType type) {
		List<Object> list = parseList(values, type);
		if (list.isEmpty()) {
			return crit;
		}
		Criterion in = Restrictions.in(property, list);
		return crit == null ? in : Restrictions.and(crit, in);
	}

	/**
	 * Adds "property like %value%" to crit; an empty value leaves crit unchanged.
	 */
	protected Criterion like(Criterion crit, String value, String property) {
		if (value == null || value.isEmpty()) {
			return crit;
		}
		Criterion like = Restrictions.like(property, "%" + value + "%");
		return crit == null ? like : Restrictions.and(crit, like);
	}

	protected static Criterion and(Criterion crit, Criterion other) {
		if (other == null) {
			return crit;
		}
		return crit == null ? other : Restrictions.and(crit, other);
	}

	protected static List<Object> parseList(String values, InType type) {
		List<Object> list = new ArrayList<Object>();
		if (values == null) {
			return list;
		}
		for (String part : values.split(",")) {
			String value = part.trim();
			if (value.isEmpty()) {
				continue;
			}
			try {
				switch (type) {
				case INTEGER:
					list.add(Integer.valueOf(value));
					break;
				case LONG:
					list.add(Long.valueOf(value));
					break;
				default:
					list.add(value);
					break;
				}
			} catch (NumberFormatException ex) {
				logger.warn("Ignoring value '" + value + "' that is not a number.");
			}
		}
		return list;
	}

	protected static void rollback(Session s) {
		if (s.getTransaction() != null && s.getTransaction().isActive()) {
			s.getTransaction().rollback();
		}
	}
}
