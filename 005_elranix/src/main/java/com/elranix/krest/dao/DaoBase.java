package com.elranix.krest.dao;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Base of all DAOs: holds the session factory and the id of the user making changes, and offers
 * the criterion helpers that build list filters step by step (each helper takes the filter built
 * so far and returns it with its own condition ANDed on, or unchanged when its value is not given)
 * plus the generic finders.
 * <p>
 * Every method without a Session argument opens and closes its own session; the ones taking a
 * Session work inside the caller's session and transaction and never close it.
 */
public class DaoBase {

    private static final Logger logger = Logger.getLogger(DaoBase.class);

    protected SessionFactory sessionFactory;

    /**
     * Held per DAO instance, so every caller sharing one DAO sees the same value.
     */
    private String lastChangedById;

    public DaoBase() {
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public String getLastChangedById() {
        return lastChangedById;
    }

    public void setLastChangedById(String lastChangedById) {
        this.lastChangedById = lastChangedById;
    }

    /**
     * A new random id for the string keys of the entities.
     */
    public String generateGUID() {
        // The text form of a random UUID is always 36 characters, e.g.
        // "3f2a9c1e-7b4d-4e0a-9c2b-5d6e7f8a9b0c".
        return UUID.randomUUID().toString();
    }

    // Criterion helpers /////////////////////////////////////////////

    /**
     * a AND b, where a null side is left out (null when both are null).
     */
    public Criterion and(Criterion a, Criterion b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return Expression.and(a, b);
    }

    /**
     * a OR b, where a null side is left out (null when both are null).
     */
    public Criterion or(Criterion a, Criterion b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return Expression.or(a, b);
    }

    /**
     * Adds property = value when value is given (not null, and not empty for a string).
     */
    public Criterion eq(Criterion filter, Object value, String property) {
        // An empty string counts as not given, so this helper can never filter for property = "".
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return filter;
        }
        return and(filter, Expression.eq(property, value));
    }

    /**
     * Adds "property contains value" when value is not null or empty.
     */
    public Criterion like(Criterion filter, String value, String property) {
        if (value == null || value.isEmpty()) {
            return filter;
        }
        // ANYWHERE matches the value at any position: "ab" matches "ab", "xab" and "xaby".
        return and(filter, Expression.like(property, value, MatchMode.ANYWHERE));
    }

    /**
     * Adds property = true for "true" and property = false for "false" (any case); any other
     * value, null included, adds nothing.
     */
    public Criterion isTrue(Criterion filter, String property, String value) {
        // Case is ignored, so "TRUE" and "True" filter too; "yes", "1" or "" add nothing.
        if ("true".equalsIgnoreCase(value)) {
            return and(filter, Expression.eq(property, true));
        }
        if ("false".equalsIgnoreCase(value)) {
            return and(filter, Expression.eq(property, false));
        }
        return filter;
    }

    /**
     * Filters on the isDeleted flag: "true" (any case) keeps only deleted rows, "false" keeps rows
     * not deleted (a null flag counts as not deleted); any other value, null included, adds
     * nothing.
     */
    public Criterion isDeleted(Criterion filter, String deleted) {
        if ("true".equalsIgnoreCase(deleted)) {
            return and(filter, Expression.eq("isDeleted", true));
        }
        if ("false".equalsIgnoreCase(deleted)) {
            // A flag never set is null in the column; equality with false alone would leave those
            // rows out.
            return and(filter, Expression.or(Expression.isNull("isDeleted"), Expression.eq("isDeleted", false)));
        }
        return filter;
    }

    // Generic finders ///////////////////////////////////////////////

    /**
     * The single entity of class c matching crit (all when crit is null), or null when none does;
     * more than one match throws NonUniqueResultException.
     */
    @SuppressWarnings("unchecked")
    public <E> E findBy(Class<E> c, Criterion crit, Session s) throws HibernateException {
        Criteria criteria = s.createCriteria(c);
        if (crit != null) {
            criteria.add(crit);
        }
        // Callers must pass a crit that picks at most one row, or this throws instead of
        // returning.
        return (E) criteria.uniqueResult();
    }

