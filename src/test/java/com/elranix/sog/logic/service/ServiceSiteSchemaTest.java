/*
 * Exercises the /schema, /schema/feature and /asset/group endpoints through the test server as an
 * admin user. Each test checks both the JSON answer and what was stored, read back with
 * TestServer.get or a direct count query. Schema rows carry PREFIX and are removed after each
 * test, while the feature tests delete their own templates in finally blocks. firstError picks the
 * first entry of an answer's serviceResult list, which holds a reason code or the name of a
 * rejected field.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamLogicFeatureTimeDelay;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.test.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /schema: site schemas (the layout of a site's assets) created, listed, renamed, deleted and
 * validated once every asset has its logic; the logic feature templates listed and deleted.
 */
public class ServiceSiteSchemaTest {

    /**
     * Registered with the GLAM_ADMIN role before the tests; every call is made as this user.
     */
    private static final String USER = "ServiceSiteSchemaTest-admin";
    /**
     * Prefix on every schema, group and feature name, used by the cleanup and the name filters.
     */
    private static final String PREFIX = "SchemaTest-";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        // Runs after each test, pass or fail, so leftovers cannot change the row counts the next
        // test expects.
        SchemaRows.remove(PREFIX);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /**
     * Body for POST /schema/ with a fixed description; takenOrMissingNameIsRefused also passes a
     * blank name through it.
     */
    private static Map<String, Object> schema(String name) {
        Map<String, Object> schema = new HashMap<>();
        schema.put("name", name);
        schema.put("description", "branch with two ATMs");
        return schema;
    }

    /**
     * Reads the row straight from the server's database rather than through the service; it gives
     * null once the row is deleted, which the delete check relies on.
     */
    private static GlamSchema stored(Integer id) throws Exception {
        return TestServer.get(GlamSchema.class, id);
    }

    private static Object firstError(Map<?, ?> answer) {
        // Expects serviceResult to hold at least one entry, so it is only called on answers that
        // were refused.
        Map<?, ?> error = (Map<?, ?>) ((List<?>) answer.get("serviceResult")).get(0);
        // Uses m_ReasonCode when the entry has one, such as "REQ_ASSETS"; otherwise it uses the
        // field name, such as "name".
        return error.containsKey("m_ReasonCode") ? error.get("m_ReasonCode") : error.get("fieldName");
    }

    @Test
    public void schemaIsCreatedListedRenamedAndDeleted() throws Exception {
        Map<?, ?> created = call("POST", "/schema/", schema(PREFIX + "branch"));
        assertEquals(200, created.get("resultCode"));
        Map<?, ?> result = (Map<?, ?>) created.get("result");
        Integer id = (Integer) result.get("schemaId");
        assertNotNull(id);
        // A new schema starts out not validated.
        assertEquals(Boolean.FALSE, result.get("isValidated"));
        // The stored creator is the user name with "test-" in front of it.
        assertEquals("test-" + USER, stored(id).getSchemaCreatedBy());

        // %25 is the URL encoding of %, so the filter is "SchemaTest-%", and exactly this test's
        // schema is expected back.
        Map<?, ?> page = (Map<?, ?>) call("GET", "/schema/?name=" + PREFIX + "%25", null).get("result");
        assertEquals(1, page.get("totRowCount"));
        assertEquals(id, ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("schemaId"));

        // The PUT body selects the row by schemaId and carries the new name and description.
        Map<String, Object> rename = new HashMap<>();
        rename.put("schemaId", id);
        rename.put("name", PREFIX + "mall");
        rename.put("description", "mall kiosk");
        assertEquals(200, call("PUT", "/schema/", rename).get("resultCode"));
        assertEquals(PREFIX + "mall", stored(id).getSchemaName());
        // /schema/auto/name returns a plain list of names matching the filter, and the new name
        // must be one of them.
        assertTrue(((List<?>) call("GET", "/schema/auto/name?filter=" + PREFIX, null).get("result")).contains(PREFIX + "mall"));

        Map<?, ?> deleted = call("DELETE", "/schema/" + id, null);
        assertEquals(200, deleted.get("resultCode"));
        // The DELETE answer carries the deleted schema under its latest name.
        assertEquals(PREFIX + "mall", ((Map<?, ?>) deleted.get("result")).get("name"));
        assertNull(stored(id));
    }

