/*
 * Spring component wrapping key data access: each method builds a fresh KeyDao or
 * DaoAccessObjectSession and passes it the inherited sessionFactory. The update and generate
 * methods also stamp it with getLastChangedBy() before delegating. populateKey converts a stored
 * key to the API Key and may attach certificate, CA and session, logging failed lookups instead of
 * throwing.
 */
package com.elranix.glam.services;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyCertificate;
import com.elranix.glam.api.KeySession;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.dao.DaoAccessObjectSession;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.sog.logic.exception.GlamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KeyService extends BaseUserService {
	public static final Logger logger = LoggerFactory.getLogger(KeyService.class);

	/**
	 * The DAO records the current user as last changer before the update.
	 */
	public KeyCertificate updateCertificate(KeyCertificate keyCertificate) throws GlamException {
		KeyDao keyDao = new KeyDao();
		keyDao.setSessionFactory(sessionFactory);
		keyDao.setLastChangedById(getLastChangedBy());

		return keyDao.updateCertificate(keyCertificate);
	}

	public KeyCertificate updateCA(KeyCertificate keyCertificate) throws GlamException {
		KeyDao keyDao = new KeyDao();
		keyDao.setSessionFactory(sessionFactory);
		keyDao.setLastChangedById(getLastChangedBy());
		
		return keyDao.updateCA(keyCertificate);	
	}

	public Key populateKey(GlamAccessObjectKey systemKey, String encryptionKey,  boolean includeCertificate, boolean includeSession) {
        Key key = new ConverterKey().toAPIInstance(systemKey);
		if(includeCertificate) {
			// Certificate and CA share one try: if findCertificate throws, the CA lookup is
			// skipped; if findCA throws, the certificate already set stays.
			try{
				KeyDao daoKey = new KeyDao();
				daoKey.setSessionFactory(sessionFactory);
				KeyCertificate cert = daoKey.findCertificate(systemKey.getAccessObjectId());
				key.setCertificate(cert);

				KeyCertificate ca = daoKey.findCA(systemKey.getAccessObjectId());
				key.setCa(ca);
			} catch (GlamException ex) {
				logger.error("Unable to find key certificate for {}", systemKey.getAccessObjectId());
			}
		}
		if(includeSession) {
			try {
				DaoAccessObjectSession daoAccessObjectSession = new DaoAccessObjectSession();
				daoAccessObjectSession.setSessionFactory(sessionFactory);
				KeySession keySession = daoAccessObjectSession.findForKey(encryptionKey, systemKey.getAccessObjectId());
				// A null session leaves whatever session the converter set.
				if(keySession != null) {
					key.setSession(keySession);
				}
			} catch(GlamException ex) {
				logger.error("Unable to find key session for {}", systemKey.getAccessObjectId());
			}
		}
		return key;
	}

    /**
     * The new session is tied to the access object and encryptionKey, stamped with the current
     * user.
     */
    public KeySession generateSession(String encryptionKey, String accessObjectId) throws GlamException {
        DaoAccessObjectSession daoAccessObjectSession = new DaoAccessObjectSession();
        daoAccessObjectSession.setSessionFactory(sessionFactory);
        daoAccessObjectSession.setLastChangedById(getLastChangedBy());

        return daoAccessObjectSession.generate(encryptionKey, accessObjectId);
    }
}
