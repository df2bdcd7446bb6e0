/*
 * Hibernate data access for access-object keys. The three build*Filter methods turn request
 * strings into Criterion objects, and callers hand those to getCount and getKeys, which join the
 * key to its objHolder and, with a left join aliased "tag", to its tag collection. Other methods
 * look keys up by id, serial, box number or user. They also set or clear validation with history
 * rows, move ownership to a stakeholder, report enrolment settings, store certificates, switch
 * login events, count reset requests and find a site's coordinates. performValidation,
 * transferKeyToStakeholder and findKeyConfig each have a Session form that begins and commits
 * nothing, so it can run inside a caller's transaction. Their session-less forms open a session,
 * begin a transaction, commit it, and roll back on HibernateException.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyCertificate;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.KeyValidation;
import com.elranix.glam.api.ValidationResult;
import com.elranix.glam.api.minimal.KeyMinimal;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectCertificate;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessObject;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessObjectPK;
import com.elranix.glam.dbo.GlamTagAccessObject;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.dbo.GlamAccessObjectValidation;
import com.elranix.sog.logic.dbo.GlamAccessObjectValidationPK;
import com.elranix.sog.logic.dbo.GlamEnrolmentSchedule;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.glam.utils.DateUtils;
import com.elranix.glam.utils.FilterUtils;
import com.elranix.hibernate.ExpressionUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.dbo.GlamHisAccessObjectValidation;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;

/**
 * Inherits sessionFactory and the and, findBy, getList, getCount, inTransaction and inSession
 * helpers from Dao.
 */
public class KeyDao extends Dao<GlamAccessObjectKey> {
    
    private static final Logger logger = Logger.getLogger(KeyDao.class);
    
    /**
     * Sort property used when orderon is empty or not found in STATIC_KEY_ORDER_ON.
     */
    private static final String DEFAULT_KEY_ORDER_ON = "keyBoxNo";
    
    /**
     * Maps lower-case request sort names to entity properties, e.g. "boxno" to "keyBoxNo" and
     * "serialno" to "accessObjSerialNo". The lookup is case-sensitive, so "BoxNo" misses and falls
     * back to the default. The map is unmodifiable after the static block.
     */
    private static final Map<String, String> STATIC_KEY_ORDER_ON;    

    static {
        Map<String, String> temp = new HashMap<String, String>();
        temp.put("keyboxno", "keyBoxNo");
        temp.put("boxno", "keyBoxNo");
        temp.put("serialno", "accessObjSerialNo");
        STATIC_KEY_ORDER_ON = Collections.unmodifiableMap(temp);
    }     

    /**
     * Each non-null, non-empty argument adds one condition to the running filter. When every
     * argument is null or empty, the result stays null and no condition is applied.
     */
    public Criterion buildFilter(String keyBoxNo, String keySerialNo, String assignedStatus, String keyId, String isOwner) {
        Criterion filter = null;
        if (keyId != null && !keyId.isEmpty()) {
            // FilterUtils turns the keyId text into an array of ids for an IN test on
            // accessObjectId.
            String[] ids = FilterUtils.getStringIdRange(keyId);
            filter = and(filter, Expression.in("accessObjectId", ids));
        }        
        if (keyBoxNo != null && !keyBoxNo.isEmpty()) {
            // '*' works as a wildcard: "AB*" becomes the LIKE pattern "AB%", which matches box
            // numbers starting with AB.
            keyBoxNo = keyBoxNo.replace('*', '%');
            filter = and(filter, Expression.like("keyBoxNo", keyBoxNo));
        }
        if (keySerialNo != null && !keySerialNo.isEmpty()) {
            try {
                // This is a less-or-equal test, so "500" keeps every key whose serial is 500 or
                // lower. Non-numeric text is logged and dropped, and the filter is built without
                // it.
                int ser = Integer.parseInt(keySerialNo);
                filter = and(filter, Expression.le("accessObjSerialNo", ser));
            } catch (NumberFormatException ex) {
                logger.warn("Could not parse key serial.");
            }
        } 
        if (assignedStatus != null && !assignedStatus.isEmpty()) {
            // The comparison ignores case: "TRUE" keeps keys that have a userId and "false" keeps
            // keys without one. Any other value adds nothing.
            if (assignedStatus.toLowerCase().equals("true")) {
                filter = and(filter, Expression.isNotNull("userId"));
            } else if (assignedStatus.toLowerCase().equals("false")) {
                filter = and(filter, Expression.isNull("userId"));
            }
        }
        
        if (isOwner != null && !isOwner.isEmpty()) {
            // Only "false" (any case) selects non-owners. Any other non-empty value, "yes"
            // included, selects keys flagged as owners or with a null flag, so a null flag counts
            // as owner. findFirstByBox and getAutoCompleteDesc use the same rule.
            if (isOwner.toLowerCase().equals("false")) {
                filter = and(filter, Expression.eq("keyIsOwner", false));
            } else {
                filter = and(filter, Expression.disjunction()
                                     .add(Expression.eq("keyIsOwner", true))
                                     .add(Expression.isNull("keyIsOwner"))
                );
            }
        }        
        return filter;
    }    
    
