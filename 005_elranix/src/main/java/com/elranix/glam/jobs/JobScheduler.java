/*
 * Polls for new long-running jobs on each scheduled pass and hands bulk upload jobs to the
 * JobService pool. One session is opened per pass and always closed in finally. Each dispatched
 * BulkUploadSchedule gets only the SessionFactory and ids, and opens its own session on a pool
 * thread. Any exception ends the current pass, so the remaining jobs in that list wait for a later
 * pass.
 */
package com.elranix.glam.jobs;

import com.elranix.glam.dbo.bulk.GlamLongRunningJob;
import com.elranix.glam.dbo.bulk.LongRunningJobQuery;
import com.elranix.glam.dbo.bulk.LongRunningRunSession;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.sog.logic.batch.BulkScheduleUploadData;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class JobScheduler implements Runnable {

    private final static Logger logger = LogManager.getLogger(JobScheduler.class);

    private final JobService jobService;
    private final SessionFactory sessionFactory;
    private final ICashMangementEngine cashMangementEngine;


    public JobScheduler(SessionFactory sessionFactory, JobService jobService,
                        ICashMangementEngine cashMangementEngine) {
        this.sessionFactory = sessionFactory;
        this.jobService = jobService;
        this.cashMangementEngine = cashMangementEngine;
    }

    @Override
    public void run() {
        Session s = null;

        try {
            // The session lives only for this pass: query, run-session marking and payload
            // parsing.
            s = this.sessionFactory.openSession();

            LongRunningJobQuery query = new LongRunningJobQuery(s);

            List<GlamLongRunningJob> jobs = query.findNewJobs(2);

            LongRunningRunSession longRunningRunSession = new LongRunningRunSession(s);

            for (GlamLongRunningJob job : jobs) {
                // run(job) is called for every job before its type is checked. Jobs for which it
                // returns false are skipped. Jobs of any type other than "bulk.upload" pass
                // through run but are never dispatched.
                if (longRunningRunSession.run(job)) {
                    if (job.getType().equalsIgnoreCase("bulk.upload")) {
                        ObjectMapper mapper = JsonUtils.generateIgnoringMapper();

                        // The ignoring mapper parses the job's JSON payload. If it is malformed,
                        // readValue throws, the general catch below handles it, and the rest of
                        // this pass's jobs are abandoned.
                        BulkScheduleUploadData data = mapper.readValue(job.getData(), BulkScheduleUploadData.class);

                        BulkUploadSchedule bulkUploadSchedule = new BulkUploadSchedule(sessionFactory,
                                cashMangementEngine, job.getId(), data.getBulkUploadId());
                        // This only queues the work; the scheduler thread returns at once and does
                        // not wait for the upload.
                        this.jobService.run(bulkUploadSchedule);
                    }
                }

            }

        } catch (HibernateException ex) {
            ex.printStackTrace();
            logger.error("Database exception during job evaluation. " + ex.getMessage());
            // This method starts no transaction itself, so it rolls back only one left active by
            // the query helpers.
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("General exception during job evaluation. " + ex.getMessage());
            if (s != null && s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

}
