/*
 * Quartz job that runs one action-log check through the remote client: it opens a GlamSession,
 * hands it to an ActionLogRequestService, calls check and then closes the session. Every failure
 * it catches is logged and not rethrown, so none reaches Quartz as a JobExecutionException.
 */
package com.elranix.glam.jobs;

import com.elranix.sog.client.service.ActionLogRequestService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

public class ActionLogAckClearJob implements Job {

    private static final Logger logger = Logger.getLogger(ActionLogAckClearJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Check for action log clearable");
        }
        SchedulerContext scheduleContext = null;
        try {
            scheduleContext = jec.getScheduler().getContext();
            GlamSession session = GlamSession.GlamSessionFactory.createSession();
            ActionLogRequestService service = new ActionLogRequestService(session);
            // A ClientHandlerException is logged and falls through, while
            // UniformInterfaceException and IOException return. Since nothing follows the block,
            // both paths end the run the same way.
            try {
                service.check();
            } catch (ClientHandlerException ex) {
                logger.error("Could not check system password details.\n" + ex);
            } catch (UniformInterfaceException ex) {
                logger.error(ex);
                return;
            } catch (IOException ex) {
                logger.error(ex);
                return;
            } finally {
                // Runs on every path out of check, including the early returns, so the session is
                // closed once per run.
                session.close();
            }
        } catch (SchedulerException ex) {
            logger.error("Could not execute archive job.");
            logger.error(ex);
            return;
        }
    }
}
