/*
 * Removes site-in-use records whose key, keyholder or site association is missing, and deletes
 * matching not-dock rows by access-object id or user id when the key or keyholder is absent. Both
 * bulk delete queries are built once in the constructor on the given session and reused by every
 * sanitize call, so an instance is bound to that session.
 */
package com.elranix.glam.and.dao;

import com.elranix.sog.logic.dbo.GlamSiteInUse;

import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSiteInUse {
	public static final Logger logger = LoggerFactory.getLogger(DaoSiteInUse.class);
	
	final Session session;
	
	final Query qNotDockByKey, qNotDockByUser;
	
	public DaoSiteInUse (final Session session) {
		this.session = session;
		this.qNotDockByKey = session.createQuery("DELETE FROM GlamObjholderNotDock WHERE glamObjholderNotDockPK.hndAccessObjectId = :aoId");
		this.qNotDockByUser = session.createQuery("DELETE FROM GlamObjholderNotDock WHERE glamObjholderNotDockPK.hndUserId = :hndUserId");
	}
	
	public boolean requireSanitization(final GlamSiteInUse siteInUse) {
		return siteInUse.getKey() == null || siteInUse.getKeyholder() == null || siteInUse.getGlamSite() == null;
	}
	
	public boolean sanitize(final GlamSiteInUse siteInUse) {
		boolean sanitized = false;
		if (requireSanitization(siteInUse)) {
			sanitized = true;
			// The primary key still holds the access-object and user ids even when the
			// associations resolve to null, so dependent rows can be cleared before the
			// site-in-use itself is deleted.
			if (siteInUse.getKey() == null) {
				qNotDockByKey.setParameter("aoId", siteInUse.getGlamSiteInUsePK().getAoId());
				qNotDockByKey.executeUpdate();
			}
			if (siteInUse.getKeyholder() == null) {
				qNotDockByUser.setParameter("hndUserId", siteInUse.getGlamSiteInUsePK().getUserId());
				qNotDockByUser.executeUpdate();
			}
			logger.error("Delete site in use with null entities " + siteInUse.getGlamSiteInUsePK().toString());
			session.delete(siteInUse);
		}
		return sanitized;
	}

}
