/*
 * Stores and maintains GlamActionable entries that flag lock, key, asset, keyholder, schedule,
 * node and device events needing attention, and serves filtered, paged views of them. Each entry
 * carries two flags: actionState records acknowledgement, and clearable marks that its cause is
 * resolved. acknowledge deletes clearable entries at once, while the check, clear and evaluate
 * methods delete acknowledged entries and make the rest clearable. Most create methods first look
 * up an entry by subject and type, so a repeat refreshes or keeps one entry. Many operations pair
 * an own-transaction method with a Session overload whose caller owns the transaction.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.ActionableLog.eActionLogState;
import com.elranix.glam.api.ActionableLog.eActionLogType;
import com.elranix.glam.api.iot.IAssignable;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamObjholderUnsafePoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.glam.utils.GeneralUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Relies on sessionFactory, findBy, add, update, the six-argument getList, and and generateGUID
 * from the Dao base class. The data methods here either open their own session from that factory
 * or work in one handed in by the caller.
 */
public class ActionLogDao extends Dao<GlamActionable>{

    private static final Logger logger = Logger.getLogger(ActionLogDao.class);


    /**
     * Maps a lower-case sort key from the client to the GlamActionable property getList orders by
     * when no joined-association order was chosen. Keys are lower case because getList lowercases
     * orderon before the lookup, so "KeyLogTime" becomes "keylogtime" and sorts on keyLogTime. A
     * key missing from the map falls back to timeActionLogged. The two keys lockdescription and
     * accesspointdescription share one target.
     */
    private static final Map<String, String> STATIC_LOG_ORDER_ON;

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("lockdescription",     "accessPointDescription");
        temp.put("accesspointdescription",     "accessPointDescription");
        
        temp.put("keyboxno",      "keyBoxNo");
        
