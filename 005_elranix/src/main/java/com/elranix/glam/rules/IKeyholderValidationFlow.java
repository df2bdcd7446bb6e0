/*
 * Contract for a keyholder validation strategy. validate and invalidate each take the acting user
 * id and the keyholder, in one form that takes a SessionFactory and one that takes an open
 * Session. validatedOnCreation reports a flag that each strategy sets.
 */
package com.elranix.glam.rules;

import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.validator.ServiceError;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public interface IKeyholderValidationFlow
{
	ServiceError validate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder) throws HibernateException;

	void invalidate(SessionFactory sessionFactory, String userId, GlamObjholder keyholder)
			throws HibernateException;

	ServiceError validate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;

	void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException;

	boolean validatedOnCreation();

}
