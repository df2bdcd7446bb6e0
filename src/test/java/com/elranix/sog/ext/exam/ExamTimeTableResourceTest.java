package com.elranix.sog.ext.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import com.elranix.test.TestDb;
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

    private static Connection db() throws Exception {
        TestServer.start();
        return DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password());
    }

    @After
    public void removeSubject() throws Exception {
        Connection con = db();
        try {
            PreparedStatement his = con.prepareStatement(
                    "delete from glam_his_ext_exam_timetable where table_abbreviation = ?");
            his.setString(1, ABBREVIATION);
            his.executeUpdate();
            PreparedStatement table = con.prepareStatement("delete from glam_ext_exam_timetable where table_abbreviation = ?");
            table.setString(1, ABBREVIATION);
            table.executeUpdate();
        } finally {
            con.close();
        }
    }

    private static Map<?, ?> call(String method, String path, String json) throws Exception {
        HttpURLConnection c = TestServer.call(method, path, null, "application/json", json);
        assertEquals(200, c.getResponseCode());
        return TestServer.json(c);
    }

    @Test
    public void subjectIsAddedWithHistoryAndAbbreviationStaysUnique() throws Exception {
        Map<?, ?> created = call("POST", "/timetable/",
                "{\"subject\":\"T7 Mathematics P1\",\"abbreviation\":\"" + ABBREVIATION + "\",\"start\":1700000000,\"end\":1700010800}");
        assertEquals(200, created.get("resultCode"));
        String tableId = (String) ((Map<?, ?>) created.get("result")).get("tableId");
        assertNotNull(tableId);

        Connection con = db();
        try {
            PreparedStatement q = con.prepareStatement("select t.table_start_time, h.his_action from glam_ext_exam_timetable t "
                    + "join glam_his_ext_exam_timetable h on h.his_id = t.his_id where t.table_id = ?");
            q.setString(1, tableId);
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            assertEquals(1700000000, rs.getInt(1));
            assertEquals("ADDED", rs.getString(2));
        } finally {
            con.close();
        }

        Map<?, ?> listed = call("GET", "/timetable/?abbreviation=" + ABBREVIATION, null);
        List<?> tables = (List<?>) ((Map<?, ?>) listed.get("result")).get("list");
        assertEquals(1, tables.size());
        assertEquals("T7 Mathematics P1", ((Map<?, ?>) tables.get(0)).get("subject"));

        Map<?, ?> duplicate = call("POST", "/timetable/",
                "{\"subject\":\"T7 Mathematics P2\",\"abbreviation\":\"" + ABBREVIATION + "\"}");
        assertEquals(406, duplicate.get("resultCode"));
    }
}