        temp.put("accessobjectid",  "accessObjectId");
        temp.put("accesspointid",  "accessPointId");
        temp.put("keyholderid",     "keyholderId");
        
        
        temp.put("keylogtime",      "keyLogTime");
        // Wrapping the map as unmodifiable means the shared static table cannot change after class
        // initialisation; any put on it throws UnsupportedOperationException.
        STATIC_LOG_ORDER_ON = Collections.unmodifiableMap(temp);        
    }    
    
    public ActionLogDao() {
    }


    /**
     * Builds the root-entity restriction for log queries. A time window on timeActionLogged (epoch
     * seconds held in an int) is always present, and the user, lock, key and type restrictions are
     * added only for non-null, non-empty arguments. start and end must not be null, because
     * isEmpty is called on them before any null check; the other four may be null. An empty string
     * means that bound is not given.
     */
    public Criterion buildFilter(
            String start,
            String end,
            String usrId,
            String lockId,
            String keyId,
            String type
    ) {
        Criterion filter = null;

        // Both bounds given gives an inclusive between. If start fails to parse, the exception
        // also skips parsing end, so both keep the preset values assigned just above. A bad end
        // alone keeps start as parsed.
        if (start.isEmpty() == false && end.isEmpty() == false) {
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
            int endTime = (int) (Calendar.getInstance().getTimeInMillis() + 3);

            try {
                startTime   = Integer.parseInt(start);
                endTime     = Integer.parseInt(end);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            filter = Expression.between("timeActionLogged", startTime, endTime);
        } else if (start.isEmpty() == false && end.isEmpty() == true) {
            // Only start given gives an open-ended window from start, which defaults to the
            // current time in seconds when start is not a number.
            int startTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

            try {
                startTime = Integer.parseInt(start);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            filter = Expression.ge("timeActionLogged", startTime);
        } else if (end.isEmpty() == false && start.isEmpty() == true) {
            // Only end given gives everything logged up to end, which defaults to the current time
            // in seconds when end is not a number.
            int endTime = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

            try {
                endTime = Integer.parseInt(end);
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse start time, setting to default.");
            }

            filter = Expression.le("timeActionLogged", endTime);
        } else {
            // Neither bound given makes the window the current calendar day in the JVM default
            // time zone, from 00:00:00 to 23:59:59. For example, a call at 14:30 on a day without
            // a clock change covers that midnight up to midnight plus 86,399 seconds.
            Date temp = Calendar.getInstance().getTime();
            if (logger.isDebugEnabled()) {
                logger.debug("No timeframe specified, default to today only. " + temp.toString());
            }

            Calendar dayStart = Calendar.getInstance();
            dayStart.setTime(temp);
            dayStart.set(Calendar.HOUR_OF_DAY, 00);
            dayStart.set(Calendar.MINUTE, 00);
            dayStart.set(Calendar.SECOND, 00);

            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(temp);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);

            if (logger.isDebugEnabled()) {
                logger.debug("transDate: " + dayEnd.toString());
            }
            // Dividing milliseconds by 1000 drops the millisecond field both calendars keep from
            // the current time, so the bounds land on whole seconds.
            int startTime = (int) (dayStart.getTime().getTime() / 1000);
            int endTime = (int) (dayEnd.getTime().getTime() / 1000);

            filter = Expression.between("timeActionLogged", startTime, endTime);
        }

        // Each further restriction is combined with the time window through the inherited and
        // helper, so the result narrows with every argument supplied.
        if (usrId != null && usrId.isEmpty() == false) {
            filter = and(filter, Expression.eq("usrId", usrId));
        }
        if (lockId != null && lockId.isEmpty() == false) {
            filter = and(filter, Expression.eq("accessPointId", lockId));
        }
        if (keyId != null && keyId.isEmpty() == false) {
            filter = and(filter, Expression.eq("accessObjectId", keyId));
        }
        if (type != null && type.isEmpty() == false) {
            // The type argument can name several action types. FilterUtils splits it into tokens,
            // and each token is upper-cased and trimmed before eActionLogType.fromValue converts
            // it.
            String[] actionTypes = FilterUtils.getStringIdRange(type);
            List<eActionLogType> filterActionTypes = new ArrayList<eActionLogType>();
            if (actionTypes != null) {
                for (String actionType : actionTypes) {
                    try {
                        eActionLogType convType = eActionLogType.fromValue(actionType.toUpperCase().trim());
                        filterActionTypes.add(convType);
                    } catch (IllegalArgumentException ex) {
                        // A token that fromValue rejects is logged and skipped, so one bad token
                        // does not void the others. If no token converts, the list stays empty and
                        // no type restriction is added at all, which widens the result rather than
                        // emptying it.
                        logger.warn("Illegal lock commission state ( " + actionType + " ), filter ignored");
                    }
                }
                //Multiple actiontypes
                if (filterActionTypes.isEmpty() == false) {
                    // Expression.in matches any of the collected types, so a type given twice only
                    // repeats a value in the IN list.
                    filter = and(filter, Expression.in("actionType", filterActionTypes.toArray(new eActionLogType[filterActionTypes.size()])));
                }
            }
        }
        return filter;
    }

    /**
     * Restriction for the joined access point: a LIKE on accessPointDescription, or null when desc
     * is null or empty. The string is passed to like as given, so the caller supplies any %
     * wildcards.
     */
    public Criterion buildAccessPointFilter(String desc){
        Criterion filter = null;
    
       if (desc!= null && desc.isEmpty() == false){
           
           filter = and(filter, Expression.like("accessPointDescription", desc));
    
       }

        return filter;
    }

    /**
     * Restriction for the joined user: a LIKE on first name and on last name, each added only when
     * given, and both must match when both are given. Returns null when neither is given, and
     * getCount and getList then add no join for it.
     */
    public Criterion buildKeyholderFilter(
        String firstName,
        String lastName
    ){
        Criterion filter = null;

        if (firstName != null && firstName.isEmpty() == false) {
            filter = and(filter, Expression.like("usrFirstname", firstName));
        }
        if (lastName != null && lastName.isEmpty() == false) {
            filter = and(filter, Expression.like("usrLastname", lastName));
        }
        return filter;
    }

    /**
     * Restriction for the joined node: an exact match on nodeType and a LIKE on nodeLabel, each
     * optional. Returns null when neither applies.
     */
    public Criterion buildNodeFilter(
        String nodeType,
        String nodeLabel
    ){
        Criterion filter = null;

        if (nodeType != null && nodeType.isEmpty() == false) {
            filter = and(filter, Expression.eq("nodeType", nodeType));            
        }
        if (GeneralUtils.isNotNullOrEmpty(nodeLabel)){
            filter = and(filter, Expression.like("nodeLabel",nodeLabel));
        }
        return filter;
    }

    /**
     * Root-entity restriction on actionType and actionState. Each value must convert through its
     * enum's fromValue before it is compared with like. An unknown value is logged and only that
     * half of the filter is dropped, so a bad state still leaves a valid type restriction.
     */
    public Criterion buildActionTypeStateFilter(
        String type,
        String state
    ){
        Criterion filter = null;
        if (type != null && type.isEmpty() == false){
            eActionLogType eType = eActionLogType.DISCOVERED_KEY;
            try{
                eType= ActionableLog.eActionLogType.fromValue(type);
                filter = and(filter, Expression.like("actionType", eType));            
            }catch (IllegalArgumentException ex){
                logger.warn("Illegal actionable type ( " + type + " ), filter ignored");
            }
        }
        if (state != null && state.isEmpty() == false){
            eActionLogState eState = eActionLogState.ACKNOWLEDGED;
            try{
                eState= ActionableLog.eActionLogState.fromValue(state);
                filter = and(filter, Expression.like("actionState", eState));            
            }catch (IllegalArgumentException ex){
                logger.warn("Illegal actionable type ( " + state + " ), filter ignored");
            }
        }


        return filter;
    }

    /**
     * Restriction for the joined access object: a LIKE on keyBoxNo, or null when boxNo is null or
     * empty.
     */
    public Criterion buildAccessObjFilter(String boxNo){
        Criterion filter = null;

    
        if (boxNo != null && boxNo.isEmpty() == false) {
            filter = and(filter, Expression.like("keyBoxNo", boxNo));
        }

        return filter;    
    
    }

	/**
	 * Counts log entries matching the same filters getList takes, so a total can go with a page.
	 * Null filters are skipped. Each non-null association filter joins through createCriteria, an
	 * inner join by default, so entries without that association drop out of the count. A
	 * HibernateException is logged and yields 0 instead of propagating, so 0 can mean no rows or a
	 * failed query.
	 */
	public int getCount(
            Criterion filter,
            Criterion filterAccessPoint,
            Criterion accessObjFilter,
            Criterion keyholderFilter,
            Criterion actionTypeState,
            Criterion filterIoTNode
           
    ) {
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

            if(actionTypeState!=null){
                main.add(actionTypeState);
            }
        
            if (filterAccessPoint != null){
                main.createCriteria("glamAccessPoint").add(filterAccessPoint);        
        
            }

            if (accessObjFilter != null){
                main.createCriteria("glamAccessObject").add(accessObjFilter);        
            }



            if (keyholderFilter != null){
                main.createCriteria("user").add(keyholderFilter);        
             }
            if (filterIoTNode != null){
                main.createCriteria("glamNode").add(filterIoTNode);        
             }
             // The rowCount projection turns the query into a single count. uniqueResult is null
             // only when no row comes back, and count then stays 0.
             num = (Number) main.setProjection(Projections.rowCount()).uniqueResult();
             if (num != null) {
                count = num.intValue();
             }
        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {
                // Clearing and closing in finally releases the session whether the count succeeded
                // or failed.
                s.clear();
                s.close();
            }
        }
        
        return count;
    }

    private Criterion filterUser(Session s, Criterion filterUser) throws HibernateException {
        Criterion crit = null;
        List<KrfUser> users = null;
        users = s.createCriteria(GlamObjholder.class)
                .add(Restrictions.eq("class", GlamObjholder.class))
                .add(filterUser).
                list();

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

        return crit;
    }



    /**
     * Returns one page of log entries: offset rows are skipped and at most limit are returned.
     * Filters attach as in getCount. orderon must not be null, because it is lower-cased on entry,
     * and orderby goes to SortingUtils to build the direction. With addTags set, each entry gets
     * the tag lists of its key, lock and keyholder before the session closes. Failures roll back
     * any active transaction and are rethrown.
     */
    public List<GlamActionable> getList(
            int limit,
            int offset,
            String orderon,
            String orderby,
            Criterion criteria,
            Criterion accessPointFilter,
            Criterion accessObjFilter,
            Criterion eventIdFilter,
            Criterion keyholderFilter,
            Criterion actionTypeState,
            Criterion filterIoTNode,
            boolean addTags
    ) {
        orderon=orderon.toLowerCase();
        if (logger.isDebugEnabled()) {
            logger.debug("Getting list...");
        }
        Session s = null;
        List<GlamActionable> actionLogs = new ArrayList<GlamActionable>();
        try {
            s = sessionFactory.openSession();
            Order order = null;
            boolean orderAdded = false;

            Criteria main = s.createCriteria(GlamActionable.class);
            if (criteria != null) {
                main.add(criteria);
            }

            if(actionTypeState!=null){
                
                main.add(actionTypeState);
            }
            
            // Sorting by lockdescription applies only when the access point filter is present,
            // because the order is attached to the glamAccessPoint sub-criteria where that
            // property lives.
            if(accessPointFilter!= null){
                if (orderon.toLowerCase().equals("lockdescription")){
                  order = SortingUtils.getOrderDirection(orderby,"accessPointDescription");  
                }

                if (order != null){
                    main.createCriteria("glamAccessPoint").add(accessPointFilter).addOrder(order);
              
                }else{
                    main.createCriteria("glamAccessPoint").add(accessPointFilter);

                }

            }
            boolean filterKey=false;
            if (accessObjFilter !=null){
                filterKey=true;
                if (orderon.toLowerCase().equals("keyboxno")){
                  order = SortingUtils.getOrderDirection(orderby,"keyBoxNo");  
                }

                // The key box order is added only when keyboxno was requested. An order already
                // set by the access point branch is not reattached here, and because order stays
                // non-null the root fallback below is skipped.
                if (order != null && orderon.equals("keyboxno")){
                    main.createCriteria("glamAccessObject").add(accessObjFilter).addOrder(order);
              
                }else{
                    main.createCriteria("glamAccessObject").add(accessObjFilter);

                }
            
            }
            
             // The keyholder and node filters only narrow the result; they never carry an order.
             if (keyholderFilter!= null){
                main.createCriteria("user").add(keyholderFilter);        
             }    
            if (filterIoTNode != null){
                main.createCriteria("glamNode").add(filterIoTNode);
                
            
            }

	    



             // When no association order was chosen, the root entity is sorted by the mapped
             // property for orderon, or by timeActionLogged when orderon is empty or not in the
             // map. For example, orderon "keyboxno" without a key filter sorts through the map on
             // keyBoxNo.
             if (order == null) {
                if (orderon.isEmpty() == false) {
                    if(STATIC_LOG_ORDER_ON.containsKey(orderon)){
                        order = SortingUtils.getOrderDirection(orderby,STATIC_LOG_ORDER_ON.get(orderon));
                     }else{
                        order = SortingUtils.getOrderDirection(orderby,"timeActionLogged");
                     }
                }else{
                    order = SortingUtils.getOrderDirection(orderby,"timeActionLogged");
                }
                main.addOrder(order);
             }
             // setFirstResult with setMaxResults pages the result. For limit 25 and offset 50 the
             // query returns rows 51 to 75 in the chosen order.
             actionLogs = main.setMaxResults(limit).setFirstResult(offset).list();
            if (actionLogs != null && addTags){
                for (GlamActionable actionLog : actionLogs) {
                    if(actionLog.getGlamAccessObject()!=null){
                        // The key and lock tag collections are read while the session is still
                        // open, since the entities are returned after it closes. An empty
                        // collection leaves aoTags or apTags untouched.
                        int size = actionLog.getGlamAccessObject().getGlamTagCollection().size();
                        if (size>0){
                            actionLog.setAoTags(actionLog.getGlamAccessObject().getGlamTagCollection());
                        }
                    }
                    if(actionLog.getGlamAccessPoint()!=null){
                        int size = actionLog.getGlamAccessPoint().getGlamTagCollection().size();
                        if (size>0){
                            actionLog.setApTags(actionLog.getGlamAccessPoint().getGlamTagCollection());
                        }

                    }
                    if (actionLog.getUser() != null){                
                
                        // Keyholder tags come from a separate query on GlamTagObjectHolder for
                        // each entry with a user, so the number of queries grows with page size.
                        // list returns the holder rows, and their glamTag values are copied into a
                        // new list.
                        List<GlamTagObjectHolder> ohTags = s.createCriteria(GlamTagObjectHolder.class)
                                .add(Expression.eq("tagObjectHolderId.usrId", actionLog.getUsrId()))
                                .createCriteria("glamTag", CriteriaSpecification.LEFT_JOIN).list();
                        if (ohTags != null && ohTags.isEmpty()==false){
                            List<GlamTag> tags = new ArrayList<GlamTag>();
                            for (GlamTagObjectHolder objectHolder : ohTags){
                                tags.add(objectHolder.getGlamTag());
                            }
                            actionLog.setOhTags(tags);
                        }
                    
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Number of action logs: " + actionLogs.size());
            }
        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            if (s.getTransaction() != null) {
                if (s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return actionLogs;
    }
    
    /**
     * Deletes every log entry tied to the access point's id in one bulk HQL statement, without
     * loading entities. A null ap still opens and commits an empty transaction. As a bulk
     * statement it does not update copies already loaded in other sessions.
     */
    public void deleteLockActionLogs(GlamAccessPoint ap) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            if (ap != null) {
                Query q = s.createQuery("DELETE FROM GlamActionable WHERE accessPointId = :accessPointId");
                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Opens the entry for a lock and type in its own transaction if none exists yet, recording the
     * user and key that caused it. An existing entry of that lock and type is left unchanged,
     * whatever its state or clearable flag. A null lock commits without doing anything. New
     * entries start UNACKNOWLEDGED, with timeActionLogged in epoch seconds and changedOn at the
     * same instant.
     */
    protected void logLockActionLog(
            GlamAccessPoint lock,
            eActionLogType type,
            boolean clearable,
            String userId,
            String accessObjId) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (lock != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", lock.getAccessPointId()),
                        Expression.eq("actionType", type));

                // findBy matches on access point and type only, so a second event from another
                // user or key does not create a second entry.
                GlamActionable check = findBy(GlamActionable.class, crit, s);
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

                    Date now = Calendar.getInstance().getTime();
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
                    }
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Session variant: uses the same lookup, but the entry carries no user or key, and an existing
     * entry has its clearable flag brought in line with the argument. The caller owns the
     * transaction, and exceptions are rethrown unchanged.
     */
    protected void logLockActionLog(GlamAccessPoint lock, eActionLogType type, boolean clearable, Session s) throws HibernateException {
        try {
            if (lock != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", lock.getAccessPointId()),
                        Expression.eq("actionType", type));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered lock.");
                    }
                    GlamActionable actionLog = new GlamActionable();
                    actionLog.setAccessPointId(lock.getAccessPointId());
                    actionLog.setActionType(type);
                    actionLog.setClearable(clearable);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                    Date now = Calendar.getInstance().getTime();
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
                    }

                    // The update runs only on a mismatch, so a repeat call with the same flag
                    // writes nothing.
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
     * Resolves a lock's entries of one type in its own transaction. Each acknowledged entry is
     * deleted and every other one is marked clearable, so the next acknowledge of it deletes it.
     * Integer.MAX_VALUE as the limit loads every matching entry.
     */
    public void checkLockActionLog(
            GlamAccessPoint ap,
            eActionLogType type) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (ap != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", ap.getAccessPointId()),
                        Expression.eq("actionType", type));
                List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);
                if (check != null) {
                    int batch = 0;
                    for (GlamActionable al : check) {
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
                        // batch++ % 20 == 0 is tested before the increment takes effect, so the
                        // flush and clear happen after entries 1, 21, 41 and so on. Clearing
                        // detaches the rest of the loaded list; delete and update accept those
                        // detached instances for the next flush.
                        if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
                            s.flush();
                            s.clear();
                        }
                    }
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Same resolution inside the caller's session and transaction; nothing is committed here.
     */
    public void checkLockActionLog(
            GlamAccessPoint ap,
            eActionLogType type,
            Session s) {
        try {
            if (ap != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", ap.getAccessPointId()),
                        Expression.eq("actionType", type));
                List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);
                if (check != null) {
                    int batch = 0;
                    for (GlamActionable al : check) {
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
                        if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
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
     * Opens a LOCK_OUT_ZONE entry that is not clearable, so acknowledging it does not remove it.
     * checkSemiStaticLock resolves it.
     */
    public void semiStaticLockMoved(
            GlamAccessPoint lock,
            String usrId,
            String accessObjId
    ) throws HibernateException {
        logLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE, false, usrId, accessObjId);
    }

    /**
     * Resolves the lock's LOCK_OUT_ZONE entries in a new transaction.
     */
    public void checkSemiStaticLock(GlamAccessPoint lock, String usrId) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE);

    }

    /**
     * Resolves the same entries inside the caller's transaction.
     */
    public void checkSemiStaticLock(GlamAccessPoint lock, String usrId, Session s) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LOCK_OUT_ZONE,s);

    }

    /**
     * LOCK_REPLACEMENT entries are opened here and resolved by lockReplacementHandled. Both
     * variants without a session use their own transaction.
     */
    public void possibleLockReplacement(GlamAccessPoint lock, String usrId, String accessObjId) throws HibernateException {
        logLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT, false, usrId, accessObjId);
    }

    public void lockReplacementHandled(GlamAccessPoint lock, String usrId) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT);
    }
    
    /**
     * The session variant records no user or key, and it resets an existing entry's clearable flag
     * to false. An entry made clearable by lockReplacementHandled is reopened this way.
     */
    public void possibleLockReplacement(GlamAccessPoint lock, String usrId, Session s) throws HibernateException {
        logLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT, false, s);
    }

    public void lockReplacementHandled(GlamAccessPoint lock, String usrId, Session s) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LOCK_REPLACEMENT,s);
    }

    /**
     * LATCH_REPLACEMENT follows the same open-and-resolve pairing as lock replacement.
     */
    public void possibleLatchReplacement(GlamAccessPoint lock, String usrId, String accessObjId) throws HibernateException {
        logLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT, false, usrId, accessObjId);
    }

    public void latchReplacementHandled(GlamAccessPoint lock, String usrId) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT);
    }


    /**
     * Like its lock counterpart, this sets an existing entry's clearable flag back to false.
     */
    public void possibleLatchReplacement(GlamAccessPoint lock, String usrId,Session s) throws HibernateException {
        logLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT, false,s);
    }

    public void latchReplacementHandled(GlamAccessPoint lock, String usrId,Session s) throws HibernateException {
        checkLockActionLog(lock, eActionLogType.LATCH_REPLACEMENT,s);
    }


    /**
     * Opens an UNSAFE_LOCK entry that is not clearable. The two-argument clearUnsafeLockAction
     * that takes a session resolves entries of this type.
     */
    public void unsafeLockAction(GlamAccessPoint ap,String usrId,String accessObjId) throws HibernateException {
        logLockActionLog(ap, eActionLogType.UNSAFE_LOCK, false,usrId,accessObjId);
    }

    /**
     * Opens a shared-lock entry of the given type for an access point id and stakeholder, inside
     * the caller's transaction. It is created clearable, so a single acknowledge removes it. An
     * existing entry with the same access point and type is kept as it is, whatever its
     * stakeholder.
     */
    public void srmSharedLock(Session s, String apId, String shId,eActionLogType type) throws HibernateException {

        try {
            if (apId != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", apId),
                        Expression.eq("actionType", type));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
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
                    

                    Date now = Calendar.getInstance().getTime();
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
     * Wraps the three-argument variant in its own transaction. A HibernateException is logged and
     * rolled back but not rethrown, so callers of this overload see no failure.
     */
    public void clearUnsafeLockAction(GlamAccessPoint ap, Boolean allowActivation) throws HibernateException {
       
        Session s = null;
        try {
            s = sessionFactory.openSession();

            s.beginTransaction();

            clearUnsafeLockAction(ap, allowActivation, s);

            s.getTransaction().commit();
           
        } catch (HibernateException ex) {
            logger.error("Could not update unsafe actionables. " + ex);

            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
        }finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    /**
     * Resolves LOCK_UNSAFE entries for the access point, can reactivate keyholders whose last
     * unsafe mark was on this access point, then deletes every GlamObjholderUnsafePoint row for
     * it. allowActivation is a Boolean, and null counts as false. Runs in the caller's
     * transaction.
     */
    public void clearUnsafeLockAction(GlamAccessPoint ap, Boolean allowActivation,Session s) throws HibernateException {


        try {
                       
            if (ap != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", ap.getAccessPointId()),
                        Expression.eq("actionType", eActionLogType.LOCK_UNSAFE));
                List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);
                if (check != null) {
                    int batch = 0;
                    for (GlamActionable al : check) {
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
                        if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
                            s.flush();
                            s.clear();
                        }
                    }
                }

                if (allowActivation != null && allowActivation){
                    int batch = 0;

                    //Keyholders marked unsafe for this access point
                    Criteria critAllUnsafeObjHolders = s.createCriteria(GlamObjholderUnsafePoint.class);
                    // Loads the unsafe marks on this access point before any are deleted. The bulk
                    // delete further down must stay after this loop, which reads these rows.
                    Criterion filterApId = Expression.eq("glamObjholderUnsafePointPK.hupAccesPointId", ap.getAccessPointId());
                    List<GlamObjholderUnsafePoint> allUnsafeHolders = critAllUnsafeObjHolders.add(filterApId).list();

                    if (allUnsafeHolders != null){
                        // One HQL update is prepared once, and its usrId parameter is rebound for
                        // each keyholder to reactivate.
                        Query qObjHolderUnsafe = s.createQuery("UPDATE GlamObjholder SET objholderActive=true WHERE usrId = :usrId");
                        //Checking to see whether there is alternate unsafe access point
                        for (GlamObjholderUnsafePoint unsafeHolder : allUnsafeHolders){
                            Number num = null;
                            Criteria critUnsafeCount = s.createCriteria(GlamObjholderUnsafePoint.class);

                             // Counts this keyholder's unsafe marks on any other access point, and
                             // only a count of 0 reactivates. A keyholder marked at AP1 and AP2
                             // stays inactive while AP1 is cleared (count 1), and is reactivated
                             // when AP2 is cleared later, once the AP1 row is gone.
                             Criterion c = Expression
                                    .conjunction()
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
                                         // Flushes after the first reactivation and after every
                                         // 20th one, as in the loops above. The holder list is
                                         // already loaded, so clearing the session does not
                                         // disturb the loop.
                                         if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
                                             s.flush();
                                             s.clear();
                                         }
                                 }
                              }
                         }                    
                    }
                       
                }
                // Bulk delete of all marks on this access point, made whether or not
                // allowActivation was set.
                Query q = s.createQuery("DELETE FROM GlamObjholderUnsafePoint WHERE glamObjholderUnsafePointPK.hupAccesPointId = :accessPointId");
                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();

            }

        } catch (HibernateException ex) {
            logger.error("Could not update unsafe actionables. " + ex);
           
            throw ex;
        }
    }

    /**
     * Two-argument session variant: resolves UNSAFE_LOCK entries rather than LOCK_UNSAFE ones, and
     * deletes the access point's unsafe marks without reactivating any keyholder.
     */
    public void clearUnsafeLockAction(GlamAccessPoint ap,Session s) throws HibernateException {


        try {
                       
            if (ap != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessPointId", ap.getAccessPointId()),
                        Expression.eq("actionType", eActionLogType.UNSAFE_LOCK));
                List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);
                if (check != null) {
                    int batch = 0;
                    for (GlamActionable al : check) {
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
                        if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
                            s.flush();
                            s.clear();
                        }
                    }
                }
                
                Query q = s.createQuery("DELETE FROM GlamObjholderUnsafePoint WHERE glamObjholderUnsafePointPK.hupAccesPointId = :accessPointId");
                q.setParameter("accessPointId", ap.getAccessPointId());
                q.executeUpdate();

            }

        } catch (HibernateException ex) {
            
            throw ex;
        }
    }

    /**
     * DISCOVERED_LOCK entries are opened here as not clearable and resolved by lockValidated.
     */
    public void lockDiscovered(GlamAccessPoint ap, String usrId, String accessObjId) throws HibernateException {
        logLockActionLog(ap, eActionLogType.DISCOVERED_LOCK, false, usrId, accessObjId);
    }


    public void lockValidated(GlamAccessPoint ap, String usrId) throws HibernateException{
        checkLockActionLog(ap, eActionLogType.DISCOVERED_LOCK);

    }




	/**
	 * Opens one ASSET_DISCOVERED entry per asset in its own transaction, recording the key and
	 * user that found it. The entry stays not clearable until assetApproved runs. Nothing happens
	 * when key is null. The duplicate check uses the asset id, so an existing entry for the asset
	 * is kept even when a different key finds it.
	 */
	public void assetDiscovered(GlamAccessObjectKey key, GlamAsset glamAsset, String usrId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (key != null) {
                Criterion crit = Expression.and(
                        Expression.eq("assetId", glamAsset.getId()),
                        Expression.eq("actionType", ActionableLog.eActionLogType.ASSET_DISCOVERED));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered asset.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    
                    actionLog.setAccessObjectId(key.getAccessObjectId());
                    actionLog.setUsrId(usrId);
                    actionLog.setActionType(ActionableLog.eActionLogType.ASSET_DISCOVERED);

                    actionLog.setClearable(false);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
                    actionLog.setAssetId(glamAsset.getId());
                    Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered asset action log already exists.");
                    }
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Resolves the asset's discovery entries with two bulk statements in one transaction:
     * acknowledged entries are deleted and unacknowledged ones become clearable. The HQL compares
     * against the literal names ASSET_DISCOVERED, ACKNOWLEDGED and UNACKNOWLEDGED, so it matches
     * only if the stored values are these names. Failures are logged, rolled back and rethrown.
     */
    public void assetApproved(GlamAsset glamAsset, String usrId) throws HibernateException {
        Session s = null;
        try {

            s = sessionFactory.openSession();
            s.beginTransaction();

            Query qDelete = s.createQuery("DELETE FROM GlamActionable WHERE actionType = 'ASSET_DISCOVERED' AND actionState = 'ACKNOWLEDGED' and assetId = :assetId");
            qDelete.setParameter("assetId", glamAsset.getId());
            qDelete.executeUpdate();

            Query qUpdate = s.createQuery("UPDATE GlamActionable SET clearable = true WHERE actionType = 'ASSET_DISCOVERED' AND actionState = 'UNACKNOWLEDGED' and assetId = :assetId");
            qUpdate.setParameter("assetId", glamAsset.getId());
            qUpdate.executeUpdate();

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            logger.error("Could not delete/update asset discovery logs", ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Opens one DISCOVERED_KEY entry per key in its own transaction. The entry is clearable only
     * when the key already has a non-empty box number. A key with box number "12" gets an entry
     * that one acknowledge removes, while a key without one stays listed after acknowledgement
     * until keyUpdated runs for it.
     */
    public void keyDiscovered(GlamAccessObjectKey key, String usrId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (key != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessObjectId", key.getAccessObjectId()),
                        Expression.eq("actionType", ActionableLog.eActionLogType.DISCOVERED_KEY));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    
                    actionLog.setAccessObjectId(key.getAccessObjectId());
                    actionLog.setActionType(ActionableLog.eActionLogType.DISCOVERED_KEY);
                    if (key.getKeyBoxNo() == null || key.getKeyBoxNo().isEmpty()) {
                        actionLog.setClearable(false);
                    } else {
                        actionLog.setClearable(true);
                    }
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                    Date now = Calendar.getInstance().getTime();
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
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Re-evaluates the key's DISCOVERED_KEY entry after the key changes: an acknowledged entry is
     * deleted, and an unacknowledged one becomes clearable once the key has a non-empty box
     * number. A missing entry only logs a warning. Failures are logged, rolled back and rethrown.
     */
    public void keyUpdated(GlamAccessObjectKey key, String usrId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (key != null) {
                Criterion crit = Expression.and(
                        Expression.eq("accessObjectId", key.getAccessObjectId()),
                        Expression.eq("actionType", ActionableLog.eActionLogType.DISCOVERED_KEY));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
                if (check == null) {                 
                    logger.warn("No action log found for this lock.");
                } else {
                    
                    if (check.getActionState() == eActionLogState.ACKNOWLEDGED) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("This action is already acknowledeged...removing.");
                        }
                        s.delete(check);        
                    }else{
                        if (logger.isDebugEnabled()) {
                            logger.debug("This action log is now clearable.");
                            }
                        // Writes only when the flag changes from false to true. An entry that is
                        // already clearable, or a key still without a box number, causes no
                        // update.
                        if (check.isClearable()==false && key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty()){
                            check.setClearable(true);
                            s.update(check);
                        }
                    }                  
                }
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not update key clearable.");
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

        /*supervisor*/
     public void supervisorSchedule(GlamObjholder keyholder,String usrId) throws HibernateException {
        // Opens one PENDING_SCHEDULE entry for the keyholder's usrId in its own transaction,
        // created clearable so one acknowledge removes it. An existing entry is left unchanged,
        // and a null keyholder commits an empty transaction.
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            if (keyholder != null) {
                Criterion crit = Expression.and(
                        Expression.eq("usrId", keyholder.getUsrId()),
                        Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SCHEDULE));

                GlamActionable check = findBy(GlamActionable.class, crit, s);
                if (check == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    
        
                    actionLog.setUsrId(keyholder.getUsrId());             
                    actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SCHEDULE);
                    actionLog.setClearable(true);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                    Date now = Calendar.getInstance().getTime();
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
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Session variant with different rules. The entry is created non-clearable, and every existing
     * entry is reset to non-clearable and unacknowledged with a fresh time, so a new request always
     * re-blocks clearing.
     */
    public void supervisorSchedule(GlamObjholder keyholder,String usrId, Session s) throws HibernateException {
       
        try {
            
            if (keyholder != null) {
                Criterion crit = Expression.and(
                        Expression.eq("usrId", keyholder.getUsrId()),
                        Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SCHEDULE));

                // All matching entries are listed rather than one found, so every duplicate for
                // this keyholder is reset in the loop below.
                List<GlamActionable> actionList = s.createCriteria(GlamActionable.class).add(crit).list();
                if (actionList == null || actionList.isEmpty() ) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Creating action log for discovered key.");
                    }

                    GlamActionable actionLog = new GlamActionable();
                    
        
                    actionLog.setUsrId(keyholder.getUsrId());             
                    actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SCHEDULE);
                    actionLog.setClearable(false);
                    actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                    Date now = Calendar.getInstance().getTime();
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    actionLog.setChangedOn(now);
                    actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                    add(actionLog, s);
                } else {
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Discovered supervisor schedule request action log already exists for this key.");
                    }

                    // Resetting to UNACKNOWLEDGED and non-clearable means an entry already
                    // acknowledged shows as open again, and checkSupervisorSchedule must run
                    // before it can be removed.
                    for (GlamActionable check : actionList){
                        check.setClearable(false);
                        check.setActionState(eActionLogState.UNACKNOWLEDGED);
                        Date now = Calendar.getInstance().getTime();
                        check.setTimeActionLogged((int) (now.getTime() / 1000));
                        check.setChangedOn(now);
                        update(check,s);
                    }
                    
                }
                
            }
           
        } catch (HibernateException ex) {
            
            throw ex;
        } 
    }  

    /**
     * Makes the supervisor's PENDING_SCHEDULE entries resolvable, in the caller's transaction,
     * once no other undeclined request remains. requestId is left out of the count. With
     * undeclined requests 7 and 9, a call with requestId 9 counts 1 and changes nothing; after 7
     * is declined, the same call counts 0 and resolves the entries. A null supervisorId does
     * nothing.
     */
    public void checkSupervisorSchedule(String supervisorId,String usrId,int requestId, Session s) throws HibernateException {


        try {
             
            if (supervisorId != null) {
                
                 Number num = null;
                 
                 Criteria critOutStandingReq = s.createCriteria(GlamSupervisorSchedule.class);
                 Criterion c = Expression
                    .conjunction()
                    .add(Expression.eq("transactionIsDeclined", false))
                    .add(Expression.ne("supervisorScheduleId", requestId))
                    .add(Expression.eq("supervisorId", supervisorId));

             
                critOutStandingReq.add(c);
                num = (Number) critOutStandingReq
                  .setProjection(Projections.rowCount()).uniqueResult();
                  if (num != null) {
                    if (logger.isDebugEnabled()) {
                     logger.debug("Number of requested schdedules outstanding for this supervisor: " + num.intValue());
                     }
                    if (num.intValue() == 0) {
                        if (logger.isDebugEnabled()) {
                     logger.debug("All schedules approved/declined...action log for this supervisor is now clearable.");
                        } 
                        Criterion crit = Expression.and(
                        Expression.eq("usrId", supervisorId),
                        Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SCHEDULE));
                        // Resolution follows the same pattern as checkLockActionLog: acknowledged
                        // entries are deleted, the rest become clearable, and the session is
                        // flushed after entries 1, 21, 41 and so on.
                        List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0, Order.desc("actionId"), crit, s);
                        if (check != null) {
                            int batch = 0;
                            for (GlamActionable al : check) {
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
                                if (batch++ % 20 == 0) { // Flush a batch of changes and release memory.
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
     * Adds a PENDING_SRM entry for the stakeholder, user and access point in its own transaction,
     * created clearable. There is no lookup first, so every call adds another entry. A null
     * stakeholder commits an empty transaction.
     */
    public void srmSchedule(GlamSrmStakeholder sh,String usrId,String apId) throws HibernateException {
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
                actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SRM);

                
                actionLog.setUsrId(usrId);                
                actionLog.setAccessPointId(apId);

                actionLog.setClearable(true);
                actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                Date now = Calendar.getInstance().getTime();
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                actionLog.setChangedOn(now);
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                add(actionLog, s);
                
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Adds the same entry inside the caller's transaction, again without a duplicate check.
     */
    public void srmSchedule(GlamSrmStakeholder sh,String usrId,String apId, Session s) throws HibernateException {
       
        try {
                      
            
            if (sh != null) {
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating action log for discovered key.");
                }

                GlamActionable actionLog = new GlamActionable();
                    
                actionLog.setStakeholderId(sh.getShId());             

                actionLog.setUsrId(usrId);                
                actionLog.setAccessPointId(apId);
                actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SRM);
                actionLog.setClearable(true);
                actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                Date now = Calendar.getInstance().getTime();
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
     * Marks each listed entry ACKNOWLEDGED with changedBy and changedOn, or deletes it when it is
     * already clearable, and reports each one. Every found entry gets its own transaction, so
     * after a failure the earlier entries stay committed and the exception is rethrown with no
     * result. Ids not found go into the error list and do not stop the loop. A duplicate id is
     * acknowledged twice if not clearable, or reported missing the second time if deleted.
     */
    public ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> acknowledge(List<ActionableLog> logs, String lastChangedBy) {
        ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> result = new ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>>();

        MultiServiceErrorList<ActionableLog> errors = new MultiServiceErrorList<ActionableLog>();
        List<ActionableLog> success = new ArrayList<ActionableLog>();
        result.setServiceResult(errors);
        result.setResult(success);

        Session s = null;
        try {
            s = sessionFactory.openSession();

            for (ActionableLog log : logs) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Find action log: " + log.getActionId());
                }
                // Each id is looked up with its own query in the one shared session.
                GlamActionable glamActionable = findBy(
                        GlamActionable.class,
                        Expression.eq("actionId", log.getActionId()),
                        s);

                if (glamActionable != null) {
                    s.beginTransaction();

                    glamActionable.setChangedBy(lastChangedBy);
                    glamActionable.setChangedOn(Calendar.getInstance().getTime());
                    glamActionable.setActionState(eActionLogState.ACKNOWLEDGED);

                    s.update(glamActionable);
                    // The update is flushed and the session cleared before the delete, so the
                    // acknowledged state is written first and the delete then works on the
                    // detached instance within the same transaction.
                    if (glamActionable.isClearable()) {
                        s.flush();
                        s.clear();
                        s.delete(glamActionable);
                    }

                    // success holds the caller's ActionableLog objects, not the stored entities.
                    success.add(log);
                    s.getTransaction().commit();
                } else {
                    MultiServiceError<ActionableLog> error = new MultiServiceError<ActionableLog>(log);
                    error.getErrors().add(new EntityNotFoundError("actionlog"));
                    errors.getMultiErrors().add(error);
                }
                
            }
            
        } catch (HibernateException ex) {
            logger.error("Acknowledge error: " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Counts entries logged strictly after time, in epoch seconds. As in getCount, a
     * HibernateException is logged and turned into 0.
     */
    public int countActionLogsAfter(Integer time) {
        if (logger.isDebugEnabled()) {
            logger.debug("getUserCount");
        }
        int count = 0;

	Session s = null;
	try {
            s = sessionFactory.openSession();

            Number num = null;

            Criteria main = s.createCriteria(GlamActionable.class);

            main.add(Expression.gt("timeActionLogged",time));

            num = (Number) main.setProjection(Projections.rowCount()).uniqueResult();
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

    /**
     * Own-transaction wrapper around the session variant below; rolls back and rethrows on
     * failure.
     */
    public void createNodeActionLog(String lockId, int nodeId, eActionLogType type) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            createNodeActionLog(s, lockId, nodeId, type);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Keeps one entry per node and type in the caller's transaction. The lookup ignores lockId, so
     * an existing entry keeps its access point and is only re-stamped and set non-clearable again.
     * That reopens it if a clear had made it clearable. Only the first match is used when several
     * exist.
     */
    public void createNodeActionLog(Session s, String lockId, int nodeId, eActionLogType type) throws HibernateException {
            Criterion crit = Expression.and(
                Expression.eq("actionType", type),
                Expression.eq("nodeId", nodeId)
        );

        @SuppressWarnings("unchecked")
        List<GlamActionable> actionLogs = s.createCriteria(GlamActionable.class).add(crit).list(); 
        GlamActionable check = ((actionLogs != null && !actionLogs.isEmpty())? actionLogs.get(0) : null);    
        if (check == null) {
            
            if (logger.isDebugEnabled()) {
                logger.debug("Creating action log for discovered asset.");
            }

            GlamActionable actionLog = new GlamActionable();
            actionLog.setAccessPointId(lockId);
            actionLog.setActionType(type);
            actionLog.setClearable(false);
            actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
            actionLog.setNodeId(nodeId);

            Date now = Calendar.getInstance().getTime();
            actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
            actionLog.setChangedOn(now);

            add(actionLog, s);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Node action log entry exist, updating time.");
            }
            Date now = Calendar.getInstance().getTime();
            check.setClearable(false);
            check.setTimeActionLogged((int) (now.getTime() / 1000));
            check.setChangedOn(now);
            update(check, s);
        }
            
    }

    /**
     * Own-transaction wrapper around the session variant; failures are logged, rolled back and
     * rethrown.
     */
    public void clearNodeActionLog( int nodeId, eActionLogType type) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            clearNodeActionLog(s, nodeId, type);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not clear IoT action log entries", ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Resolves the node's entries of one type with two bulk statements: acknowledged ones are
     * deleted first, then every remaining one is made clearable. Because the delete runs first,
     * the update reaches only unacknowledged rows, and the next acknowledge of any of them deletes
     * it.
     */
    public void clearNodeActionLog(Session s, int nodeId, eActionLogType type) throws HibernateException {
        Query qDelete = s.createQuery("DELETE FROM GlamActionable WHERE actionType = :actionType AND actionState = 'ACKNOWLEDGED' and nodeId = :nodeId");
        qDelete.setParameter("nodeId", nodeId);
        qDelete.setParameter("actionType", type);
        qDelete.executeUpdate();

        Query qUpdate = s.createQuery("UPDATE GlamActionable SET clearable = true WHERE actionType = :actionType and nodeId = :nodeId");
        qUpdate.setParameter("nodeId", nodeId);
        qUpdate.setParameter("actionType", type);
        qUpdate.executeUpdate();
    }


    /**
     * Own-transaction wrapper around the session variant below; rolls back and rethrows on
     * failure.
     */
    public void createDeviceActionLog(IAssignable assignable, eActionLogType type) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            createDeviceActionLog(s, assignable, type);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * @brief   Creates the action log entry for the device and type, or refreshes the time of an existing one.
     *          Entries of type IOT_DEV_DELETED are created clearable.
     * @param s
     * @param assignable
     * @param type
     * @throws HibernateException 
     */
    public void createDeviceActionLog(Session s, IAssignable assignable, eActionLogType type) throws HibernateException {
        Integer deviceId = assignable.getDeviceId();

            Criterion crit = Expression.and(
                Expression.eq("actionType", type),
                Expression.eq("deviceId", deviceId)
        );

        @SuppressWarnings("unchecked")
        List<GlamActionable> actionLogs = s.createCriteria(GlamActionable.class).add(crit).list(); 
        GlamActionable check = ((actionLogs != null && !actionLogs.isEmpty())? actionLogs.get(0) : null);    
        // When no entry is found, one is created. An IOT_DEV_DELETED entry is clearable from the
        // start, so one acknowledge removes it; every other type waits for clearDeviceActionLog.
        if (check == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating action log for discovered device.");
            }

            GlamActionable actionLog = new GlamActionable();
            actionLog.setActionType(type);
            if (type == eActionLogType.IOT_DEV_DELETED) {
                actionLog.setClearable(true);
            } else {
                actionLog.setClearable(false);
            }
            actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
            actionLog.setDeviceId(deviceId);
            actionLog.setAssetId(assignable.getAssetId());
            actionLog.setAccessPointId(assignable.getLockId());

            Date now = Calendar.getInstance().getTime();
            actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
            actionLog.setChangedOn(now);
            actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

            add(actionLog, s);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Device created action log entry exist, updating time.");
            }
            // An existing entry only gets a new time. Unlike createNodeActionLog, its clearable
            // flag, state, asset and access point are left as they are.
            Date now = Calendar.getInstance().getTime();
            check.setTimeActionLogged((int) (now.getTime() / 1000));
            check.setChangedOn(now);
            update(check, s);
        }
    }

    /**
     * Own-transaction wrapper around the session variant; failures are logged, rolled back and
     * rethrown.
     */
    public void clearDeviceActionLog(int deviceId, eActionLogType type) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            clearDeviceActionLog(s, deviceId, type);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Could not clear IoT Device action log entries", ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Same two-step resolution as clearNodeActionLog, keyed by device id: acknowledged entries are
     * deleted, then the remaining ones become clearable.
     */
    public void clearDeviceActionLog(Session s, int deviceId, eActionLogType type) throws HibernateException {
        Query qDelete = s.createQuery("DELETE FROM GlamActionable WHERE actionType = :actionType AND actionState = 'ACKNOWLEDGED' and deviceId = :deviceId");
        qDelete.setParameter("deviceId", deviceId);
        qDelete.setParameter("actionType", type);
        qDelete.executeUpdate();

        Query qUpdate = s.createQuery("UPDATE GlamActionable SET clearable = true WHERE actionType = :actionType and deviceId = :deviceId");
        qUpdate.setParameter("deviceId", deviceId);
        qUpdate.setParameter("actionType", type);
        qUpdate.executeUpdate();
    }


    /**
     * Outcome of save: built with no fault when the entry was stored, or with the eFault for the
     * first check that failed.
     */
    public static class SaveActionLogResult extends DaoShared.SaveResult<SaveActionLogResult.eFault> {

        public static enum eFault {

            GeneralError, ActionLogTypeRequired, LockNotFound, KeyholderNotFound, KeyNotFound, TransactionNotFound, StakeholderNotFound
        }

        public SaveActionLogResult() {
            super();
        }

        public SaveActionLogResult(eFault f) {
            super(f);
        }
    }

    /**
     * Runs the session variant in its own transaction. The transaction is committed even when a
     * fault comes back, and no rows change then, because the session variant returns a fault
     * before writing anything.
     */
    public SaveActionLogResult save(GlamActionable dboActionLog) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            SaveActionLogResult saveResult = save(s, dboActionLog);
            s.getTransaction().commit();
            return saveResult;
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null) {
                    if (s.getTransaction().isActive()) {
                        s.getTransaction().rollback();
                    }
                }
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
     * Validates and then stores a new entry in the caller's transaction. Checks run in a fixed
     * order: type, key, lock, keyholder, stakeholder, transaction. The first failure returns its
     * fault without saving, and each reference is checked only when its id is non-null and
     * non-empty. A missing state defaults to UNACKNOWLEDGED, and actionId is replaced with a fresh
     * GUID, so any id the caller set is discarded.
     */
    public SaveActionLogResult save(Session s, GlamActionable dboActionLog) throws HibernateException {
        if (dboActionLog.getActionType() == null) {
            return new SaveActionLogResult(SaveActionLogResult.eFault.ActionLogTypeRequired);
        }
        if (GeneralUtils.isNotNullOrEmpty(dboActionLog.getAccessObjectId())) {
            // A count projection on the referenced table confirms the row exists; a null result
            // and 0 both mean missing. The checks below use the same pattern.
            Number count = (Number) s
                    .createCriteria(GlamAccessObjectKey.class)
                    .add(Expression.eq("accessObjectId", dboActionLog.getAccessObjectId()))
                    .setProjection(Projections.count("accessObjectId"))
                    .uniqueResult();
            if ((count == null) || (count.intValue() == 0)) {
                logger.warn("Action log entry key not found for [" + dboActionLog.getAccessObjectId() + "]");
                return new SaveActionLogResult(SaveActionLogResult.eFault.KeyNotFound);
            }
        }
        if (GeneralUtils.isNotNullOrEmpty(dboActionLog.getAccessPointId())) {
            Number count = (Number) s
                    .createCriteria(GlamAccessPoint.class)
                    .add(Expression.eq("accessPointId", dboActionLog.getAccessPointId()))
                    .setProjection(Projections.count("accessPointId"))
                    .uniqueResult();
            if ((count == null) || (count.intValue() == 0)) {
                logger.warn("Action log entry lock not found for [" + dboActionLog.getAccessPointId() + "]");
                return new SaveActionLogResult(SaveActionLogResult.eFault.LockNotFound);
            }
        }
        if (GeneralUtils.isNotNullOrEmpty(dboActionLog.getUsrId())) {
            Number count = (Number) s
                    .createCriteria(GlamObjholder.class)
                    .add(Expression.eq("usrId", dboActionLog.getUsrId()))
                    .setProjection(Projections.count("usrId"))
                    .uniqueResult();
            if ((count == null) || (count.intValue() == 0)) {
                logger.warn("Action log entry keyholder not found for [" + dboActionLog.getUsrId() + "]");
                return new SaveActionLogResult(SaveActionLogResult.eFault.KeyholderNotFound);
            }
        }
        if (GeneralUtils.isNotNullOrEmpty(dboActionLog.getStakeholderId())) {
            Number count = (Number) s
                    .createCriteria(GlamSrmStakeholder.class)
                    .add(Expression.eq("shId", dboActionLog.getStakeholderId()))
                    .setProjection(Projections.count("shId"))
                    .uniqueResult();
            if ((count == null) || (count.intValue() == 0)) {
                logger.warn("Action log entry stakeholder not found for [" + dboActionLog.getStakeholderId() + "]");
                return new SaveActionLogResult(SaveActionLogResult.eFault.StakeholderNotFound);
            }
        }
        if (GeneralUtils.isNotNullOrEmpty(dboActionLog.getTransactionId())) {
            Number count = (Number) s
                    .createCriteria(GlamTransaction.class)
                    .add(Expression.eq("transactionId", dboActionLog.getTransactionId()))
                    .setProjection(Projections.count("transactionId"))
                    .uniqueResult();
            if ((count == null) || (count.intValue() == 0)) {
                logger.warn("Action log entry transaction not found for [" + dboActionLog.getTransactionId() + "]");
                return new SaveActionLogResult(SaveActionLogResult.eFault.TransactionNotFound);
            }
        }

        if (dboActionLog.getActionState() == null) {
            dboActionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
        }
        dboActionLog.setActionId(generateGUID());

        s.save(dboActionLog);
        return new SaveActionLogResult();
    }

    /**
     * Keeps one FINGERPRINT_ENROLLED entry per keyholder in the caller's transaction, clearable so
     * one acknowledge removes it. A repeat enrolment re-stamps the existing entry and sets it
     * clearable, but it keeps the entry's current state and the key recorded when it was created.
     */
    public void fingerprintEnrolled(
            String keyholderId,
            String keyId,
      Session s
    ) throws HibernateException {
        try {
            
            Criterion crit = Expression.and(
                    Expression.eq("usrId", keyholderId),
                    Expression.eq("actionType", ActionableLog.eActionLogType.FINGERPRINT_ENROLLED));

            GlamActionable check = findBy(GlamActionable.class, crit, s);
            if (check == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating action log for fingerprint enrolled.");
                }

                GlamActionable actionLog = new GlamActionable();
                
                actionLog.setUsrId(keyholderId);
                actionLog.setActionType(ActionableLog.eActionLogType.FINGERPRINT_ENROLLED);

                
                actionLog.setAccessObjectId(keyId);
                actionLog.setClearable(true);
                actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);

                Date now = Calendar.getInstance().getTime();
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                actionLog.setChangedOn(now);
                actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
                add(actionLog, s);
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Fingerprint already enrolled.");
                }
                check.setClearable(true);
                Date now = Calendar.getInstance().getTime();
                check.setTimeActionLogged((int) (now.getTime() / 1000));
                check.setChangedOn(now);
                update(check, s);              
            }
        } catch (HibernateException ex) {
            throw ex;
        }
    }


    /**
     * A certificate and key pair arrived for the key without an update schedule, so someone has
     * to schedule the swop of the key's certificate. At most one SWOP_REQUIRED entry is kept per
     * key: a new pair refreshes its time and makes it open again (unacknowledged, not clearable)
     * until evaluateRenewalLogs finds nothing left to schedule. Runs in the caller's session and
     * transaction.
     */
    public void logSwopRequiredActionLog(Session s, String keyId) throws HibernateException {
        Criterion crit = Expression.and(
                Expression.eq("accessObjectId", keyId),
                Expression.eq("actionType", ActionableLog.eActionLogType.SWOP_REQUIRED));

        GlamActionable check = findBy(GlamActionable.class, crit, s);
        // The time is read once, so a new or refreshed entry gets the same instant in
        // timeActionLogged and changedOn.
        Date now = Calendar.getInstance().getTime();
        if (check == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating action log for certificate swop of key " + keyId);
            }
            GlamActionable actionLog = new GlamActionable();
            actionLog.setAccessObjectId(keyId);
            actionLog.setActionType(ActionableLog.eActionLogType.SWOP_REQUIRED);
            actionLog.setClearable(false);
            actionLog.setActionState(eActionLogState.UNACKNOWLEDGED);
            actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
            actionLog.setChangedOn(now);
            add(actionLog, s);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Certificate swop action log already exists for key " + keyId + ", updating time.");
            }
            // Reopening an acknowledged entry here undoes the earlier acknowledgement, so the
            // entry shows again for the new pair.
            check.setClearable(false);
            check.setActionState(eActionLogState.UNACKNOWLEDGED);
            check.setTimeActionLogged((int) (now.getTime() / 1000));
            check.setChangedOn(now);
            update(check, s);
        }
    }

    /**
     * Brings the key's SWOP_REQUIRED entries in line with its certificate renewals, in the
     * caller's session. While a received renewal is still without an update schedule the entry is
     * kept open (created if missing); once every renewal is scheduled, acknowledged entries are
     * removed and the others become clearable, as checkSupervisorSchedule does for schedules.
     */
    public void evaluateRenewalLogs(Session s, String keyId) throws HibernateException {
        // The renewal DAO is built on each call from this DAO's session factory, and its check is
        // given the caller's session s.
        DaoAccessObjectCertificateRenewal daoRenewal = new DaoAccessObjectCertificateRenewal(sessionFactory, null);
        if (daoRenewal.renewalAttentionRequired(s, keyId)) {
            logSwopRequiredActionLog(s, keyId);
            // Returning here means that while attention is needed, no entry is deleted or made
            // clearable.
            return;
        }

        Criterion crit = Expression.and(
                Expression.eq("accessObjectId", keyId),
                Expression.eq("actionType", ActionableLog.eActionLogType.SWOP_REQUIRED));
        @SuppressWarnings("unchecked")
        List<GlamActionable> actionLogs = s.createCriteria(GlamActionable.class).add(crit).list();
        // With nothing left to schedule, acknowledged entries are deleted and the rest become
        // clearable. There is no flush batching here, so all changes wait for the caller's flush
        // or commit.
        for (GlamActionable al : actionLogs) {
            if (al.getActionState() == eActionLogState.ACKNOWLEDGED) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Certificate swop action already acknowledged...being deleted.");
                }
                s.delete(al);
            } else {
                al.setClearable(true);
                s.update(al);
            }
        }
    }

}
