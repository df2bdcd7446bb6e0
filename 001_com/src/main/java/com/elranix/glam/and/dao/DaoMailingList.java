/*
 * Turns a notification event id into the distinct email addresses of the users subscribed to it,
 * using the caller's session. A named query lists the event's subscription rows and their user ids
 * are collected. A second query then projects those users' contact emails.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamSystemMail;
import com.elranix.krest.manager.dbo.KrfUser;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Projections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoMailingList {

    public static final Logger logger = LoggerFactory.getLogger(DaoMailingList.class);
    /**
     * Set by the constructor; getEmailAddresses uses the session passed in instead.
     */
    private final SessionFactory sessionFactory; //Injected externally...
    public static final int UNSAFE_EMAIL_EVENT_ID = 58;
    public static final int SITE_NOTIFICATION_EVENT_ID = 341;

    public DaoMailingList(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @SuppressWarnings("unchecked")
    public List<String> getEmailAddresses(Session s, int eventId) {
        List<String> emailAddrList = new ArrayList<String>();
        List<GlamSystemMail> systemMail = s.getNamedQuery("GlamSystemMail.findByNotificationId").setInteger("notificationId", eventId).list();
        List<String> usrIds = new ArrayList<String>();

        for (GlamSystemMail glamSystemMail : systemMail) {
            usrIds.add(glamSystemMail.getGlamSystemMailPK().getUserId());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Number of items: " + usrIds.size());
        }
        //Now get the usrIds into the list for the send mail.
        if (usrIds.size() > 0) {
            // Runs only with at least one user id. With no subscriptions, the empty list built
            // above is returned.
            Criteria critMain = s.createCriteria(KrfUser.class);
            // Users sharing an address yield one entry.
            critMain.setProjection(Projections.distinct(Projections.property("usrContactEmail")));
            emailAddrList = critMain.add(Expression.in("usrId", usrIds)).list();
        }
        return emailAddrList;
    }
}
