/*
 * Simplest keyholder flow: validating marks the keyholder active and reports no error, and
 * invalidating marks it inactive. The session argument is not used, and the base class supplies
 * the transaction around these calls.
 */
package com.elranix.sog.logic.rules;

import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.validator.ServiceError;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class DefaultKeyholderValidationFlow extends BaseKeyholderValidationFlow
{
    private boolean canValidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
    {
        return true;
    }
    
    @Override
    public ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
    {
        keyholder.setObjholderActive(true);
        // Null means validation passed.
        return null;
    }
    
    @Override
    public void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
    {
        keyholder.setObjholderActive(false);
    }

}
