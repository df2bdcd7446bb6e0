/*
 * Drives /center as an admin user. A center is posted with a description, an abbreviation and
 * coordinates, then listed with a wildcard, renamed, bound to a timetable subject and deleted. The
 * tests check the results, the refusal codes and the object holder row that follows the center.
 * Every center abbreviation starts with ECST and the subject is ECSTSUB, so removeCenters can find
 * all rows by those patterns before and after each test.
 */
package com.elranix.sog.ext.exam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /center in the running web service: an exam center (point, domain and object holder) is created,
 * listed, renamed together with its object holder and deleted.
 */
public class ExamCenterServiceTest {

    private static final String USER = "ExamCenterServiceTest";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    private static Map<?, ?> call(String method, String path, String json) throws Exception {
        return TestServer.json(method, path, USER, json);
    }

    /**
     * The holder is found by first name, which the tests expect to be the center's description,
     * with the abbreviation as the last name. The result is null when no holder has that first
     * name.
     */
    private static Object holderLastName(String firstName) throws Exception {
        return TestServer.read(s -> s.createQuery("select usrLastname from GlamObjholder where usrFirstname = :n")
                .setString("n", firstName).uniqueResult());
    }

    /** Removes the centers of this class (through the resource) and the subject. */
    @Before
    @After
    public void removeCenters() throws Exception {
        // After the resource deletes, SQL removes the schedules before the subject's timetable
        // rows, and the history rows last. Running before each test as well as after it means a
        // test that fails midway leaves nothing behind for the next one.
        List<?> pointIds = TestServer.read(s -> s.createQuery("select pointId from ExamCenter where centerAbbreviation like 'ECST%'").list());
        for (Object pointId : pointIds) {
            call("DELETE", "/center/" + pointId, null);
        }
        // The statements use fixed patterns, so no parameter is bound.
        TestServer.sql(null, "delete from glam_his_ext_exam_schedule where timetable_table_id in "
                + "(select table_id from glam_ext_exam_timetable where table_abbreviation = 'ECSTSUB')",
                "delete from glam_ext_exam_schedule where timetable_table_id in "
                + "(select table_id from glam_ext_exam_timetable where table_abbreviation = 'ECSTSUB')",
                "delete from glam_his_ext_exam_timetable where table_abbreviation = 'ECSTSUB'",
                "delete from glam_ext_exam_timetable where table_abbreviation = 'ECSTSUB'",
                "delete from glam_his_ext_exam_center where center_abbreviation like 'ECST%'",
                "delete from glam_his_point where point_desc like 'ECST%'");
    }

    @Test
    public void centerIsCreatedListedRenamedWithItsHolderAndDeleted() throws Exception {
        Map<?, ?> created = call("POST", "/center/", "{\"pointDescription\":\"ECST school\",\"abbreviation\":\"ECST1\","
                + "\"longitude\":28.05,\"latitude\":-26.2}");
        assertEquals(200, created.get("resultCode"));
        String pointId = (String) ((Map<?, ?>) created.get("result")).get("pointId");
        assertNotNull(pointId);
        // Creating a center also created its object holder.
        assertEquals("ECST1", holderLastName("ECST school"));

        // ECST1 is found through ECST*, which matches by the abbreviation's beginning.
        Map<?, ?> listed = call("GET", "/center/?abbreviation=ECST*", null);
        List<?> centers = (List<?>) ((Map<?, ?>) listed.get("result")).get("list");
        assertEquals(1, centers.size());
        assertEquals("ECST school", ((Map<?, ?>) centers.get(0)).get("pointDescription"));
        // The coordinates come back as they were posted.
        assertEquals(28.05, ((Map<?, ?>) centers.get(0)).get("longitude"));

        Map<?, ?> updated = call("PUT", "/center/", "{\"pointId\":\"" + pointId + "\",\"pointDescription\":\"ECST college\"}");
        assertEquals(200, updated.get("resultCode"));
        // Renaming moves the holder as well: the old first name finds nothing, and the new one
        // finds the same last name.
        assertNull(holderLastName("ECST school"));
        assertEquals("ECST1", holderLastName("ECST college"));

        Map<?, ?> deleted = call("DELETE", "/center/" + pointId, null);
        // The delete answers with the center it removed, under its new description, and the
        // center's holder is removed with it.
        assertEquals("ECST college", ((Map<?, ?>) deleted.get("result")).get("pointDescription"));
        assertNull(holderLastName("ECST college"));
        listed = call("GET", "/center/?abbreviation=ECST*", null);
        // Nothing matches ECST* any more.
        assertEquals(0, ((Map<?, ?>) listed.get("result")).get("totRowCount"));
    }

