package com.elranix.sog.ext.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The exam timetable resource (/timetable) in the running web service (as GlamServerTest starts it):
 * a subject is added with its history row, listed back, and a second subject with the same
 * abbreviation is refused.
 */
public class ExamTimeTableResourceTest {

    private static final String ABBREVIATION = "T7MAT1";

    private static Server server;
    private static String base;
    private static Properties settings;

    @BeforeClass
    public static void startServer() throws Exception {
        settings = new Properties();
        InputStream in = ExamTimeTableResourceTest.class.getResourceAsStream("/glam.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        settings.putAll(System.getProperties());

        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/glamservice");
        app.setResourceBase("005_elranix/src/main/webapp");
        app.setParentLoaderPriority(true);
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/glamservice";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection(settings.getProperty("glam.db.url"),
                settings.getProperty("glam.db.username"), settings.getProperty("glam.db.password"));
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
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            try {
                out.write(json.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        assertEquals(200, c.getResponseCode());
        InputStream body = c.getInputStream();
        try {
            return new ObjectMapper().readValue(body, Map.class);
        } finally {
            body.close();
        }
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
