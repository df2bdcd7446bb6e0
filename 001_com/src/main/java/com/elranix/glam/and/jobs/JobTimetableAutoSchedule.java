/*
 * Runs as a Quartz job that generates exam schedules for each active timetable falling on one
 * target day. It reads the futureDays count from the job data map and shifts today by that many
 * days, or one fewer when the trigger is named morningSix. That day is turned into start and end
 * bounds. It then opens a session and pages through active timetables via TimetableService in
 * blocks of 1000, asking the service to generate each one and logging whether all locks were made.
 * Service and I/O errors are logged rather than rethrown, and the session is closed in every case.
 */
package com.elranix.glam.and.jobs;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.TimeTable;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz Job which creates schedules based upon defined timetables
 */
public class JobTimetableAutoSchedule implements Job
{

    private static final Logger logger = Logger.getLogger(JobTimetableAutoSchedule.class);
    /**
     * Key under which the job's data map must hold the int number of days ahead.
     */
    public static String PROP_FUTURE_DAYS = "futureDays";

    public JobTimetableAutoSchedule()
    {
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Auto creation started...");
        }
        int days = jec.getJobDetail().getJobDataMap().getInt(PROP_FUTURE_DAYS);
        // The morningSix trigger targets one day nearer; for example, futureDays 3 then gives
        // today plus 2.
        if ("morningSix".equals(jec.getTrigger().getKey().getName()))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("morningSix here...");
            }
            days--;
        }
        Calendar calNow = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year ends; for example, 30 January plus 3
        // gives 2 February.
        calNow.add(Calendar.DAY_OF_MONTH, days);
        Date now = calNow.getTime();
        // Both bounds come from the same shifted instant, so the search covers that whole calendar
        // day.
        Date startDate = GeneralUtils.getStartOfDay(now);
        Date endDate = GeneralUtils.getEndOfDay(now);

        if (logger.isDebugEnabled())
        {
            logger.debug("Find between: " + startDate + " and " + endDate);
        }

        GlamSession session = GlamSession.GlamSessionFactory.createSession();

        TimetableService tts = new TimetableService(session);

        try
        {
            int offset = 0;
            int limit = 1000;
            boolean done = false;
            while (done == false)
            {
                // Bounds are sent as epoch seconds: milliseconds divided by 1000, then cast to
                // int.
                PaginationList<TimeTable> timetables = tts.findActiveTimetables((int) (startDate.getTime() / 1000),
                        (int) (endDate.getTime() / 1000), limit, offset);
                // A null page means the service answered with a non-success code, so paging stops
                // at once.
                if (timetables == null)
                {
                    done = true;
                    break;
                }
                for (TimeTable tt : timetables.getList())
                {
                    // Each timetable is generated by its table id with a separate POST.
                    ServiceResult<BatchPackingResult, ServiceErrorList> generated = tts.generateTimetable(tt.getTableId());
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("==" + tt.getSubject() + " Begin==");
                        logger.debug("Generated " + generated.getResult().getSuccessExamSchedules() + " out of "
                                + generated.getResult().getTotalExamSchedules());
                        for (BatchPackingFailure failure : generated.getResult().getFailures())
                        {
                            String errMessage = tts.getBatchErrorString(failure);
                            logger.debug(failure.getCenterName() + ": " + errMessage);
                        }
                        logger.debug("==" + tt.getSubject() + " End==");
                    }
                    // Counts as full success only when the service reported no errors and the
                    // packing result lists no failures.
                    if (generated.getServiceResult().isEmpty() && generated.getResult().getFailures().isEmpty())
                    {
                        logger.info(tt.getSubject() + ") Generated all locks successfully!");
                    }
                    else
                    {
                        logger.info(tt.getSubject() + ") Not all locks were defined correctly!");
                    }
                }
                // A page shorter than the limit is the last one. For example, a full page of 1000
                // moves offset to 1000 and fetches again, while 400 ends the loop.
                if (timetables.getList().size() < limit)
                {
                    done = true;
                }
                else
                {
                    offset += limit;
                }
            }
        }
        catch (ClientHandlerException ex)
        {
            logger.error("Could not update key details.\n" + ex);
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
            // Closing in finally releases the session even when a request throws.
            session.close();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Auto creation done!");
        }

    }
}
