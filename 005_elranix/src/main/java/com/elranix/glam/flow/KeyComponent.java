/*
 * Looks up keys by id through KeyDao, either with the DAO using the session factory or inside a
 * session the caller passes in. The OrExcept variants turn a missing key into
 * UnknownEntityException.
 */
package com.elranix.glam.flow;

import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.exception.UnknownEntityException;
import com.elranix.sog.logic.exception.GlamException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyComponent extends BaseComponent {
	private static final Logger logger = LoggerFactory.getLogger(KeyComponent.class);
	
	public KeyComponent(SessionFactory sessionFactory) {
		super(sessionFactory);
	}
	
	public GlamAccessObjectKey findById(String keyId) {
		KeyDao daoKey = new KeyDao();
		daoKey.setSessionFactory(sessionFactory);
		return daoKey.findKeyById(keyId);
	}
	
	public GlamAccessObjectKey findById(Session s, String keyId) {
		KeyDao daoKey = new KeyDao();
		// Only the session is handed over here, and the DAO is not given the session factory.
		return daoKey.findKeyById(keyId, s);
	}
	
	public GlamAccessObjectKey findByIdOrExcept(String keyId) throws GlamException {
		GlamAccessObjectKey sysKey = this.findById(keyId);
		// A null from the DAO is logged and raised as UnknownEntityException naming the keyId
		// field, so callers of this variant never receive null.
		if (sysKey == null) {
			logger.error("Could not find system key with id: " + keyId);
			throw new UnknownEntityException("keyId", keyId, "Unknown key");
		} 
		return sysKey;
	}
	
	public GlamAccessObjectKey findByIdOrExcept(Session s, String keyId) throws GlamException {
		GlamAccessObjectKey sysKey = this.findById(s, keyId);
		if (sysKey == null) {
			logger.error("Could not find system key with id: " + keyId);
			throw new UnknownEntityException("keyId", keyId, "Unknown key");
		}
		return sysKey;
	}
}
