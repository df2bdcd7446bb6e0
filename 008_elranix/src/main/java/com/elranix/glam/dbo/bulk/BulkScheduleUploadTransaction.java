/*
 * Opens its own Hibernate session and transaction, records a bulk schedule upload through
 * BulkScheduleUploadSession and, when that result reports a new record, saves a
 * BulkUploadJobSession job holding the upload's id, so both rows commit together or not at all.
 * Once a session has been opened, the finally block always clears and closes it.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.api.CreationResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkScheduleUploadTransaction {
    public static final Logger logger = LoggerFactory.getLogger(BulkScheduleUploadTransaction.class);

    private final SessionFactory sessionFactory;

    public BulkScheduleUploadTransaction(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }


    /**
     * Returns the upload id after commit, even when the save reports nothing created, or null once
     * a HibernateException has been logged; any other exception propagates after the finally block
     * has rolled back.
     */
    public Integer upload(final IUniqueUploadIdentifier identifier, final String userId, final BulkScheduleUpload.eUploadType type) {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            final BulkScheduleUploadSession bulkScheduleUploadSession = new BulkScheduleUploadSession(s, identifier);
            final CreationResult<GlamBulkScheduleUpload> glamBulkScheduleUploadResult = bulkScheduleUploadSession.save(type, userId);

            if (glamBulkScheduleUploadResult.isCreated()) {
                final BulkUploadJobSession bulkUploadJob = new BulkUploadJobSession(s, glamBulkScheduleUploadResult.getValue().getId());
                bulkUploadJob.save();
            }

            s.getTransaction().commit();
            return glamBulkScheduleUploadResult.getValue().getId();

        } catch (HibernateException ex) {
            logger.error("Could not upload schedule to table. "+ex);
        } finally {
            // After a successful commit the transaction is no longer active, so the rollback runs
            // only when an exception stopped the work before commit.
            if (s != null) {
                if(s.getTransaction() !=null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }
        }
        return null;
    }
}
