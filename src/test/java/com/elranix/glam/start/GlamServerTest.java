package com.elranix.glam.start;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import com.elranix.test.TestServer;

import org.junit.Test;

/**
 * The web service as `mvn jetty:run` starts it ({@link TestServer}) answers from the database.
 */
public class GlamServerTest {

    /** /settings answers with the stored system settings row (the first by id). */
    @Test
    public void settingsResourceAnswersFromTheDatabase() throws Exception {
        try {
            TestServer.sql(true, "delete from interlock_system_settings",
                    "insert into interlock_system_settings (allow_sending_sms) values (?)");
            Object id = TestServer.value("select settings_id from interlock_system_settings", null);

            Map<?, ?> answer = TestServer.json("GET", "/settings/", null, null);
            assertEquals(200, answer.get("resultCode"));
            Map<?, ?> result = (Map<?, ?>) answer.get("result");
            assertEquals(id, result.get("id"));
            assertEquals(Boolean.TRUE, result.get("allowSendingSms"));
        } finally {
            TestServer.sql(null, "delete from interlock_system_settings");
        }
    }

    /** /tag lists the stored tags that match the name filter. */
    @Test
    public void tagResourceListsTagsByName() throws Exception {
        String name = "servertest-tag-" + System.nanoTime();
        try {
            TestServer.sql(name, "insert into glam_tag (tag_name, tag_description, is_deleted) values (?, 'listed by name', 0)");

            Map<?, ?> answer = TestServer.json("GET", "/tag/?name=" + name, null, null);
            assertEquals(200, answer.get("resultCode"));
            Map<?, ?> page = (Map<?, ?>) answer.get("result");
            assertEquals(1, page.get("totRowCount"));
            Map<?, ?> tag = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
            assertEquals(name, tag.get("tagName"));
        } finally {
            TestServer.sql(name, "delete from glam_tag where tag_name = ?");
        }
    }
}
