package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamNotification;
import com.elranix.krest.dao.DaoBase;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up GlamNotification rows by criterion, in a fresh session or one supplied by the caller.
 */
public class NotificationDao extends DaoBase {

    private static final Logger logger = LoggerFactory.getLogger(NotificationDao.class);

    /**
     * Event codes for time delay, activation and user connection events.
     */
    public final static int EVT_TIME_DELAY_ACTIVATED = 300;    // time delay lock activated
    public final static int EVT_TIME_DELAY_BUSY = 301;    // requested time delay activation while already busy in time delay sequence
    public final static int EVT_TIME_DELAY_GRACE_STARTED = 302;    // grace period started - user entitled to enter code to deactivate
    public final static int EVT_TIME_DELAY_GRACE_ENDED = 303;    // grace period ended, lock remains in time delay sequence
    public final static int EVT_LOCK_ACTIVATED = 310;    // lock activated event
    public final static int EVT_LOCK_DEACTIVATED = 311;    // lock deactivated event
    public final static int EVT_REQ_ACTIVATION = 312;    // requested activation of lock in 'time delay' mode
    public final static int EVT_AUTO_DEACTIVATION = 313;    // automatic deactivation of lock
    public final static int EVT_USER_CONNECT = 320;    // user connection to a lock event
    public final static int EVT_USER_DISCONNECT = 321;    // user disconnection from a lock event

    /**
     * Finds the notification matching the criterion in a new session.
     *
     * @param crit
     *
     * @return the notification, or null if not found or on error
     */
    public GlamNotification findNotificationBy(Criterion crit) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting notification...");
        }
        // The null check runs after the debug log, so a null criterion still logs before it
        // throws.
        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }

        Session s = null;
        GlamNotification notification = null;

        try {
            // No transaction is begun in this session, so the rollback in the handler has nothing
            // active to undo.
            s = sessionFactory.openSession();

            // uniqueResult throws when more than one row matches; that is caught and null is
            // returned.
            notification = (GlamNotification) s.createCriteria(GlamNotification.class)
                    .add(crit)
                    .uniqueResult();

        } catch (HibernateException ex) {
            logger.error("Get notification caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return notification;
    }

    public GlamNotification findNotificationById(int id) {

        Criterion c = Expression.eq("notificationId", id);

        return findNotificationBy(c);
    }

    /**
     * Finds the notification matching the criterion in the given session.
     *
     * @param crit
     * @param s
     *
     * @return the notification, or null if not found or on error
     */
    public GlamNotification findNotificationBy(Criterion crit, Session s) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting notification...");
        }
        if (crit == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }

        GlamNotification notification = null;

        try {

            notification = (GlamNotification) s.createCriteria(GlamNotification.class)
                    .add(crit)
                    .uniqueResult();

        } catch (HibernateException ex) {
            logger.error("Get notification caused error: " + ex);
        }

        return notification;
    }

    public GlamNotification findNotificationById(int id, Session s) {

        Criterion c = Expression.eq("notificationId", id);

        return findNotificationBy(c, s);
    }

}
