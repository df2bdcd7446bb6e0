/*
 * Claims a job with a conditional bulk update that sets it BUSY only if its stored version still
 * equals the version the caller read.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseCommand;
import com.elranix.sog.logic.api.job.LongRunningJob;

import org.hibernate.Query;
import org.hibernate.Session;

public class   LongRunningRunSession extends BaseCommand {
    
    private final Query    queryUpdateJob;
    
    public LongRunningRunSession(Session s) {
        super(s);
        queryUpdateJob = s.createQuery( "UPDATE GlamLongRunningJob SET status = :status, version = version + 1 WHERE id = :id and version = :version");
    }

    public boolean  run(GlamLongRunningJob job) {
        queryUpdateJob.setParameter("status", LongRunningJob.eStatus.BUSY);
        queryUpdateJob.setParameter("version", job.getVersion());
        queryUpdateJob.setParameter("id", job.getId());
        // True only when a row matched both id and version. The bulk update goes straight to the
        // database, so the job object keeps its old status and version.
        int count = queryUpdateJob.executeUpdate();
        return(count > 0);
    }
    
}
