/*
 * Quartz job that unassigns keys that have been idle for a configured number of days. It takes the
 * Hibernate SessionFactory from the scheduler context, reads the day count and the acting user id
 * from the job data map, and passes them to a fresh DaoKey.
 */
package com.elranix.glam.jobs;

import com.elranix.glam.and.dao.DaoKey;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

public class KeyAutoUnassignJob implements Job {

    /**
     * Job data key for the inactivity threshold. Whoever schedules this job must store an int
     * under it, alongside a glamAndUserId string.
     */
    public static final String INACTIVE_DAYS = "inactiveDays";
    private static final Logger logger = Logger.getLogger(KeyAutoUnassignJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        SchedulerContext scheduleContext = null;
        try {
            scheduleContext = jec.getScheduler().getContext();
            SessionFactory factory = (SessionFactory) scheduleContext.get("sessionFactory");
            int inactiveDays = jec.getJobDetail().getJobDataMap().getInt(INACTIVE_DAYS);
            String glamAndUserId = jec.getJobDetail().getJobDataMap().getString("glamAndUserId");
            DaoKey daoKey = new DaoKey();
            daoKey.setSessionFactory(factory);
            daoKey.autoUnassign(inactiveDays, glamAndUserId);
        } catch (SchedulerException ex) {
            logger.error("Could not execute archive job.");
            logger.error(ex);
        }
    }
}
