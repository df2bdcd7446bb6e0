/*
 * Records a long-running job of type bulk.upload whose JSON payload names the upload id; for
 * example, id 42 gives {"bulkUploadId":42}.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.job.LongRunningJobBase;

import org.hibernate.Session;

public class BulkUploadJobSession extends LongRunningJobBase {

    public static final String BULK_UPLOAD = "bulk.upload";

    @Override
    public String getJobType() {
        return BULK_UPLOAD;
    }

    private final Integer uploadId;

    public BulkUploadJobSession (final Session s, Integer uploadId) {
        super(s);
        this.uploadId = uploadId;
    }

    /**
     * Only saves the job through the inherited session; nothing is committed here, so the caller's
     * transaction decides whether it persists.
     */
    public GlamLongRunningJob save() {
        GlamLongRunningJob glamLongRunningJob = GlamLongRunningJob.create(BULK_UPLOAD, String.format("{\"bulkUploadId\":%d}", uploadId));
        session.save(glamLongRunningJob);
        return glamLongRunningJob;
    }
}
