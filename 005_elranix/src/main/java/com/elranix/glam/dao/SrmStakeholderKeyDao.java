/*
 * Moves an SRM key into local ownership. It finds the access-object key by serial number and
 * either creates it from the SRM key's fields or marks the existing one as owned with no user. It
 * then writes an audit row tagged ADDED or UPDATED and deletes every stakeholder link for that
 * access object. The session-opening overload wraps these steps in its own transaction. The
 * session-taking overload leaves commit and rollback to its caller.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamSrmStakeholder;

import java.util.Calendar;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class SrmStakeholderKeyDao
{
    public SrmStakeholderKeyDao()
    {
        // Empty
    }

    public SrmStakeholderKeyDao(SessionFactory factory)
    {
        this.sessionFactory = factory;
    }

    /**
     * Set only by the one-argument constructor and required by the overload that opens its own
     * session; the no-argument constructor leaves it null.
     */
    private SessionFactory sessionFactory;

    private static final Logger logger = Logger.getLogger(SrmStakeholderKeyDao.class);

    public boolean transferKeyToThisSystem(SrmKey key, GlamSrmStakeholder sh, String lastChangedBy)
    {
        boolean success = false;

        Session s = null;

        try
        {
            s = sessionFactory.openSession();
            // One transaction covers the key write, the audit row and the link deletion, so they
            // commit or roll back together.
            s.beginTransaction();

            success = transferKeyToThisSystem(s, key, sh, lastChangedBy);

            s.getTransaction().commit();

        } catch (NonUniqueResultException ex)
        {
            // NonUniqueResultException is a subclass of HibernateException, so this clause must
            // come first to be reached; it handles the error the same way, with only a different
            // log message.
            logger.error("Unique constraint voilates transferring key from stakeholder. " + ex);
            if (s != null
                    && s.getTransaction() != null
                    && s.getTransaction().isActive())
            {
                s.getTransaction().rollback();
            }
            throw ex;
        } catch (HibernateException ex)
        {
            logger.error("Rolling backup, error when transferring key from stakeholder : " + ex);

            if (s != null
                    && s.getTransaction() != null
                    && s.getTransaction().isActive())
            {
                s.getTransaction().rollback();
            }
            throw ex;

        } finally
        {
            if (s != null)
            {
                s.close();
            }
        }

        // Reached only after the commit succeeds, so callers get true or an exception.
        return success;
    }

    public boolean transferKeyToThisSystem(Session s, SrmKey key, GlamSrmStakeholder sh, String lastChangedBy) throws
            HibernateException
    {
        boolean success = false;

        KeyDao daoKey = new KeyDao();

        // Matches on serial number as an int, not on key id; null means no local record exists
        // yet.
        GlamAccessObjectKey glamKey = daoKey.findKeyBySerial(key.getKeySerialNo().intValue(), s);

        String action = "ADDED";

        if (glamKey == null)
        {
            logger.info("Adding key with ID " + key.getKeyId());

            glamKey = new GlamAccessObjectKey();
            glamKey.setAccessObjectId(key.getKeyId());
            glamKey.setAccessObjSerialNo(key.getKeySerialNo());
            glamKey.setKeyBoxNo(key.getKeyBoxNo());
            glamKey.setKeyCommsInterface(key.getCommsInterface());
            glamKey.setLastChangedBy(lastChangedBy);
            glamKey.setLastChangedOn(Calendar.getInstance().getTime());

            s.save(glamKey);
        }
        else
        {
            // An existing record keeps its stored id, serial and box values; only ownership, user
            // and change stamp are reset.
            glamKey.setKeyIsOwner(true);
            glamKey.setUserId(null);
            glamKey.setLastChangedBy(lastChangedBy);
            glamKey.setLastChangedOn(Calendar.getInstance().getTime());


            s.update(glamKey);

            action = "UPDATED";
        }

        // AUDIT
        DaoHistoryAccessObject daoHisAo = new DaoHistoryAccessObject();
        daoHisAo.setSessionFactory(daoKey.getSessionFactory());

        GlamHisAccessObjectKey hisAo = daoHisAo.fromAccessObjectKey(glamKey, lastChangedBy);
        hisAo.setHisAction(action);

        // Written through s, not the history DAO's own factory, so the audit row joins the
        // caller's transaction.
        daoHisAo.add(hisAo, s);

        // Delete any stakeholder links to this key.
        Query deleteOldKeyShared = s.createQuery("DELETE FROM GlamSrmStakeholderAccessObject WHERE "
                + "glamSrmStakeholderAccessObjectPK.accessObjectId = :accessObjectId");
        // In the update branch this is the stored record's id, which can differ from
        // key.getKeyId().
        deleteOldKeyShared.setString("accessObjectId", glamKey.getAccessObjectId());
        deleteOldKeyShared.executeUpdate();

        success = true;

        return success;
    }
}
