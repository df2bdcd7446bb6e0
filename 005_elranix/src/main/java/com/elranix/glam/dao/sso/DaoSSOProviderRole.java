/*
 * Reads and updates SSO provider role rows, each tied to a provider setting (psId) and an
 * application role, through Hibernate. Callers build an optional Criterion with buildFilter and
 * pass it to getAll, which returns a counted, ordered and paged list converted to SSOProviderRole
 * API objects. Edited roles go back through updateRoles. The session-less getAll and updateRoles
 * each open and close their own session, while the Session overload of getAll runs on one the
 * caller already holds.
 */
package com.elranix.glam.dao.sso;

import com.elranix.glam.api.sso.SSOProviderRole;
import com.elranix.glam.converter.sso.SSOProviderRoleConverter;
import com.elranix.glam.dbo.sso.GlamSSOProviderRole;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSSOProviderRole extends DaoNumericId<GlamSSOProviderRole>
{
    /** Class logger */
    private static final Logger logger = LoggerFactory.getLogger(GlamSSOProviderRole.class);
    
    /** Map between method and Hibernate order properties */
    private final static Map<String, String> ORDER_MAP;
    
    /**
     * Only the key "id" is mapped, to the property prId, and getAll falls back to prId for any
     * other key.
     */
    static
    {
        Map<String, String> temp = new HashMap<>();

        temp.put("id", "prId");

        ORDER_MAP = Collections.unmodifiableMap(temp);
    }

    public DaoSSOProviderRole()
    {
        super();
    }
    
    public DaoSSOProviderRole(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }
    
    /**
     * Build the filter using provider setting & role
     * @param psId
     * @param appRoleId
     * @return 
     */
    public Criterion buildFilter(String psId, String appRoleId)
    {
        Criterion filter = null;
        
        // psId arrives as text, so "12" adds the condition psId = 12. A non-numeric value such as
        // "abc" throws NumberFormatException, which is caught, so no psId condition is added and
        // the filter can stay null.
        if(psId != null && !psId.isEmpty())
        {
            try
            {
                int id = Integer.parseInt(psId);
                filter = and(filter, Expression.eq("psId", id));
            }
            catch(NumberFormatException e)
            {
            }
        }
        // appRoleId is compared as a string, unlike psId.
        if(appRoleId != null && !appRoleId.isEmpty())
        {
            filter = and(filter, Expression.eq("appRoleId", appRoleId));
        }
        
        return filter;
    }

    /**
     * Get all SSO provider roles
     * @param limit
     * @param offset
     * @param order
     * @param filter
     * @return 
     */
    public CenterResult<SSOProviderRole> getAll(int limit, int offset, String order, Criterion filter)
    {
        // Starts from new CenterResult(0), which is what the caller gets back when a
        // HibernateException is logged here instead of rethrown.
        CenterResult <SSOProviderRole> result = new CenterResult<SSOProviderRole>(0);
        Session s = null;
        
        try
        {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter);
        }
        catch(HibernateException ex)
        {
            logger.error("Could not retrieve all SSO provider setting roles. " + ex);
        }
        finally
        {
            if(s != null)
            {
                // Clearing before closing detaches the loaded entities; only the converted API
                // objects leave this method.
                s.clear();
                s.close();
            }
        }
        
        return result;
        
    }
    
    /**
     * Get all SSO provider roles using the given session
     * @param s
     * @param limit
     * @param offset
     * @param order
     * @param filter
     * @return 
     */
    public CenterResult<SSOProviderRole> getAll(Session s, int limit, int offset, String order, Criterion filter)
    {
        CenterResult <SSOProviderRole> result = new CenterResult<SSOProviderRole>();
        
        Criteria crit = s.createCriteria(GlamSSOProviderRole.class);
        if(filter != null)
        {
            crit = crit.add(filter);
        }
        
        // The left join to glamApplicationRole under alias appRole keeps roles that have no linked
        // application role, and it lets a filter refer to appRole properties.
        crit = crit.createAlias("glamApplicationRole", "appRole", Criteria.LEFT_JOIN);
        
        // An unknown or null order key sorts by prId, so order "id" and order "name" both end up
        // ascending on prId.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "prId";
        
        // The first query runs as a count over the same filter and join, which gives the total
        // number of matches before paging. A null count skips the list query.
        Number num = (Number)crit.setProjection(Projections.count(Projections.id().toString())).uniqueResult();
        if(num != null)
        {
            result.setCount(num.intValue());
            
            // Clearing the projection makes list() return entities again, and the distinct-root
            // transformer collapses rows that the join repeats into one entity each.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            // The page is taken after sorting: limit 10 and offset 20 return the 21st to 30th
            // matching roles, while the count stays the full total.
            List<GlamSSOProviderRole> dboItems = crit.addOrder(Order.asc(hibOrder)).
                                                      setMaxResults(limit).setFirstResult(offset).list();
            
            if(dboItems != null)
            {
                for(GlamSSOProviderRole dbo : dboItems)
                {
                    result.getList().add(SSOProviderRoleConverter.toAPI(dbo));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Update SSO Provider Role
     * @param roles    
     * @param lastChangedBy
     * @return 
     */
    public boolean updateRoles(List<SSOProviderRole> roles, String lastChangedBy)
    {
        CenterResult <SSOProviderRole> result = new CenterResult<SSOProviderRole>(0);
        Session s = null;
        
        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            // All lookups and changes share one transaction, so a failure on any role also rolls
            // back the earlier ones. A null roles list throws NullPointerException, which is not
            // caught here.
            for(SSOProviderRole apiRole : roles)
            {
                GlamSSOProviderRole dboGlamSSORole = (GlamSSOProviderRole)s.createCriteria(GlamSSOProviderRole.class)
                                                     .add(Expression.eq("prId", apiRole.getId())).uniqueResult();

                // A role whose ID matches no row, or that carries no role name, is skipped without
                // error, and true is still returned.
                if(dboGlamSSORole != null && apiRole.getRoleName() != null)
                {
                    dboGlamSSORole.setMapRole(apiRole.getRoleName());
                    dboGlamSSORole.setLastChangedBy(lastChangedBy);

                    s.save(dboGlamSSORole);
                }
            }
            
            s.getTransaction().commit();
        }
        catch(HibernateException ex)
        {
            // The rollback runs only while the transaction is still active, and the failure is
            // reported as a false return rather than an exception.
            if(s != null && s.getTransaction() != null && s.getTransaction().isActive())
                s.getTransaction().rollback();
            logger.error("Could not update SSO provider setting roles. " + ex);
            return false;
        }
        finally
        {
            if(s != null)
            {
                s.clear();
                s.close();
            }
        }
        
        return true;
    }
    
}
