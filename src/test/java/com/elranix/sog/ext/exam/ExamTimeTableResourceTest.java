/*
 * Posts a subject to /timetable with start and end times. It then checks the stored start time,
 * the ADDED history row, the listing by abbreviation, and the refusal of a second subject with the
 * same abbreviation. All rows share one abbreviation, which the After method deletes, history
 * table first.
 */
package com.elranix.sog.ext.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;

import com.elranix.test.TestServer;

import org.junit.After;
import org.junit.Test;

/**
 * The exam timetable resource (/timetable) in the running web service ({@link TestServer}):
 * a subject is added with its history row, listed back, and a second subject with the same
 * abbreviation is refused.
 */
public class ExamTimeTableResourceTest {

    private static final String ABBREVIATION = "T7MAT1";

    @After
    public void removeSubject() throws Exception {
        TestServer.sql(ABBREVIATION, "delete from glam_his_ext_exam_timetable where table_abbreviation = ?",
                "delete from glam_ext_exam_timetable where table_abbreviation = ?");
    }

    private static Map<?, ?> call(String method, String path, String json) throws Exception {
        return TestServer.json(method, path, null, json);
    }

    @Test
    public void subjectIsAddedWithHistoryAndAbbreviationStaysUnique() throws Exception {
        // Times are epoch seconds: end minus start is 10800, a three-hour sitting.
        Map<?, ?> created = call("POST", "/timetable/",
                "{\"subject\":\"T7 Mathematics P1\",\"abbreviation\":\"" + ABBREVIATION + "\",\"start\":1700000000,\"end\":1700010800}");
        assertEquals(200, created.get("resultCode"));
        // The new table id comes back inside result and keys the database checks below.
        String tableId = (String) ((Map<?, ?>) created.get("result")).get("tableId");
        assertNotNull(tableId);

        assertEquals(1700000000, TestServer.value("select t.table_start_time from glam_ext_exam_timetable t where t.table_id = ?", tableId));
        // The timetable row points to its history row through his_id, and that history row must
        // record ADDED.
        assertEquals("ADDED", TestServer.value("select h.his_action from glam_ext_exam_timetable t "
                + "join glam_his_ext_exam_timetable h on h.his_id = t.his_id where t.table_id = ?", tableId));

        Map<?, ?> listed = call("GET", "/timetable/?abbreviation=" + ABBREVIATION, null);
        List<?> tables = (List<?>) ((Map<?, ?>) listed.get("result")).get("list");
        assertEquals(1, tables.size());
        assertEquals("T7 Mathematics P1", ((Map<?, ?>) tables.get(0)).get("subject"));

        // The second post reuses the abbreviation without any times and must be refused with 406.
        Map<?, ?> duplicate = call("POST", "/timetable/",
                "{\"subject\":\"T7 Mathematics P2\",\"abbreviation\":\"" + ABBREVIATION + "\"}");
        assertEquals(406, duplicate.get("resultCode"));
    }
}
