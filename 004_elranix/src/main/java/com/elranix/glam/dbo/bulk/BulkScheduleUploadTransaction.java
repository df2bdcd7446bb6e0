/*
 * Registers a bulk schedule upload on a fresh session from the factory and, when the upload record
 * is newly created, saves a job record for its id in the same Hibernate transaction, so both
 * commit together. The caller receives the upload id, or null if Hibernate fails.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.api.CreationResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class BulkScheduleUploadTransaction
{
    public static final Logger logger = LogManager.getLogger(BulkScheduleUploadTransaction.class);
    private final SessionFactory sessionFactory;

    public BulkScheduleUploadTransaction(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }

    /**
     * The id is read from the result value whether or not isCreated is true; a job record is only
     * added when it is.
     */
    public Integer upload(IUniqueUploadIdentifier identifier,
                          String userId,
                          BulkScheduleUpload.eUploadType type) {
        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            BulkScheduleUploadSession bulkScheduleUploadSession = new BulkScheduleUploadSession(s, identifier);
            CreationResult<GlamBulkScheduleUpload> glamBulkScheduleUploadResult =
                    bulkScheduleUploadSession.save( type, userId);
            if ( glamBulkScheduleUploadResult.isCreated() )
            {
                BulkUploadJobSession bulkUploadJob = new BulkUploadJobSession(s, glamBulkScheduleUploadResult.getValue().getId());
                bulkUploadJob.save();
            }
            s.getTransaction().commit();

            return glamBulkScheduleUploadResult.getValue().getId();
        } catch (HibernateException ex) {
            BulkScheduleUploadTransaction.logger.error("Could not upload schedule to table. " + ex);
            return null;
        } finally {
            if (s != null) {
                // If commit was not reached, the transaction is still active and is rolled back,
                // which discards both the upload and the job record before the session is cleared
                // and closed.
                if ((s.getTransaction() != null) && (s.getTransaction().isActive())) {
                    s.getTransaction().rollback();
                }
                s.clear();
                s.close();
            }
        }
    }
}
