package com.elranix.interlock.dao;

import com.elranix.interlock.manager.dbo.PageResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Base of the interlock DAOs: the generic reads and the criterion helpers of the krest DAO base,
 * plus stores, paged reads and comma separated "in" filters. Each call opens its own session and
 * closes it before returning.
 */
public class DaoBase extends com.elranix.krest.dao.DaoBase {

	private static final Logger logger = Logger.getLogger(DaoBase.class);

	/**
	 * Type the values of a comma separated list are converted to by in().
	 */
	public enum InType {
		INTEGER,
		LONG,
		STRING
	}

	public DaoBase() {
	}

	public DaoBase(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Stores a new row and returns its id.
	 */
	public Serializable add(final Object entity) {
		// Runs in its own transaction. The returned id is the one save assigned, and it is also
		// set on the entity.
		return inTransaction(s -> s.save(entity));
	}

	public void update(final Object entity) {
		inTransaction(s -> {
			// Any failure comes back as an exception; nothing is caught here.
			s.update(entity);
			return null;
		});
	}

	/**
	 * One page of the rows matching crit (all when null) in the given order, with the number of
	 * all matching rows.
	 */
	protected <T> PageResult<T> findPage(final Class<T> clazz, final int offset, final int limit, final Order order, final Criterion crit) {
		return inSession(s -> findPage(s, clazz, offset, limit, order, crit));
	}

	protected <T> PageResult<T> findPage(Session s, Class<T> clazz, int offset, int limit, Order order, Criterion crit) {
		// The list and the count share the session and crit, so the total counts all matches, not
		// just this page.
		return new PageResult<T>(getList(clazz, limit, offset, order, crit, s), getCount(clazz, crit, s));
	}

	/**
	 * Adds "property in (values)" to crit, values being a comma separated list converted to type.
	 * Values that do not convert are left out; when none is left crit is returned unchanged. For
	 * example "1, 2,x" with INTEGER gives property in (1, 2).
	 */
	public Criterion in(Criterion crit, String values, String property, InType type) {
		List<Object> list = parseList(values, type);
		// When no value is usable, crit is left as it is, so a list of only invalid values filters
		// nothing rather than everything.
		return list.isEmpty() ? crit : and(crit, Restrictions.in(property, list));
	}

	protected static List<Object> parseList(String values, InType type) {
		List<Object> list = new ArrayList<Object>();
		// Null gives an empty list, which means no filter.
		if (values == null) {
			return list;
		}
		for (String part : values.split(",")) {
			String value = part.trim();
			// Skips the blanks that doubled or trailing commas leave, e.g. "1,,2,".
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
				// STRING keeps the trimmed text and can never fail.
				default:
					list.add(value);
					break;
				}
			} catch (NumberFormatException ex) {
				// Overflow is dropped too: "99999999999" with INTEGER throws
				// NumberFormatException.
				logger.warn("Ignoring value '" + value + "' that is not a number.");
			}
		}
		return list;
	}
}
