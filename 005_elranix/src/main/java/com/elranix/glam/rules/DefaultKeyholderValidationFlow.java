/*
 * Activates the keyholder on validate and deactivates it on invalidate, with no checks, queries or
 * approval records.
 */
package com.elranix.glam.rules;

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

		// A null error means success; the session is not used at all.
		return null;
	}

	@Override
	public void invalidate(Session s, String userId, GlamObjholder keyholder) throws HibernateException
	{
		keyholder.setObjholderActive(false);
	}

}
