package com.elranix.glam.jobs;

import com.elranix.glam.and.Email;
import com.elranix.glam.and.service.SiteInspectionService;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

/**
 * Quartz job that runs the daily site inspection check: sites without a successful inspection in
 * the window ending today at inspectionHour:inspectionMinute and starting inspectionDuration hours
 * before get a failed inspection log, and the subscribers are mailed the list.
 */
public class JobSiteInspection implements Job {

    /**
     * Job data keys. Their values must be ints, since they are read with getInt.
     */
    public static final String INSPECTION_HOUR = "inspectionHour";
    public static final String INSPECTION_MINUTE = "inspectionMinute";
    public static final String INSPECTION_DURATION = "inspectionDuration";
    private static final Logger logger = Logger.getLogger(JobSiteInspection.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Checking site inspections");
        }
        try {
            // The session factory and email sender come from the scheduler context, the window
            // from the job data that Main put in when scheduling.
            SchedulerContext scheduleContext = jec.getScheduler().getContext();
            SessionFactory factory = (SessionFactory) scheduleContext.get("sessionFactory");
            // "email" must be in the scheduler context next to the session factory.
            Email email = (Email) scheduleContext.get("email");
            JobDataMap data = jec.getJobDetail().getJobDataMap();
            // For example, hour 9, minute 0 and duration 24 check from yesterday 09:00 to today
            // 09:00.
            SiteInspectionService.InspectionConfig config = new SiteInspectionService.InspectionConfig(
                    data.getInt(INSPECTION_HOUR),
                    data.getInt(INSPECTION_MINUTE),
                    data.getInt(INSPECTION_DURATION));
            // A new service is built on every run, so nothing carries over between runs.
            SiteInspectionService service = new SiteInspectionService(factory, email, config);
            service.check();
        } catch (SchedulerException ex) {
            logger.error("Could not execute site inspection job.");
            logger.error(ex);
        }
    }
}