    @Test
    public void abbreviationsAreCompletedByTheirBeginning() throws Exception {
        call("POST", "/center/", "{\"pointDescription\":\"ECST begins\",\"abbreviation\":\"ECST5\",\"longitude\":1,\"latitude\":2}");

        // ECST5 begins with the filter ECST but does not end with it, so bw finds it and ew finds
        // nothing.
        Map<?, ?> begins = call("GET", "/center/auto/abbreviation/?filter=ECST&match=bw", null);
        assertEquals(Arrays.asList("ECST5"), begins.get("result"));
        Map<?, ?> ends = call("GET", "/center/auto/abbreviation/?filter=ECST&match=ew", null);
        assertEquals(Collections.emptyList(), ends.get("result"));
    }

    @Test
    public void invalidOrDuplicateCentersAreRefused() throws Exception {
        Map<?, ?> missingPlace = call("POST", "/center/", "{\"pointDescription\":\"ECST nowhere\",\"abbreviation\":\"ECST2\"}");
        assertEquals(406, missingPlace.get("resultCode"));
        // A center without coordinates is refused, with two entries in serviceResult.
        assertEquals(2, ((List<?>) missingPlace.get("serviceResult")).size());

        call("POST", "/center/", "{\"pointDescription\":\"ECST first\",\"abbreviation\":\"ECST2\",\"longitude\":1,\"latitude\":2}");
        // This uses the same abbreviation as the first center, so the error names the abbreviation
        // field.
        Map<?, ?> duplicate = call("POST", "/center/", "{\"pointDescription\":\"ECST second\",\"abbreviation\":\"ECST2\",\"longitude\":1,\"latitude\":2}");
        assertEquals(406, duplicate.get("resultCode"));
        Map<?, ?> error = (Map<?, ?>) ((List<?>) duplicate.get("serviceResult")).get(0);
        assertEquals("abbreviation", error.get("fieldName"));
    }

    @Test
    public void centerIsBoundToASubjectByAbbreviations() throws Exception {
        call("POST", "/center/", "{\"pointDescription\":\"ECST bound\",\"abbreviation\":\"ECST3\",\"longitude\":1,\"latitude\":2}");
        call("POST", "/timetable/", "{\"subject\":\"ECST subject\",\"abbreviation\":\"ECSTSUB\",\"start\":1700000000,\"end\":1700010800}");

        // Binding goes by the two abbreviations and creates one schedule for the center, which
        // /examschedule then lists.
        Map<?, ?> bound = call("PUT", "/center/bind", "{\"centerAbbreviation\":\"ECST3\",\"examAbbreviation\":\"ECSTSUB\"}");
        assertEquals("SUCCESS", ((Map<?, ?>) bound.get("result")).get("bindResult"));
        Map<?, ?> scheduled = call("GET", "/examschedule/?centerAbbreviation=ECST3", null);
        List<?> schedules = (List<?>) ((Map<?, ?>) scheduled.get("result")).get("list");
        assertEquals(1, schedules.size());
        assertEquals("ECSTSUB", ((Map<?, ?>) schedules.get(0)).get("subjectAbbreviation"));

        // An unknown subject is reported in bindResult, not as a result code.
        Map<?, ?> unknown = call("PUT", "/center/bind", "{\"centerAbbreviation\":\"ECST3\",\"examAbbreviation\":\"ECSTNONE\"}");
        assertEquals("UNKNOWN_SUBJECT", ((Map<?, ?>) unknown.get("result")).get("bindResult"));
    }
}
