/*
 * Connects this server to the GLAM client services. openSession builds a GLAM session from the
 * credentials of the user signed in through Spring Security, and the other methods take such a
 * session. findKeyholderByUsername matches a username and cell number against the local user table
 * and GLAM keyholders, then creates or refreshes the local user and gives it the keyholder role.
 * findLockByDesc and findKeyByBox pass lookups on to GLAM and turn connection failures into
 * server-type RequestExceptions.
 */
package com.elranix.glam.utils;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.api.Lock;
import com.elranix.interlock.dao.RoleDao;
import com.elranix.interlock.dao.UserDao;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.sms.core.SendSms;
import com.elranix.spring.security.KrestUser;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.KeyholderService;
import com.elranix.sog.client.service.LockService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Utility class to deal with Glam Resource Sessions.
 * 
 */
public class GlamSessionUtils {

	private static final Logger logger = Logger.getLogger(GlamSessionUtils.class);
	
	public static GlamSession openSession(String url) {
		GlamSession session = null;
		
		// This reads the authentication bound to the current thread, so it must run on the thread
		// of the request whose user should open the session.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		
		// Returns null when nobody is authenticated or the principal is not a KrestUser, so
		// callers must check for it.
		if (auth != null &&  auth.getPrincipal() instanceof KrestUser) {
			KrestUser user = (KrestUser) auth.getPrincipal();

			if (logger.isDebugEnabled()) {
				logger.debug("URL: '" + url + "' username: " + user.getUsername());
			}
			
			GlamConfig cfg = new GlamConfig(url, user.getUsername(), user.getPassword());

			// initialize is called with this user's URL and credentials on every open, before
			// createSession.
			GlamSession.GlamSessionFactory.initialize(cfg);

			session = GlamSession.GlamSessionFactory.createSession();	
		}
		
		return session;
	}
	
	/**
	 * Cell numbers are compared only after both pass through SendSms.convertPhoneNumberToGlobal.
	 * The result is the local user, a newly created or refreshed one, or null when nothing
	 * matches, when GLAM returns no list, or when an exception occurs.
	 */
	public static InterlockUser findKeyholderByUsername(String username, String cellPhoneNumber, SessionFactory sessionFactory, GlamSession glamSession) {
		
		UserDao daoUser = new UserDao();
		daoUser.setSessionFactory(sessionFactory);
		InterlockUser user = null;
		
		user = daoUser.findByUsername(username);
	
		// There is no local account, so the username is looked up in GLAM and a local account is
		// created from the first keyholder whose cell number matches.
		if (user == null) {
			
			KeyholderService ks = new KeyholderService(glamSession);
			
			try {
							
				List<Keyholder> keyholders = ks.findKeyholderByUsername(username);
				
			      if (keyholders != null) {
			    	  
			    	  for (Keyholder kh : keyholders) {
			    		  
			    		    if (kh.getCellNo() != null && SendSms.convertPhoneNumberToGlobal(kh.getCellNo()).equals(SendSms.convertPhoneNumberToGlobal(cellPhoneNumber))) {
			    		    	
			    		    	user = new InterlockUser();
			    		    	
				    			String userId = kh.getUserId();
				    	        user.setUserUsername(kh.getUserName());
				    	        user.setUserPassword(kh.getPassword());
				    	        user.setUserFirstname(kh.getFirstName());
				    	        user.setUserLastname(kh.getLastName());
				    	        user.setUserActive(true);
				    	        user.setUserDeleted(false);
				    	        user.setUserContactCell(SendSms.convertPhoneNumberToGlobal(kh.getCellNo()));
				    	        user.setUserContactEmail(kh.getEmail());
				    	        
				    	        // A non-empty GLAM user id is passed to the DAO together with the
				    	        // user; otherwise the plain add is used.
				    	        if (userId != null && !userId.isEmpty()) {
				    	        	daoUser.add(user, userId);
				    	        } else {
				    	        	daoUser.add(user);
				    	        }
				    	        
				    	        RoleDao daoRole = new RoleDao();
				    	        daoRole.setSessionFactory(sessionFactory);
				    	        daoRole.assignRoleKeyholder(user);
				    	        
				    	        // The loop stops at the first match; if none matches, user stays
				    	        // null and the method returns null at the end.
				    	        break;
			    		    }
   		    	  	 }

			      } else {
			    	  return null;
			      }
				
			} catch (UniformInterfaceException ex) {
				logger.error("Could not login to Glam/Invalid connection.");
				logger.error(ex);
				return null;
			} catch (IOException ex) {
				logger.error("Could not connect to Glam.");
				logger.error(ex);
				return null;
			} catch (Exception ex) {
				logger.error(ex);
				return null;
			}
	
		} else {
						
			// An existing account whose stored cell number matches is returned as it is, without
			// contacting GLAM.
			if (SendSms.convertPhoneNumberToGlobal(user.getUserContactCell()).equals(SendSms.convertPhoneNumberToGlobal(cellPhoneNumber))) {
	        	//Found user
	        	return user;
	        } else {

	        	//Look the keyholder up in GLAM
				KeyholderService ks = new KeyholderService(glamSession);
				
				try {
								
					List<Keyholder> keyholders = ks.findKeyholderByUsername(username);
					
				      if (keyholders != null) {
				    	  
				    	  for (Keyholder kh : keyholders) {
				    		  
				    		    if (kh.getCellNo() != null && SendSms.convertPhoneNumberToGlobal(kh.getCellNo()).equals(SendSms.convertPhoneNumberToGlobal(cellPhoneNumber))) {
				    		    	
				    		    	// The existing account is overwritten with the details of the
				    		    	// first matching keyholder, reactivated, stored and given the
				    		    	// keyholder role again.
				    		    	user.setUserUsername(kh.getUserName());
					    	        user.setUserPassword(kh.getPassword());
					    	        user.setUserFirstname(kh.getFirstName());
					    	        user.setUserLastname(kh.getLastName());
					    	        user.setUserActive(true);
					    	        user.setUserDeleted(false);
					    	        user.setUserContactCell(SendSms.convertPhoneNumberToGlobal(kh.getCellNo()));
					    	        user.setUserContactEmail(kh.getEmail());
					    	        
					    	        daoUser.update(user);
					    	        
					    	        RoleDao daoRole = new RoleDao();
					    	        daoRole.setSessionFactory(sessionFactory);
					    	        daoRole.assignRoleKeyholder(user);
					    	        
					    	        return user;
					    	        
				    		    }
	   		    	  	 }
				    	  
				    	  //No keyholder with a matching cell number
				    	  return null;
	
				      } else {
				    	  return null;
				      }
					
				} catch (UniformInterfaceException ex) {
					logger.error("Could not login to Glam/Invalid connection.");
					logger.error(ex);
					return null;
				} catch (IOException ex) {
					logger.error("Could not connect to Glam.");
					logger.error(ex);
					return null;
				} catch (Exception ex) {
					logger.error(ex);
					return null;
				}
	        }
		}

		return user;
	}

