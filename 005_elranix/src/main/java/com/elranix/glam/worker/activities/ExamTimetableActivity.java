package com.elranix.glam.worker.activities;

import com.elranix.glam.utils.GeneralUtils;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.ext.exam.dao.DaoGlamExamTimeTable;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.criterion.Criterion;

/**
 * Generates the schedules of the exam timetables that run on one day, as glam_and's timetable job
 * does through /timetable/in/range and /timetable/create/{tableId}: every timetable whose time
 * meets that day gets its transactions and schedules (DaoGlamExamTimeTable.generate). The term id
 * is the number of days from today to that day (the job's futureDays); null stands for today.
 */
public class ExamTimetableActivity implements IExamTimetableActivity {

    private static final Logger logger = Logger.getLogger(ExamTimetableActivity.class);

    private static final int PAGE = 1000;

    private DaoGlamExamTimeTable daoExamTimeTable;

    @Override
    public void generate(Integer termId) {
        // Calendar.add rolls over month ends, so a termId of 2 on the 30th of a 31-day month gives
        // the 1st of the next; a negative termId moves back.
        Calendar day = Calendar.getInstance();
        if (termId != null) {
            day.add(Calendar.DAY_OF_MONTH, termId);
        }
        Date now = day.getTime();
        // Both bounds are epoch seconds as text: 1700006400000 ms becomes "1700006400".
        String start = Long.toString(GeneralUtils.getStartOfDay(now).getTime() / 1000);
        String end = Long.toString(GeneralUtils.getEndOfDay(now).getTime() / 1000);
        Criterion filter = daoExamTimeTable.buildFilterInRange("", "", false, start, end);

        // Pages of PAGE rows ordered by subject, ended by a short page. With 2500 matches the
        // offsets are 0, 1000 and 2000; with exactly 2000 a third, empty page is fetched.
        int offset = 0;
        boolean done = false;
        while (!done) {
            CenterResult<TimeTable> timetables = daoExamTimeTable.getAll(PAGE, offset, "subject", filter);
            for (TimeTable tt : timetables.getList()) {
                // A new list per timetable, so one timetable's errors are not reported under the
                // next.
                ServiceErrorList errors = new ServiceErrorList();
                BatchPackingResult generated = daoExamTimeTable.generate(tt.getTableId(), errors);
                if (errors.isEmpty() && generated.getFailures().isEmpty()) {
                    logger.info(tt.getSubject() + ") Generated all locks successfully!");
                } else {
                    logger.info(tt.getSubject() + ") Not all locks were defined correctly!");
                    for (BatchPackingFailure failure : generated.getFailures()) {
                        logger.info(failure.getCenterName() + ": " + failure.getFailureType());
                    }
                }
            }
            if (timetables.getList().size() < PAGE) {
                done = true;
            } else {
                offset += PAGE;
            }
        }
    }

    public void setDaoExamTimeTable(DaoGlamExamTimeTable daoExamTimeTable) {
        this.daoExamTimeTable = daoExamTimeTable;
    }
}
