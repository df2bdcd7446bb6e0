/*
 * Looks up the single access log entry for a site transaction at one access point, using the
 * caller's Session.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.DaoNumericId;
import com.elranix.sog.logic.dbo.GlamSiteTransactionAccessLog;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSiteTransactionAccessLog extends DaoNumericId<GlamSiteTransactionAccessLog> {

	private static final Logger logger = LoggerFactory.getLogger(DaoSiteTransactionAccessLog.class);

	public DaoSiteTransactionAccessLog(SessionFactory sessionFactory) {
		setSessionFactory(sessionFactory);
	}

	public GlamSiteTransactionAccessLog findByTransactionAndLock(Session session, String siteTransactionId,
			String lockId) {

		Criteria crit = session.createCriteria(GlamSiteTransactionAccessLog.class)
				.add(Expression.eq("siteTransactionId", siteTransactionId));
		// A null or empty lockId matches only rows whose accessPointId is null; otherwise
		// accessPointId must equal lockId.
		if(StringUtils.isEmpty(lockId)) {
			crit.add(Expression.isNull("accessPointId"));
		}
		else {
			crit.add(Expression.eq("accessPointId", lockId));
		}

		// Returns null when nothing matches; uniqueResult requires that at most one row fits the
		// transaction and access point pair.
		return (GlamSiteTransactionAccessLog)crit.uniqueResult();
	}

}
