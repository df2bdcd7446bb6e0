/*
 * Runs as a Quartz job that asks the remote password service to check passwords. A session is
 * created for the call and closed afterwards whatever the outcome. Client, HTTP and I/O errors
 * from the check are logged and swallowed, as is a failure to read the scheduler context.
 */
package com.elranix.glam.and.jobs;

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

/**
 * Quartz Job for periodic check of passwords
 */
public class PasswordCheckJob implements Job
{

    private static final Logger logger = Logger.getLogger(PasswordCheckJob.class);

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Checking passwords...");
        }

        SchedulerContext scheduleContext;
        try
        {
            // This is the only step here that throws SchedulerException; if it fails, no session
            // is created and the outer catch logs it.
            scheduleContext = jec.getScheduler().getContext();

            GlamSession session = GlamSession.GlamSessionFactory.createSession();

            PasswordService service = new PasswordService(session);
            try
            {
                service.checkPasswords();
            }
            catch (ClientHandlerException ex)
            {
                logger.error("Could not check system password details.\n" + ex);
            }
            catch (UniformInterfaceException ex)
            {
                logger.error(ex);
            }
            catch (IOException ex)
            {
                logger.error(ex);
            }
            finally
            {
                // Runs even when checkPasswords throws something not caught above, so the session
                // is always released.
                session.close();
            }

        }
        catch (SchedulerException ex)
        {
            logger.error("Could not execute archive job.");
            logger.error(ex);
        }

    }
}