    /**
     * Conditions name holder properties (usrFirstname, usrLastname, usrId), so the result belongs
     * in the objHolder argument of getCount or getKeys, not in the key filter. It returns null
     * when every argument is empty.
     */
    public Criterion buildKeyholderFilter(String firstName, String lastName, String fullName, String userId) {
        Criterion filter = null;
        if (firstName != null && !firstName.isEmpty()) {
            firstName = firstName.replace('*', '%');
            filter = and(filter, Expression.like("usrFirstname", firstName));
        }
        if (lastName != null && !lastName.isEmpty()) {
            lastName = lastName.replace('*', '%');
            filter = and(filter, Expression.like("usrLastname", lastName));
        }
        if (userId != null && !userId.isEmpty()) {
            filter = and(filter, Expression.eq("usrId", userId));
        }
        if (fullName != null && !fullName.isEmpty()) {
            // "Ann,Lee" gives first name containing "Ann" or last name containing "Lee". Parts
            // after the second are ignored. Parts are neither trimmed nor '*'-converted, so "Ann,
            // Lee" searches for " Lee". A bare "," splits into zero parts and adds nothing.
            String[] names = fullName.split(",");
            if (names.length >= 2) {
                // or() here joins the last-name test with the first-name test only; the pair is
                // then and-ed with the first/last/userId conditions built so far.
                filter = and(filter, Expression.or(Expression.like("usrFirstname", "%" + names[0] + "%"),
                                                   Expression.like("usrLastname", "%" + names[1] + "%")));
            } else if (names.length >= 1) {
                // A single part, e.g. "Ann", is matched against the first name only.
                filter = and(filter, Expression.like("usrFirstname", "%" + names[0] + "%"));
            }
        }
        return filter;
    }
    
    /**
     * tagId takes precedence, and notTagId is read only when tagId is null or empty. Both
     * conditions refer to the alias "tag", so the criterion works only on a Criteria where
     * getCount or getKeys has created that alias. A null id range from FilterUtils leaves the
     * filter null.
     */
    public Criterion buildTagFilter(String tagId, String notTagId) {
        Criterion filter = null;
        if (tagId != null && !tagId.isEmpty()) {
            Integer[] ids = null;
            ids = FilterUtils.getIntegerIdRange(tagId);
            if (ids != null) {
                filter = Expression.in("tag.tagId", ids);                
            }            
        } else if (notTagId != null && !notTagId.isEmpty()) {
            Integer[] ids = null;
            ids = FilterUtils.getIntegerIdRange(notTagId);
            if (ids != null) {
                // The subquery collects the ids of every access object carrying an excluded tag. A
                // key then passes if its joined tag is not excluded and its id is outside that
                // set, or if it has no tags at all.
                DetachedCriteria detach = DetachedCriteria.forClass(GlamTagAccessObject.class);
                detach.add(Expression.in("tagAccessObjectId.tagId", ids));
                detach.setProjection(Projections.property("tagAccessObjectId.accessObjectId"));
                Criterion inverse = Expression.conjunction()
                                              .add(ExpressionUtils.notIn("tag.tagId", ids))
                                              .add(Property.forName("accessObjectId").notIn(detach));
                inverse = Expression.disjunction()
                                    .add(inverse)
                                    .add(Expression.isEmpty("glamTagCollection"));
                filter = and(filter, inverse);
            }                                    
        }
        
        return filter;
    }
    
