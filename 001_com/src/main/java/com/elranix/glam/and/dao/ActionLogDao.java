/*
 * Keeps the table of actionable logs: entries raised when a lock, key, site, keyholder or
 * stakeholder needs a user's attention, plus filtered, paged reads of that table. The build*Filter
 * methods turn request strings into Hibernate criteria, which getCount and getList apply to the
 * log itself and to its joined access point, access object and user. Raise methods create
 * UNACKNOWLEDGED entries; the matching check and clear methods run when the condition is resolved,
 * deleting entries a user already acknowledged and making the rest clearable. acknowledge does the
 * other half: it deletes clearable entries and only marks the others ACKNOWLEDGED, so an entry
 * goes away once both steps have happened, in either order. Overloads without a Session open,
 * commit and close their own, while those taking a Session leave the transaction and closing to
 * the caller.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.ActionableLog.eActionLogState;
import com.elranix.glam.api.ActionableLog.eActionLogType;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds on the generic Dao for GlamActionable, which supplies sessionFactory and the findBy,
 * getList, add, update and and helpers used throughout.
 */
public class ActionLogDao extends Dao< GlamActionable> {

    private static final Logger logger = LoggerFactory.getLogger(ActionLogDao.class);
    /**
     * Maps a lower-cased sort key from the client to the entity property getList orders by when no
     * join-level ordering was applied. Both lockdescription and accesspointdescription select
     * accessPointDescription. Keys must be lower case, because getList lower-cases orderon before
     * the lookup.
     */
    private static final Map<String, String> STATIC_LOG_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<>();

