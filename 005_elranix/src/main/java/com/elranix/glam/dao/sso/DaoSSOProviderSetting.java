/*
 * Reads and updates SSO provider settings through Hibernate, joining the linked provider under
 * alias provider so that its type and abbreviation can be filtered and sorted on. buildFilter
 * produces a Criterion for getAll, which returns a counted, ordered and paged list of
 * SSOProviderSetting API objects. update saves an edited setting and derives its callback URLs,
 * and the getForProvider pair finds one setting by provider type and abbreviation. The
 * session-less getAll, update and getForProvider each open their own session and close it in
 * finally.
 */
package com.elranix.glam.dao.sso;

import com.elranix.glam.api.sso.ISSOEnums;
import com.elranix.glam.api.sso.SSOProviderSetting;
import com.elranix.glam.converter.sso.SSOProviderSettingConverter;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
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

public class DaoSSOProviderSetting extends DaoNumericId<GlamSSOProviderSetting>
{
    /** Class logger */
    private static final Logger logger = LoggerFactory.getLogger(DaoSSOProviderSetting.class);
    
    /** Map between method and Hibernate order properties */
    private final static Map<String, String> ORDER_MAP;
    
    static
    {
        Map<String, String> temp = new HashMap<>();

        // Keys are the order names callers pass, and values are entity properties. The last two go
        // through the provider alias, so they only resolve on criteria that create that alias, as
        // getAll does.
        temp.put("name", "providerName");
        temp.put("realm", "providerRealm");
        temp.put("type", "provider.providerType");
        temp.put("abbreviation", "provider.providerAbbreviation");

        ORDER_MAP = Collections.unmodifiableMap(temp);
    }
    
    public DaoSSOProviderSetting()
    {
        super();
    }

    public DaoSSOProviderSetting(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Build the filter using name, type and enabled values
     * @param name
     * @param type
     * @param enabled
     * @return 
     */
    public Criterion buildFilter(String name, String type, String enabled)
    {
        Criterion filter = null;
        
        if(name != null && !name.isEmpty())
        {
            // Expression.like uses the name exactly as given, with no wildcards added, so a
            // partial match needs the caller to include % itself, as in "ab%".
            filter = and(filter, Expression.like("providerName", name));
        }
        if(type != null && !type.isEmpty())
        {
            // The type text goes to fromValue unchanged, unlike getForProvider(String, String),
            // which upper-cases it first. The condition refers to provider.providerType, so it
            // depends on the alias that getAll creates.
            ISSOEnums.eSSOProvider providerType = ISSOEnums.eSSOProvider.fromValue(type);
            filter = and(filter, Expression.eq("provider.providerType", providerType));
        }
        if(enabled != null && !enabled.isEmpty())
        {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1"
            // filters for disabled settings.
            boolean parsedEnabled = Boolean.parseBoolean(enabled);
            filter = and(filter, Expression.eq("providerEnabled", parsedEnabled));
        }
        
        return filter;
    }

    /**
     * Get all SSO Provider Settings
     * @param limit
     * @param offset
     * @param order
     * @param filter
     * @return 
     */
    public CenterResult<SSOProviderSetting> getAll(int limit, int offset, String order, Criterion filter)
    {
        // A HibernateException is printed, logged and swallowed, so the caller gets this initial
        // CenterResult(0) instead of an error.
        CenterResult <SSOProviderSetting> result = new CenterResult<SSOProviderSetting>(0);
        Session s = null;
        
        try
        {
            s = sessionFactory.openSession();
            result = getAll(s, limit, offset, order, filter);
        }
        catch(HibernateException ex)
        {
            ex.printStackTrace();
            logger.error("Could not retrieve all SSO provider settings. " + ex);
        }
        finally
        {
            if(s != null)
            {
                s.clear();
                s.close();
            }
        }
        
        return result;
        
    }
    
    /**
     * Get all SSO Provider Settings using the given session
     * @param s
     * @param limit
     * @param offset
     * @param order
     * @param filter
     * @return 
     */
    public CenterResult<SSOProviderSetting> getAll(Session s, int limit, int offset, String order, Criterion filter)
    {
        CenterResult <SSOProviderSetting> result = new CenterResult<SSOProviderSetting>();
        
        Criteria crit = s.createCriteria(GlamSSOProviderSetting.class);
        // This alias lets buildFilter conditions and the type and abbreviation sort keys resolve
        // provider properties. Because it is a left join, settings with no linked provider are
        // kept.
        crit = crit.createAlias("ssoProvider", "provider", Criteria.LEFT_JOIN);

        if(filter != null)
        {
            crit = crit.add(filter);
        }
        
        // Unknown or null order keys sort by providerName. For example, "type" becomes
        // provider.providerType, sorted ascending.
        String hibOrder = ORDER_MAP.containsKey(order) ? ORDER_MAP.get(order) : "providerName";
        
        // Counting distinct IDs counts each setting once even if the join returns it more than
        // once. A null count skips the list query.
        Number num = (Number)crit.setProjection(Projections.countDistinct(Projections.id().toString())).uniqueResult();
        if(num != null)
        {
            result.setCount(num.intValue());
            
            // With the projection cleared, list() returns entities again, and the distinct-root
            // transformer drops join duplicates. The page is cut after sorting, so limit 5 and
            // offset 10 give the 11th to 15th settings.
            crit.setProjection(null);
            crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            List<GlamSSOProviderSetting> dboItems = crit.addOrder(Order.asc(hibOrder)).
                                                      setMaxResults(limit).setFirstResult(offset).list();
            
            if(dboItems != null)
            {
                for(GlamSSOProviderSetting dbo : dboItems)
                {
                    result.getList().add(SSOProviderSettingConverter.toAPI(dbo));
                }
            }
        }
        
        return result;
    }
    
    /**
     * Update SSO Provider Settings
     * @param api
     * @param lastChangedBy
     * @return
     * @throws HibernateException 
     */
    public SSOProviderSetting update(SSOProviderSetting api, String lastChangedBy) throws HibernateException
    {
        if(logger.isDebugEnabled())
            logger.debug("Updating SSO provider settings for ID=" + api.getId());
        Session s = null;
        
        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();

            // The setting is looked up by psId; when none matches, null is returned rather than an
            // exception.
            GlamSSOProviderSetting dbo = (GlamSSOProviderSetting)s.createCriteria(GlamSSOProviderSetting.class).
                                                                  add(Expression.eq("psId", api.getId())).uniqueResult();
            if(dbo == null)
                return null;
            
            // The converter copies the API values first, so the callback URLs built below
            // overwrite anything it put in those two fields whenever a base URL and a linked
            // provider are both present.
            SSOProviderSettingConverter.updateDBO(api, dbo);
            
            
            if(api.getBaseUrl() != null && dbo.getSsoProvider() != null)
            {
                //the callback url(s) need to be formatted. first combine the baseurl 
                //with the provider type and abbrev
                String baseUrl = api.getBaseUrl().trim();
                // Trimming and forcing a trailing slash make base "root" and "root/" give the same
                // login URL, "root/glamservice/{type in lower
                // case}/{abbreviation}/login/response". The logout URL is the same but ends in
                // /logout/response.
                if(!baseUrl.endsWith("/"))
                    baseUrl+="/";

                StringBuilder sbBase = new StringBuilder();
                sbBase.append("glamservice");
                sbBase.append("/"); 
                sbBase.append(dbo.getSsoProvider().getProviderType().toString().toLowerCase());
                sbBase.append("/"); 
                sbBase.append(dbo.getSsoProvider().getProviderAbbreviation());

                dbo.setProviderLoginURLResponse(String.format("%s%s/login/response", baseUrl, sbBase.toString()));
                dbo.setProviderLogoutURLResponse(String.format("%s%s/logout/response", baseUrl, sbBase.toString()));
            }
            
            // The caller-supplied name is recorded as the last changer on every successful update,
            // even one that changes no field.
            dbo.setLastChangedBy(lastChangedBy);
            s.update(dbo);
            
            s.getTransaction().commit();
            
            return SSOProviderSettingConverter.toAPI(dbo);
        }
        catch(HibernateException ex)
        {
            logger.error("Error updating SSO provider settings. " + ex);
            // The transaction is rolled back and the exception is rethrown, so callers must handle
            // the HibernateException themselves.
            if(s != null && s.getTransaction() != null)
                s.getTransaction().rollback();
            throw ex;
        }
        finally
        {
            if(s != null)
                s.close();
        }        
    }
    
