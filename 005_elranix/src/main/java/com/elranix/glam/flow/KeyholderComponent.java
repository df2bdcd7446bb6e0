/*
 * Finds keyholders by user id through KeyholderDao and turns a missing holder into
 * UnknownEntityException. Lookups either run standalone, with the DAO using the session factory,
 * or run inside a session the caller passes in. Only the throwing variants are public, so outside
 * code never receives null from this class.
 */
package com.elranix.glam.flow;

import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.logic.exception.GlamException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyholderComponent extends BaseComponent {
	private static final Logger logger = LoggerFactory.getLogger(KeyholderComponent.class);
	
	public KeyholderComponent(SessionFactory sessionFactory) {
		super(sessionFactory);
	}
	
	private GlamObjholder findById(String userId) throws GlamException {
		KeyholderDao daoKeyholder = new KeyholderDao();
		daoKeyholder.setSessionFactory(sessionFactory);
		return daoKeyholder.findKeyholderById(userId);
	}
	
	private GlamObjholder findById(Session s, String userId) throws GlamException {
		KeyholderDao daoKeyholder = new KeyholderDao();
		// Unlike KeyComponent's session variant, the DAO here also receives the session factory.
		daoKeyholder.setSessionFactory(sessionFactory);
		return daoKeyholder.findKeyholderById(userId, s);
	}
	
	public GlamObjholder findByIdOrExcept(String userId) throws GlamException {
		GlamObjholder sysKeyholder = this.findById(userId);
		if (sysKeyholder == null) {
			logger.error("Could not find system keyholder with id: " + userId);
			// The exception names the field userId because keyholders are looked up by their user
			// id.
			throw new UnknownEntityException("userId", userId, "Unknown keyholder");
		}
		return sysKeyholder;
	}
	
	public GlamObjholder findByIdOrExcept(Session s, String userId) throws GlamException {
		GlamObjholder sysKeyholder = this.findById(s, userId);
		if (sysKeyholder == null) {
			logger.error("Could not find system keyholder with id: " + userId);
			throw new UnknownEntityException("userId", userId, "Unknown keyholder");
		}
		return sysKeyholder;
	}

}