        temp.put("lockdescription", "accessPointDescription");
        temp.put("accesspointdescription", "accessPointDescription");
        temp.put("keyboxno", "keyBoxNo");
        temp.put("accessobjectid", "accessObjectId");
        temp.put("accesspointid", "accessPointId");
        temp.put("keyholderid", "keyholderId");
        temp.put("keylogtime", "keyLogTime");
        // Wrapped unmodifiable so the shared static map cannot change after class initialisation;
        // getList only reads it.
        STATIC_LOG_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Builds the root filter for getCount and getList from request strings. Every time branch sets
     * a window on timeActionLogged in epoch seconds, and user, access point and access object ids
     * and a type list are then ANDed on when given. start and end must be non-null, since isEmpty
     * is called on them directly; the other strings may be null.
     */
    public Criterion buildFilter(final String start, final String end, final String usrId, final String lockId, final String keyId, final String type) {

        Criterion filter = null;
        // Both bounds given: a closed range. An unparsable value leaves the fallbacks set above
        // and logs a warning; because both parses share one try, a bad start also skips parsing
        // end.
        if (!start.isEmpty() && !end.isEmpty()) {
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            int endTime = (int) (Calendar.getInstance().getTimeInMillis() + 3);
            try {
                startTime = Integer.parseInt(start);
                endTime = Integer.parseInt(end);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            // Hibernate between is inclusive at both ends.
            filter = Expression.between("timeActionLogged", startTime, endTime);
        } else if (!start.isEmpty() && end.isEmpty()) {
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            try {
                startTime = Integer.parseInt(start);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            filter = Expression.ge("timeActionLogged", startTime);
        } else if (!end.isEmpty() && start.isEmpty()) {
            int endTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            try {
                endTime = Integer.parseInt(end);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            filter = Expression.le("timeActionLogged", endTime);
        } else {
            Date temp = Calendar.getInstance().getTime();
            if (logger.isDebugEnabled()) {
                logger.debug("No timeframe specified, default to today only. "
                        + temp.toString());
            }

            // Midnight at the start of today. Milliseconds are left as they are, but the division
            // by 1000 below drops them.
            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);

            // 23:59:59 today, the last whole second the inclusive range covers.
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(temp);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            if (logger.isDebugEnabled()) {
                logger.debug("transDate: " + dayEnd.toString());
            }
            // Both ends become epoch seconds to match the int column, so an entry logged at
            // 23:59:59 still counts as today.
            int startTime = (int) (dayStart.getTime().getTime() / 1000);
            int endTime = (int) (dayEnd.getTime().getTime() / 1000);
            filter = Expression.between("timeActionLogged", startTime, endTime);

        }

        // Each id filter is exact equality and is skipped for null or empty input, so an empty
        // string never narrows the result.
        if (usrId != null && !usrId.isEmpty()) {
            filter = and(filter, Expression.eq("userId", usrId));
        }

        if (lockId != null && !lockId.isEmpty()) {
            filter = and(filter, Expression.eq("accessPointId", lockId));
        }

        if (keyId != null && !keyId.isEmpty()) {
            filter = and(filter, Expression.eq("accessObjectId", keyId));
        }

        // type lists action type names. Each token is upper-cased and trimmed before
        // eActionLogType.fromValue resolves it.
        if (type != null && !type.isEmpty()) {
            // The tokens come from FilterUtils.getStringIdRange; a null result adds no type
            // restriction.
            String[] actionTypes = FilterUtils.getStringIdRange(type);
            List<eActionLogType> filterActionTypes = new ArrayList<eActionLogType>();
            if (actionTypes != null) {
                for (String actionType : actionTypes) {
                    try {
                        final eActionLogType convType = eActionLogType.fromValue(actionType.toUpperCase().trim());
                        filterActionTypes.add(convType);
                    } catch (IllegalArgumentException ex) {
                        // A rejected token is logged and dropped instead of failing the whole
                        // request.
                        logger.warn("Illegal lock commission state ( " + actionType + " ), filter ignored");
                    }
                }
                // If no token survived, no type restriction is added at all, rather than one that
                // matches nothing.
                if (!filterActionTypes.isEmpty()) {
                    // Restricts to any of the accepted types with one IN clause.
                    filter = and(filter, Expression.in("actionType", filterActionTypes.toArray(new eActionLogType[filterActionTypes.size()])));
                }
            }
        }

        return filter;

    }

    /**
     * Filter for the joined access point, matched by LIKE on its description. The string is passed
     * through unchanged, so any wildcards must already be in it. Null or empty input returns null,
     * which getCount and getList treat as no access point join.
     */
    public Criterion buildAccessPointFilter(final String desc) {

        Criterion filter = null;
        if (desc != null && !desc.isEmpty()) {
            filter = and(filter, Expression.like("accessPointDescription", desc));

        }

        return filter;

    }

    /**
     * Filter on the joined user by first and last name, each a LIKE with caller-supplied
     * wildcards; when both are given they are ANDed. Returns null when neither is set, so no user
     * join is made.
     */
    public Criterion buildKeyholderFilter(final String firstName, final String lastName) {

        Criterion filter = null;
        if (firstName != null && !firstName.isEmpty()) {
            filter = and(filter, Expression.like("usrFirstname", firstName));

        }

        if (lastName != null && !lastName.isEmpty()) {
            filter = and(filter, Expression.like("usrLastname", lastName));

        }

        return filter;

    }

    /**
     * Filter on the log's own actionType and actionState, each converted from its name through the
     * enum's fromValue. A value that fromValue rejects is logged and left out instead of failing
     * the query.
     */
    public Criterion buildActionTypeStateFilter(final String type, final String state) {

        Criterion filter = null;
        if (type != null && !type.isEmpty()) {

            eActionLogType eType = eActionLogType.DISCOVERED_KEY;
            try {
                eType = eActionLogType.fromValue(type);
                filter = and(filter, Expression.like("actionType", eType));
            } catch (IllegalArgumentException ex) {
                logger.warn("Illegal actionable type ( " + type + " ), filter ignored");
            }

        }

        if (state != null && !state.isEmpty()) {

            eActionLogState eState = eActionLogState.ACKNOWLEDGED;
            try {
                eState = eActionLogState.fromValue(state);
                filter = and(filter, Expression.like("actionState", eState));
            } catch (IllegalArgumentException ex) {
                logger.warn("Illegal actionable type ( " + state + " ), filter ignored");
            }
        }

        return filter;

    }

    /**
     * Filter on the joined access object's key box number by LIKE; returns null for null or empty
     * input.
     */
    public Criterion buildAccessObjFilter(final String boxNo) {

        Criterion filter = null;
        if (boxNo != null && !boxNo.isEmpty()) {
            filter = and(filter, Expression.like("keyBoxNo", boxNo));

        }

        return filter;

    }

    /**
     * Counts the logs matching the same filters getList takes, so a page total and its rows agree.
     * Any HibernateException is logged and swallowed, and the method returns 0, so a failed count
     * and an empty result look the same to the caller.
     */
    public int getCount(final Criterion filter, final Criterion filterAccessPoint, final Criterion accessObjFilter, final Criterion keyholderFilter, final Criterion actionTypeState) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserCount");
        }

        int count = 0;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            Number num = null;

            Criteria main = s.createCriteria(GlamActionable.class);

            if (filter != null) {
                main.add(filter);
            }
            if (actionTypeState != null) {
                main.add(actionTypeState);
            }
            if (filterAccessPoint != null) {
                // A subcriteria joins the association as an inner join, so logs with no related
                // row drop out whenever that filter is present.
                main.createCriteria("glamAccessPoint").add(filterAccessPoint);
            }
            if (accessObjFilter != null) {
                main.createCriteria("glamAccessObject").add(accessObjFilter);
            }
            if (keyholderFilter != null) {
                main.createCriteria("user").add(keyholderFilter);
            }

            // The rowCount projection makes the query return one number instead of entities.
            num
                    = (Number) main.setProjection(Projections.rowCount()).uniqueResult();

            // If uniqueResult yields nothing, count stays 0.
            if (num != null) {
                count = num.intValue();
            }

        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {

                s.clear();
                s.close();
            }
        }
        return count;
    }

    private Criterion filterUser(Session s, final Criterion filterUser) throws HibernateException {
        Criterion crit = null;
        List<KrfUser> users = null;

        users = s.createCriteria(GlamObjholder.class).add(Restrictions
                .eq("class", GlamObjholder.class)).add(filterUser).list();

        Disjunction dis = null;
        if (users != null) {
            for (KrfUser user : users) {
                System.out.println(user.getFullName());
                if (dis == null) {
                    dis = Expression.disjunction();
                }
                dis.add(Expression.eq("usrId", user.getUsrId()));
            }
        }
        crit = dis;
        if (crit == null) {
            System.out.println("========================ERRERER=======");

        }

        return crit;

    }

    /**
     * Returns one page of logs. criteria and actionTypeState apply to the log, the other filters
     * to joined tables as in getCount, and limit and offset page the ordered result. orderon must
     * be non-null, since it is lower-cased first; orderby goes to SortingUtils.getOrderDirection
     * to choose the direction. Unlike getCount, a HibernateException is logged and rethrown.
     */
    public List<GlamActionable> getList(final int limit, final int offset, String orderon, final String orderby, final Criterion criteria, final Criterion accessPointFilter, final Criterion accessObjFilter, final Criterion eventIdFilter, final Criterion keyholderFilter, final Criterion actionTypeState) {
        // Lower-casing once lets the sort key match the STATIC_LOG_ORDER_ON keys and the literals
        // below whatever casing the client sends.
        orderon = orderon.toLowerCase();

        if (logger.isDebugEnabled()) {
            logger.debug("Getting list...");
        }

        Session s = null;
        List<GlamActionable> keys = new ArrayList<GlamActionable>();
        try {

            s = sessionFactory.openSession();
            // Once order is set, an ordering has been placed, and the root-level default at the
            // end does not add a second one.
            Order order = null;
            boolean orderAdded = false;
            Criteria main = s.createCriteria(GlamActionable.class);
            if (criteria != null) {
                main.add(criteria);
            }

            if (actionTypeState != null) {
                main.add(actionTypeState);

            }

            // A lockdescription sort is applied on the access point join itself, but only when
            // that join exists because a filter was given. Otherwise the key falls through to the
            // map lookup below.
            if (accessPointFilter != null) {
                if (orderon.toLowerCase().equals("lockdescription")) {
                    order = SortingUtils.getOrderDirection(orderby, "accessPointDescription");

                }

                if (order != null) {
                    main
                            .createCriteria("glamAccessPoint")
                            .add(accessPointFilter)
                            .addOrder(order);
                } else {
                    main
                            .createCriteria("glamAccessPoint")
                            .add(accessPointFilter);
                }

            }

            if (accessObjFilter != null) {
                if (orderon.toLowerCase().equals("keyboxno")) {
                    order = SortingUtils.getOrderDirection(orderby, "keyBoxNo");
                }

                // The orderon check keeps an order already chosen for the access point join from
                // being attached here too. Example: orderon lockdescription with both filters set
                // orders only the access point join, and this join gets the filter alone.
                if (order != null && orderon.equals("keyboxno")) {
                    main
                            .createCriteria("glamAccessObject")
                            .add(accessObjFilter)
                            .addOrder(order);
                } else {
                    main
                            .createCriteria("glamAccessObject")
                            .add(accessObjFilter);
                }

            }

            // The keyholder filter only narrows the result; the user join offers no ordering.
            if (keyholderFilter != null) {

                main
                        .createCriteria("user")
                        .add(keyholderFilter);
            }

            // With no join-level order, the key is looked up in the static map and the root
            // criteria is ordered by the mapped property. An empty or unknown key falls back to
            // timeActionLogged. Example: "KEYLOGTIME" becomes keylogtime and orders by keyLogTime,
            // while "foo" orders by timeActionLogged.
            if (order == null) {
                if (!orderon.isEmpty()) {

                    if (STATIC_LOG_ORDER_ON.containsKey(orderon)) {
                        order = SortingUtils.getOrderDirection(orderby, STATIC_LOG_ORDER_ON.get(orderon));

                    } else {
                        order = SortingUtils.getOrderDirection(orderby, "timeActionLogged");

                    }

                } else {
                    order = SortingUtils.getOrderDirection(orderby, "timeActionLogged");

                }
                main.addOrder(order);
            }

            // setFirstResult takes a row offset, not a page number: limit 20 with offset 40
            // returns rows 41 to 60 of the ordered result.
            keys
                    = main
                    .setMaxResults(limit)
                    .setFirstResult(offset)
                    .list();

            if (logger.isDebugEnabled()) {
                logger.debug("Number of action logs: " + keys.size());
            }

        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            // This method starts no transaction itself, so the rollback runs only if the session
            // reports an active one.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }

            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return keys;
    }

    /**
     * Bulk-deletes every log attached to the access point with one HQL statement in its own
     * transaction. A null ap still opens and commits an empty transaction. Failures roll back and
     * are rethrown.
     */
    public void deleteLockActionLogs(final GlamAccessPoint ap) {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (ap != null) {

                // A bulk HQL delete acts in the database directly, without loading the entities
                // into the session.
                Query q = s.createQuery("DELETE FROM GlamActionable "
                        + "WHERE accessPointId = :accessPointId");

                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();
            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }

        }
    }

    /**
     * Raises a lock-level log of the given type in its own transaction, recording the user and key
     * that triggered it. It creates a log only when findBy returns none; otherwise it changes
     * nothing, not even the clearable flag. New logs start UNACKNOWLEDGED, and checkLockActionLog
     * later makes them clearable or removes them.
     */
    protected void logLockActionLog(final GlamAccessPoint lock, final eActionLogType type, final boolean clearable, final String userId, final String accessObjId) {

        Session s = null;

        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            if (lock != null) {

                // The duplicate check keys on access point id and type only, so a second trigger
                // by another user or key leaves the first entry as it is.
                final Criterion crit = Expression.and(Expression.eq("accessPointId", lock.getAccessPointId()), Expression.eq("actionType", type));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered lock.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setAccessPointId(lock.getAccessPointId());
                    actionLog.setActionType(type);
                    actionLog.setClearable(clearable);
                    actionLog.setUsrId(userId);
                    actionLog.setAccessObjectId(accessObjId);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    // changedOn and timeActionLogged come from one instant; timeActionLogged is in
                    // epoch seconds, so 123456789 ms becomes 123456.
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
                    }
                }

            }

            // The commit also runs for a null lock, ending the empty transaction before the
            // session closes.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Session-bound form for callers that already hold a transaction. It makes the same duplicate
     * check but records no user or key, and when an entry already exists it brings that entry's
     * clearable flag in line with the argument. Nothing is committed or closed here.
     */
    protected void logLockActionLog(final GlamAccessPoint lock, final eActionLogType type, final boolean clearable, final Session s) throws HibernateException {

        try {
            if (lock != null) {

                final Criterion crit = Expression.and(Expression.eq("accessPointId", lock.getAccessPointId()), Expression.eq("actionType", type));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered lock.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setAccessPointId(lock.getAccessPointId());
                    actionLog.setActionType(type);
                    actionLog.setClearable(clearable);

                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
                    }

                    // Writes only when the flag differs, so an unchanged entity is not updated.
                    if (check.isClearable() != clearable) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Resetting clearable flag on this action log.");
                        }
                        check.setClearable(clearable);
                        update(check, s);
                    }
                }

            }

        } catch (HibernateException ex) {

            throw ex;
        }

    }

    /**
     * Resolves the lock condition of the given type in its own transaction. Each matching log a
     * user already ACKNOWLEDGED is deleted; each other one is marked clearable, so a later
     * acknowledge deletes it. A null ap commits an empty transaction; failures roll back and are
     * rethrown.
     */
    public void checkLockActionLog(final GlamAccessPoint ap, final eActionLogType type) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            if (ap != null) {
                final Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()), Expression.eq("actionType", type));

                // A limit of Integer.MAX_VALUE loads all matches at once, newest actionId first.
                final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                if (check != null) {
                    int batch = 0;
                    for (final GlamActionable al : check) {
                        if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Action already cleared...being deleted.");
                            }

                            s.delete(al);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This action log is now clearable.");
                            }
                            al.setClearable(true);
                            s.update(al);
                        }

                        // batch is tested before it increments, so the session flushes and clears
                        // after the 1st, 21st and 41st entry and so on; the commit flushes
                        // whatever comes after the last of these. Clearing keeps the session from
                        // holding every loaded entity through a long loop.
                        if (batch++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {

                s.clear();
                s.close();
            }
        }
    }

    /**
     * The same resolution as the overload above, but inside the caller's session and transaction;
     * nothing is committed or closed here.
     */
    public void checkLockActionLog(final GlamAccessPoint ap, final eActionLogType type, final Session s) {

        try {

            if (ap != null) {
                final Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()), Expression.eq("actionType", type));

                final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                if (check != null) {
                    int batch = 0;
                    for (final GlamActionable al : check) {
                        if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Action already cleared...being deleted.");
                            }

                            s.delete(al);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This action log is now clearable.");
                            }
                            al.setClearable(true);
                            s.update(al);
                        }

                        if (batch++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }
            }

        } catch (HibernateException ex) {

            throw ex;
        }

    }

    /**
     * Raises a non-clearable LOCK_OUT_ZONE log for the lock, with user and key, in a new
     * transaction; checkSemiStaticLock is its resolving counterpart.
     */
    public void semiStaticLockMoved(final GlamAccessPoint lock, final String usrId, final String accessObjId) throws HibernateException {

        logLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE, false, usrId, accessObjId);

    }

    /**
     * Resolves the lock's LOCK_OUT_ZONE logs in a new transaction.
     */
    public void checkSemiStaticLock(final GlamAccessPoint lock, final String usrId) throws HibernateException {

        checkLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE);

    }

    /**
     * The same resolution inside the caller's session.
     */
    public void checkSemiStaticLock(final GlamAccessPoint lock, final String usrId, final Session s) throws HibernateException {

        checkLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE, s);

    }

    /**
     * Raises a non-clearable LOCK_REPLACEMENT log, with user and key, in a new transaction;
     * lockReplacementHandled resolves it.
     */
    public void possibleLockReplacement(final GlamAccessPoint lock, final String usrId, final String accessObjId) throws HibernateException {

        logLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT, false, usrId, accessObjId);

    }

    /**
     * Resolves the lock's LOCK_REPLACEMENT logs in a new transaction: acknowledged ones are
     * deleted, the rest made clearable.
     */
    public void lockReplacementHandled(final GlamAccessPoint lock, final String usrId) throws HibernateException {

        checkLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT);

    }

    /**
     * Session-bound raise of LOCK_REPLACEMENT. It records neither user nor key, and because it
     * passes false it also turns an existing entry back to non-clearable.
     */
    public void possibleLockReplacement(final GlamAccessPoint lock, final String usrId, final Session s) throws HibernateException {

        logLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT, false, s);

    }

    /**
     * Resolves LOCK_REPLACEMENT logs inside the caller's session.
     */
    public void lockReplacementHandled(final GlamAccessPoint lock, final String usrId, final Session s) throws HibernateException {

        checkLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT, s);

    }

    /**
     * Raises a non-clearable LATCH_REPLACEMENT log, with user and key, in a new transaction;
     * latchReplacementHandled resolves it.
     */
    public void possibleLatchReplacement(final GlamAccessPoint lock, final String usrId, final String accessObjId) throws HibernateException {

        logLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT, false, usrId, accessObjId);

    }

    /**
     * Resolves the lock's LATCH_REPLACEMENT logs in a new transaction.
     */
    public void latchReplacementHandled(final GlamAccessPoint lock, final String usrId) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT);
    }

    /**
     * Session-bound raise of LATCH_REPLACEMENT; like the lock replacement variant, it turns an
     * existing entry back to non-clearable.
     */
    public void possibleLatchReplacement(final GlamAccessPoint lock, final String usrId, final Session s) throws HibernateException {

        logLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT, false, s);

    }

    /**
     * Resolves LATCH_REPLACEMENT logs inside the caller's session.
     */
    public void latchReplacementHandled(final GlamAccessPoint lock, final String usrId, final Session s) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT, s);
    }

    /**
     * Raises a non-clearable UNSAFE_LOCK log in a new transaction; the session-bound
     * clearUnsafeLockAction(ap, s) matches this type.
     */
    public void unsafeLockAction(final GlamAccessPoint ap, final String usrId, final String accessObjId) throws HibernateException {

        logLockActionLog(ap, eActionLogType.UNSAFE_LOCK, false, usrId, accessObjId);

    }

    /**
     * Raises a log of the passed type for an access point id and a stakeholder, inside the
     * caller's session. The log is clearable from the start, so one acknowledge deletes it. An
     * existing entry for the same access point and type is left unchanged, even if it names
     * another stakeholder.
     */
    public void srmSharedLock(final Session s, final String apId, final String shId, final eActionLogType type) throws HibernateException {

        try {

            if (apId != null) {

                final Criterion crit = Expression.and(Expression.eq("accessPointId", apId), Expression.eq("actionType", type));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for shared lock.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setAccessPointId(apId);
                    actionLog.setActionType(type);
                    actionLog.setClearable(true);
                    actionLog.setStakeholderId(shId);

                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
                    }
                }

            }

        } catch (HibernateException ex) {
            throw ex;
        }

    }

    /**
     * Runs the site check in its own transaction. A failure is logged and rolled back but not
     * rethrown, so the caller cannot tell that it failed.
     */
    public void checkUnsafeSiteActionLogs(GlamSite glamSite) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            checkUnsafeSiteActionLogs(s, glamSite);

            s.getTransaction().commit();
        } catch (HibernateException ex) {

            logger.error("Could not update unsafe actionables. " + ex);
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
     * Raises the action for a site left unsafe (its locks still open) by the keyholder ohId with
     * the key aoId: not clearable until the site is safe again (checkUnsafeSiteActionLogs). Opens
     * its own transaction; on failure it logs and rolls back without rethrowing.
     */
    public void actionUnsafeSite(GlamSite glamSite, String aoId, String ohId, int timeNow) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamActionable actionLog = new GlamActionable();
            actionLog.setAccessPointId(null);
            actionLog.setPointId(glamSite.getSitePointId());
            actionLog.setTimeActionLogged(timeNow);
            actionLog.setChangedOn(Calendar.getInstance().getTime());
            actionLog.setActionType(eActionLogType.SITE_UNSAFE);
            actionLog.setClearable(false);
            actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
            actionLog.setUsrId(ohId);
            actionLog.setAccessObjectId(aoId);
            add(actionLog, s);

            s.getTransaction().commit();
        } catch (HibernateException ex) {

            logger.error("Could not add unsafe site actionable. " + ex);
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
     * Resolves SITE_UNSAFE logs for the site, matched by the site's point id because those logs
     * carry no access point id. Acknowledged ones are deleted and the rest made clearable, using
     * the caller's session; a null site does nothing.
     */
    public void checkUnsafeSiteActionLogs(Session s, GlamSite glamSite) throws HibernateException {
        try {

            if (glamSite != null) {
                final Criterion crit = Expression.and(Expression.eq("pointId", glamSite.getSitePointId()), Expression.eq("actionType", eActionLogType.SITE_UNSAFE));

                final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                if (check != null) {
                    int batch = 0;
                    for (final GlamActionable al : check) {
                        if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Action already cleared...being deleted.");
                            }

                            s.delete(al);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This action log is now clearable.");
                            }
                            al.setClearable(true);
                            s.update(al);
                        }

                        if (batch++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }

            }

        } catch (HibernateException ex) {

            // The error is logged here and rethrown, so the own-transaction overload logs it a
            // second time.
            logger.error("Could not update unsafe site actionables. " + ex);
            throw ex;
        }
    }

    /**
     * Runs the flagged clear in its own transaction; like checkUnsafeSiteActionLogs(GlamSite), it
     * logs and rolls back on failure without rethrowing.
     */
    public void clearUnsafeLockAction(final GlamAccessPoint ap, Boolean allowActivation) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            clearUnsafeLockAction(ap, allowActivation, s);

            s.getTransaction().commit();
        } catch (HibernateException ex) {

            logger.error("Could not update unsafe actionables. " + ex);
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
     * Resolves an unsafe lock inside the caller's session. LOCK_UNSAFE logs for the access point
     * are deleted or made clearable, keyholders may be reactivated, and then every unsafe-point
     * row for this access point is removed. A null allowActivation counts as false.
     */
    public void clearUnsafeLockAction(final GlamAccessPoint ap, Boolean allowActivation, final Session s) throws HibernateException {

        try {
            if (ap != null) {
                final Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()), Expression.eq("actionType", eActionLogType.LOCK_UNSAFE));

                final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                if (check != null) {
                    int batch = 0;
                    for (final GlamActionable al : check) {
                        if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Action already cleared...being deleted.");
                            }

                            s.delete(al);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This action log is now clearable.");
                            }
                            al.setClearable(true);
                            s.update(al);
                        }

                        if (batch++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }

                // Reactivation sets a keyholder who has an unsafe-point row for this access point
                // active again, but only if they have no such row for any other access point.
                // Example: a keyholder listed for AP1 and AP2 stays inactive when AP1 is cleared
                // (count 1) and is reactivated when AP2 is cleared (count 0).
                if (allowActivation != null && allowActivation) {

                    int batch = 0;
                    Criteria critAllUnsafeObjHolders = s.createCriteria(GlamObjholderUnsafePoint.class);
                    Criterion filterApId = Expression.eq("glamObjholderUnsafePointPK.hupAccesPointId", ap.getAccessPointId());

                    List<GlamObjholderUnsafePoint> allUnsafeHolders = critAllUnsafeObjHolders.add(filterApId).list();

                    if (allUnsafeHolders != null) {

                        // One HQL update is reused for every keyholder by rebinding usrId.
                        Query qObjHolderUnsafe = s.createQuery("UPDATE GlamObjholder SET objholderActive=true WHERE usrId = :usrId");

                        for (GlamObjholderUnsafePoint unsafeHolder : allUnsafeHolders) {

                            Number num = null;
                            Criteria critUnsafeCount = s.createCriteria(GlamObjholderUnsafePoint.class);

                            // Excluding this access point counts only the keyholder's other unsafe
                            // points; the row for this one still exists, because its delete comes
                            // after this loop.
                            Criterion c = Expression.conjunction()
                                    .add(Expression.eq("glamObjholderUnsafePointPK.hupUserId", unsafeHolder.getGlamObjholderUnsafePointPK().getHupUserId()))
                                    .add(Expression.ne("glamObjholderUnsafePointPK.hupAccesPointId", ap.getAccessPointId()));

                            critUnsafeCount.add(c);

                            num = (Number) critUnsafeCount.setProjection(Projections.rowCount()).uniqueResult();

                            if (num != null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Number of unsafe access points for this keyholder: " + num.intValue());
                                }
                                if (num.intValue() == 0) {
                                    qObjHolderUnsafe.setString("usrId", unsafeHolder.getGlamObjholderUnsafePointPK().getHupUserId());

                                    qObjHolderUnsafe.executeUpdate();
                                    // Flush and clear follow the same 1st, 21st, 41st pattern,
                                    // counted over reactivated keyholders only.
                                    if (batch++ % 20 == 0) {
                                        s.flush();
                                        s.clear();
                                    }
                                }

                            }

                        }

                    }

                }

                // Deleting the rows last lets the loop above read which keyholders were listed for
                // this access point. The delete runs whether or not reactivation was allowed.
                Query q = s.createQuery("DELETE FROM GlamObjholderUnsafePoint "
                        + "WHERE glamObjholderUnsafePointPK.hupAccesPointId = :accessPointId");

                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();

            }

        } catch (HibernateException ex) {

            logger.error("Could not update unsafe actionables. " + ex);
            throw ex;
        }

    }

    /**
     * Session-bound variant that matches UNSAFE_LOCK, the type unsafeLockAction raises, rather
     * than LOCK_UNSAFE. It resolves those logs and removes this access point's unsafe-point rows
     * without reactivating any keyholder.
     */
    public void clearUnsafeLockAction(final GlamAccessPoint ap, final Session s) throws HibernateException {

        try {
            if (ap != null) {
                final Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()), Expression.eq("actionType", eActionLogType.UNSAFE_LOCK));

                final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                if (check != null) {
                    int batch = 0;
                    for (final GlamActionable al : check) {
                        if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Action already cleared...being deleted.");
                            }

                            s.delete(al);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("This action log is now clearable.");
                            }
                            al.setClearable(true);
                            s.update(al);
                        }

                        if (batch++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }

                Query q = s.createQuery("DELETE FROM GlamObjholderUnsafePoint "
                        + "WHERE glamObjholderUnsafePointPK.hupAccesPointId = :accessPointId");

                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();

            }

        } catch (HibernateException ex) {

            throw ex;
        }

    }

    /**
     * Raises a non-clearable DISCOVERED_LOCK log with user and key; lockValidated resolves it.
     */
    public void lockDiscovered(final GlamAccessPoint ap, final String usrId, final String accessObjId) throws HibernateException {

        logLockActionLog(ap, eActionLogType.DISCOVERED_LOCK, false, usrId, accessObjId);

    }

    /**
     * Resolves the access point's DISCOVERED_LOCK logs in a new transaction.
     */
    public void lockValidated(final GlamAccessPoint ap, final String usrId) throws HibernateException {

        checkLockActionLog(ap, eActionLogType.DISCOVERED_LOCK);

    }

    /**
     * Raises a DISCOVERED_KEY log for an access object in its own transaction, only when findBy
     * returns none for that object and type. A key that already has a key box number is clearable
     * at once; one without stays non-clearable until keyUpdated sees a box number. An existing
     * entry is left unchanged.
     */
    public void keyDiscovered(final GlamAccessObjectKey key, final String usrId) throws HibernateException {

        Session s = null;

        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            if (key != null) {

                final Criterion crit = Expression.and(Expression.eq("accessObjectId", key.getAccessObjectId()), Expression.eq("actionType", eActionLogType.DISCOVERED_KEY));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setAccessObjectId(key.getAccessObjectId());
                    actionLog.setActionType(eActionLogType.DISCOVERED_KEY);

                    // Example: keyBoxNo "12" gives clearable true, while null or "" gives false.
                    if (key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()) {
                        actionLog.setClearable(true);
                    } else {
                        actionLog.setClearable(false);
                    }
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);

                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered key action log already exists for this key.");
                    }
                }

            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Follows up a key change. An existing DISCOVERED_KEY log that is already acknowledged is
     * deleted; otherwise it becomes clearable once the key has a non-empty key box number. A
     * missing log only produces a warning, since this method never creates one. Failures roll back
     * and are rethrown.
     */
    public void keyUpdated(GlamAccessObjectKey key, String usrId) throws HibernateException {
        Session s = null;

        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            if (key != null) {

                final Criterion crit = Expression.and(Expression.eq("accessObjectId", key.getAccessObjectId()), Expression.eq("actionType", eActionLogType.DISCOVERED_KEY));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    logger.warn("No action log found for this lock.");
                } else {

                    if (check.getActionState() == eActionLogState.ACKNOWLEDGED) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This action is already acknowledeged...removing.");
                        }
                        // The user has already acknowledged it, so no further acknowledge is
                        // needed before removal.
                        s.delete(check);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This action log is now clearable.");
                        }
                        // Updates only when the flag actually turns on; a key still without a box
                        // number leaves the entry non-clearable.
                        if (!check.isClearable() && key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()) {
                            check.setClearable(true);
                            s.update(check);
                        }

                    }
                }

            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not update key clearable.");
            if (s != null && s.getTransaction() != null
                    && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Raises a PENDING_SCHEDULE log for the keyholder in its own transaction, only when findBy
     * finds none for that usrId and type. The log is clearable from the start, and an existing one
     * is left as it is. The session-bound overload below differs: it creates the log non-clearable
     * and re-arms an existing one.
     */
    public void supervisorSchedule(GlamObjholder keyholder, String usrId) throws HibernateException {
        Session s = null;

        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            if (keyholder != null) {

                final Criterion crit = Expression.and(Expression.eq("usrId", keyholder.getUsrId()), Expression.eq("actionType", eActionLogType.PENDING_SCHEDULE));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setUsrId(keyholder.getUsrId());
                    actionLog.setActionType(eActionLogType.PENDING_SCHEDULE);

                    actionLog.setClearable(true);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);

                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered key action log already exists for this key.");
                    }
                }

            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Session-bound raise. A new log starts non-clearable, and an existing one is reset to
     * UNACKNOWLEDGED and non-clearable with fresh timestamps, so a user who acknowledged it
     * earlier sees it again and it waits for checkSupervisorSchedule.
     */
    public void supervisorSchedule(GlamObjholder keyholder, String usrId, Session s) throws HibernateException {

        try {

            if (keyholder != null) {

                final Criterion crit = Expression.and(Expression.eq("usrId", keyholder.getUsrId()), Expression.eq("actionType", eActionLogType.PENDING_SCHEDULE));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setUsrId(keyholder.getUsrId());
                    actionLog.setActionType(eActionLogType.PENDING_SCHEDULE);

                    actionLog.setClearable(false);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);

                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered supervisor schedule request action log already exists for this key.");
                    }
                    check.setClearable(false);
                    check.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    check.setTimeActionLogged((int) (now.getTime() / 1000));
                    check.setChangedOn(now);
                    update(check, s);
                }

            }

        } catch (HibernateException ex) {

            throw ex;
        }
    }

    /**
     * Resolves the supervisor's PENDING_SCHEDULE logs inside the caller's session once no other
     * undeclined schedule request names that supervisor. requestId is left out of the count, so
     * that request is not counted whatever its stored state. Example: undeclined requests 7 and 9
     * with requestId 9 count 1 and leave the log; with only request 9, the count is 0 and the log
     * is resolved.
     */
    public void checkSupervisorSchedule(String supervisorId, String usrId, int requestId, Session s) throws HibernateException {

        try {

            if (supervisorId != null) {

                Number num = null;
                Criteria critOutStandingReq = s.createCriteria(GlamSupervisorSchedule.class);

                final Criterion c = Expression.conjunction()
                        .add(Expression.eq("transactionIsDeclined", false))
                        .add(Expression.ne("supervisorScheduleId", requestId))
                        .add(Expression.eq("supervisorId", supervisorId));

                critOutStandingReq.add(c);

                num = (Number) critOutStandingReq.
                        setProjection(Projections.rowCount()).uniqueResult();

                if (num != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Number of requested schdedules outstanding for this supervisor: " + num.intValue());
                    }

                    if (num.intValue() == 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("All schedules approved/desclined...action log for this supervisor is now clearable.");
                        }

                        // The log is keyed by the supervisor's id in usrId, the field
                        // supervisorSchedule fills from the keyholder.
                        final Criterion crit = Expression.and(Expression.eq("usrId", supervisorId), Expression.eq("actionType", eActionLogType.PENDING_SCHEDULE));

                        final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                        if (check != null) {
                            int batch = 0;
                            for (final GlamActionable al : check) {
                                if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Action already cleared...being deleted.");
                                    }

                                    s.delete(al);
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("This action log is now clearable.");
                                    }
                                    al.setClearable(true);
                                    s.update(al);
                                }

                                if (batch++ % 20 == 0) {
                                    s.flush();
                                    s.clear();
                                }
                            }
                        }
                    }
                }

            }

        } catch (HibernateException ex) {

            throw ex;
        }
    }

    /**
     * Session-bound raise of PENDING_SITE_REQUEST for the keyholder. It creates the log
     * non-clearable, or resets an existing entry to UNACKNOWLEDGED and non-clearable with new
     * timestamps; checkSiteRequests resolves it.
     */
    public void siteTransactionRequest(GlamObjHolderOnly keyholder, Session s) throws HibernateException {
        try {

            if (keyholder != null) {

                final Criterion crit = Expression.and(Expression.eq("usrId", keyholder.getUsrId()), Expression.eq("actionType", eActionLogType.PENDING_SITE_REQUEST));
                final GlamActionable check = findBy(GlamActionable.class, crit, s);

                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setUsrId(keyholder.getUsrId());
                    actionLog.setActionType(eActionLogType.PENDING_SITE_REQUEST);

                    actionLog.setClearable(false);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);

                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered supervisor schedule request action log already exists for this key.");
                    }
                    check.setClearable(false);
                    check.setActionState(eActionLogState.UNACKNOWLEDGED);
                    final Date now = Calendar.getInstance().getTime();
                    check.setTimeActionLogged((int) (now.getTime() / 1000));
                    check.setChangedOn(now);
                    update(check, s);
                }

            }

        } catch (HibernateException ex) {

            throw ex;
        }
    }

    /**
     * Resolves the supervisor's PENDING_SITE_REQUEST logs inside the caller's session once no
     * other site transaction request for them is still open. requestId is left out of the count in
     * the same way as in checkSupervisorSchedule.
     */
    public void checkSiteRequests(String supervisorId, int requestId, Session s) throws HibernateException {

        try {

            if (supervisorId != null) {

                Number num = null;
                Criteria critOutStandingReq = s.createCriteria(GlamSiteTransactionRequest.class);

                // A request counts as open only while isDeclined and isDeleted are both false, so
                // a declined or deleted request no longer holds the log open.
                final Criterion c = Expression.conjunction()
                        .add(Expression.eq("isDeclined", false))
                        .add(Expression.eq("isDeleted", false))
                        .add(Expression.ne("requestId", requestId))
                        .add(Expression.eq("supervisorId", supervisorId));

                critOutStandingReq.add(c);

                num = (Number) critOutStandingReq.
                        setProjection(Projections.rowCount()).uniqueResult();

                if (num != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Number of requested schdedules outstanding for this site: " + num.intValue());
                    }

                    if (num.intValue() == 0) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("All schedules approved/desclined...action log for this supervisor is now clearable.");
                        }

                        // Acknowledged logs are deleted and the rest made clearable, with the same
                        // 1-in-20 flush pattern as the other resolvers.
                        final Criterion crit = Expression.and(Expression.eq("usrId", supervisorId), Expression.eq("actionType", eActionLogType.PENDING_SITE_REQUEST));

                        final List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);

                        if (check != null) {
                            int batch = 0;
                            for (final GlamActionable al : check) {
                                if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Action already cleared...being deleted.");
                                    }

                                    s.delete(al);
                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("This action log is now clearable.");
                                    }
                                    al.setClearable(true);
                                    s.update(al);
                                }

                                if (batch++ % 20 == 0) {
                                    s.flush();
                                    s.clear();
                                }
                            }
                        }
                    }
                }

            }

        } catch (HibernateException ex) {

            throw ex;
        }
    }

    /**
     * Adds a PENDING_SRM log for the stakeholder, user and access point in its own transaction.
     * There is no duplicate check, so each call adds a new entry. The entry is clearable at once,
     * so a single acknowledge deletes it.
     */
    public void srmSchedule(GlamSrmStakeholder sh, String usrId, String apId) throws HibernateException {
        Session s = null;

        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            if (sh != null) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Creating action log for discovered key.");
                }

                GlamActionable actionLog = new GlamActionable();
                actionLog.setStakeholderId(sh.getShId());
                actionLog.setActionType(eActionLogType.PENDING_SRM);
                actionLog.setUsrId(usrId);

                actionLog.setAccessPointId(apId);
                actionLog.setClearable(true);
                actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                final Date now = Calendar.getInstance().getTime();
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                actionLog.setChangedOn(now);

                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                add(actionLog, s);

            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * The same PENDING_SRM insert inside the caller's session, again without a duplicate check.
     */
    public void srmSchedule(GlamSrmStakeholder sh, String usrId, String apId, Session s) throws HibernateException {

        try {

            if (sh != null) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Creating action log for discovered key.");
                }

                GlamActionable actionLog = new GlamActionable();
                actionLog.setStakeholderId(sh.getShId());

                actionLog.setUsrId(usrId);

                actionLog.setAccessPointId(apId);
                actionLog.setActionType(eActionLogType.PENDING_SRM);
                actionLog.setClearable(true);
                actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                final Date now = Calendar.getInstance().getTime();
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                actionLog.setChangedOn(now);

                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                add(actionLog, s);

            }

        } catch (HibernateException ex) {

            throw ex;
        }
    }

    /**
     * Acknowledges the given logs in one transaction. Clearable logs are deleted and reported in
     * the result list; non-clearable ones are marked ACKNOWLEDGED, kept and not reported, so a
     * later check or clear method deletes them. Unknown action ids become EntityNotFoundError
     * entries. Any HibernateException rolls back every change and is rethrown; logs must be
     * non-null.
     */
    public ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> acknowledge(final List<ActionableLog> logs) {
        final ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> result = new ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>>();
        final MultiServiceErrorList<ActionableLog> errors = new MultiServiceErrorList<ActionableLog>();
        final List<ActionableLog> success = new ArrayList<ActionableLog>();
        // Both lists are attached to the result before the loop and filled in place.
        result.setServiceResult(errors);
        result.setResult(success);

        Session s = null;
        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            int batch = 0;
            for (final ActionableLog log : logs) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Find action log: " + log.getActionId());
                }

                final GlamActionable glamActionable = findBy(GlamActionable.class, Expression.eq("actionId", log.getActionId()), s);

                if (glamActionable != null) {

                    // Example: a clearable DISCOVERED_KEY log is removed now, while a
                    // non-clearable LOCK_REPLACEMENT log stays as ACKNOWLEDGED until
                    // lockReplacementHandled deletes it.
                    if (glamActionable.isClearable()) {
                        s.delete(glamActionable);
                        success.add(log);
                    } else {
                        glamActionable.setActionState(eActionLogState.ACKNOWLEDGED);
                        s.update(glamActionable);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Action log not clearable yet.");
                        }
                    }

                    // Counted only over logs that were found, flushing after the 1st, 21st and
                    // 41st and so on; misses do not advance batch.
                    if (batch++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }

                } else {
                    // A missing log does not stop the loop; the error carries the requested log,
                    // so the caller can tell which id failed.
                    final MultiServiceError<ActionableLog> error = new MultiServiceError<ActionableLog>(log);
                    error.getErrors().add(new EntityNotFoundError("actionlog"));

                    errors.getMultiErrors().add(error);
                }

            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Acknowledge error: " + ex);

            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            ex.printStackTrace();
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
     * Counts logs with timeActionLogged strictly greater than time, in epoch seconds; for example,
     * time 100 excludes an entry logged at 100. As in getCount, a HibernateException is logged and
     * the method returns 0.
     */
    public int countActionLogsAfter(final Integer time) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserCount");
        }

        int count = 0;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            Number num = null;

            Criteria main = s.createCriteria(GlamActionable.class);

            main.add(Expression.gt("timeActionLogged", time));

            num
                    = (Number) main.setProjection(Projections.rowCount()).uniqueResult();

            if (num != null) {
                count = num.intValue();
            }

        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {

                s.clear();
                s.close();
            }
        }
        return count;
    }
}
