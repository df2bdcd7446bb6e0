package com.elranix.glam.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import com.elranix.glam.api.ServerStatus;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.SystemService;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import org.junit.Test;

/**
 * The web service as `mvn jetty:run` starts it ({@link TestServer}) answers from the database.
 */
public class GlamServerTest {

    private static Connection db() throws Exception {
        TestServer.start();
        return DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password());
    }

    private static Map<?, ?> getJson(String path) throws Exception {
        HttpURLConnection c = TestServer.call("GET", path, null, null, null);
        assertEquals(200, c.getResponseCode());
        return TestServer.json(c);
    }

    /** /settings answers with the stored system settings row (the first by id). */
    @Test
    public void settingsResourceAnswersFromTheDatabase() throws Exception {
        Connection con = db();
        try {
            Statement st = con.createStatement();
            st.executeUpdate("delete from interlock_system_settings");
            PreparedStatement ins = con.prepareStatement(
                    "insert into interlock_system_settings (allow_sending_sms) values (?)", Statement.RETURN_GENERATED_KEYS);
            ins.setBoolean(1, true);
            ins.executeUpdate();
            ResultSet keys = ins.getGeneratedKeys();
            keys.next();
            int id = keys.getInt(1);

            Map<?, ?> answer = getJson("/settings/");
            assertEquals(200, answer.get("resultCode"));
            Map<?, ?> result = (Map<?, ?>) answer.get("result");
            assertEquals(id, result.get("id"));
            assertEquals(Boolean.TRUE, result.get("allowSendingSms"));
        } finally {
            con.createStatement().executeUpdate("delete from interlock_system_settings");
            con.close();
        }
    }

    /** /system/ping answers the client library's ping, the call glam_and and srmd wait on at start. */
    @Test
    public void pingAnswersTheDaemonsClient() throws Exception {
        GlamSessionFactory.initialize(new GlamConfig(TestServer.start(), null, null));
        ServerStatus status = new SystemService(GlamSessionFactory.createSession()).ping();
        assertNotNull(status);
        assertEquals("unknown", status.getUsername());
        assertTrue(status.getFreeMemory().endsWith(" MB"));
    }

    /** /tag lists the stored tags that match the name filter. */
    @Test
    public void tagResourceListsTagsByName() throws Exception {
        String name = "servertest-tag-" + System.nanoTime();
        Connection con = db();
        try {
            PreparedStatement ins = con.prepareStatement(
                    "insert into glam_tag (tag_name, tag_description, is_deleted) values (?, ?, ?)");
            ins.setString(1, name);
            ins.setString(2, "listed by name");
            ins.setBoolean(3, false);
            ins.executeUpdate();

            Map<?, ?> answer = getJson("/tag/?name=" + name);
            assertEquals(200, answer.get("resultCode"));
            Map<?, ?> page = (Map<?, ?>) answer.get("result");
            assertEquals(1, page.get("totRowCount"));
            Map<?, ?> tag = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
            assertEquals(name, tag.get("tagName"));
        } finally {
            PreparedStatement del = con.prepareStatement("delete from glam_tag where tag_name = ?");
            del.setString(1, name);
            del.executeUpdate();
            con.close();
        }
    }
}
