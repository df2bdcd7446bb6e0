/*
 * Checks and performs assigning a key to a keyholder and clearing that assignment, each inside one
 * transactOnce callback. Both operations load the key through KeyComponent and run the same role
 * check on its type. They then stamp the key with the acting user's id and the current time,
 * update it and write a history row in the same session. Finally the key is converted to its API
 * form. The acting user is the UserInfo passed in at construction.
 */
package com.elranix.glam.flow;

import com.elranix.glam.api.Key;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.dao.DaoHistoryAccessObject;
import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.utils.KeyVersionCheck;
import com.elranix.sog.logic.exception.ForbiddenException;
import com.elranix.sog.logic.exception.GlamException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyAssignmentRules extends BaseRules {
	private static final Logger logger = LoggerFactory.getLogger(KeyAssignmentRules.class);
	
	// key types without fingerprint; only admins may assign or deassign them
	private static final List<Integer> fingerprintLessKeys;
	private final KeyComponent keyComponent;
	private final KeyholderComponent keyholderComponent;
	
	static {
		List<Integer> temp = new ArrayList<Integer>();
    	temp.add(10);
    	temp.add(13);
    	temp.add(47);
    	fingerprintLessKeys = Collections.unmodifiableList(temp);
	}
	
	public KeyAssignmentRules(SessionFactory sessionFactory, UserInfo userInfo) {
		super(sessionFactory, userInfo);
		this.keyComponent = new KeyComponent(sessionFactory);
		this.keyholderComponent = new KeyholderComponent(sessionFactory);
	}
	
	public void checkUserAllowedAssign(Session s, GlamAccessObjectKey sysKey) throws GlamException {
		KeyVersionCheck keyVersionCheck = new KeyVersionCheck();
		 keyVersionCheck.init(sysKey.getKeySwVersion());
		 
		 // The key type is parsed from the key's software version, and types outside the list pass
		 // for any user. For example, type 13 with a user lacking GLAM_ADMIN throws
		 // ForbiddenException.
		 if (fingerprintLessKeys.contains(keyVersionCheck.getKeyType())) {
			 boolean adminUser = userInfo.hasRole("GLAM_ADMIN");
			 if (!adminUser) {
				 logger.error("User cannot assign fingerprint less keys: " + userInfo.getUserId());
				 throw new ForbiddenException("User not allowed to assign fingerpintless keys");
			 }
		 }
	}
	
	public Key assign(String keyId, String keyholderId) throws GlamException {
		
		// StringUtils.isEmpty treats null and "" alike, so either value rejects the call before
		// any transaction is opened.
		if (StringUtils.isEmpty(keyId) || StringUtils.isEmpty(keyholderId))
			throw new GlamException("Key and user information required");
		
		DatabaseHandler dh = DatabaseHandler.create(sessionFactory);
		
		try {
			return dh.transactOnce( (s,tx) -> {
				GlamAccessObjectKey sysKey = keyComponent.findByIdOrExcept(s, keyId);
				// The role check runs before the keyholder lookup, so a forbidden key fails even
				// when the keyholder id is unknown.
				checkUserAllowedAssign(s, sysKey);
				
				GlamObjholder sysKeyholder = keyholderComponent.findByIdOrExcept(s, keyholderId);
				
				sysKey.assignKeyholder(sysKeyholder.getUsrId());
				sysKey.setLastChangedBy(userInfo.getUserId());
				sysKey.setLastChangedOn(Calendar.getInstance().getTime());
				
				s.update(sysKey);
		    	
		        DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
		    	daoHisAo.setSessionFactory(sessionFactory);
		    	
		    	// The history row is built after the change fields are set, so it records the new
		    	// holder, the acting user and the time.
		    	GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(sysKey, userInfo.getUserId());
		    	hisAo.setHisAction("ASSIGNED");
		    	daoHisAo.add(hisAo, s);
			    
			    // The holder entity is attached only after the update and history insert, so the
			    // converted Key carries the holder that was just looked up.
			    sysKey.setObjHolder(sysKeyholder);
			    return new ConverterKey().toAPIInstance(sysKey);
			});
		} catch (HibernateException ex ) {
			// Only Hibernate failures get this log line with both ids before being rethrown, and
			// other exceptions pass through unchanged.
			logger.error("Could not assign key {} to keyholder {}", keyId, keyholderId);
			throw ex;
		}
	}
	
	public Key deassign(String keyId) throws GlamException {
		if (StringUtils.isEmpty(keyId))
			throw new GlamException("Key information required");
		
		DatabaseHandler dh = DatabaseHandler.create(sessionFactory);
		
		try {
			return dh.transactOnce( (s,tx) -> {
				GlamAccessObjectKey sysKey = keyComponent.findByIdOrExcept(s, keyId);
				checkUserAllowedAssign(s, sysKey);
				
				// Assign goes through assignKeyholder, but here the holder id is cleared by
				// setting userId to null directly.
				sysKey.setUserId(null);
				sysKey.setLastChangedBy(userInfo.getUserId());
				sysKey.setLastChangedOn(Calendar.getInstance().getTime());
				
				s.update(sysKey);
				
				DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
			    daoHisAo.setSessionFactory(sessionFactory);
			    	
			    GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(sysKey, userInfo.getUserId());
			    hisAo.setHisAction("DEASSIGNED");
			    daoHisAo.add(hisAo, s);
			    
			    // Cleared so that the returned Key shows no holder, matching the null userId.
			    sysKey.setObjHolder(null);
			    
			    return new ConverterKey().toAPIInstance(sysKey);
			});
		} catch (HibernateException ex ) {
			logger.error("Could not deassign key {}", keyId);
			throw ex;
		}
	}
}
