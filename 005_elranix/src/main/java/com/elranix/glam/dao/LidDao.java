/*
 * Reads GlamLidTrack rows through Hibernate criteria. buildFilter turns an optional description
 * into a criterion, which getCount and getList then apply to count matches or fetch one sorted
 * page. Each of those two opens and closes its own session and logs Hibernate errors rather than
 * throwing them, returning 0 or the initial empty list. The findLidBy and findById pairs fetch a
 * single row, either through the inherited findBy or in the caller's session.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamLidTrack;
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

public class LidDao extends DaoNumericId<GlamLidTrack> {

    private static final Logger logger = Logger.getLogger(LidDao.class);
    /**
     * Property to sort on when the caller's sort name is empty or is not a key of
     * STATIC_LID_ORDER_ON.
     */
    private static final String DEFAULT_LID_ORDER_ON = "lidId";
    
    /**
     * Maps sort names accepted from callers to entity properties; both "description" and
     * "lidDescription" sort on lidDescription.
     */
    private static final Map<String, String> STATIC_LID_ORDER_ON;
    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("description", "lidDescription");
        temp.put("lidDescription", "lidDescription");
        STATIC_LID_ORDER_ON = Collections.unmodifiableMap(temp);
    }
    
    
    public LidDao() {
    }
    

    
    
    /**
     * The description goes into a SQL LIKE exactly as given, so callers add their own % wildcards.
     * A null or empty description leaves filter null, which means no filtering.
     */
    public Criterion buildFilter(String description) {
        
        Criterion filter = null;  

        if (description != null 
                && !description.isEmpty()) {
            filter = and(filter, 
                    Expression.like("lidDescription", description));
        }
        
        
        
        return filter;
    }
    
    
    public int getCount(Criterion crit) {
        
        if (logger.isDebugEnabled()){
            logger.debug("getUserCount");
        }       
            
        int count = 0;
        Session s = null;
        
        try {            
            s = sessionFactory.openSession();
            Number num = null;
            
            // A null criterion leaves the count unfiltered, so every row is counted.
            Criteria critMain = s.createCriteria(GlamLidTrack.class);
            
            if (crit != null) {
                critMain.add(crit);
            }
            
            // The projection returns a single Number. A null result keeps the count at 0, and so
            // does any Hibernate error caught below.
            num = (Number) critMain.setProjection(Projections.countDistinct(Projections.id().toString()))
                    .uniqueResult();
            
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
     * Returns up to limit rows starting at offset. Rows are filtered only when filter is non-null
     * and sorted by orderon and orderby as SortingUtils.getOrderDirection interprets them.
     */
    public List<GlamLidTrack> getList(
            int limit, 
            int offset, 
            String orderon,
            String orderby,
            Criterion filter) {
        
        if (logger.isDebugEnabled()){
            logger.debug("Getting apn details...");
        }               
        
        Session s = null;
        Order order = null;
        List<GlamLidTrack> lidTracks = new ArrayList<>();
        try {           
            s = this.sessionFactory.openSession();
            Criteria critMain = s.createCriteria(GlamLidTrack.class);
                    
            if (filter != null) {
                critMain.add(filter);
            }
            
            if (order == null) {
                // An empty or unknown sort name falls back to DEFAULT_LID_ORDER_ON.
                if (!orderon.isEmpty()) {
                    
                    // For example, orderon "description" sorts on lidDescription, while an unknown
                    // name such as "name" sorts on lidId.
                    if (LidDao.STATIC_LID_ORDER_ON.containsKey(orderon)) {
                        order = SortingUtils.getOrderDirection(orderby, 
                                LidDao.STATIC_LID_ORDER_ON.get(orderon));
                    } else {
                        order = SortingUtils.getOrderDirection(orderby, 
                                DEFAULT_LID_ORDER_ON);
                    }
                } else {
                    order = SortingUtils.getOrderDirection(orderby, 
                            DEFAULT_LID_ORDER_ON);
                }
                
                critMain.addOrder(order);
            }            
            
            // Paging uses the Hibernate max-results and first-result settings on the same criteria
            // that carries the filter.
            lidTracks = critMain.setMaxResults(limit)
                    .setFirstResult(offset)
                    .addOrder(order)
                    .list();          
            
            if (logger.isDebugEnabled()) {
                logger.debug("Number of keyholders: "
                        + lidTracks.size());
            }            
        } catch (HibernateException ex) {
            logger.error("Get apnd caused error: " + ex);  
            
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback(); 
            }
            
            return lidTracks;
        } finally {
            if (s != null) {
                s.close();
            }
        }        
        return lidTracks;
    }    
    
    /**
     * Calls the inherited getCount(Class, Criterion) with no criterion, not this class's
     * getCount(Criterion).
     */
    public int getLidCount() {
        int count = 0;

        count = getCount(GlamLidTrack.class, null);
        
        return count;
    }
    

    public GlamLidTrack findLidBy(Criterion crit) {
        return findBy(GlamLidTrack.class, crit);
    }

    public GlamLidTrack findLidBy(Criterion crit, Session s) {
        return findBy(GlamLidTrack.class, crit, s);
    }

    /**
     * Matches on the lidId property; the session-taking variant below runs the same lookup in the
     * caller's session.
     */
    public GlamLidTrack findById(int lidId) {
        Criterion c = Expression.eq("lidId", lidId);
        return findLidBy(c);
    }
    
    public GlamLidTrack findById(int lidId, Session s) {
        Criterion c = Expression.eq("lidId", lidId);
        return findLidBy(c, s);
    }
}
