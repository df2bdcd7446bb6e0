/*
 * Tests the /examschedule service in the running web service, with centers and subjects created
 * first through the /center and /timetable resources. centerAndSubject returns the pair of ids
 * that assign and the tests pass on. scheduleLock saves a lock and its link to a schedule
 * directly. remove(), run before and after each test, deletes rows in dependency order, and
 * removes centers through DELETE /center. The helpers are static and take the user and the
 * abbreviations as arguments.
 */
package com.elranix.sog.ext.exam.service;

import static com.elranix.test.TestServer.json;
import static com.elranix.test.TestServer.result;
import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLock;
import com.elranix.sog.exam.dbo.GlamExtExamScheduleLockPK;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /examschedule in the running web service: subjects are assigned to exam centers, listed,
 * read back with their locks, linked from a scanned parcel code and deassigned.
 */
public class ExamScheduleServiceTest {

    static final String USER = "ExamScheduleServiceTest";
    /** Abbreviations of this class; digits, as the scanned codes carry them (glam.examBarcode.regex). */
    static final String CENTER = "90418";
    static final String SUBJECT = "90417";
    static final String LOCK = "ExamScheduleServiceTest-lock";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    /** A center and a subject made through their own resources; returns {pointId, tableId}. */
    static String[] centerAndSubject(String user, String center, String subject) throws Exception {
        // The center's description is user + " center"; remove() relies on that text to clear its
        // point history rows.
        Map<?, ?> c = json("POST", "/center/", user, "{\"pointDescription\":\"" + user + " center\",\"abbreviation\":\"" + center
                + "\",\"longitude\":28.1,\"latitude\":-26.1}");
        // The subject runs for 10800 seconds (three hours) from start to end.
        Map<?, ?> t = json("POST", "/timetable/", user, "{\"subject\":\"" + user + " subject\",\"abbreviation\":\"" + subject
                + "\",\"start\":1700000000,\"end\":1700010800}");
        return new String[] { (String) ((Map<?, ?>) result(c)).get("pointId"), (String) ((Map<?, ?>) result(t)).get("tableId") };
    }

    /** Removes the schedule locks, the center (through /center, which drops its schedules) and the subject. */
    static void remove(String user, String center, String subject, String lock) throws Exception {
        // A subquery bound to the subject abbreviation, reused by several of the deletes below.
        String table = "(select table_id from glam_ext_exam_timetable where table_abbreviation = ?)";
        // Lock links and their history go first. They match LOCK exactly, so any extra lock needs
        // its own cleanup.
        TestServer.sql(lock, "delete from glam_his_ext_exam_schedule_ap where access_point_id = ?",
                "delete from glam_ext_exam_schedule_lock where access_point_id = ?");
        TestServer.sql(subject, "delete from glam_ext_exam_schedule_objholder where exam_sched_id in "
                + "(select exam_sched_id from glam_ext_exam_schedule where timetable_table_id in " + table + ")");
        TestServer.sql(lock, "delete from glam_access_point where access_point_id = ?");
        // Centers are looked up by abbreviation with an HQL query, then deleted through the
        // service, which also drops their schedules.
        List<?> pointIds = TestServer.read(s -> s.createQuery("select pointId from ExamCenter where centerAbbreviation = :a")
                .setString("a", center).list());
        for (Object pointId : pointIds) {
            json("DELETE", "/center/" + pointId, user, null);
        }
        TestServer.sql(subject, "delete from glam_his_ext_exam_schedule where timetable_table_id in " + table,
                "delete from glam_ext_exam_schedule where timetable_table_id in " + table,
                "delete from glam_his_ext_exam_timetable where table_abbreviation = ?",
                "delete from glam_ext_exam_timetable where table_abbreviation = ?");
        TestServer.sql(center, "delete from glam_his_ext_exam_center where center_abbreviation = ?");
        TestServer.sql(user + " center", "delete from glam_his_point where point_desc = ?");
    }

    /** A lock (access point) of the schedule: the parcel's bag lock. */
    static void scheduleLock(int examSchedId, String lockId, String description) throws Exception {
        // Saves the access point and its link to the schedule in one call. The RF id is fixed, so
        // every lock made here has RF id 90417.
        GlamAccessPoint lock = new GlamAccessPoint(lockId);
        lock.setAccessPointDescription(description);
        lock.setAccessPointRfId(90417L);
        lock.setAccessPointType(0);
        lock.setAccessPointStatus(Lock.eLockState.CLOSED);
        lock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
        lock.setIsDeleted(false);
        TestServer.save(lock, new GlamExtExamScheduleLock(new GlamExtExamScheduleLockPK(examSchedId, lockId)));
    }

    @Before
    @After
    public void removeRows() throws Exception {
        remove(USER, CENTER, SUBJECT, LOCK);
    }

    /**
     * Sends a one-element list holding a single {pointId, tableId} pair. The response's result is
     * a list, with one schedule for each pair.
     */
    static Map<?, ?> assign(String user, String[] ids) throws Exception {
        Map<String, String> pair = new HashMap<String, String>();
        pair.put("pointId", ids[0]);
        pair.put("tableId", ids[1]);
        return json("PUT", "/examschedule/assign/sub/center/", user, Collections.singletonList(pair));
    }

