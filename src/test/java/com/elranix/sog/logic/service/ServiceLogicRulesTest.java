/*
 * Runs the /logic endpoints over HTTP through TestServer as an admin user. Each test gets a fresh
 * schema with three assets of different types, and SchemaRows removes every row under PREFIX
 * afterwards. Operations group one asset's rules, each rule naming another asset and the state it
 * must be in. Listing with populateEmptyRules also returns placeholders for assets without an
 * operation. The tests cover creating operations with rules, adding rules, refusing invalid
 * operations, and deleting one operation or all of a schema's.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /logic: the operations of a schema's assets (which other assets must be open or closed before
 * one may be opened) and their rules, created, listed and deleted.
 */
public class ServiceLogicRulesTest {

    private static final String USER = "ServiceLogicRulesTest-admin";
    private static final String PREFIX = "LogicTest-";

    /**
     * These are recreated before each test, so the asset ids differ between tests.
     */
    private GlamSchema schema;
    private GlamSchemaAsset vault;
    private GlamSchemaAsset atm;
    private GlamSchemaAsset gate;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @Before
    public void addSchema() throws Exception {
        schema = SchemaRows.schema(PREFIX + "branch");
        vault = SchemaRows.asset(schema, PREFIX + "vault", SchemaAsset.eAssetType.DROPSAFE);
        atm = SchemaRows.asset(schema, PREFIX + "atm", SchemaAsset.eAssetType.ATM);
        // Unlike the two other assets, the PRE_LOCK gate never appears in the listing, not even as
        // a placeholder.
        gate = SchemaRows.asset(schema, PREFIX + "gate", SchemaAsset.eAssetType.PRE_LOCK);
    }

    @After
    public void removeRows() throws Exception {
        // The removal matches the schema name prefix, so it also clears the operations, rules and
        // history the endpoints wrote.
        SchemaRows.remove(PREFIX);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /**
     * Builds a rule: the asset it names must be in the given state, such as OPEN or CLOSED.
     */
    private static Map<String, Object> rule(GlamSchemaAsset asset, String state) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("assetId", asset.getAssetId());
        rule.put("rule", state);
        return rule;
    }

    /**
     * Builds an operation for the asset that combines its rules with AND. With no rules passed,
     * the operation is created empty.
     */
    private Map<String, Object> operation(GlamSchemaAsset asset, Object... rules) {
        Map<String, Object> operation = new HashMap<>();
        operation.put("assetId", asset.getAssetId());
        operation.put("operation", "AND");
        operation.put("rules", Arrays.asList(rules));
        return operation;
    }

    private List<?> schemaOperations() throws Exception {
        Map<?, ?> page = (Map<?, ?>) call("GET", "/logic/operation?schemaId=" + schema.getSchemaId()
                + "&populateEmptyRules=true", null).get("result");
        return (List<?>) page.get("list");
    }

    /**
     * The vault opens only with the ATM closed; a rule on the vault itself is refused. Listed for
     * the schema, the stored operations come first, then an empty one for the ATM (without
     * operation yet); the pre-lock gate gets none.
     */
    @Test
    public void operationWithRulesIsCreatedListedAndDeleted() throws Exception {
        Map<?, ?> created = call("POST", "/logic/operation", operation(vault, rule(atm, "CLOSED"), rule(vault, "CLOSED")));
        assertEquals(200, created.get("resultCode"));
        Map<?, ?> batch = (Map<?, ?>) created.get("result");
        Integer operationId = (Integer) ((Map<?, ?>) batch.get("operation")).get("operationId");
        assertNotNull(operationId);
        List<?> failures = (List<?>) batch.get("failures");
        // The rule naming the vault itself is reported as a failure with fault
        // CANNOT_ASSIGN_TO_SELF, yet the operation is still created with the valid ATM rule.
        assertEquals(1, failures.size());
        assertEquals("CANNOT_ASSIGN_TO_SELF", ((Map<?, ?>) failures.get(0)).get("fault"));

        List<?> operations = schemaOperations();
        // The two entries are the vault's stored operation followed by the ATM's placeholder; the
        // gate gets none.
        assertEquals(2, operations.size());
        Map<?, ?> vaultOperation = (Map<?, ?>) operations.get(0);
        assertEquals(operationId, vaultOperation.get("operationId"));
        List<?> rules = (List<?>) vaultOperation.get("rules");
        assertEquals(1, rules.size());
        assertEquals(atm.getAssetId(), ((Map<?, ?>) rules.get(0)).get("assetId"));
        assertEquals("CLOSED", ((Map<?, ?>) rules.get(0)).get("rule"));
        Map<?, ?> atmPlaceholder = (Map<?, ?>) operations.get(1);
        assertEquals(atm.getAssetId(), atmPlaceholder.get("assetId"));
        assertNull(atmPlaceholder.get("operationId"));

        Map<?, ?> ruleList = (Map<?, ?>) call("GET", "/logic/rule?operationId=" + operationId, null).get("result");
        assertEquals(1, ruleList.get("totRowCount"));

        // After the delete, both assets are listed as placeholders, so the operation's rules went
        // with it.
        assertEquals(200, call("DELETE", "/logic/operation/" + operationId, null).get("resultCode"));
        operations = schemaOperations();
        assertEquals(2, operations.size());
        for (Object operation : operations) {
            assertNull(((Map<?, ?>) operation).get("operationId"));
        }
    }

    /** A rule added to an operation, and an operation of an unknown asset or without type. */
    @Test
    public void ruleIsAddedAndIncompleteOperationsAreRefused() throws Exception {
        Map<?, ?> batch = (Map<?, ?>) call("POST", "/logic/operation", operation(atm)).get("result");
        Integer operationId = (Integer) ((Map<?, ?>) batch.get("operation")).get("operationId");

        Map<String, Object> rule = rule(vault, "OPEN");
        // The new rule is attached to the ATM operation created just above by naming its
        // operationId.
        rule.put("operationId", operationId);
        assertEquals(200, call("POST", "/logic/rule", rule).get("resultCode"));
        // The ATM now has the only stored operation, so it is listed first.
        Map<?, ?> atmOperation = (Map<?, ?>) schemaOperations().get(0);
        assertEquals(vault.getAssetId(), ((Map<?, ?>) ((List<?>) atmOperation.get("rules")).get(0)).get("assetId"));

        Map<String, Object> unknown = operation(atm);
        // The asset id -1 matches no asset, so the operation is refused with 406.
        unknown.put("assetId", -1);
        assertEquals(406, call("POST", "/logic/operation", unknown).get("resultCode"));
        Map<String, Object> untyped = operation(vault);
        // Without the operation type the request is refused as well.
        untyped.remove("operation");
        assertEquals(406, call("POST", "/logic/operation", untyped).get("resultCode"));
    }

    @Test
    public void allRulesOfASchemaAreDeleted() throws Exception {
        call("POST", "/logic/operation", operation(vault, rule(atm, "CLOSED")));
        call("POST", "/logic/operation", operation(atm, rule(vault, "CLOSED")));

        // Both assets now have stored operations, so the second entry also carries an operationId.
        assertNotNull(((Map<?, ?>) schemaOperations().get(1)).get("operationId"));

        // A single delete for the schema removes every operation, and both assets return as
        // placeholders.
        assertEquals(200, call("DELETE", "/logic/for/schema/" + schema.getSchemaId(), null).get("resultCode"));
        List<?> operations = schemaOperations();
        assertEquals(2, operations.size());
        for (Object operation : operations) {
            assertNull(((Map<?, ?>) operation).get("operationId"));
        }
    }
}
