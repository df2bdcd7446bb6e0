/*
 * Shared helpers for the unsafe-lock checks: finding a lock's site asset, reactivating a keyholder
 * when manageIsActive is set, and clearing an unsafe entry together with its LOCK_UNSAFE
 * actionables. The helpers work inside the caller's session and transaction; only the public
 * findLockSite opens and closes a session itself.
 */
package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.IUnsafeEntry;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoUnsafeShared extends Dao<GlamAccessPoint> {

    private static final Logger logger = LoggerFactory.getLogger(DaoUnsafeShared.class);

    /**
     * Off by default; while false, handleKeyholderActive writes nothing.
     */
    protected boolean manageIsActive = false;

    public DaoUnsafeShared() {
        super();
    }

    public boolean isManageIsActive() {
        return manageIsActive;
    }

    public void setManageIsActive(boolean manageIsActive) {
        this.manageIsActive = manageIsActive;
    }

    /**
     * Uses a short-lived session and returns null on a HibernateException after rolling back any
     * active transaction; the session is cleared and closed in finally.
     */
    public GlamSiteApAsset findLockSite(String lockId) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            return findLockSite(s, lockId);
        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error("Failed to retrieve site for lock [" + lockId + "] : " + ex);
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            return null;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }
    }

    protected GlamSiteApAsset findLockSite(final Session s, String lockId) {
        List<GlamSiteApAsset> siteLockAssets = s.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("accessPointId", lockId))
                .list();

        // When a lock has several site assets, returns whichever row the unordered list gives
        // first; null when it has none.
        if (siteLockAssets != null && !siteLockAssets.isEmpty()) {
            return siteLockAssets.get(0);
        }
        return null;
    }

    protected void handleKeyholderActive(final Session s, String userId) {
        if (manageIsActive) {
            Query q = s.createQuery("UPDATE "
                    + "KrfUser SET usrIsActive = true WHERE usrId = :usrId");
            q.setParameter("usrId", userId);
            q.executeUpdate();
        }
    }

    /**
     * Marks every LOCK_UNSAFE actionable of the access point clearable, then deletes those already
     * ACKNOWLEDGED; unacknowledged ones remain, now clearable.
     */
    protected void clearUnsafeActionLogs(Session s, String accessPointId) {
        Query updateUnsafe = s.createQuery("UPDATE GlamActionable SET clearable = true "
                + "WHERE accessPointId = :accessPointId AND " + "actionType = 'LOCK_UNSAFE' AND "
                + "clearable = false");
        Query deleteAckUnsafe = s.createQuery("DELETE FROM GlamActionable "
                + "WHERE accessPointId = :accessPointId AND " + "actionState = 'ACKNOWLEDGED' AND "
                + "actionType = 'LOCK_UNSAFE'");
        updateUnsafe.setParameter("accessPointId", accessPointId);
        updateUnsafe.executeUpdate();

        deleteAckUnsafe.setParameter("accessPointId", accessPointId);
        deleteAckUnsafe.executeUpdate();
    }

    protected void clearUnsafePoint(Session s, IUnsafeEntry pt) {
        // Action logs are cleared before the entry is deleted, both in the caller's transaction.
        clearUnsafeActionLogs(s, pt.getAccessPointId());

        s.delete(pt);
    }
}