    public <E> E findBy(final Class<E> c, final Criterion crit) throws HibernateException {
        return inSession(s -> findBy(c, crit, s));
    }

    /**
     * The first entity of class c matching crit, or null; unlike findBy several matches are fine.
     */
    @SuppressWarnings("unchecked")
    public <E> E findByFirst(Class<E> c, Criterion crit, Session s) throws HibernateException {
        Criteria criteria = s.createCriteria(c);
        if (crit != null) {
            criteria.add(crit);
        }
        // setMaxResults(1) fetches one row at most; with no order given, which matching row comes
        // first is up to the database.
        List<E> list = criteria.setMaxResults(1).list();
        return list.isEmpty() ? null : list.get(0);
    }

    public <E> E findByFirst(final Class<E> c, final Criterion crit) throws HibernateException {
        return inSession(s -> findByFirst(c, crit, s));
    }

    /**
     * A page of the entities of class c matching crit (all when null), sorted by order when given:
     * at most limit rows starting at row offset.
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> getList(Class<E> c, int limit, int offset, Order order, Criterion crit, Session s) throws HibernateException {
        Criteria criteria = s.createCriteria(c);
        if (crit != null) {
            criteria.add(crit);
        }
        if (order != null) {
            criteria.addOrder(order);
        }
        // Offset counts from 0: offset 20 with limit 10 returns rows 21 to 30 of the sorted
        // result.
        criteria.setFirstResult(offset);
        criteria.setMaxResults(limit);
        return criteria.list();
    }

    public <E> List<E> getList(final Class<E> c, final int limit, final int offset, final Order order, final Criterion crit) throws HibernateException {
        return inSession(s -> getList(c, limit, offset, order, crit, s));
    }

    /**
     * The number of entities of class c matching crit (all when null).
     */
    public int getCount(Class<?> c, Criterion crit, Session s) throws HibernateException {
        Criteria criteria = s.createCriteria(c);
        if (crit != null) {
            criteria.add(crit);
        }
        // The projection turns the query into a row count that comes back as a Number, narrowed
        // here with intValue.
        criteria.setProjection(Projections.rowCount());
        Number count = (Number) criteria.uniqueResult();
        // A null result is read as 0.
        return count == null ? 0 : count.intValue();
    }

    public int getCount(final Class<?> c, final Criterion crit) throws HibernateException {
        return inSession(s -> getCount(c, crit, s));
    }

    // Session handling //////////////////////////////////////////////

    /**
     * Work done inside a session.
     */
    protected interface SessionWork<R> {
        R run(Session s) throws HibernateException;
    }

    /**
     * Runs the work in a session of its own, closed afterwards.
     */
    protected <R> R inSession(SessionWork<R> work) throws HibernateException {
        // Starts as null so that close and rollback can tell whether openSession failed.
        Session s = null;
        try {
            s = sessionFactory.openSession();
            return work.run(s);
        } finally {
            // In finally, so the session is closed whether the work returns or throws.
            close(s);
        }
    }

    /**
     * Runs the work in a session and transaction of its own: committed when it returns, rolled
     * back and rethrown on a HibernateException.
     */
    protected <R> R inTransaction(SessionWork<R> work) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            // The work runs after beginTransaction, so everything it writes is committed or rolled
            // back together.
            s.beginTransaction();
            R result = work.run(s);
            s.getTransaction().commit();
            return result;
        } catch (HibernateException ex) {
            rollback(s);
            // Rethrown after the rollback, so the caller gets the original exception.
            throw ex;
        } finally {
            close(s);
        }
    }

    /**
     * Rolls back the session's transaction when one is active.
     */
    protected void rollback(Session s) {
        // The null and isActive checks let this run after a failed openSession or after a commit
        // that already ended the transaction.
        if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
            try {
                s.getTransaction().rollback();
            } catch (HibernateException ex) {
                // A failed rollback is only logged, so the exception that propagates from
                // inTransaction is the one from the work.
                logger.error("Rollback failed: " + ex.getMessage());
            }
        }
    }

    protected void close(Session s) {
        // The isOpen check makes a second close, or a close of an already closed session, do
        // nothing.
        if (s != null && s.isOpen()) {
            s.close();
        }
    }
}
