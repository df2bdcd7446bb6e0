/*
 * Builds the site-inspection report for a time window. It finds non-deleted sites with no
 * successful latest inspection log in that window, saves a failed "no inspection made" log for
 * each, and collects them into a message item for mailing. The Date-only entry point opens its own
 * session and transaction and delegates to the Session overload. That overload runs inside the
 * caller's transaction. Each run saves an access-point log for the site notification event. The
 * missing-site query and its logs run only when that event's mailing list has addresses.
 */
package com.elranix.glam.and.dao;

import bean.LatestInspectionLog;

import com.elranix.glam.and.SiteInspectionMessageItem;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.sog.logic.api.SiteInspection;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteInspectionLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoSiteInspection extends DaoNumericId<GlamSiteInspectionLog> {
	
	public static final Logger logger = LoggerFactory.getLogger(DaoSiteInspection.class);
	
	public DaoSiteInspection(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * Returns null if a HibernateException occurs. The transaction is rolled back while it is
	 * still active, and the session is cleared and closed in every case.
	 */
	public SiteInspectionMessageItem generateSiteInspectionEntries(final Date start, final Date end) {
		SiteInspectionMessageItem inspectionMessageItem = null;
		Session session = null;
		try {
			session = sessionFactory.openSession();
			session.beginTransaction();
			inspectionMessageItem = generateSiteInspectionEntries(session, start, end);
			session.getTransaction().commit();
		} catch(HibernateException ex) {
			if (session != null && session.getTransaction() != null 
				&& session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}
			logger.error("Could not check site inspection between {} and {}", start, end);
			logger.error("{}", ex);
		} finally {
			if (session != null) {
				session.clear();
				session.close();
			}
		}
		return inspectionMessageItem;
	}
	
	/**
	 * Fetches or creates the site-notification record, then saves an access-point log with no
	 * keyholder, a new GUID and the current time in whole epoch seconds; for example, 5999 ms
	 * becomes 5.
	 */
	private void handleInspectionEventLog(Session session) {
		DaoNotification daoNotification = new DaoNotification(sessionFactory);
		GlamNotification glamNotification = daoNotification.handleNotification(session, DaoMailingList.SITE_NOTIFICATION_EVENT_ID, "Site verification check being performed");
		GlamAccessPointLog glamAccessPointLog = new GlamAccessPointLog();
		glamAccessPointLog.setAccessPointLogId(generateGUID());
		glamAccessPointLog.setKeyholderId(null);
		glamAccessPointLog.setKeyLogTime((int)(System.currentTimeMillis()/1000));
		glamAccessPointLog.setLogNotificationId(glamNotification);
		session.save(glamAccessPointLog);
	}
	
	/**
	 * Groups the window's logs by site point and keeps the highest id per site as that site's
	 * latest log. For example, site A with ids 4 and 9 and site B with id 7 give [7, 9], because
	 * the rows are ordered by sitePointId descending.
	 */
	private List<Integer> findLatestInspectionLogs(Session session, Criterion critLogTime) {
		ProjectionList list = Projections.projectionList();
        list.add(Projections.max("id"), "id"); // Get the max id 
        list.add(Projections.groupProperty("sitePointId"), "sitePointId"); // grouped by site point id
		// Get the latest site inspection log per site within the time frame
		List<LatestInspectionLog> latestInspectionLogs = session.createCriteria(GlamSiteInspectionLog.class).add(critLogTime)
		        .setProjection(list).setResultTransformer(new AliasToBeanResultTransformer(LatestInspectionLog.class))
				.addOrder(Order.desc("sitePointId")).list();
		return latestInspectionLogs.stream().map(latestLog -> latestLog.getId()).collect(Collectors.toList());
	}

	
	/**
	 * Returns an unsaved FAILED / NO_INSPECTION_MADE log stamped with the current time. userId is
	 * null when the glamd user was not found.
	 */
	private GlamSiteInspectionLog createNoInspectionMadeLog(String sitePointId, String userId) {
		GlamSiteInspectionLog glamSiteInspectionLog = new GlamSiteInspectionLog();
		glamSiteInspectionLog.setSitePointId(sitePointId);
		glamSiteInspectionLog.setOutcome(SiteInspection.eOutcome.FAILED);
		glamSiteInspectionLog.setReason(SiteInspection.eReason.NO_INSPECTION_MADE);
		glamSiteInspectionLog.setCreatedOn(Calendar.getInstance().getTime());
		glamSiteInspectionLog.setCreatedBy(userId);
		glamSiteInspectionLog.setLastChangedBy(userId);
		return glamSiteInspectionLog;
	}
	
	/**
	 * Saves entities, so the session must already have an open transaction. If the mailing list is
	 * empty, the returned item carries no header or entries and no failure logs are written.
	 */
	public SiteInspectionMessageItem generateSiteInspectionEntries(Session session, final Date start, final Date end) {
		String userId = null;
		SiteInspectionMessageItem inspectionMessageItem = new SiteInspectionMessageItem();
		if (logger.isDebugEnabled()) {
			logger.debug("Perform site inspection between " + start + " and " + end);
		}
		// Generated logs are attributed to the user named glamd. If that user does not exist,
		// userId stays null.
		KrfUser krfUser = (KrfUser)session.createCriteria(KrfUser.class).add(
				Expression.eq("usrUsername", "glamd")).uniqueResult();
		if (krfUser != null) {
			userId = krfUser.getUsrId();
		}
		
		// Both window bounds are inclusive.
		Criterion critLogTime = Expression.and(Expression.ge("createdOn", start), Expression.le("createdOn", end)); 
		List<Integer> ids = findLatestInspectionLogs(session, critLogTime);
		// Get the sites whose latest inspection in the time frame succeeded
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(GlamSiteInspectionLog.class)
		                .add(Expression.in("id", ids))
						.add(Expression.eq("outcome", SiteInspection.eOutcome.SUCCEEDED))
						.setProjection(Projections.distinct(Projections.property("sitePointId")));
		
		// Retrieve all those sites which are not in this list
		Criteria crit = session.createCriteria(GlamSite.class);
		// Exclude deleted sites
		crit.add(Expression.eq("isDeleted", false));
		// With no logs in the window, the subquery is omitted instead of being built over an empty
		// id list, so every non-deleted site counts as missing.
		if (!ids.isEmpty()) {
			// Only sites whose latest log in the window succeeded are excluded. A site whose
			// newest log failed is reported even if an earlier log succeeded.
			crit.add(Subqueries.propertyNotIn("sitePointId", detachedCriteria));
		}
		// Joining glamPoint sorts the sites by point description, which also supplies the text of
		// each report entry.
		crit.createCriteria("glamPoint", "point").addOrder(Order.asc("point.pointDesc"));
		
		// Fire an event to log interaction
		handleInspectionEventLog(session);
		// Next we need to contact the administrator
		// for updates
		DaoMailingList daoMailingList = new DaoMailingList(sessionFactory);
		List<String> emailList = daoMailingList.getEmailAddresses(session, DaoMailingList.SITE_NOTIFICATION_EVENT_ID);
		if (emailList != null && !emailList.isEmpty()) {
			String msgHeader = null;
			inspectionMessageItem.setEmailAddress(emailList);
			// All entries in one run share this single timestamp.
			Date now = Calendar.getInstance().getTime();
			@SuppressWarnings("unchecked")
			List<GlamSite> missingSites = crit.list();
			if (missingSites != null && !missingSites.isEmpty()) {
				msgHeader = "The following sites did not perform a site inspection";
				inspectionMessageItem.setMsgHeader(msgHeader);
				int count = 1;
				for(GlamSite glamSite: missingSites) {
					GlamSiteInspectionLog glamSiteInspectionLog = 
						createNoInspectionMadeLog(glamSite.getSitePointId(), userId);
					session.save(glamSiteInspectionLog);
					// Flushes and clears the session after every 20 saves to keep its first-level
					// cache small. Because count starts at 1 and is post-incremented, the 20th and
					// 40th saves trigger the flush, and any remaining saves wait for a later
					// flush.
					if (count++ % 20 == 0) {
						session.flush();
						session.clear();
					}
					// The entry uses the site's point description, so the report lists sites in
					// the same order as the query.
					inspectionMessageItem.addUnsafeEntry(glamSite.getGlamPoint().getPointDesc(), now);
				}
			} else {
				msgHeader = "All the sites performed an inspection";
				inspectionMessageItem.setMsgHeader(msgHeader);
			}
		}
		return inspectionMessageItem;
	}
	
}
