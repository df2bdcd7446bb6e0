/*
 * Reads SSO provider settings through Hibernate and turns the enabled ones into SSOActiveProvider
 * API objects. Each call to getActiveProviders opens its own session from the inherited session
 * factory, starts a transaction and runs the query. It closes the session in a finally block, so
 * no session outlives the call.
 */
package com.elranix.glam.dao.sso;

import com.elranix.glam.api.sso.SSOActiveProvider;
import com.elranix.glam.dbo.sso.GlamSSOProvider;
import com.elranix.glam.dbo.sso.GlamSSOProviderSetting;
import com.elranix.krest.dao.DaoNumericId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoSSOProvider extends DaoNumericId <GlamSSOProvider>
{
    /** Class logger */
    private static final Logger logger = Logger.getLogger(DaoSSOProvider.class);

    /**
     * CTOR
     */
    public DaoSSOProvider()
    {
        super();
    }
    
    /**
     * CTOR
     * @param sessionFactory 
     */
    public DaoSSOProvider(SessionFactory sessionFactory)
    {
        // Sets the inherited factory that getActiveProviders opens its sessions from; the
        // no-argument constructor does not set it here.
        this.sessionFactory = sessionFactory;
    }
    
    /**
     * Get all enabled (active) SSO provider settings
     * @return
     * @throws HibernateException 
     */
    public List<SSOActiveProvider> getActiveProviders() throws HibernateException
    {
        if(logger.isDebugEnabled())
            logger.debug("Retrieving active SSO provider settings");
        Session s = null;
        List<SSOActiveProvider> providers = new ArrayList<>();
        
        try
        {
            s = sessionFactory.openSession();
            s.beginTransaction();
            
            // The left join on ssoProvider under alias provider keeps settings that have no linked
            // provider in the result instead of dropping them.
            List<GlamSSOProviderSetting> dbo = 
                    s.createCriteria(GlamSSOProviderSetting.class).add(Expression.eq("providerEnabled", true)).
                                           createAlias("ssoProvider", "provider", Criteria.LEFT_JOIN).list();
            
            for(GlamSSOProviderSetting setting : dbo)
            {
                SSOActiveProvider p = new SSOActiveProvider();
                p.setSettingId(setting.getPsId());
                p.setProviderId(setting.getProviderId());
                p.setName(setting.getProviderName());
                // A setting without a linked provider still yields an entry, with its type and
                // abbreviation left unset.
                if(setting.getSsoProvider() != null)
                {
                    p.setType(setting.getSsoProvider().getProviderType());
                    p.setAbbreviation(setting.getSsoProvider().getProviderAbbreviation());
                }
                providers.add(p);
            }
        }
        catch(HibernateException ex)
        {
            logger.error("Could not retrieve active provider settings. " + ex);
            // On a query failure the transaction is rolled back and the same exception is
            // rethrown, so callers see the Hibernate error rather than an empty list. When no
            // setting is enabled, the list is simply empty.
            if(s != null && s.getTransaction() != null)
                s.getTransaction().rollback();
            throw ex;
        }
        finally
        {
            if(s != null)
                s.close();
        }
        
        return providers;
    }
    
}
