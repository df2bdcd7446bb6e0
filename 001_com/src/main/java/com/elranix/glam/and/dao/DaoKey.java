package com.elranix.glam.and.dao;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.krest.dao.DaoBase;

import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key housekeeping for the daemon: unassigns keys from their keyholders once the keys have been
 * silent for too long.
 */
public class DaoKey extends DaoBase {

    private static final Logger logger = LoggerFactory.getLogger(DaoKey.class);
    /**
     * 86,400 seconds.
     */
    private static final int SEC_PER_DAY = 24 * 60 * 60;

    /**
     * Unassigns every assigned, not deleted key whose last communication (epoch seconds) is older
     * than inactiveDays days. A key that never communicated counts from the time it was assigned.
     * Each key gets a DEASSIGNED history row, and the change is recorded under userId. All keys are
     * handled in one transaction; a HibernateException rolls them all back.
     */
    public void autoUnassign(final int inactiveDays, final String userId) {
        try {
            int unassigned = inTransaction(s -> autoUnassign(s, inactiveDays, userId));
            if (unassigned > 0) {
                logger.info("Unassigned " + unassigned + " keys inactive for " + inactiveDays + " days");
            }
        } catch (HibernateException ex) {
            logger.error("Could not unassign inactive keys. " + ex);
        }
    }

    /**
     * Works inside the caller's transaction and returns the number of keys unassigned.
     */
    @SuppressWarnings("unchecked")
    public int autoUnassign(Session s, int inactiveDays, String userId) throws HibernateException {
        // Epoch seconds as an int, the same type as the cutoff compared against lastCommunication.
        int now = (int) (System.currentTimeMillis() / 1000);
        // For example, 30 days gives a cutoff 2,592,000 seconds before now. The int product
        // overflows above about 24,855 days.
        int cutoff = now - inactiveDays * SEC_PER_DAY;
        // The same instant as a Date, for the assignedOn comparison.
        Date cutoffDate = new Date(cutoff * 1000L);

        List<GlamAccessObjectKey> inactiveKeys = s.createCriteria(GlamAccessObjectKey.class)
                .add(Expression.isNotNull("userId"))
                .add(Expression.eq("isDeleted", false))
                .add(Expression.or(
                        Expression.lt("lastCommunication", cutoff),
                        Expression.and(Expression.isNull("lastCommunication"), Expression.lt("assignedOn", cutoffDate))))
                .list();

        DaoHistoryKey daoHistoryKey = new DaoHistoryKey();
        // Every key unassigned in this run gets the same change time.
        Date changedOn = new Date(now * 1000L);
        int batch = 0;
        for (GlamAccessObjectKey key : inactiveKeys) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unassign key " + key.getAccessObjectId() + " from " + key.getUserId());
            }
            // The history row snapshots the key while it is still assigned.
            s.save(daoHistoryKey.deassigned(key, userId));
            key.unassignKeyholder();
            key.setLastChangedBy(userId);
            key.setLastChangedOn(changedOn);
            s.update(key);
            // Every 20 keys the changes are flushed and the session cleared to keep it small.
            // Cleared keys are detached but are not touched again.
            if (++batch % 20 == 0) {
                s.flush();
                s.clear();
            }
        }
        return inactiveKeys.size();
    }
}
