package com.elranix.sog.logic.dao;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRotation;
import com.elranix.sog.logic.exception.GlamException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Access object for site transaction rotation.
 * 
 * @see com.elranix.krest.dao.DaoNumericId
 * @see com.elranix.sog.logic.dbo.GlamSiteTransactionRotation
 */
public class DaoSiteTransactionRotation extends DaoNumericId<GlamSiteTransactionRotation> {
	/** Class logger. */
	private static final Logger logger = LoggerFactory.getLogger(DaoSiteTransactionRotation.class);
	
	/**
	 * The factory is stored for every DatabaseHandler this object creates; each public method
	 * opens its own transaction through it.
	 */
	public DaoSiteTransactionRotation(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Finds latest <code>sitePointId</code> used during a transaction. 
	 * 
	 * @param keyholderId Keyholder UUID.
	 * @param keyId Keyholder's key UUID.
	 * @return The stored site point, or <code>null</code> if none is stored or the lookup failed.
	 */
	public String findLastSitePointId(final String keyholderId, final String keyId) {
		// Stays null when no row matches or when the lookup throws GlamException, so callers
		// cannot tell the two cases apart.
		String sitePointId = null;
		
		try {
			sitePointId = DatabaseHandler.create(this.sessionFactory)
				.transactOnce(new DatabaseHandler.IDatabaseTransaction<String>() {
					@Override
					public String execute(Session s, Transaction t) throws GlamException {
						String sitePointId = null;
						
						// uniqueResult expects at most one row per keyholderId and keyId pair;
						// more than one makes Hibernate throw instead of picking one.
						GlamSiteTransactionRotation glamSiteTransactionRotation =
								(GlamSiteTransactionRotation) s.createCriteria(GlamSiteTransactionRotation.class)
									.add(Expression.eq("keyholderId", keyholderId))
									.add(Expression.eq("keyId", keyId))
									.uniqueResult();
						
						if (glamSiteTransactionRotation != null) sitePointId = glamSiteTransactionRotation.getSitePointId();
						
						return sitePointId;
					}
				});
		} catch (GlamException e) {
			// Failures are logged and swallowed, so the method returns null rather than
			// propagating the exception.
			logger.error("{}", e);
		}
		
		return sitePointId;
	}
	
	/**
	 * Saves latest <code>sitePointId</code> used during a transaction. 
	 * 
	 * @param keyholderId Keyholder UUID.
	 * @param keyId Keyholder's key UUID.
	 * @param sitePointId Validated site point.
	 */
	public void saveLastSitePointId(final String keyholderId, final String keyId, final String sitePointId) {
		try {
			DatabaseHandler.create(this.sessionFactory).transactOnce(new DatabaseHandler.IDatabaseTransaction<Boolean>() {
				@Override
				public Boolean execute(Session s, Transaction t) throws GlamException {
					// Acts as an upsert: it looks up the same keyholderId and keyId pair used by
					// findLastSitePointId and either updates that row or inserts a new one.
					GlamSiteTransactionRotation glamSiteTransactionRotation =
							(GlamSiteTransactionRotation) s.createCriteria(GlamSiteTransactionRotation.class)
								.add(Expression.eq("keyholderId", keyholderId))
								.add(Expression.eq("keyId", keyId))
								.uniqueResult();

					if (glamSiteTransactionRotation != null) {
						glamSiteTransactionRotation.setSitePointId(sitePointId);
						
						s.update(glamSiteTransactionRotation);
					}
					else {
						// A new row is created only when none exists for this pair, keeping one
						// stored site point per keyholder key.
						glamSiteTransactionRotation = new GlamSiteTransactionRotation();
						glamSiteTransactionRotation.setKeyholderId(keyholderId);
						glamSiteTransactionRotation.setKeyId(keyId);
						glamSiteTransactionRotation.setSitePointId(sitePointId);
						
						s.save(glamSiteTransactionRotation);
					}

					return Boolean.TRUE;
				}
			});
		} catch (GlamException e) {
			// A failed save is only logged; the caller gets no signal that the site point was not
			// stored.
			logger.error("{}", e);
		}		
	}
}
