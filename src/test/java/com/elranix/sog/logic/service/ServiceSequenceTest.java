/*
 * Drives the /sequence endpoint through the test server as an admin user and checks the logic it
 * writes for a schema. The test builds four assets, posts their places in the order, then reads
 * back every logic operation of the schema. closedNeighbours turns the operations into a map from
 * asset name to the sorted names its rules require closed, and asserts on the way that each
 * operation is AND and each rule is CLOSED. names builds the expected sets, and the @After cleanup
 * removes every row carrying PREFIX after each test.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /sequence: from the order in which a schema's assets are passed (outer door, inner door,
 * safe), each asset gets an AND operation requiring its neighbours in the sequence to be closed;
 * assets with the same place in the order share their neighbours and do not require each other.
 */
public class ServiceSequenceTest {

    /**
     * Registered once with the GLAM_ADMIN role in startServer; every request in the class goes out
     * as this user.
     */
    private static final String USER = "ServiceSequenceTest-admin";
    /**
     * Every schema and asset name starts with this prefix, so the cleanup can find the rows and
     * names() can rebuild the expected full names.
     */
    private static final String PREFIX = "SequenceTest-";

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before any test, because each call made as USER needs the account and its role to
        // exist.
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        // Runs after each test, even one whose assertion failed, so the next test starts without
        // these rows.
        SchemaRows.remove(PREFIX);
    }

    /**
     * Returns the decoded JSON answer as a map, from which the tests read "resultCode" and
     * "result".
     */
    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /**
     * One entry of the posted "assets" list: its place in the order under "sequence" and the asset
     * given only by its id; entries with the same number share a place.
     */
    private static Map<String, Object> step(GlamSchemaAsset asset, int sequence) {
        Map<String, Object> step = new HashMap<>();
        step.put("sequence", sequence);
        step.put("asset", Collections.singletonMap("assetId", asset.getAssetId()));
        return step;
    }

    /** Asset name -> names of the assets its operation requires closed. */
    private static Map<String, Set<String>> closedNeighbours(GlamSchema schema) throws Exception {
        // The answer's "result" is a page whose "list" holds one map per operation, with its asset
        // name and its rules.
        Map<?, ?> page = (Map<?, ?>) call("GET", "/logic/operation?schemaId=" + schema.getSchemaId(), null).get("result");
        Map<String, Set<String>> neighbours = new HashMap<>();
        for (Object item : (List<?>) page.get("list")) {
            Map<?, ?> operation = (Map<?, ?>) item;
            assertEquals("AND", operation.get("operation"));
            // A TreeSet makes the comparison with names() independent of the order in which the
            // rules come back.
            Set<String> closed = new TreeSet<>();
            for (Object rule : (List<?>) operation.get("rules")) {
                assertEquals("CLOSED", ((Map<?, ?>) rule).get("rule"));
                closed.add((String) ((Map<?, ?>) rule).get("ruleAssetName"));
            }
            neighbours.put((String) operation.get("assetName"), closed);
        }
        return neighbours;
    }

    /**
     * Adds PREFIX to each short name and sorts the result; names("outer", "inner") gives
     * {SequenceTest-inner, SequenceTest-outer}.
     */
    private static Set<String> names(String... names) {
        Set<String> set = new TreeSet<>();
        for (String name : names) {
            set.add(PREFIX + name);
        }
        return set;
    }

    @Test
    public void neighboursInTheSequenceMustBeClosed() throws Exception {
        GlamSchema schema = SchemaRows.schema(PREFIX + "branch");
        GlamSchemaAsset outer = SchemaRows.asset(schema, PREFIX + "outer", SchemaAsset.eAssetType.FAILSAFE);
        GlamSchemaAsset inner = SchemaRows.asset(schema, PREFIX + "inner", SchemaAsset.eAssetType.FAILSAFE);
        GlamSchemaAsset atm = SchemaRows.asset(schema, PREFIX + "atm", SchemaAsset.eAssetType.ATM);
        GlamSchemaAsset safe = SchemaRows.asset(schema, PREFIX + "safe", SchemaAsset.eAssetType.DROPSAFE);

        // Order posted: outer at 1, inner at 2, atm and safe both at 3.
        List<Object> steps = new ArrayList<>();
        steps.add(step(outer, 1));
        steps.add(step(inner, 2));
        steps.add(step(atm, 3));
        steps.add(step(safe, 3));
        // A resultCode of 200 means the sequence was accepted.
        assertEquals(200, call("POST", "/sequence/", Collections.singletonMap("assets", steps)).get("resultCode"));

        Map<String, Set<String>> neighbours = closedNeighbours(schema);
        // One operation for each of the four assets.
        assertEquals(4, neighbours.size());
        // The outer door needs every other asset closed: inner at place 2 and both assets at place
        // 3.
        assertEquals(names("inner", "atm", "safe"), neighbours.get(PREFIX + "outer"));
        assertEquals(names("outer", "atm", "safe"), neighbours.get(PREFIX + "inner"));
        // the two assets at place 3 need only the doors closed, not each other
        assertEquals(names("outer", "inner"), neighbours.get(PREFIX + "atm"));
        assertEquals(names("outer", "inner"), neighbours.get(PREFIX + "safe"));
    }
}