    @Test
    public void schemaIsValidatedOnlyWhenItsAssetsHaveLogic() throws Exception {
        // Created with no assets, so the first validation fails with REQ_ASSETS.
        GlamSchema schema = SchemaRows.schema(PREFIX + "vault");
        String validate = "/schema/validate/" + schema.getSchemaId();
        assertEquals("REQ_ASSETS", firstError(call("PUT", validate, null)));

        SchemaRows.asset(schema, PREFIX + "atm", SchemaAsset.eAssetType.ATM);
        // Once an asset exists but has no logic, the reason becomes REQ_ASSET_LOGIC and the stored
        // flag stays false.
        assertEquals("REQ_ASSET_LOGIC", firstError(call("PUT", validate, null)));
        assertEquals(Boolean.FALSE, stored(schema.getSchemaId()).getSchemaValid());

        // force=true validates in spite of the missing logic, and the flag is set in both the
        // answer and the stored row.
        Map<?, ?> forced = call("PUT", validate + "?force=true", null);
        assertEquals(200, forced.get("resultCode"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) forced.get("result")).get("isValidated"));
        assertEquals(Boolean.TRUE, stored(schema.getSchemaId()).getSchemaValid());
    }

    /** Restoring a schema keeps its asset groups. */
    @Test
    public void restoredSchemaKeepsItsAssetGroups() throws Exception {
        GlamSchema schema = SchemaRows.schema(PREFIX + "vestibule");
        // Group body: owning schema, group name, and the names of its entry and exit.
        Map<String, Object> group = new HashMap<>();
        group.put("schemaId", schema.getSchemaId());
        group.put("name", PREFIX + "airlock");
        group.put("enterName", "outer");
        group.put("exitName", "inner");
        assertEquals(200, call("POST", "/asset/group/", group).get("resultCode"));

        // PUT /schema/{id} with no body is the restore call; afterwards the group table must still
        // hold exactly one row for the schema.
        assertEquals(200, call("PUT", "/schema/" + schema.getSchemaId(), null).get("resultCode"));
        assertEquals(1, TestServer.count("select count(*) from glam_schema_asset_group where schema_id = ?", schema.getSchemaId()));
    }

    @Test
    public void takenOrMissingNameIsRefused() throws Exception {
        // The first create succeeds and its answer is ignored; the second, with the same name, is
        // refused.
        call("POST", "/schema/", schema(PREFIX + "twin"));
        Map<?, ?> twin = call("POST", "/schema/", schema(PREFIX + "twin"));
        assertEquals(406, twin.get("resultCode"));
        assertEquals("name", firstError(twin));

        // A name of only spaces is refused as if it were missing, with the same 406 code and field
        // "name".
        Map<?, ?> nameless = call("POST", "/schema/", schema("  "));
        assertEquals(406, nameless.get("resultCode"));
        assertEquals("name", firstError(nameless));
    }

    /** A time delay template sent as JSON is stored as a time delay (by its type) and updated. */
    @Test
    public void timeDelayFeatureIsCreatedAndUpdated() throws Exception {
        // The "type" value TIME_DELAY decides that the template is stored as a time delay; both
        // durations are in seconds.
        Map<String, Object> delay = new HashMap<>();
        delay.put("name", PREFIX + "posted-delay");
        delay.put("type", "TIME_DELAY");
        delay.put("template", true);
        delay.put("delaySeconds", 600);
        delay.put("graceSeconds", 60);
        // If the answer has no id, id stays null and the finally block skips the delete.
        Integer id = (Integer) ((Map<?, ?>) call("POST", "/schema/feature", delay).get("result")).get("id");
        try {
            assertNotNull(id);
            // The same map is sent again with its id added, so the PUT updates the template, with
            // only delaySeconds changed from 600 to 300.
            delay.put("id", id);
            delay.put("delaySeconds", 300);
            assertEquals(200, call("PUT", "/schema/feature", delay).get("resultCode"));

            // Filters by name "SchemaTest-posted%" and by type, which leaves only this template.
            Map<?, ?> page = (Map<?, ?>) call("GET", "/schema/feature?name=" + PREFIX + "posted%25&type=TIME_DELAY", null).get("result");
            Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
            assertEquals(id, listed.get("id"));
            assertEquals("TIME_DELAY", listed.get("type"));
            // The updated delay is returned, while the grace period keeps its first value of 60.
            assertEquals(300, listed.get("delaySeconds"));
            assertEquals(60, listed.get("graceSeconds"));
        } finally {
            if (id != null) {
                call("DELETE", "/schema/feature/" + id, null);
            }
        }
    }

    /** Feature templates are listed by type with their settings, and deleted. */
    @Test
    public void featureTemplatesAreListedByTypeAndDeleted() throws Exception {
        // Both templates are saved directly with TestServer.save rather than posted, so the
        // listing reads rows that the endpoint did not create.
        GlamLogicFeatureTimeDelay delay = new GlamLogicFeatureTimeDelay();
        delay.setFeatureName(PREFIX + "delay");
        delay.setIsTemplate(true);
        delay.setEnabled(true);
        delay.setDelaySeconds(900);
        delay.setGraceSeconds(120);
        GlamLogicFeatureActivation activation = new GlamLogicFeatureActivation();
        activation.setFeatureName(PREFIX + "activation");
        activation.setIsTemplate(true);
        activation.setEnabled(true);
        TestServer.save(delay, activation);
        try {
            // The type filter keeps only the delay out of the two saved templates; without the
            // filter, both are counted.
            Map<?, ?> page = (Map<?, ?>) call("GET", "/schema/feature?name=" + PREFIX + "%25&type=TIME_DELAY", null).get("result");
            assertEquals(1, page.get("totRowCount"));
            Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
            assertEquals(PREFIX + "delay", listed.get("name"));
            assertEquals(900, listed.get("delaySeconds"));
            assertEquals(2, ((Map<?, ?>) call("GET", "/schema/feature?name=" + PREFIX + "%25", null).get("result")).get("totRowCount"));

            Map<?, ?> deleted = call("DELETE", "/schema/feature/" + delay.getFeatureId(), null);
            assertEquals(PREFIX + "delay", ((Map<?, ?>) deleted.get("result")).get("name"));
            // After the delete, only the activation template matches the prefix.
            assertEquals(1, ((Map<?, ?>) call("GET", "/schema/feature?name=" + PREFIX + "%25", null).get("result")).get("totRowCount"));
        } finally {
            // Runs even when an assertion fails, so neither template outlives the test.
            TestServer.delete(GlamLogicFeature.class, delay.getFeatureId(), activation.getFeatureId());
        }
    }
}
