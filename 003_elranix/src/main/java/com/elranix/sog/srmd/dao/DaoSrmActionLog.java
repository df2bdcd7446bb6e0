/*
 * Reads one page of notification-log rows for a single stakeholder, using the session factory
 * inherited from Dao. Each call opens its own session and transaction, commits after the read,
 * rolls back and rethrows on a Hibernate error, and closes the session in every case.
 */
package com.elranix.sog.srmd.dao;

import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.krest.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class DaoSrmActionLog extends Dao <GlamSrmShNotificationLog>
{

    private static final Logger logger = Logger.getLogger (GlamSrmShNotificationLog.class);

    /**
     * limit maps to setMaxResults and offset to setFirstResult, so limit 20 with offset 40 returns
     * rows 41 to 60 in the given order; stakeholder must not be null since its id is read.
     */
    public List <GlamSrmShNotificationLog> list (int limit, int offset, Order order, GlamSrmStakeholder stakeholder)
    {
        if (logger.isDebugEnabled ())
        {
            logger.debug ("Getting list...");
        }

        Session s = null;

        List <GlamSrmShNotificationLog> actionLogs = new ArrayList <GlamSrmShNotificationLog>();
        try
        {
            s = sessionFactory.openSession ();
            s.beginTransaction ();

            // Matches on the shId of the log entry's glamStakeholder association, so only that
            // stakeholder's entries are returned.
            Criterion crit = Expression.eq ("glamStakeholder.shId", stakeholder.getShId ());
            actionLogs = s.createCriteria (GlamSrmShNotificationLog.class).add (crit)
                .setMaxResults (limit)
                .setFirstResult (offset)
                .addOrder (order)
                .list ();
            if (s.getTransaction () != null) s.getTransaction ().commit ();

            if (logger.isDebugEnabled ())
            {
                logger.debug ("Number of items: " + actionLogs.size ());
            }
        }
        catch (HibernateException ex)
        {
            logger.error ("Get list caused error: " + ex);

            // Rolls back only a transaction that is still active, then rethrows so the caller sees
            // the failure instead of a list.
            if (s != null && s.getTransaction () != null && s.getTransaction ().isActive ())
            {
                s.getTransaction ().rollback ();
            }

            throw ex;
        }
        finally
        {
            // Runs on both success and failure, so each call releases its session.
            if (s != null) s.close ();
        }

        return actionLogs;
    }
}
