/*
 * Uses ExamScheduleServiceTest's helpers to set up a center, a subject, a schedule with a bag
 * lock, and an object holder linked to that schedule. It then calls /parcel/for/oh both as the
 * holder and as the admin, and confirms collection through PUT /parcel/. The same rows are removed
 * before and after each test, so a failed run leaves none behind.
 */
package com.elranix.sog.ext.exam.service;

import static com.elranix.test.TestServer.json;
import static com.elranix.test.TestServer.result;
import static org.junit.Assert.assertEquals;

import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholder;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholderPK;
import com.elranix.test.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /parcel in the running web service: the keyholder who carries an exam's parcels sees the bag
 * locks of the schedules given to them and confirms a bag's collection.
 */
public class ExamParcelServiceTest {

    private static final String ADMIN = "ExamParcelServiceTest";
    private static final String HOLDER = "ExamParcelServiceTest-oh";
    /**
     * These are used as the center and subject abbreviations, as the parcel's center and timetable
     * entries show.
     */
    private static final String CENTER = "90428";
    private static final String SUBJECT = "90427";
    private static final String LOCK = "ExamParcelServiceTest-lock";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @Before
    @After
    public void removeRows() throws Exception {
        ExamScheduleServiceTest.remove(ADMIN, CENTER, SUBJECT, LOCK);
        // The holder's glam_objholder row is deleted before its krf_user row; both are found by
        // the holder's id.
        TestServer.sql(HOLDER, "delete from glam_objholder where user_id = ?", "delete from krf_user where usr_id = ?");
    }

    private static List<?> parcels(String user, String query) throws Exception {
        // The listing's rows sit in result.list; the query string adds options such as
        // ?collected=true.
        return (List<?>) ((Map<?, ?>) result(json("GET", "/parcel/for/oh" + query, user, null))).get("list");
    }

    @Test
    public void keyholderSeesTheBagsOfTheirSchedulesAndConfirmsCollection() throws Exception {
        String[] ids = ExamScheduleServiceTest.centerAndSubject(ADMIN, CENTER, SUBJECT);
        // assign answers with a list of schedules; the lock and the holder are attached to the id
        // of the first one.
        int examSchedId = (Integer) ((Map<?, ?>) ((List<?>) result(ExamScheduleServiceTest.assign(ADMIN, ids))).get(0)).get("examSchedId");
        ExamScheduleServiceTest.scheduleLock(examSchedId, LOCK, "bag lock");
        GlamObjholder holder = new GlamObjholder(HOLDER);
        holder.setUsrUsername(HOLDER);
        holder.setUsrPassword(HOLDER);
        holder.setUsrFirstname("Parcel");
        holder.setUsrLastname("Carrier");
        holder.setUsrIsActive(true);
        holder.setIsDeleted(false);
        // The holder and its link to the schedule are saved together in one call.
        TestServer.save(holder, new GlamExtExamScheduleObjholder(new GlamExtExamScheduleObjholderPK(examSchedId, HOLDER)));

        List<?> open = parcels(HOLDER, "");
        assertEquals(1, open.size());
        Map<?, ?> parcel = (Map<?, ?>) open.get(0);
        assertEquals(LOCK, parcel.get("apId"));
        assertEquals(CENTER, ((Map<?, ?>) parcel.get("center")).get("abbreviation"));
        assertEquals(SUBJECT, ((Map<?, ?>) parcel.get("timetable")).get("abbreviation"));
        // the listing is scoped to the caller
        assertEquals(0, parcels(ADMIN, "").size());

        Map<String, Object> confirm = new java.util.HashMap<String, Object>();
        confirm.put("examSchedId", examSchedId);
        confirm.put("apId", LOCK);
        // The confirmation names the schedule and the lock of the bag.
        assertEquals(200, json("PUT", "/parcel/", HOLDER, confirm).get("resultCode"));

        // A confirmed bag leaves the default listing and appears only with collected=true, with
        // the holder's id stored as its collector.
        assertEquals(0, parcels(HOLDER, "").size());
        List<?> collected = parcels(HOLDER, "?collected=true");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) collected.get(0)).get("bagCollected"));
        assertEquals(HOLDER, TestServer.value("select bag_collected_by from glam_ext_exam_schedule_lock where access_point_id = ?", LOCK));
    }
}