    /**
     * Get the provider settings based on type and abbrev
     * @param type
     * @param abbreviation
     * @return
     * @throws HibernateException 
     */
    public GlamSSOProviderSetting getForProvider(String type, String abbreviation) throws HibernateException
    {
        if(logger.isDebugEnabled())
            logger.debug(String.format("Getting SSO provider for %s-%s", type, abbreviation));
        
        // The type is upper-cased before the enum lookup, so "abc" and "ABC" are looked up alike.
        // A null type throws NullPointerException here, before any session opens.
        ISSOEnums.eSSOProvider eProvider = ISSOEnums.eSSOProvider.fromValue(type.toUpperCase());
        return getForProvider(eProvider, abbreviation);
    }
    
    /**
     * Get the provider settings based on type and abbrev
     * @param eProvider
     * @param abbreviation
     * @return
     * @throws HibernateException 
     */
    public GlamSSOProviderSetting getForProvider(ISSOEnums.eSSOProvider eProvider, String abbreviation) throws HibernateException
    {
        if(logger.isDebugEnabled())
            logger.debug(String.format("Getting SSO provider for %s-%s", eProvider, abbreviation));
        Session s = null;
        
        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            // Both conditions go through the provider alias. uniqueResult returns null when
            // nothing matches, and it throws a HibernateException when more than one setting
            // matches, which lands in the catch below.
            GlamSSOProviderSetting dbo = (GlamSSOProviderSetting)s.createCriteria(GlamSSOProviderSetting.class).
                                                    createAlias("ssoProvider", "provider", Criteria.LEFT_JOIN).
                                                    add(Expression.eq("provider.providerType", eProvider)).
                                                    add(Expression.eq("provider.providerAbbreviation", abbreviation)).
                                                    uniqueResult();
            // The returned entity belongs to a session that is closed in finally, so it is
            // detached by the time the caller uses it.
            s.getTransaction().commit();
            return dbo;
        }
        catch(HibernateException ex)
        {
            logger.error(String.format("Error retrieving SSO provider settings by %s-%s. ", eProvider, abbreviation) + ex);
            if(s != null && s.getTransaction() != null)
                s.getTransaction().rollback();
            throw ex;
        }
        finally
        {
            if(s != null)
                s.close();
        }
    }
    
    
}
