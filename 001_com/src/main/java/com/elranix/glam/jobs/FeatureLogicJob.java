package com.elranix.glam.jobs;

import com.elranix.glam.and.dao.DaoGlamLockLogicFeature;
import com.elranix.glam.message.IMessageService;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

/**
 * Quartz job that moves lock logic features on once they expire: time delays into their grace
 * period and then out, auto-suspended activations and overdue cooldowns out, and any row overdue by
 * more than maxExpireOn milliseconds out.
 */
@DisallowConcurrentExecution
public class FeatureLogicJob implements Job {

    public static final String MAX_EXPIRE_ON = "maxExpireOn";
    /**
     * Scheduler context key of the DAO shared by all runs, so the per-key event times it keeps in
     * memory carry over from one run to the next.
     */
    static final String FEATURE_DAO = "featureLogicDao";
    private static final Logger logger = Logger.getLogger(FeatureLogicJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        try {
            SchedulerContext scheduleContext = jec.getScheduler().getContext();
            // The DAO is built on the first run and stored for later runs.
            // @DisallowConcurrentExecution keeps runs of one job detail from racing on this
            // check-then-put.
            DaoGlamLockLogicFeature dao = (DaoGlamLockLogicFeature) scheduleContext.get(FEATURE_DAO);
            if (dao == null) {
                // Both entries must be in the scheduler context; a missing one reaches the DAO as
                // null.
                SessionFactory factory = (SessionFactory) scheduleContext.get("sessionFactory");
                IMessageService messageService = (IMessageService) scheduleContext.get("messageService");
                dao = new DaoGlamLockLogicFeature(factory, messageService);
                scheduleContext.put(FEATURE_DAO, dao);
            }
            // The job data must hold maxExpireOn as a long.
            long maxExpireOn = jec.getJobDetail().getJobDataMap().getLong(MAX_EXPIRE_ON);
            dao.handle(maxExpireOn);
        } catch (SchedulerException ex) {
            logger.error("Could not execute feature logic job.");
            logger.error(ex);
        }
    }
}
