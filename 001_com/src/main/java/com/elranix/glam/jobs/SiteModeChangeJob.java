/*
 * Quartz job that checks the sites in maintenance. It takes the SessionFactory from the scheduler
 * context, reads the acting user id from the job data map, and hands both to a new DaoGlamSite. A
 * SchedulerException raised while reaching the context is only logged.
 */
package com.elranix.glam.jobs;

import com.elranix.sog.logic.dao.DaoGlamSite;
import com.elranix.krest.dao.Dao;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

public class SiteModeChangeJob implements Job {

    private static final Logger logger = Logger.getLogger(SiteModeChangeJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        SchedulerContext scheduleContext = null;
        try {
            scheduleContext = jec.getScheduler().getContext();
            SessionFactory factory = (SessionFactory) scheduleContext.get("sessionFactory");
            String glamAndUserId = jec.getJobDetail().getJobDataMap().getString("glamAndUserId");
            DaoGlamSite daoGlamSite = new DaoGlamSite();
            ((Dao) daoGlamSite).setSessionFactory(factory);
            // The factory is set before this call, so the check runs against the SessionFactory
            // held in the scheduler context. glamAndUserId is passed through unchanged.
            daoGlamSite.checkMaintenanceSites(glamAndUserId);
        } catch (SchedulerException ex) {
            logger.error("Could not execute archive job.");
            logger.error(ex);
        }
    }
}
