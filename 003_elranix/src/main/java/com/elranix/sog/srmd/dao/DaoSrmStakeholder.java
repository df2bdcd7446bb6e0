/*
 * Loads every stakeholder row, with no filter, order or paging, in one short session and
 * transaction taken from the factory inherited from Dao, closing the session whether the read
 * succeeds or fails.
 */
package com.elranix.sog.srmd.dao;

import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.krest.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class DaoSrmStakeholder extends Dao <GlamSrmStakeholder>
{

    private static final Logger logger = Logger.getLogger (DaoSrmStakeholder.class);

    public List <GlamSrmStakeholder> list ()
    {
        if (logger.isDebugEnabled ())
        {
            logger.debug ("Getting list...");
        }

        Session s = null;

        List <GlamSrmStakeholder> stakeholders = new ArrayList <GlamSrmStakeholder>();
        try
        {
            s = sessionFactory.openSession ();
            s.beginTransaction ();

            // With no order given, rows come back in whatever order the database returns them.
            stakeholders = s.createCriteria (GlamSrmStakeholder.class)
                .list ();
            if (s.getTransaction () != null) s.getTransaction ().commit ();

            if (logger.isDebugEnabled ())
            {
                logger.debug ("Number of items: " + stakeholders.size ());
            }
        }
        catch (HibernateException ex)
        {
            logger.error ("Get list caused error: " + ex);

            // Rolls back only an active transaction, then rethrows so the caller gets the error
            // instead of a list.
            if (s != null && s.getTransaction () != null && s.getTransaction ().isActive ())
            {
                s.getTransaction ().rollback ();
            }

            throw ex;
        }
        finally
        {
            // Closes the session on both paths so each call releases it.
            if (s != null) s.close ();
        }

        return stakeholders;
    }
}