	/**
	 * Only UniformInterfaceException and IOException are converted to a SERVER RequestException;
	 * unchecked exceptions from the lookup pass through unchanged.
	 */
	public static List<Lock> findLockByDesc(String Desc, GlamSession glamSession) throws RequestException {
		
		LockService ls = new LockService(glamSession);
		
		List<Lock> Locks = null;
		
		try {
						
			Locks = ls.findLockByDescription(Desc);
			
		} catch (UniformInterfaceException ex) {
			logger.error("Could not login to Glam/Invalid connection.");
			logger.error(ex);
			throw new RequestException(RequestException.Type.SERVER, "Could not login to Glam/Invalid connection.");
		} catch (IOException ex) {
			logger.error("Could not connect to Glam.");
			logger.error(ex);
			throw new RequestException(RequestException.Type.SERVER, "Could not connect to Glam.");
		}
		
		return Locks;

	}
	
	public static List<Key> findKeyByBox(String Boxnr, GlamSession glamSession) throws RequestException {
		
		KeyService ks = new KeyService(glamSession);
		
		List<Key> Keys = null;
		
		try {
						
			Keys = ks.findKeyByBoxNo(Boxnr);
			
		} catch (UniformInterfaceException ex) {
			logger.error("Could not login to Glam/Invalid connection.");
			logger.error(ex);
			throw new RequestException(RequestException.Type.SERVER, "Could not login to Glam/Invalid connection.");
		} catch (IOException ex) {
			logger.error("Could not connect to Glam.");
			logger.error(ex);
			throw new RequestException(RequestException.Type.SERVER, "Could not connect to Glam.");
		} catch (Exception ex) {
			logger.error("Could not connect to Glam.");
			logger.error(ex);
			throw new RequestException(RequestException.Type.SERVER, "Could not connect to Glam.");
		}
		
		return Keys;

	}
	
}