    /**
     * Counts with the key filter only, through the inherited getCount; no holder or tag join is
     * made.
     */
    public int getKeyCount(Criterion filter) {
        int count = 0;
        count = getCount(GlamAccessObjectKey.class, filter);
        return count;
    }
    
    /**
     * Counts keys matching all three optional filters. On HibernateException it logs and returns
     * 0, the same as an empty result.
     */
    public int getCount(Criterion crit, Criterion filterObjholder, Criterion tagFilter) {
        if (logger.isDebugEnabled()) logger.debug("getUserCount");
        int count = 0;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            Number num = null;
            Criteria critMain = s.createCriteria(GlamAccessObjectKey.class);
            if (crit != null) {
                critMain.add(crit);
            }
            if (filterObjholder != null) {
                critMain.createCriteria("objHolder").add(filterObjholder);
            }            
            if (tagFilter != null) {
                critMain.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(tagFilter);
            }
            // The tag left join yields one row per tag, so the count is over distinct ids; a key
            // with three matching tags counts once.
            num = (Number) critMain.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
            if (num != null) {
                count = num.intValue();
            }                
        } catch (HibernateException ex) {
            logger.error("DAO getCount error: " + ex);
        } finally {
            if (s != null) {
                // clear drops every loaded entity from the session before it closes.
                s.clear();
                s.close();
            }
        }
        return count;
    }

    /**
     * Returns one page of keys, sorted by the property mapped from orderon. orderon must be
     * non-null, because isEmpty is called on it directly. On HibernateException it logs and
     * returns the keys gathered so far, usually the empty list.
     */
    public List<GlamAccessObjectKey> getKeys(int limit, int offset, String orderon, String orderby, Criterion filterKey, Criterion filterObjHolder, Criterion filterTag) {
        if (logger.isDebugEnabled()) logger.debug("Getting keys...");
        Session s = null;
        Order order = null;
        List<GlamAccessObjectKey> keys = new ArrayList<GlamAccessObjectKey>();;
        try {
            s = sessionFactory.openSession();
            Criteria critMain = s.createCriteria(GlamAccessObjectKey.class);
            if (filterObjHolder != null) {
                critMain.createCriteria("objHolder").add(filterObjHolder);
            }            
            // order is always null here, so the sort is always set.
            if (order == null) {
                if (!orderon.isEmpty()) {
                    if (KeyDao.STATIC_KEY_ORDER_ON.containsKey(orderon)) {
                        order = SortingUtils.getOrderDirection(orderby, KeyDao.STATIC_KEY_ORDER_ON.get(orderon));
                    } else {
                        order = SortingUtils.getOrderDirection(orderby, DEFAULT_KEY_ORDER_ON);
                    }
                } else {
                    order = SortingUtils.getOrderDirection(orderby, DEFAULT_KEY_ORDER_ON);
                }                
                critMain.addOrder(order);
            }
            boolean useDistinct = false;
            // A tag filter brings in the one-row-per-tag join, which could repeat a key and skew
            // limit and offset. useDistinct therefore pages over distinct ids first.
            if (filterTag != null) {
                 critMain.createAlias("glamTagCollection", "tag", Criteria.LEFT_JOIN).add(filterTag);
                 useDistinct = true;
            }
            if (filterKey != null) {
                critMain.add(filterKey);
            }            
            if (useDistinct) {
                // The page is taken over distinct ids, and a second query at 240 loads the
                // entities for those ids. When no id matches, keys stays the empty list from 209.
                critMain.setProjection(Projections.distinct(Projections.id()));
                List<String> keyIds = critMain.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
                if (keyIds.size() > 0) {                
                    Criteria crit = s.createCriteria(GlamAccessObjectKey.class);
                    keys = crit.add(Expression.in("accessObjectId", keyIds)).list();                              
                }                
            } else {
                keys = critMain.setMaxResults(limit).setFirstResult(offset).addOrder(order).list();
            }
            // This is needed else "no session or session was closed" exception is thrown
            if (keys != null) {
                for (GlamAccessObjectKey glamKey:keys) {
                    // Calling size() initialises the lazy tag collection while the session is
                    // still open, so callers can read tags after it closes.
                    glamKey.getGlamTagCollection().size();
                }
            }
            if (logger.isDebugEnabled()) logger.debug("Number of keyholders: " + keys.size());
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return keys;        
    }
        
    public GlamAccessObjectKey findKeyBy(Criterion crit) throws HibernateException, NonUniqueResultException {
        return findBy(GlamAccessObjectKey.class, crit);
    }   
    
    public GlamAccessObjectKey findKeyBy(Criterion crit, Session s) throws HibernateException, NonUniqueResultException {
        return findBy(GlamAccessObjectKey.class, crit, s);
    }       
    
    public GlamAccessObjectKey findKeyByFirst(Criterion crit) throws HibernateException {
        return findByFirst(GlamAccessObjectKey.class, crit);
    }     
    
    public GlamAccessObjectKey findKeyById(String id) throws HibernateException {
        Criterion c = Expression.eq("accessObjectId", id);
        return findKeyBy(c);
    }     
    
    public GlamAccessObjectKey findKeyById(String id, Session s) throws HibernateException {
        Criterion c = Expression.eq("accessObjectId", id);
        return findKeyBy(c, s);
    }    
    
    public GlamAccessObjectKey findKeyByUserId(String id) throws HibernateException {
        Criterion c = Expression.eq("userId", id);
        return findKeyBy(c);
    }    
    
    /**
     * Unlike the session-less overload, this returns a list, and it queries the base
     * GlamAccessObject type through getList rather than keys only.
     */
    public List<GlamAccessObject> findKeyByUserId(String id, Session s) throws HibernateException {
        Criterion c = Expression.eq("userId", id);
        return getList(c, s);
    }    

    /**
     * Runs in the caller's session. A null criteria returns every GlamAccessObject.
     * HibernateException is logged and rethrown, not swallowed.
     */
    public List<GlamAccessObject> getList(Criterion criteria, Session s) {
        if (logger.isDebugEnabled()) logger.debug("Getting list...");
        List<GlamAccessObject> keys = new ArrayList<GlamAccessObject>();
        try {
            if (criteria == null) {
                keys = s.createCriteria(GlamAccessObject.class).list();
            } else {
                keys = s.createCriteria(GlamAccessObject.class).add(criteria).list();
            }
            if (logger.isDebugEnabled()) logger.debug("Number of items: " + keys.size());            
        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            throw ex;
        }
        return keys;
    }    
    
    /**
     * Opens its own session. keys is reassigned only on success, so a HibernateException leaves
     * the empty list.
     */
    public List<GlamAccessObjectKey> findKeysAssignedToUser(String userId) throws HibernateException {
        Session s = null;
        List<GlamAccessObjectKey> keys = new ArrayList<GlamAccessObjectKey>();
        try {
            s = sessionFactory.openSession();
            Criterion c = Expression.eq("userId", userId);
            keys = s.createCriteria(GlamAccessObjectKey.class).add(c).list();
        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return keys;
    }

    public GlamAccessObjectKey findKeyBySerial(int serial) throws HibernateException, NonUniqueResultException {
        Criterion c = Expression.eq("accessObjSerialNo", serial);
        return findKeyBy(c);
    }    
    
    public GlamAccessObjectKey findKeyBySerial(int serial, Session s) throws HibernateException, NonUniqueResultException {
        Criterion c = Expression.eq("accessObjSerialNo", serial);
        return findKeyBy(c, s);
    }        
    
    public GlamAccessObjectKey findKeyBySerialFirst(int serial) throws HibernateException {
        Criterion c = Expression.eq("accessObjSerialNo", serial);
        return findKeyByFirst(c);
    }       
    
    public GlamAccessObjectKey findKeyByBoxNo(String boxNo) throws HibernateException {
        Criterion c = Expression.eq("keyBoxNo", boxNo);
        return findKeyBy(c);
    }         
    
    /**
     * Owner means keyIsOwner true or null. No order is set, so when several owner keys share the
     * box, the database picks which one is returned. Returns null on no match and on
     * HibernateException.
     */
    public GlamAccessObjectKey findFirstByBox(String boxNo) {
        // Method is used to return the first key. It is denoted as the 
        // original owner.
        Session s = null;
        List<GlamAccessObjectKey> items = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();            
            items = s.createCriteria(GlamAccessObjectKey.class)
                     .add(Expression.and(Expression.eq("keyBoxNo", boxNo), 
                         Expression.or(Expression.eq("keyIsOwner", true), 
                         Expression.isNull("keyIsOwner")))
                     )
                     .setMaxResults(1)
                     .list();
            s.getTransaction().commit();                
        } catch (HibernateException ex) {
            logger.error("Could not find key [" + boxNo + "]. " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            return null;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        if (items == null || items.isEmpty()) {
            return null;
        } else {
            return items.get(0);
        }
    }        
    
    public GlamAccessObjectKey findKeyholderKey(String usrId) throws HibernateException {
        Criterion c = Expression.eq("userId", usrId);
        return findKeyBy(c);
    }     
    
    /**
     * Autocomplete on box number: match "bw" gives "12%", "ew" gives "%12", and null or empty
     * gives "%12%". Any other match value leaves no box condition at all. Results are sorted
     * ascending, take at most limit rows, and start at offset 0.
     */
    public List<GlamAccessObjectKey> getAutoCompleteDesc(String desc, String match, String owner, int limit, String userId) {
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                crit = Expression.like("keyBoxNo", desc + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("keyBoxNo", "%" + desc);
            }
        } else {
            crit = Expression.like("keyBoxNo", "%" + desc + "%");
        }        
        if (userId != null && !userId.isEmpty()) {
            crit = and(crit, Expression.eq("userId", userId));
        }
        if (!StringUtils.isEmpty(owner)) {
            if (owner.toLowerCase().equals("false")) {
                crit = and(crit, Expression.eq("keyIsOwner", false));
            } else {
                crit = and(crit, Expression.disjunction()
                                            .add(Expression.eq("keyIsOwner", true))
                                            .add(Expression.isNull("keyIsOwner")));
            }
        }
        Order order = Order.asc("keyBoxNo");        
        return getList(GlamAccessObjectKey.class,
                limit,
                0,
                order,
                crit);
    }   
    
    /**
     * Marks the keys validated in one transaction. If performValidation throws, the transaction is
     * rolled back and the empty list is returned.
     */
    public List<GlamAccessObjectKey> validateKeys(String userId, List<KeyMinimal> keys) throws HibernateException {
        Session s = null;
        List<GlamAccessObjectKey> validatedKeys = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            validatedKeys = performValidation(s, userId, keys, true);
            s.getTransaction().commit();                
        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return validatedKeys;
    }        
    
    /**
     * Same as validateKeys, but performValidation receives false, which clears the flag and
     * records "INVALIDATED".
     */
    public List<GlamAccessObjectKey> inValidateKeys(String userId, List<KeyMinimal> keys) throws HibernateException {
        Session s = null;
        List<GlamAccessObjectKey> validatedKeys = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            validatedKeys = performValidation(s, userId, keys, false);
            s.getTransaction().commit();                
        } catch (HibernateException ex) {
            logger.error("Get list caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return validatedKeys;
    }  
    
    /**
     * For each key found in session s, it sets the flag, the validating user and the current time,
     * then adds a history row through DaoHistoryAccessObject. Ids that are not found are logged
     * and skipped. The method commits nothing; the caller's transaction does.
     */
    public List<GlamAccessObjectKey> performValidation(Session s, String userId, List<KeyMinimal> keys, boolean validate) throws HibernateException {
        List<GlamAccessObjectKey> validatedKeys = new ArrayList<>();
        DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
        int i = 0;
        for (KeyMinimal key:keys) {
            GlamAccessObjectKey glamKey = findKeyById(key.getKeyId(), s);
            if (glamKey != null) {
                glamKey.setKeyValidated(validate);
                glamKey.setKeyValidatedBy(userId);
                glamKey.setKeyValidatedOn(Calendar.getInstance().getTime());
                String hisAction = validate ? "VALIDATED" : "INVALIDATED";
                GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(glamKey, userId);
                hisAo.setHisAction(hisAction);
                daoHisAo.add(hisAo, s);
                validatedKeys.add(glamKey);
            } else {
                logger.error("Could not find key with id [" + key.getKeyId() + "]");
            }
            // i is tested before it is incremented, so flush and clear run after the 1st, 21st,
            // 41st key and so on. Keys after the last flush are written when the caller commits.
            if (i++ % 20 == 0) {
                // Flush a batch of inserts and release memory
                s.flush();
                s.clear();
            }
        }
        return validatedKeys;
    }
          
    /**
     * Runs the Session overload in its own transaction. On HibernateException it rolls back and
     * returns false.
     */
    public boolean transferKeyToStakeholder(String userId, String keyId, String stakeholderId) throws HibernateException {
        Session s = null;
        boolean success = false;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            success = transferKeyToStakeholder(s, userId, keyId, stakeholderId);
            s.getTransaction().commit();                
        } catch (HibernateException ex) {
            logger.error("Could not transfer [" + keyId + "] to stakeholder [" + stakeholderId + "] list caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return success;
    }    
    
    /**
     * Clears the key's owner flag, writes a "DELETED" history row, and saves a share row keyed by
     * stakeholderId and keyId with its creation time. An unknown keyId is logged and writes
     * nothing, but still returns true.
     */
    public boolean transferKeyToStakeholder(Session s, String userId, String keyId, String stakeholderId) throws HibernateException {
        boolean success = false;
        KeyDao daoKey = new KeyDao();
        GlamAccessObjectKey glamKey = daoKey.findKeyById(keyId, s);
        if (glamKey != null) {
            glamKey.setKeyIsOwner(false);
            s.update(glamKey);
            DaoHistoryAccessObject daoHisKey = new DaoHistoryAccessObject();
            GlamHisAccessObjectKey hisKey = daoHisKey.fromAccessObjectKey(glamKey, userId);
            hisKey.setHisAction("DELETED");
            s.save(hisKey);
            GlamSrmStakeholderAccessObjectPK sharedKeyPK = new GlamSrmStakeholderAccessObjectPK(stakeholderId, keyId);
            GlamSrmStakeholderAccessObject sharedKey = new GlamSrmStakeholderAccessObject(sharedKeyPK);
            sharedKey.setGlamSrmShareCreatedOn(Calendar.getInstance().getTime());
            s.saveOrUpdate(sharedKey);
            success = true;
        } else {
            logger.warn("Key " + keyId + " not found on this system.");
            success = true;
        }        
        return success;
    }       
    
    /**
     * Wraps the Session overload in a transaction. Unlike most methods here, it rethrows
     * HibernateException after rolling back.
     */
    public KeyConfig findKeyConfig(int keySerialNo) throws HibernateException, UnknownEntityException {
        KeyConfig keyConfig = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            keyConfig = findKeyConfig(s, keySerialNo);            
            s.getTransaction().commit();                
        } catch (HibernateException ex) {
            logger.error("Could not find key config. " + ex);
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
        return keyConfig;
    }
    
    /**
     * Enrolment mode is on when the serial has at least one schedule. The fingerprint count is
     * read from the first schedule in the list. With no schedule, mode is off and the count is
     * left unset.
     */
    public KeyConfig findKeyConfig(Session s, int keySerialNo) throws HibernateException, UnknownEntityException {
        KeyConfig keyConfig = new KeyConfig();
        DaoEnrolmentSchedule daoEnrolmentSchedule = new DaoEnrolmentSchedule();
        List<GlamEnrolmentSchedule> enrolmentSchedules = daoEnrolmentSchedule.findSchedulesForKey(s, keySerialNo, null);
        if (enrolmentSchedules != null && !enrolmentSchedules.isEmpty()) {
            keyConfig.setEnrolmentMode(true);
            Integer fingerprintCount = enrolmentSchedules.get(0).getEnrolFingerprintCount();
            keyConfig.setFingerprintCount(fingerprintCount);
        } else {
            keyConfig.setEnrolmentMode(false);
        }
        return keyConfig;
    }

    /**
     * Stores the certificate the key reports (subject, issue and expiry dates) as its
     * CERTIFICATE row, updating the row the key already has or adding one.
     *
     * @throws EntityNotFoundException when no key has the certificate's keyId
     */
    public KeyCertificate updateCertificate(KeyCertificate keyCertificate) throws GlamException {
        return updateCertificate(keyCertificate, ICertificateShared.eKeyCertificateType.CERTIFICATE);
    }

    /**
     * As updateCertificate, for the CA certificate the key's certificate was issued under.
     */
    public KeyCertificate updateCA(KeyCertificate keyCertificate) throws GlamException {
        return updateCertificate(keyCertificate, ICertificateShared.eKeyCertificateType.CA);
    }

    /**
     * The key's CERTIFICATE row, or null when it has none.
     */
    public KeyCertificate findCertificate(String keyId) throws GlamException {
        return findCertificate(keyId, ICertificateShared.eKeyCertificateType.CERTIFICATE);
    }

    /**
     * The key's CA row, or null when it has none.
     */
    public KeyCertificate findCA(String keyId) throws GlamException {
        return findCertificate(keyId, ICertificateShared.eKeyCertificateType.CA);
    }

    /**
     * One row per key and type: the type given here wins over the one in the request.
     */
    private KeyCertificate updateCertificate(final KeyCertificate keyCertificate, final ICertificateShared.eKeyCertificateType type) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        // Lookup, insert or update, and the API conversion all run inside one handler transaction,
        // so an unknown key aborts it before anything is written.
        return handler.transactOnce((s, tx) -> {
            String keyId = keyCertificate.getKeyId();
            if (findKeyById(keyId, s) == null) {
                throw EntityNotFoundException.build("keyId", keyId);
            }

            GlamAccessObjectCertificate glamCertificate = findCertificate(s, keyId, type);
            // A missing row is created with the key id, the type and a UTC creation time. An
            // existing row keeps its creation date and has only its fields overwritten, so
            // repeated reports keep one row.
            if (glamCertificate == null) {
                glamCertificate = new GlamAccessObjectCertificate();
                glamCertificate.setAccessObjectId(keyId);
                glamCertificate.setType(type);
                glamCertificate.setCreatedOn(DateUtils.getUTCDate());
            }
            glamCertificate.setDistinguishName(keyCertificate.getDn());
            // The request carries issue and expiry as UTC seconds, and DateUtils converts them to
            // dates.
            glamCertificate.setIssuedOn(DateUtils.fromUTCSeconds(keyCertificate.getIssuedOn()));
            glamCertificate.setExpirationDate(DateUtils.fromUTCSeconds(keyCertificate.getExpireOn()));
            glamCertificate.setLastChangedBy(getLastChangedById());
            s.saveOrUpdate(glamCertificate);

            return glamCertificate.toApi();
        });
    }

    /**
     * Read-only counterpart of updateCertificate: one handler session, returning null when the key
     * has no row of that type.
     */
    private KeyCertificate findCertificate(final String keyId, final ICertificateShared.eKeyCertificateType type) throws GlamException {
        DatabaseHandler handler = new DatabaseHandler(sessionFactory);
        return handler.session(s -> {
            GlamAccessObjectCertificate glamCertificate = findCertificate(s, keyId, type);
            return glamCertificate == null ? null : glamCertificate.toApi();
        });
    }

    /**
     * The newest row of the type when a key has several.
     */
    private GlamAccessObjectCertificate findCertificate(Session s, String keyId, ICertificateShared.eKeyCertificateType type) {
        // Ordering by id descending with a limit of 1 keeps uniqueResult from failing when
        // duplicate rows of one type exist.
        return (GlamAccessObjectCertificate) s.createCriteria(GlamAccessObjectCertificate.class)
                .add(Expression.eq("accessObjectId", keyId))
                .add(Expression.eq("type", type))
                .addOrder(Order.desc("id"))
                .setMaxResults(1)
                .uniqueResult();
    }

    /**
     * Turns login events on or off for every key whose setting differs; returns those keys.
     */
    public List<KeyMinimal> enableDisableLoginEvents(final boolean enable) throws HibernateException {
        return inTransaction(s -> {
            List<KeyMinimal> changed = new ArrayList<>();
            // The inequality is a SQL comparison, so keys whose keyLogLogin is null are neither
            // selected nor changed. A second call with the same value finds nothing and returns an
            // empty list.
            for (Object item : s.createCriteria(GlamAccessObjectKey.class).add(Expression.ne("keyLogLogin", enable)).list()) {
                GlamAccessObjectKey glamKey = (GlamAccessObjectKey) item;
                glamKey.setKeyLogLogin(enable);
                changed.add(glamKey.toMinimalApi());
            }
            return changed;
        });
    }

    /**
     * Records the current user's request to reset the key; once the given number of users have
     * asked, the key is reset to unvalidated (history rows written) and the requests are cleared.
     * Null, with an error added, for an unknown key.
     */
    public ValidationResult<Key> resetKey(final String keyId, final int required, final ServiceErrorList errors) throws HibernateException {
        // The user id is read before the transaction opens and is used for the request, the
        // history row and the validator fields.
        final String userId = SecurityUtils.getUserId();
        return inTransaction(s -> {
            GlamAccessObjectKey glamKey = findKeyById(keyId, s);
            if (glamKey == null) {
                errors.add(new EntityNotFoundError("keyId", keyId));
                return null;
            }
            // Only one request per key and user is stored, so repeat calls by the same user do not
            // add to the count.
            if (s.get(GlamAccessObjectValidation.class, new GlamAccessObjectValidationPK(keyId, userId)) == null) {
                s.save(GlamAccessObjectValidation.resetKey(keyId, userId));
            }
            // Counts every stored RESET_KEY request for the key, across all users.
            List<?> requests = s.createCriteria(GlamAccessObjectValidation.class)
                    .add(Expression.eq("glamAccessObjectValidationPK.accessObjectId", keyId))
                    .add(Expression.eq("validationType", KeyValidation.eValidationType.RESET_KEY)).list();
            ValidationResult<Key> result = new ValidationResult<>();
            result.setRequired(required);
            result.setValidations(requests.size());
            // With required 2, the reset happens once two users' requests are stored; the deletes
            // at 700 then restart the count. A required of 0 or less resets on every call.
            if (requests.size() >= required) {
                glamKey.invalidate();
                glamKey.setKeyValidated(false);
                glamKey.setKeyValidatedBy(userId);
                glamKey.setKeyValidatedOn(Calendar.getInstance().getTime());
                GlamHisAccessObjectKey hisKey = new DaoHistoryAccessObject().fromAccessObjectKey(glamKey, userId);
                hisKey.setHisAction("RESET");
                s.save(hisKey);
                // The validation history row refers to the key history row's id, so it has to be
                // saved after hisKey.
                s.save(GlamHisAccessObjectValidation.resetKey(hisKey.getHisId(), userId));
                for (Object request : requests) {
                    s.delete(request);
                }
            }
            // The item is filled whether or not the reset happened, so callers always see the
            // key's current state.
            result.setItem(new ConverterKey().toAPIInstance(glamKey));
            return result;
        });
    }

    /**
     * The location of the point of the site the key with this serial is in use at, when that point
     * requires a location; null otherwise.
     */
    public PointCoordinates syncCoordinatesRequired(final int keySerialNo) throws HibernateException {
        return inSession(s -> {
            // Matches the key by serial, then a site whose siteInUseByAoId is that key's id, then
            // the site's point. The point must require a location and have one. With a limit of 1,
            // the first matching point is taken when several exist.
            Point location = (Point) s.createQuery("select p.pointLocation from GlamSite site join site.glamPoint p, GlamAccessObjectKey k"
                    + " where site.siteInUseByAoId = k.accessObjectId and k.accessObjSerialNo = :serial"
                    + " and p.locationRequired = true and p.pointLocation is not null")
                    .setInteger("serial", keySerialNo).setMaxResults(1).uniqueResult();
            if (location == null) {
                return null;
            }
            PointCoordinates coordinates = new PointCoordinates();
            // The point's X is taken as longitude and Y as latitude.
            coordinates.setLongitude(location.getX());
            coordinates.setLatitude(location.getY());
            return coordinates;
        });
    }

}