    @Test
    public void subjectIsAssignedListedAndDeassigned() throws Exception {
        String[] ids = centerAndSubject(USER, CENTER, SUBJECT);

        Map<?, ?> assigned = assign(USER, ids);
        assertEquals(200, assigned.get("resultCode"));
        Object examSchedId = ((Map<?, ?>) ((List<?>) result(assigned)).get(0)).get("examSchedId");

        Map<?, ?> listed = result(json("GET", "/examschedule/?centerAbbreviation=" + CENTER, USER, null));
        // totRowCount counts the schedules for the center; here there is exactly one.
        assertEquals(1, listed.get("totRowCount"));
        Map<?, ?> schedule = (Map<?, ?>) ((List<?>) listed.get("list")).get(0);
        assertEquals(SUBJECT, schedule.get("subjectAbbreviation"));
        assertEquals(examSchedId, schedule.get("examSchedId"));

        Map<String, String> pair = new HashMap<String, String>();
        pair.put("pointId", ids[0]);
        pair.put("tableId", ids[1]);
        Map<?, ?> deassigned = json("PUT", "/examschedule/deassign/sub/center/", USER, Collections.singletonList(pair));
        assertEquals(200, deassigned.get("resultCode"));
        listed = result(json("GET", "/examschedule/?centerAbbreviation=" + CENTER, USER, null));
        assertEquals(0, listed.get("totRowCount"));

        // an unknown center is reported
        pair.put("pointId", "ExamScheduleServiceTest-none");
        assertEquals(406, json("PUT", "/examschedule/assign/sub/center/", USER, Collections.singletonList(pair)).get("resultCode"));
    }

    @Test
    public void scheduleLocksAreNamedAfterSubjectAndCenter() throws Exception {
        String[] ids = centerAndSubject(USER, CENTER, SUBJECT);
        int examSchedId = (Integer) ((Map<?, ?>) ((List<?>) result(assign(USER, ids))).get(0)).get("examSchedId");
        scheduleLock(examSchedId, LOCK, "stored name");

        // Read by center, the lock's description is previewed as subject_center, "90417_90418",
        // instead of the stored text.
        Map<?, ?> lock = (Map<?, ?>) ((List<?>) ((Map<?, ?>) result(json("GET", "/examschedule/ap?pointId=" + ids[0], USER, null)))
                .get("list")).get(0);
        assertEquals(LOCK, lock.get("apId"));
        assertEquals(SUBJECT + "_" + CENTER, lock.get("apDescription"));
        // previewName=false returns the description as stored.
        lock = (Map<?, ?>) ((List<?>) ((Map<?, ?>) result(json("GET", "/examschedule/ap?previewName=false&examSchedId=" + examSchedId,
                USER, null))).get("list")).get(0);
        assertEquals("stored name", lock.get("apDescription"));
    }

    @Test
    public void scheduleLocksArePaged() throws Exception {
        String[] ids = centerAndSubject(USER, CENTER, SUBJECT);
        int examSchedId = (Integer) ((Map<?, ?>) ((List<?>) result(assign(USER, ids))).get(0)).get("examSchedId");
        scheduleLock(examSchedId, LOCK, "first");
        scheduleLock(examSchedId, LOCK + "2", "second");
        try {
            Map<?, ?> all = result(json("GET", "/examschedule/ap?previewName=false&examSchedId=" + examSchedId, USER, null));
            // limit=1 and offset=1 give the second entry of the full list. totRowCount is still 2,
            // the total count and not the page size.
            Map<?, ?> second = result(json("GET", "/examschedule/ap?previewName=false&limit=1&offset=1&examSchedId=" + examSchedId, USER, null));

            assertEquals(2, second.get("totRowCount"));
            assertEquals(Collections.singletonList(((List<?>) all.get("list")).get(1)), second.get("list"));
        } finally {
            // remove() matches only LOCK exactly, so the second lock is cleared here.
            TestServer.sql(LOCK + "2", "delete from glam_his_ext_exam_schedule_ap where access_point_id = ?",
                    "delete from glam_ext_exam_schedule_lock where access_point_id = ?",
                    "delete from glam_access_point where access_point_id = ?");
        }
    }

    @Test
    public void scannedParcelCodeLinksSubjectToCenter() throws Exception {
        centerAndSubject(USER, CENTER, SUBJECT);

        // consignment-session-centre
        Map<?, ?> linked = json("PUT", "/examschedule/link/subject/to/center/", USER, "{\"scanCode\":\"7-" + SUBJECT + "-" + CENTER + "\"}");
        assertEquals(200, linked.get("resultCode"));
        Map<?, ?> link = result(linked);
        assertEquals(CENTER, link.get("centerAbbreviation"));
        assertEquals(SUBJECT, link.get("subjectAbbreviation"));
        // The first part of the scan code, "7", is stored as the schedule's comment.
        assertEquals("7", TestServer.value("select sched_comment from glam_ext_exam_schedule where exam_sched_id = ?", link.get("examSchedId")));

        // A code without a center part is refused with reason FAULT_SCAN_CODE.
        Map<?, ?> faulty = json("PUT", "/examschedule/link/subject/to/center/", USER, "{\"scanCode\":\"7-" + SUBJECT + "\"}");
        assertEquals(406, faulty.get("resultCode"));
        assertEquals("FAULT_SCAN_CODE", ((Map<?, ?>) ((List<?>) faulty.get("serviceResult")).get(0)).get("m_ReasonCode"));
        // The code is well formed, but center 99999 does not exist, so it is still refused with
        // 406.
        Map<?, ?> unknownCenter = json("PUT", "/examschedule/link/subject/to/center/", USER, "{\"scanCode\":\"7-" + SUBJECT + "-99999\"}");
        assertEquals(406, unknownCenter.get("resultCode"));
    }
}
