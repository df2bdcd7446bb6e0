/*
 * Reads the single system-details row whose systemId is SYSTEM_DETAILS_ID, and creates it when it
 * is missing. Each lookup filters on that id, orders by it, caps the results at ten and returns
 * the first row, or null if there is none. The Create variants build a row with a random UUID as
 * its unique name and "glam-" plus a random number as its name. The session-opening variant
 * commits in its own transaction. The session-taking variant only flushes and clears, so the
 * caller must commit.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.krest.dao.DaoNumericId;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class SystemDetailDao extends DaoNumericId<GlamSystemDetails>
{
    private static final Logger logger = Logger.getLogger(SystemDetailDao.class);

    /**
     * The fixed key of the only row this DAO reads or creates.
     */
    public static final int SYSTEM_DETAILS_ID = 1;

    public GlamSystemDetails findFirstAndOnly()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Getting entity...");
        }

        Session s = null;
        GlamSystemDetails entity = null;
        try
        {
            s = sessionFactory.openSession();
            // The session is opened without a transaction, so the rollback check below normally
            // finds nothing active.
            entity = findFirstAndOnly(s);
        } catch (HibernateException ex)
        {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive())
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                // Clearing before close detaches the loaded row, so the returned entity is a
                // detached copy.
                s.clear();
                s.close();
            }
        }

        return entity;
    }

    public GlamSystemDetails findFirstAndOnly(Session s)
    {
        GlamSystemDetails entity = null;

        Criterion crit = Expression.eq("systemId", SYSTEM_DETAILS_ID);

        List<GlamSystemDetails> listResult = (List<GlamSystemDetails>)s.createCriteria(GlamSystemDetails.class).
                add(crit).addOrder(Order.asc("systemId")).
                setMaxResults(10).list();
        // An empty result leaves entity null, and the plain finder returns that null to its
        // caller.
        if (!listResult.isEmpty())
        {
            entity = listResult.get(0);
        }

        return entity;
    }

    public GlamSystemDetails findFirstAndOnlyCreate()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Getting entity...");
        }

        Session s = null;

        Criterion crit = Expression.eq("systemId", SYSTEM_DETAILS_ID);

        GlamSystemDetails entity = null;
        try
        {
            s = sessionFactory.openSession();

            List<GlamSystemDetails> listResult = (List<GlamSystemDetails>)s.createCriteria(GlamSystemDetails.class).
                    add(crit).addOrder(Order.asc("systemId")).
                    setMaxResults(10).list();
            if (!listResult.isEmpty())
            {
                entity = listResult.get(0);
            }
            else
            {
                // A transaction starts only on the insert path; the read path runs without one.
                s.beginTransaction();
                entity = new GlamSystemDetails();
                entity.setSystemId(SYSTEM_DETAILS_ID);
                entity.setSystemUniqueName(UUID.randomUUID().toString());

                // Seeded from the clock; nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, e.g.
                // 48213 gives the name "glam-48213".
                Random r = new Random(System.currentTimeMillis());
                int randomNo = r.nextInt(Integer.MAX_VALUE);

                entity.setSystemName("glam-" + randomNo);

                add(entity, s);

                // The commit makes the new row visible before the finally block clears and closes
                // the session.
                s.getTransaction().commit();
            }
        } catch (HibernateException ex)
        {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null && s.getTransaction().isActive())
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally
        {
            if (s != null)
            {
                s.clear();
                s.close();
            }
        }

        return entity;
    }

    public GlamSystemDetails findFirstAndOnlyCreate(Session s)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Getting entity...");
        }

        Criterion crit = Expression.eq("systemId", SYSTEM_DETAILS_ID);

        GlamSystemDetails entity = null;
        try
        {
            List<GlamSystemDetails> listResult = (List<GlamSystemDetails>)s.createCriteria(GlamSystemDetails.class).
                    add(crit).addOrder(Order.asc("systemId")).
                    setMaxResults(10).list();
            if (!listResult.isEmpty())
            {
                entity = listResult.get(0);
            }
            else
            {
                entity = new GlamSystemDetails();
                entity.setSystemId(SYSTEM_DETAILS_ID);
                entity.setSystemUniqueName(UUID.randomUUID().toString());

                Random r = new Random(System.currentTimeMillis());
                int randomNo = r.nextInt(Integer.MAX_VALUE);

                entity.setSystemName("glam-" + randomNo);

                add(entity, s);
                // Flushing forces the insert now, so a failure surfaces inside this try. The clear
                // then detaches every entity in the caller's session, not just this one.
                s.flush();
                s.clear();
            }
        } catch (HibernateException ex)
        {
            logger.error("Get keys caused error: " + ex);
            // No rollback here, because the transaction on s belongs to the caller.
            throw ex;
        }

        return entity;
    }

}
