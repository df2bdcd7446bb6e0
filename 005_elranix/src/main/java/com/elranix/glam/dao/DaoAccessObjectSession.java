/*
 * Issues and reads back a session secret per access object. generate creates or reuses the one
 * session row for an access object. It stores a fresh random 16-byte secret, encrypted by
 * EncryptionHandler with the caller's secret and the object id, and assigns a new session number.
 * findForKey decrypts the stored value with the same two inputs. Both run inside
 * DatabaseHandler.transactOnce, and callers get the raw secret back only as Base64 in a
 * KeySession.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.KeySession;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectSession;
import com.elranix.glam.handler.EncryptionHandler;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoAccessObjectSession extends Dao<GlamAccessObjectSession>
{
	private static final Logger logger = LoggerFactory.getLogger(DaoAccessObjectSession.class);
	private final EncryptionHandler encryptionHandler = new EncryptionHandler();

	public KeySession generate(String secret, String accessObjectId) throws GlamException{

		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			// Throws EntityNotFoundException when no GlamAccessObjectKey row has this id, so no
			// session row is created for an unknown key.
			if (session.get(GlamAccessObjectKey.class, accessObjectId) == null) {
				throw EntityNotFoundException.build("keyId", accessObjectId);
			}
			// uniqueResult expects at most one session row per access object, and that row is
			// overwritten on each call rather than a second one being added.
			GlamAccessObjectSession glamAccessObjectSession = (GlamAccessObjectSession)session.createCriteria(GlamAccessObjectSession.class)
					.add(Expression.eq("accessObjectId", accessObjectId)).uniqueResult();
			if(glamAccessObjectSession==null) {
				glamAccessObjectSession = new GlamAccessObjectSession();
				glamAccessObjectSession.setAccessObjectId(accessObjectId);
				glamAccessObjectSession.setSessionNo(0);
			}
			
			SecureRandom random = new SecureRandom();
			byte[] sessionSecret = new byte[16];
			random.nextBytes(sessionSecret);
			
			// Only this encrypted form is persisted, and findForKey needs the same secret and
			// accessObjectId to decrypt it.
			byte[] encrypted = encryptionHandler.encrypt(secret, accessObjectId, sessionSecret);
	
			glamAccessObjectSession.setSessionSecret(encrypted);
			
			
			
			Random r = new Random();
			int sessionNo = r.nextInt(Integer.MAX_VALUE);
			// Draws again while the new number equals the stored one, so the session number
			// changes on each call; a new row starts at 0.
			if(glamAccessObjectSession.getSessionNo()!=null)
				while(glamAccessObjectSession.getSessionNo()==sessionNo) sessionNo = r.nextInt();
	
			
			glamAccessObjectSession.setSessionNo(sessionNo);
			
			session.saveOrUpdate(glamAccessObjectSession);
			
			// The caller receives the plaintext secret bytes as Base64, never the encrypted value
			// that was stored.
			String base64Secret = Base64.getEncoder().encodeToString(sessionSecret);
			return new KeySession(glamAccessObjectSession.getAccessObjectId(), base64Secret, sessionNo);
		});
	}
	public KeySession findForKey(String secret, String accessObjectId) throws GlamException  {
		DatabaseHandler handler = new DatabaseHandler(sessionFactory);
		return handler.transactOnce((session, tx) -> {
			return findForKey(session, secret, accessObjectId);
		});
	}
	/**
	 * Returns null when there is no row, no stored secret, or decryption yields null; otherwise
	 * returns the decrypted bytes as Base64 with the stored session number.
	 */
	private KeySession findForKey(Session session, String secret, String accessObjectId) {
		
		GlamAccessObjectSession glamAccessObjectSession = (GlamAccessObjectSession)session.createCriteria(GlamAccessObjectSession.class)
				.add(Expression.eq("accessObjectId", accessObjectId)).uniqueResult();
		if(glamAccessObjectSession!=null && glamAccessObjectSession.getSessionSecret()!=null) {
			byte[] decrypted = encryptionHandler.decrypt(secret, accessObjectId, glamAccessObjectSession.getSessionSecret());
			if(decrypted == null)
				return null;
			String base64Secret = Base64.getEncoder().encodeToString(decrypted );
			return new KeySession(glamAccessObjectSession.getAccessObjectId(), base64Secret, glamAccessObjectSession.getSessionNo());
		}
		return null;
	}

}
