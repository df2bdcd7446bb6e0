package com.elranix.glam.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.krest.dao.DaoBase;
import com.elranix.sog.logic.dbo.GlamLogicActionable;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequestOnly;
import com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequestPK;
import com.elranix.sog.logic.dbo.GlamSiteTransactionRequestOnly;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

/**
 * Data Access Object for handling action logs for requesting of access
 *
 */
public class ActionLogRequestDao extends DaoBase {

    /**
     * Handle to log4j logger
     */
    private static final Logger      logger      = Logger.getLogger(ActionLogRequestDao.class);

    /**
     * No session factory is set here; one must be supplied before check is called.
     */
    public ActionLogRequestDao () {
    }

    public ActionLogRequestDao (SessionFactory sessionFactory) {
        setSessionFactory(sessionFactory);
    }

    /**
     * Opens and always closes its own session; errors are logged, any active transaction is rolled
     * back, and the result is then false.
     */
    public boolean check( String userId, int minutes) {
        boolean success = false;
        Session s = null;

        try {
            s           = sessionFactory.openSession();
            success     = check( s, userId, minutes);
        } catch (HibernateException ex) {
            logger.error("Check for stale access requests : " + ex);
            ex.printStackTrace();
            if (s != null && s.getTransaction() != null) {
                if (s.getTransaction().isActive())
                    s.getTransaction().rollback();
            }
        } catch (Exception ex) {
            logger.error("General exception when acknowledging action log. " + ex.getMessage());
            ex.printStackTrace();
            if (s != null && s.getTransaction() != null) {
                if (s.getTransaction().isActive())
                    s.getTransaction().rollback();
            }
        } finally {
            if ( s != null) {
                // Clearing before close drops loaded entities so none stay attached to the closed
                // session.
                s.clear();
                s.close();
            }
        }

        return success;
    }
    /**
     * Check for any stale access requests and requests them again
     * This method will look for ACKNOWLEDGED transactions and assets where the acknowledgedOn date time has past by the minutes specified
     * @param s
     * @param userId
     * @param minutes
     * @return
     */
    public boolean check( Session s, String userId, int minutes) {
        boolean                                 success     = false;
        int                                     limit       = 1000;
        int                                     offset      = 0;
        boolean                                 busy        = true;
        List<GlamLogicActionable>               actionLogs;
        // One timestamp is taken before the loop, so every batch is compared against the same
        // instant however long the scan runs.
        Date                                    now         = Calendar.getInstance().getTime();
        // Minutes become milliseconds; the 1000L literal makes the multiply long, e.g. 30 minutes
        // gives 30*60*1000 = 1,800,000 ms. minutes*60 is still int arithmetic first.
        long                                    maxIdle     = ((minutes * 60) * 1000L);
        long                                    longNowMs   = now.getTime();

        // Loop as long as there are rows pending
        while (busy) {
            // Read in all tasks for processing
            actionLogs = s.createCriteria(GlamLogicActionable.class)
                            .add(Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SITE_REQUEST))
                            .add(Expression.eq("actionState", ActionableLog.eActionLogState.ACKNOWLEDGED))
                            .add(Expression.isNotNull("acknowledgedOn"))
                            .setFirstResult(offset).setMaxResults(limit)
                            .list();

            // Check if there are any log entries
            if (actionLogs != null && !actionLogs.isEmpty()) {
                int                                 resetCount      = 0;
                // Rows with no acknowledgedOn, or whose linked asset or transaction request is
                // declined, are skipped and keep their acknowledgement.
                for( GlamLogicActionable             glamActionable  : actionLogs ) {
                    // Declined requests will not be reset
                    if ( glamActionable.getAcknowledgedOn() == null || 
                         ( glamActionable.getGlamSiteAssetRequest() != null && Objects.equals( glamActionable.getGlamSiteAssetRequest().getIsDeclined(), true)) ||
                         ( glamActionable.getGlamSiteTransactionRequest() != null && Objects.equals( glamActionable.getGlamSiteTransactionRequest().getIsDeclined(), true)) )
                        continue;
                    // Check if the item should be re-requested
                    if ( ( glamActionable.getAcknowledgedOn().getTime() + maxIdle ) < longNowMs) {
                        // Start transaction and carry out the update
                        s.beginTransaction();
                        // Each stale row gets its own transaction, so a failure on one row leaves
                        // earlier rows committed.
                        glamActionable.resetAcknowledgement(userId);
                        s.update( glamActionable);

                        // Need to reset acknowledgement on site request
                        if ( glamActionable.getAssetId() != null ) {
                            // Asset-level entries take precedence: when assetId is set, only the
                            // asset request is cleared, never the transaction request.
                            GlamSiteTransactionApAssetRequestPK pk              = new GlamSiteTransactionApAssetRequestPK(  glamActionable.getRequestId(), glamActionable.getAccessPointId(), glamActionable.getAssetId());
                            // The row is read with an UPGRADE lock so no other session changes it
                            // between the existence check and the bulk update.
                            GlamSiteTransactionApAssetRequestOnly check          = (GlamSiteTransactionApAssetRequestOnly)s.createCriteria(GlamSiteTransactionApAssetRequestOnly.class)
                                                                                                                   .add(Expression.eq("glamSiteTransactionApAssetRequestPK",  pk))
                                                                                                                   .setLockMode(LockMode.UPGRADE)
                                                                                                                   .uniqueResult();
                            // The transaction could have been updated/deleted in the preceeding statements of this iteration
                            if ( check != null ) {
                                // A bulk HQL update goes straight to the database and does not
                                // refresh entities already held in this session.
                                Query q = s.createQuery("UPDATE GlamSiteTransactionApAssetRequest SET acknowledgedOn = NULL WHERE glamSiteTransactionApAssetRequestPK = :glamSiteTransactionApAssetRequestPK");
                                q.setParameter( "glamSiteTransactionApAssetRequestPK", pk);
                                q.executeUpdate();
                            }
                        // Need to reset acknowledgement on transaction request
                        } else if (glamActionable.getRequestId() != null) {
                            // Without an assetId, the whole transaction request is locked and
                            // cleared instead; with neither id set, only the log entry is reset.
                            GlamSiteTransactionRequestOnly             check  = (GlamSiteTransactionRequestOnly)s.createCriteria(GlamSiteTransactionRequestOnly.class)
                                                                                                                   .add(Expression.eq("requestId",  glamActionable.getRequestId()))
                                                                                                                   .setLockMode(LockMode.UPGRADE)
                                                                                                                   .uniqueResult();
                            // The transaction could have been updated/deleted in the preceeding statements of this iteration
                            if ( check != null ) {
                                Query q = s.createQuery("UPDATE GlamSiteTransactionRequest SET acknowledgedOn = NULL WHERE requestId = :requestId");
                                q.setParameter( "requestId", glamActionable.getRequestId());
                                q.executeUpdate();
                            }
                        }

                        // Commit runs only on the re-request path; rows that are not yet stale
                        // start no transaction.
                        s.getTransaction().commit();
                        resetCount++;
                    }
                }

                // Check if the batch limit has been hit and carry out another round if it has
                if ( actionLogs.size() < limit)
                    busy = false;
                else
                    offset += limit - resetCount;
            } else {
                // No rows returned - exit now...
                busy = false;
            }
        }

        // True once the scan completes without error.
        success = true;
        return success;
    }
}
