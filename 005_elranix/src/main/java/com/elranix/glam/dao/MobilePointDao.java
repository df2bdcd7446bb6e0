/*
 * Queries and maintains GlamPoint rows and their route membership through Hibernate. Builder
 * methods turn description, point-id and route arguments into GlamFilter objects. getCount and
 * getPoints pass a point filter and a route filter to getMainCrit, which applies the route filter
 * on an alias of the point's route points; the caller then counts or pages the results. Add,
 * update and delete each come in two forms. One opens a session and transaction, delegates, then
 * commits, or rolls back and rethrows. The other works in the caller's session and writes a
 * GlamHisPoint history row, and optionally a GlamDomain, alongside the point.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dao.result.CriteriaResult;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamHisPoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.dbo.GlamRouteHasPoint;
import com.elranix.glam.filter.GlamFilter;
import com.elranix.glam.mobile.api.RoutePoint;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.Dao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;

public class MobilePointDao extends Dao<GlamPoint> {
    private static final Logger logger = LogManager.getLogger(MobilePointDao.class);
    
    /**
     * Default sort property that getPoints hands to SortingUtils.buildOrder in both of its sorting
     * branches.
     */
    private static final String DEFAULT_POINT_ORDER_ON = "pointDesc";
    /**
     * Sort name used in place of the caller's whenever a route filter is present;
     * STATIC_POINT_ORDER maps it to the joined route point's sequence number.
     */
    private static final String DEFAULT_ORDER_ON_SEQ = "seqNum";
    
    /**
     * Maps sort names from callers to properties. "desc" and "description" both sort on pointDesc.
     * "seqNum" goes through the routePoint alias that getMainCrit creates, so it only applies when
     * that join exists.
     */
    private static final Map<String, String> STATIC_POINT_ORDER;
    
    static {
        Map<String, String> temp = new HashMap<>();
        temp.put("desc", "pointDesc");
        temp.put("description", "pointDesc");
        temp.put("radius", "pointRadius");
        temp.put("seqNum", "routePoint.routePointSeqNum");
        STATIC_POINT_ORDER = Collections.unmodifiableMap(temp);
    }    
    
    public MobilePointDao() {
    }
    
    
    /**
     * A * in desc becomes the SQL wildcard %, so "gate*" matches descriptions that start with
     * gate. A non-empty pointId adds an exact match. With neither argument the GlamFilter holds a
     * null criterion.
     */
    public GlamFilter buildFilter(String desc, String pointId) {
        GlamFilter result = new GlamFilter();
        
        Criterion crit = null;
        
        if (desc != null && !desc.isEmpty()) {
            desc = desc.replace('*', '%');
            crit = and(crit, 
                    Expression.like("pointDesc", desc));
        }
        
        if (!StringUtils.isEmpty(pointId)) {
            crit = and(crit, 
                    Expression.eq("pointId", pointId));
        }        
        
        result.setFilter(crit);
        
        return result;
    }    
    
    
    /**
     * Wraps desc in %, so "gate" becomes "%gate%" and matches that text anywhere in pointDesc; an
     * empty or null desc gives a null criterion.
     */
    public GlamFilter buildAutoFilter(String desc) {
        GlamFilter result = new GlamFilter();
        
        Criterion crit = null;
        
        if (desc != null && !desc.isEmpty()) {            
            desc = '%' + desc + '%';
            crit = and(crit, 
                    Expression.like("pointDesc", desc));
        }
        
        result.setFilter(crit);
        
        return result;
    }    
    
    /**
     * The routePoint alias joins each point to its routePoints rows. It is created only when a
     * route filter is given, so criteria and sort orders that name routePoint depend on that
     * filter being present.
     */
    private Criteria getMainCrit(
            Session s, 
            Criterion crit, 
            Criterion routeFilter) {
        
        Criteria mainCrit = s.createCriteria(GlamPoint.class);
        CriteriaResult crs = new CriteriaResult(mainCrit);
       
        if (crit != null) {
            mainCrit.add(crit);
        }
        
        if (routeFilter != null) {
            // 1 = left outer join
            mainCrit.createAlias("routePoints", 
                    "routePoint", 
                    1)
                    .add(routeFilter);
        }        
        
        return mainCrit;
    }
    
    /**
     * Get number of points matching the given filters
     * @param crit Filter on the points
     * @param routeFilter Filter on the route points
     * @return int Point count
     */
    public int getCount(GlamFilter crit, GlamFilter routeFilter) {
        
        if (logger.isDebugEnabled()){
            logger.debug("getPointCount");
        }       
            
        int count = 0;
        Session s = null;
        
        try {            
            s = sessionFactory.openSession();
            Number num = null;
            
            // Both GlamFilter arguments must be non-null objects, although the criteria they hold
            // may be null. A Hibernate error is logged and the count stays 0.
            Criteria mainCrit = getMainCrit(
                    s, 
                    crit.getFilter(), 
                    routeFilter.getFilter());
            
            ProjectionList projections = Projections.projectionList();
            projections.add(Projections.countDistinct(Projections.id().toString()));
                        
            // A null result leaves the count at 0.
            num = (Number) mainCrit.setProjection(projections)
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
     * Returns one page of points; neither GlamFilter may be null. When the route filter asks for
     * distinct results, paging runs over distinct point ids first and the points are loaded by id
     * afterwards, so the route-point join cannot repeat a point within a page.
     */
    public List<GlamPoint> getPoints(
            int limit, 
            int offset, 
            String orderOn,
            String orderBy,
            GlamFilter filter,
            GlamFilter routeFilter) {

        if (logger.isDebugEnabled()){
            logger.debug("Getting points...");
        }               
        
        Session s = null;
        boolean useDistinct = false;
        List<GlamPoint> points = new ArrayList<>();
        try {           
            s = sessionFactory.openSession();
            Criteria critMain = getMainCrit(
                        s, 
                        filter.getFilter(), 
                        routeFilter.getFilter());
                        
            if (routeFilter.useDistict()) {
                useDistinct = true;
            }
            
            Order order = null;
            
            // With a route filter the caller's orderOn is ignored and points sort by route
            // sequence number in the direction given by orderBy. Otherwise orderOn is looked up in
            // STATIC_POINT_ORDER.
            if (routeFilter.getFilter() != null) {
                order = SortingUtils.buildOrder(STATIC_POINT_ORDER,
                        DEFAULT_ORDER_ON_SEQ, 
                        orderBy, 
                        DEFAULT_POINT_ORDER_ON);                
            } else {
                order = SortingUtils.buildOrder(STATIC_POINT_ORDER,
                        orderOn, 
                        orderBy, 
                        DEFAULT_POINT_ORDER_ON);
            }     
            
            
            if (useDistinct) {
                
                
                // Projecting only distinct ids makes the paged query return point id strings
                // rather than GlamPoint objects, which is why the result is read as List<String>.
                critMain.setProjection(Projections.distinct(Projections.id()));
                
                
                List<String> pointIds = critMain.setMaxResults(limit)
                        .setFirstResult(offset)
                        .addOrder(order).list();

                
                if (pointIds.size()>0) {
                    //second query
                    Criteria crit = s.createCriteria(GlamPoint.class);

                    // The page's ids are combined into one OR of equality tests; for example, ids
                    // a and b give pointId = a or pointId = b.
                    Disjunction or = Expression.disjunction();
                    for (String pointId : pointIds) {
                        or.add(Expression.eq("pointId", pointId));
                    }

                    points = crit.add(or).list();
                    
                    // Points from this second query get an empty route-point list in place of
                    // their mapped collection.
                    for (GlamPoint p : points) {
                        p.setRoutePoints(new ArrayList<>());
                    }
                    
                }
                
            } else {
                
            // Without distinct, the points come straight from the joined query, already paged and
            // sorted.
            points = critMain.setMaxResults(limit)
                    .setFirstResult(offset)
                    .addOrder(order)
                    .list();
            
            // force lazy loading of route points so the result 
            // can be used after the session is closed
            for (GlamPoint p : points) {
                p.getRoutePoints().size();
            }
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Number of points: " + points.size());
            }
        } catch (HibernateException ex) {
            // Logs the error and returns the points gathered so far; the finally block still
            // closes the session.
            logger.error("Unable to retrieve points. " + ex);            
            return points;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return points;
    }    
    
    /**
     * Unlike buildRouteFilterAlt, this resolves route membership up front. It loads the
     * GlamRouteHasPoint rows for a route and builds an IN or NOT IN list on pointId, so the
     * resulting criterion needs no join. Both arguments must be non-null, and an empty string
     * skips that route.
     */
    public Criterion buildRouteFilter(String routeId, String notRouteId) {
        Session s = null;
        Criterion crit = null;
        try {
            
            if (!routeId.equalsIgnoreCase("")) {
                Criterion inRouteCrit =  Expression
                    .conjunction()
                    .add(Expression.eq("glamRouteHasPointpk.routeId", routeId));

                s = sessionFactory.openSession();

                s.beginTransaction();

                ArrayList<GlamRouteHasPoint> points 
                        = (ArrayList<GlamRouteHasPoint>) s
                        .createCriteria(GlamRouteHasPoint.class)
                        .add(inRouteCrit).list();

                if (points.size() > 0) {
                    ArrayList<String> pointIds = new ArrayList<>();
                    for (GlamRouteHasPoint glamRouteHasPoint : points) {
                        pointIds.add(glamRouteHasPoint.getGlamRouteHasPointpk().getPointId());
                    }

                    crit = Expression.in("pointId", pointIds);
                }
                else {
                    // When the route has no points, the criterion compares pointId with "-1"
                    // instead of building an empty IN list.
                    crit = Expression.eq("pointId", "-1");
                }
                
            }

            if (!notRouteId.equalsIgnoreCase("")) {
                Criterion notInRouteCrit = Expression
                        .conjunction()
                        .add(Expression.eq("glamRouteHasPointpk.routeId", notRouteId));

                // Any session left open by the routeId branch is closed before a new one is opened
                // for the second lookup.
                if (s != null) {
                    s.close();
                }
                s = sessionFactory.openSession();
                
                s.beginTransaction();
                
                
                ArrayList<GlamRouteHasPoint> points 
                        = (ArrayList<GlamRouteHasPoint>) s
                        .createCriteria(GlamRouteHasPoint.class)
                        .add(notInRouteCrit).list();
            
                // If the excluded route has no points, this branch builds no NOT IN criterion.
                if (points.size() > 0) {
                    ArrayList<String> pointIds = new ArrayList<>();
                    for (GlamRouteHasPoint glamRouteHasPoint : points) {
                        pointIds.add(glamRouteHasPoint.getGlamRouteHasPointpk().getPointId());
                    }

                    crit = Expression.not(
                            Expression.in("pointId", pointIds));
                }
                
            }



        } catch (HibernateException ex) {
            // Any transaction is rolled back and the exception rethrown; the finally block closes
            // whichever session was opened last.
            if(s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            } 
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }       
        
        return crit;
    }
    
    /**
     * Builds a filter on the joined route points; excluding a route
     * requires distinct results.
     * @param routeId Route the points must belong to, or empty
     * @param notRouteId Route the points must not belong to, or empty
     * @return GlamFilter Route filter
     */
    public GlamFilter buildRouteFilterAlt(String routeId, String notRouteId) {
        GlamFilter result = new GlamFilter();
        
        Criterion critRouteFilter = null;
        
        // Filters on the joined routePoint alias, so this criterion only works together with the
        // join that getMainCrit adds.
        if (!routeId.equalsIgnoreCase("")) {
            critRouteFilter = Expression.eq("routePoint.glamRouteHasPointpk.routeId", routeId);
        }
        
        if (!notRouteId.equalsIgnoreCase("")) {
            // The subquery selects every point id that belongs to the excluded route.
            DetachedCriteria detach = DetachedCriteria.forClass(GlamRouteHasPoint.class)
                    .add(Expression.eq("glamRouteHasPointpk.routeId", notRouteId))
                    .setProjection(Projections.property("glamRouteHasPointpk.pointId"));
            
            
            // A point passes if its joined route-point row is for another route and the point is
            // absent from the excluded route. It also passes if it has no route points at all. For
            // example, a point in routes A and B is dropped when B is excluded, even on its A row,
            // because the subquery contains its id.
            Criterion inverse = Expression.conjunction()
                    .add(Expression.ne("routePoint.glamRouteHasPointpk.routeId", notRouteId))
                    .add(Property.forName("pointId").notIn(detach));            
            
            inverse = Expression.disjunction()
                    .add(inverse)
                    .add(Expression.isEmpty("routePoints"));
            
            critRouteFilter = and(critRouteFilter, inverse);
            
            // The join yields one row per route point, so a point in several other routes would
            // repeat; getPoints reads this flag and pages over distinct ids.
            result.setUseDistict(true);
        }
        
        result.setFilter(critRouteFilter);
        
        return result;
    }
    
    
    /**
     * Runs the session-taking addRoutePoint in a session and transaction of its own and commits on
     * success. On a Hibernate error it rolls back and rethrows.
     */
    public RoutePoint addRoutePoint(
            GlamPoint point, 
            boolean createDomain) {
        String id = null;
        Session s = null;
        RoutePoint rp = new RoutePoint();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            rp = addRoutePoint(s, point, createDomain);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if(s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            } 
            id = null;
            throw ex;            
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return rp;        
    }
    
    /**
     * The caller owns the session and transaction; nothing is committed here. The point gets a
     * generated GUID id. The returned RoutePoint carries that id, plus the new domain's id when
     * createDomain is true.
     */
    public RoutePoint addRoutePoint(
            Session s, 
            GlamPoint point, 
            boolean createDomain) 
            throws HibernateException {
        RoutePoint rp = new RoutePoint();
        try {
            String userId = SecurityUtils.getUserId();
            String id = generateGUID();
            point.setId(id);
            point.setLastChangedOn(Calendar.getInstance().getTime());
            point.setLastChangedBy(userId);
            
            // log to history
            GlamHisPoint hisPoint = GlamHisPoint.added(point);
            // The history row is saved first so its generated id can be stored on the point before
            // the point itself is saved.
            Long hisPointId = (Long)s.save(hisPoint);
            point.setHisId(hisPointId);
            
            s.save(point);    
            
            rp.setPointId(id);
            
            if (createDomain) {
                if (logger.isDebugEnabled()){
                    logger.debug("Creating domain for this here point...");
                }                
                
                // The domain is named after the point's description and linked to it by id.
                // DomainDao writes it with history in the same session, so it commits or rolls
                // back together with the point.
                GlamDomain glamDomain = new GlamDomain();
                
                glamDomain.setLastChangedBy(SecurityUtils.getUserId());
                glamDomain.setLastChangedOn(Calendar.getInstance().getTime());
                glamDomain.setDomainName(point.getPointDesc());
                glamDomain.setPointId(id);
                
                DomainDao daoDomain = new DomainDao();
                int domainId = daoDomain.addWithHistory(s, glamDomain, userId);
                
                rp.setDomainId(domainId);
            }
            
            return rp;
        } catch (HibernateException ex) {
          throw ex;
        }
    }
    
    
    /**
     * Wraps the session-taking updateRoutePoint in its own transaction and commits, or rolls back
     * and rethrows, in the same way as addRoutePoint.
     */
    public RoutePoint updateRoutePoint(
            GlamPoint point, 
            boolean updateDomain) {
        String id = null;
        Session s = null;
        RoutePoint rp = new RoutePoint();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            rp = updateRoutePoint(s, point, updateDomain);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if(s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            } 
            id = null;
            throw ex;            
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return rp;        
    }
        
    
    /**
     * Refreshes the audit fields, records an update history row and updates the point in the
     * caller's session. The returned RoutePoint gets only a domain id, and only when updateDomain
     * is true.
     */
    public RoutePoint updateRoutePoint(
            Session s, 
            GlamPoint point, 
            boolean updateDomain) throws HibernateException {
        RoutePoint rp = new RoutePoint();
        try {
            String userId = SecurityUtils.getUserId();
            
            point.setLastChangedOn(Calendar.getInstance().getTime());
            point.setLastChangedBy(userId);
            
            // log to history
            GlamHisPoint hisPoint = GlamHisPoint.updated(point);
            Long hisPointId = (Long)s.save(hisPoint);
            point.setHisId(hisPointId);
            
            s.update(point);                
            
            if (updateDomain) {
                if (logger.isDebugEnabled()){
                    logger.debug("Creating domain for this here point...");
                }                
                
                // create domain if not already created
                if (point.getGlamDomain() == null) {
                    
                    GlamDomain glamDomain = new GlamDomain();

                    glamDomain.setLastChangedBy(SecurityUtils.getUserId());
                    glamDomain.setLastChangedOn(Calendar.getInstance().getTime());
                    glamDomain.setDomainName(point.getPointDesc());
                    glamDomain.setPointId(point.getPointId());

                    DomainDao daoDomain = new DomainDao();
                    int domainId = daoDomain.addWithHistory(s, glamDomain, userId);
                    
                    rp.setDomainId(domainId);
                    
                } else {
                    // need to update domain name
                    point.getGlamDomain().setDomainName(point.getPointDesc());
                    
                    // update to history
                    DomainDao daoDomain = new DomainDao();
                    // Renaming keeps the domain name equal to the point's current description;
                    // DomainDao writes the change with history in the same session.
                    daoDomain.updateWithHistory(s, 
                            point.getGlamDomain(), 
                            userId);
                    
                    rp.setDomainId(point.getGlamDomain().getDomainId());
                }
            }
            
            return rp;
            
        } catch (HibernateException ex) {
          throw ex;
        }
    }    
    
    /**
     * Wraps the session-taking deleteRoutePoint in its own transaction, with the same commit and
     * rollback handling as the add and update wrappers.
     */
    public RoutePoint deleteRoutePoint(
            GlamPoint point, 
            boolean deleteDomain) {
        String id = null;
        Session s = null;
        RoutePoint rp = new RoutePoint();
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            rp = deleteRoutePoint(s, point, deleteDomain);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if(s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            } 
            id = null;
            throw ex;            
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return rp;        
    }
    
    
    /**
     * When deleteDomain is true, deletes the point's domains first and then the point, all in the
     * caller's session. The returned RoutePoint holds the first deleted domain's id, and the point
     * id if the point was found.
     */
    public RoutePoint deleteRoutePoint(
            Session s, 
            GlamPoint point, 
            boolean deleteDomain) throws HibernateException {
        RoutePoint rp = new RoutePoint();
        try {
            String userId = SecurityUtils.getUserId();
            
            // reload as it is bound to session
            GlamPoint glamPoint = (GlamPoint)s.createCriteria(GlamPoint.class)
                    .add(Expression.eq("pointId", point.getPointId()))
                    .uniqueResult();
            
            // Domains are found by pointId and each one is deleted with its own history entry;
            // only the first one's id is reported.
            if (deleteDomain) {
                
                List<GlamDomain> glamDomains = s.createCriteria(GlamDomain.class)
                            .add(Expression.eq("pointId", point.getPointId()))
                            .list();
                
                if (glamDomains != null) {
                    boolean set = false;
                    for (GlamDomain domains : glamDomains) {
                                                
                        if (!set) {
                            rp.setDomainId(domains.getDomainId());
                            set = true;
                        }
                        
                        DomainDao daoDomain = new DomainDao();
                        daoDomain.deleteWithHistory(s, domains, userId);
                        
                    }
                }
            }
            
            // If no point with this id exists, only the domain deletions take effect and the
            // RoutePoint carries no point id.
            if (glamPoint != null) {
                
                glamPoint.setLastChangedOn(Calendar.getInstance().getTime());
                glamPoint.setLastChangedBy(userId);

                // log to history
                GlamHisPoint hisPoint = GlamHisPoint.deleted(glamPoint);
                // As in add and update, the history row is saved before the change so its id is
                // stored on the point first.
                Long hisPointId = (Long)s.save(hisPoint);
                glamPoint.setHisId(hisPointId);         

                rp.setPointId(glamPoint.getPointId());

                s.delete(glamPoint);
            }
            
            return rp;
        } catch (HibernateException ex) {
          throw ex;  
        } 
    }    
}
