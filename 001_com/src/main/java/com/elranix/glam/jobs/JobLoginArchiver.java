/*
 * Each run reads the session factory from the scheduler context and the retention and batch size
 * from the job's data map, turns the retention into a cutoff in epoch seconds and hands both to a
 * new LogDao, whose bulkArchiveLoginEvents does the moving.
 */
package com.elranix.glam.jobs;

import com.elranix.glam.and.dao.LogDao;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

/**
 * Quartz job that moves key login events older than daysToKeep days from the live log table into
 * the archive table, bulkFlush entries per pass.
 */
@DisallowConcurrentExecution
public class JobLoginArchiver implements Job {

    /**
     * Keys of the job data map that this job reads with getInt, so the scheduler must store them
     * as numbers.
     */
    public static final String DAYS_TO_KEEP = "daysToKeep";
    public static final String BULK_FLUSH = "bulkFlush";
    private static final int SEC_PER_DAY = 24 * 60 * 60;
    private static final Logger logger = Logger.getLogger(JobLoginArchiver.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        try {
            SchedulerContext scheduleContext = jec.getScheduler().getContext();
            SessionFactory factory = (SessionFactory) scheduleContext.get("sessionFactory");
            JobDataMap data = jec.getJobDetail().getJobDataMap();
            int daysToKeep = data.getInt(DAYS_TO_KEEP);
            int bulkFlush = data.getInt(BULK_FLUSH);
            // Newest log time (epoch seconds) archived: now minus daysToKeep whole days.
            int maxDateTime = (int) (System.currentTimeMillis() / 1000) - daysToKeep * SEC_PER_DAY;
            if (logger.isDebugEnabled()) {
                logger.debug("Archiving key login events up to " + maxDateTime);
            }
            // A new DAO each run, bound to the shared session factory, so nothing carries over
            // between runs.
            LogDao logDao = new LogDao();
            logDao.setSessionFactory(factory);
            logDao.bulkArchiveLoginEvents(maxDateTime, bulkFlush);
        } catch (SchedulerException ex) {
            logger.error("Could not execute archive job.");
            logger.error(ex);
        }
    }
}
