/*
 * Moves a bulk schedule upload through busy, completed or failed states on the shared Hibernate
 * session. Each state method opens and commits its own transaction. Completion and failure also
 * mark the long running job with the given id, when one exists.
 */
package com.elranix.sog.logic.command;

import com.elranix.glam.dbo.BaseCommand;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.glam.dbo.bulk.GlamLongRunningJob;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/**
 * Records the state of a bulk schedule upload and of its long running job.
 */
public class BulkUploadCommand extends BaseCommand {

    private final GlamBulkScheduleUpload glamBulkScheduleUpload;
    private final Integer jobId;

    public BulkUploadCommand(Session session, GlamBulkScheduleUpload glamBulkScheduleUpload, Integer jobId) {
        super(session);
        this.glamBulkScheduleUpload = glamBulkScheduleUpload;
        this.jobId = jobId;
    }

    protected GlamLongRunningJob findJobById() {
        // Returns null when no job has this id, and Hibernate throws if more than one matches.
        return (GlamLongRunningJob) session.createCriteria(GlamLongRunningJob.class).add(Expression.eq("id", jobId)).uniqueResult();
    }

    /**
     * Only the upload is marked here, and the job is left unchanged.
     */
    public void busy() {
        session.beginTransaction();
        glamBulkScheduleUpload.busy();
        session.getTransaction().commit();
    }

    public void completed() {
        session.beginTransaction();
        glamBulkScheduleUpload.completed();
        GlamLongRunningJob glamLongRunningJob = findJobById();
        // A missing job is skipped, so the upload's new state is still committed.
        if (glamLongRunningJob != null) {
            glamLongRunningJob.succeded();
        }
        session.getTransaction().commit();
    }

    public void failed() {
        session.beginTransaction();
        glamBulkScheduleUpload.failed();
        GlamLongRunningJob glamLongRunningJob = findJobById();
        if (glamLongRunningJob != null) {
            glamLongRunningJob.failed();
        }
        session.getTransaction().commit();
    }

}
