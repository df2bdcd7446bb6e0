package com.elranix.sog.logic.rules;

import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.validator.ServiceError;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Each operation comes in two forms: one that manages its own session, and one that works inside
 * the caller's session.
 */
public interface IKeyholderValidationFlow
{
    // Methods for API calls to update the keyholder (Best to open single session here)
    ServiceError validate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder) throws HibernateException;
    void invalidate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder) throws HibernateException;
    
    // Methods for update on existing session. These methods do not manage transactions
    ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;
    void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;
    
    /**
     * When true, keyholders are treated as validated as soon as they are created.
     */
    boolean validatedOnCreation();
}
