/*
 * Quartz job that runs one password check through the remote client: it opens a GlamSession,
 * passes it to a PasswordService, calls checkPasswords and then closes the session. Caught
 * failures are logged and never rethrown, so none reaches Quartz as a JobExecutionException.
 */
package com.elranix.glam.jobs;

import com.elranix.sog.client.service.PasswordService;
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

public class PasswordCheckJob implements Job {

    private static final Logger logger = Logger.getLogger(PasswordCheckJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {

        if (logger.isDebugEnabled()) {
            logger.debug("Checking passwords...");
        }
        SchedulerContext scheduleContext = null;
        try {
            scheduleContext = jec.getScheduler().getContext();
            GlamSession session = GlamSession.GlamSessionFactory.createSession();
            PasswordService service = new PasswordService(session);
            // A ClientHandlerException is logged and the run carries on to the end.
            // UniformInterfaceException and IOException return at once, which here has the same
            // effect.
            try {
                service.checkPasswords();
            } catch (ClientHandlerException ex) {
                logger.error("Could not check system password details.\n" + ex);
            } catch (UniformInterfaceException ex) {
                logger.error(ex);
                return;
            } catch (IOException ex) {
                logger.error(ex);
                return;
            } finally {
                // Closes the session on success and on each caught failure, including the returns
                // above.
                session.close();
            }
        } catch (SchedulerException ex) {
            logger.error("Could not execute archive job.");
            logger.error(ex);
            return;
        }
    }
}
