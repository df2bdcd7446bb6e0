package com.elranix.sog.logic.service;

import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.test.TestServer;

/**
 * Site schemas and their assets arranged in the test server's database for the tests of /schema,
 * /logic and /sequence, and removed with everything written for them (operations, rules, groups
 * and history), found by the schema name prefix of the test class.
 */
final class SchemaRows {

    /**
     * SchemaRows only holds static helpers and is never instantiated.
     */
    private SchemaRows() {
    }

    /** A stored schema (not deleted, not validated). */
    static GlamSchema schema(String name) throws Exception {
        GlamSchema schema = new GlamSchema();
        schema.setSchemaName(name);
        schema.setSchemaDescription("arranged by " + name);
        schema.setIsDeleted(false);
        schema.setSchemaValid(false);
        TestServer.save(schema);
        return schema;
    }

    /** A stored asset of the schema. */
    static GlamSchemaAsset asset(GlamSchema schema, String name, SchemaAsset.eAssetType type) throws Exception {
        GlamSchemaAsset asset = new GlamSchemaAsset();
        asset.setSchasName(name);
        asset.setAssetType(type);
        asset.setIsDeleted(false);
        asset.setSchema(schema);
        TestServer.save(asset);
        return asset;
    }

    /** Removes the schemas named with the prefix and every row written for them. */
    static void remove(String namePrefix) throws Exception {
        // Every ? in the statements below is bound to the same value, the name prefix followed by
        // "%".
        String schemas = "(select schema_id from glam_schema where schema_name like ?)";
        String assets = "(select asset_id from glam_schema_asset where schema_id in " + schemas + ")";
        String operations = "(select operation_id from glam_schema_operation_logic where asset_id in " + assets + ")";
        // Rules go before the operations and assets they name. parent_operation_id is nulled so
        // that operations pointing at each other can be deleted in one statement. group_id is
        // nulled before the groups are deleted, and each history table is cleared next to its live
        // table.
        String[] deletes = {
            "delete from glam_his_schema_asset_rule where asset_id in " + assets,
            "delete from glam_schema_asset_rule where asset_id in " + assets,
            "delete from glam_his_schema_asset_rule where operation_id in (select * from " + operations + " o)",
            "delete from glam_schema_asset_rule where operation_id in (select * from " + operations + " o)",
            "delete from glam_his_schema_operation_logic where asset_id in " + assets,
            "update glam_schema_operation_logic set parent_operation_id = null where asset_id in " + assets,
            "delete from glam_schema_operation_logic where asset_id in " + assets,
            "update glam_schema_asset set group_id = null where schema_id in " + schemas,
            "delete from glam_schema_asset_group where schema_id in " + schemas,
            "delete from glam_his_schema_asset_group where group_name like ?",
            "delete from glam_his_schema_asset where schema_id in " + schemas,
            "delete from glam_schema_asset where schema_id in " + schemas,
            "delete from glam_his_schema where schema_name like ?",
            "delete from glam_schema where schema_name like ?"};
        // The prefix becomes a LIKE pattern, so an underscore in it would match any single
        // character.
        TestServer.sql(namePrefix + "%", deletes);
    }
}
