/*
 * Drives the /asset resource through `TestServer` as a GLAM_ADMIN user, for two kinds of asset.
 * Schema assets and groups are made in schemas built by `SchemaRows`. Tracked assets are stored by
 * `tracked` with the asset type that `addType` makes before each test. After each test
 * `removeRows` clears everything named with the prefix P, in this order: asset logs with their
 * access point logs, then devices, links, assets and types, and finally the schema rows through
 * `SchemaRows.remove`. Answers are read as JSON maps, and `firstError` picks out the reason code
 * of the first refusal.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetTarget;
import com.elranix.glam.dbo.GlamAssetTrigger;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.sog.logic.api.SchemaAsset;
import com.elranix.sog.logic.dbo.GlamLogicFeature;
import com.elranix.sog.logic.dbo.GlamLogicFeatureActivation;
import com.elranix.sog.logic.dbo.GlamSchema;
import com.elranix.sog.logic.dbo.GlamSchemaAsset;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /asset (ServiceSchemaAsset): schema assets (glam_schema_asset) created in a site schema; tracked
 * assets (glam_asset) updated, found by name, approved, (softly) deleted, the rules of linking
 * them, the assets linked to one (with their devices) and a fake discovered asset.
 */
public class ServiceSchemaAssetTest {

    private static final String P = "ServiceSchemaAssetTest";
    private static final String USER = P + "-admin";

    /**
     * Id of the type made in `addType` for the current test; every asset from `tracked` uses it.
     */
    private Integer typeId;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @Before
    public void addType() throws Exception {
        // A fresh P-meter type per test, removed by the type_name delete in `removeRows`.
        GlamAssetType type = new GlamAssetType();
        type.setName(P + "-meter");
        type.setIsDeleted(false);
        TestServer.save(type);
        typeId = type.getId();
    }

    @After
    public void removeRows() throws Exception {
        // The ids of this test's assets as an SQL subquery, matched on the name prefix.
        String assets = "(select asset_id from glam_asset where asset_name like '" + P + "%')";
        // the asset logs refer to the access point logs they are kept in
        TestServer.write(s -> {
            // The access point log ids are read first, because once the asset logs are deleted
            // nothing links those logs to these assets.
            List<?> logIds = s.createSQLQuery("select access_point_log_id from glam_asset_log where asset_id in " + assets).list();
            s.createSQLQuery("delete from glam_asset_log where asset_id in " + assets).executeUpdate();
            for (Object logId : logIds) {
                s.createSQLQuery("delete from glam_access_point_log where access_point_log_id = ?").setParameter(0, logId).executeUpdate();
            }
        });
        // Shared tail that matches link rows of the prefixed assets.
        String named = " in (select asset_id from glam_asset where asset_name like ?)";
        // Devices and both kinds of link row go before the assets they name, and the assets go
        // before their type.
        TestServer.sql(P + "%", "delete from glam_device where device_name like ?",
                "delete from glam_asset_target where target_asset_id" + named,
                "delete from glam_asset_trigger where source_asset_id" + named,
                "delete from glam_asset where asset_name like ?",
                "delete from glam_asset_type where type_name like ?");
        // Schemas and schema assets made through `SchemaRows` under this prefix are handed back to
        // it for removal.
        SchemaRows.remove(P);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /** A stored tracked asset, as a key discovers it. */
    private Integer tracked(String name) throws Exception {
        GlamAsset asset = new GlamAsset();
        asset.setName(name);
        asset.setDescription("water meter");
        asset.setTypeId(typeId);
        // its finder is a system user who is not a keyholder: the approval event names them all the same
        asset.setCreatedById("test-" + USER);
        TestServer.save(asset);
        return asset.getId();
    }

    private static GlamAsset stored(Integer id) throws Exception {
        return TestServer.get(GlamAsset.class, id);
    }

    private static Object firstError(Map<?, ?> answer) {
        // Reads m_ReasonCode of the first entry under serviceResult and throws if there is none.
        return ((Map<?, ?>) ((List<?>) answer.get("serviceResult")).get(0)).get("m_ReasonCode");
    }

    /** A schema asset is created in its schema; a second of the same name there is refused. */
    @Test
    public void schemaAssetIsCreated() throws Exception {
        // `SchemaRows.schema` gives a stored schema; the body ties the new asset to it by
        // schemaId.
        GlamSchema schema = SchemaRows.schema(P + "-branch");
        Map<String, Object> atm = new HashMap<>();
        atm.put("schemaId", schema.getSchemaId());
        atm.put("name", "ATM 1");
        atm.put("assetType", "ATM");
        Map<?, ?> created = call("POST", "/asset/", atm);
        assertEquals(200, created.get("resultCode"));
        // The returned assetId is used to load the stored row and check its name and schema.
        GlamSchemaAsset stored = TestServer.get(GlamSchemaAsset.class, (Integer) ((Map<?, ?>) created.get("result")).get("assetId"));
        assertEquals("ATM 1", stored.getSchasName());
        assertEquals(schema.getSchemaId(), stored.getSchema().getSchemaId());

        // The identical body is refused with 406, since that name already exists in the schema.
        assertEquals(406, call("POST", "/asset/", atm).get("resultCode"));
    }

    /** An abbreviation longer than its column is not stored, and the create says so. */
    @Test
    public void assetGroupTheDatabaseRefusesIsNotReportedCreated() throws Exception {
        GlamSchema schema = SchemaRows.schema(P + "-vault");
        Map<String, Object> group = new HashMap<>();
        group.put("schemaId", schema.getSchemaId());
        group.put("name", P + "-door");
        // 300 'D' characters; the create answers 406 and no group row is left in the schema.
        group.put("abbreviation", new String(new char[300]).replace('\0', 'D'));
        group.put("enterName", "outer");
        group.put("exitName", "inner");
        assertEquals(406, call("POST", "/asset/group/", group).get("resultCode"));
        assertEquals(0, TestServer.count("select count(*) from glam_schema_asset_group where schema_id = ?", schema.getSchemaId()));
    }

    /**
     * A feature a site has its own setting of cannot be taken off the group's asset, and the
     * update says so.
     */
    @Test
    public void groupUpdateTheDatabaseRefusesIsNotReportedDone() throws Exception {
        // A template activation whose feature id goes into the group's feature list, so the
        // group's asset gets that feature.
        GlamLogicFeatureActivation template = new GlamLogicFeatureActivation();
        template.setFeatureName(P + "-activation");
        template.setIsTemplate(true);
        template.setEnabled(true);
        TestServer.save(template);
        Map<String, Object> group = new HashMap<>();
        group.put("schemaId", SchemaRows.schema(P + "-strongroom").getSchemaId());
        group.put("name", P + "-gate");
        group.put("enterName", "outer");
        group.put("exitName", "inner");
        group.put("feature", Collections.singletonList(Collections.singletonMap("id", template.getFeatureId())));
        // The create's answer is not checked; only its groupId is used below.
        Map<?, ?> created = (Map<?, ?>) call("POST", "/asset/group/", group).get("result");
        try {
            // the site's setting, a feature of its own joined on the link's saaf_id
            TestServer.write(s -> {
                // The new feature gets a saaf_id one above the current highest, or 1 when the
                // table has no saaf_id yet.
                s.createSQLQuery("insert into glam_logic_feature (feature_name, saaf_id)"
                        + " select ?, coalesce(max(saaf_id), 0) + 1 from glam_logic_feature")
                        .setParameter(0, P + "-site").executeUpdate();
                // Links the site feature, by its saaf_id, to every glam_schema_asset_feature row
                // of the template feature, under site point P-site.
                s.createSQLQuery("insert into glam_site_ap_asset_feature (saaf_id, saf_id, asset_id, site_point_id)"
                        + " select l.saaf_id, f.saf_id, f.schema_asset_id, ? from glam_logic_feature l, glam_schema_asset_feature f"
                        + " where l.feature_name = ? and f.feature_id = ?")
                        .setParameter(0, P + "-site").setParameter(1, P + "-site").setParameter(2, template.getFeatureId())
                        .executeUpdate();
            });
            Map<String, Object> change = new HashMap<>();
            change.put("groupId", created.get("groupId"));
            // An empty feature list asks to take every feature off the group, which the site link
            // prevents, so the update answers 406.
            change.put("feature", Collections.emptyList());
            assertEquals(406, call("PUT", "/asset/group/", change).get("resultCode"));
        } finally {
            // The cleanup runs even when the assertion fails; site link rows go before the feature
            // rows they point at.
            TestServer.sql(P + "%", "delete from glam_site_ap_asset_feature where site_point_id like ?",
                    "delete from glam_logic_feature where saaf_id is not null and feature_name like ?");
            // The group's schema asset feature rows go before the template they name.
            TestServer.sql(template.getFeatureId(), "delete from glam_schema_asset_feature where feature_id = ?");
            TestServer.delete(GlamLogicFeature.class, template.getFeatureId());
        }
    }

    /** A deleted schema asset is restored, not removed. */
    @Test
    public void deletedSchemaAssetIsRestored() throws Exception {
        GlamSchemaAsset atm = SchemaRows.asset(SchemaRows.schema(P + "-restore"), "ATM 2", SchemaAsset.eAssetType.ATM);
        // The delete flag is set by a direct query, not through the resource.
        TestServer.write(s -> s.createQuery("update GlamSchemaAsset set isDeleted = true where assetId = :id")
                .setParameter("id", atm.getAssetId()).executeUpdate());

        // A PUT with no body on a deleted asset's id clears its flag.
        assertEquals(200, call("PUT", "/asset/" + atm.getAssetId(), null).get("resultCode"));
        assertFalse(TestServer.get(GlamSchemaAsset.class, atm.getAssetId()).getIsDeleted());
    }

    /** A schema's assets are listed in the requested direction of their name. */
    @Test
    public void schemaAssetsAreListedInTheRequestedOrder() throws Exception {
        GlamSchema schema = SchemaRows.schema(P + "-order");
        SchemaRows.asset(schema, "ATM A", SchemaAsset.eAssetType.ATM);
        SchemaRows.asset(schema, "ATM B", SchemaAsset.eAssetType.ATM);
        // Each call appends its own direction to the same query.
        String query = "/asset/?orderon=name&schemaId=" + schema.getSchemaId() + "&orderby=";

        // The two names are listed A then B ascending and reversed descending.
        assertEquals(java.util.Arrays.asList("ATM A", "ATM B"), names(query + "ASC"));
        assertEquals(java.util.Arrays.asList("ATM B", "ATM A"), names(query + "DESC"));
    }

    private static List<Object> names(String query) throws Exception {
        List<Object> names = new java.util.ArrayList<>();
        // Collects the names in the order the answer lists them.
        for (Object asset : (List<?>) ((Map<?, ?>) call("GET", query, null).get("result")).get("list")) {
            names.add(((Map<?, ?>) asset).get("name"));
        }
        return names;
    }

    @Test
    public void assetIsUpdatedFoundByNameAndDeleted() throws Exception {
        Integer id = tracked(P + "-m1");

        Map<String, Object> change = new HashMap<>();
        change.put("id", id);
        change.put("description", "gas meter");
        // Only id and description are sent, and the name stays as it was.
        assertEquals(202, call("POST", "/asset/update_asset", change).get("resultCode"));
        assertEquals("gas meter", stored(id).getDescription());
        assertEquals(P + "-m1", stored(id).getName());
        // The name search uses the prefix P-m as its filter and answers with a list of names.
        String byName = "/asset/auto/name?filter=" + P + "-m";
        assertTrue(((List<?>) call("GET", byName, null).get("result")).contains(P + "-m1"));

        assertEquals(200, call("DELETE", "/asset/delete_asset/" + id, null).get("resultCode"));
        // The delete is soft: the row stays with isDeleted set, and the name search no longer
        // lists it.
        assertTrue(stored(id).getIsDeleted());
        assertFalse(((List<?>) call("GET", byName, null).get("result")).contains(P + "-m1"));
    }

    @Test
    public void discoveredAssetIsApproved() throws Exception {
        Integer id = tracked(P + "-found");

        Map<String, Object> approval = new HashMap<>();
        approval.put("id", id);
        approval.put("name", P + "-found");
        // The approval body gives the asset's id and its name.
        Map<?, ?> approved = call("POST", "/asset/approve_asset", approval);
        assertEquals(202, approved.get("resultCode"));
        assertEquals("APPROVED", ((Map<?, ?>) approved.get("result")).get("state"));
        GlamAsset stored = stored(id);
        assertEquals("APPROVED", stored.getState());
        // The approver is the creator set in `tracked`, and one asset log row is written for the
        // approval.
        assertEquals("test-" + USER, stored.getApprovedById());
        assertEquals(1, TestServer.count("select count(*) from glam_asset_log where asset_id = ?", id));
    }

    /** Linking an asset to itself or without a device. */
    @Test
    public void invalidLinksAreRefused() throws Exception {
        Integer id = tracked(P + "-a");
        Integer other = tracked(P + "-b");

        // The same id on both sides is refused as SFC_SAME_ASSET; only the reason code is checked.
        assertEquals("SFC_SAME_ASSET", firstError(call("PUT", "/asset/link/" + id + "/asset/" + id, null)));
        // Two distinct assets, neither with a device, give 406 with SFC_NOT_ASSIGNED.
        Map<?, ?> unassigned = call("PUT", "/asset/link/" + id + "/asset/" + other, null);
        assertEquals(406, unassigned.get("resultCode"));
        assertEquals("SFC_NOT_ASSIGNED", firstError(unassigned));
    }

    /** The assets linked to an asset come with their first device when iotEnabled is set. */
    @Test
    public void linkedAssetsComeWithTheirDevice() throws Exception {
        Integer a = tracked(P + "-a");
        Integer b = tracked(P + "-b");
        for (Integer id : new Integer[] {a, b}) {
            // Each asset gets one device whose name and EU id are P-node followed by the asset id.
            Device device = new Device();
            device.setDeviceName(P + "-node" + id);
            device.setDeviceEuId(P + "-node" + id);
            device.setAssetId(id);
            TestServer.save(device);
        }
        // With both assets having a device, the link from a to b is accepted.
        assertEquals(200, call("PUT", "/asset/link/" + a + "/asset/" + b, null).get("resultCode"));

        // With iotEnabled set, the first listed asset is b, together with its device.
        Map<?, ?> page = (Map<?, ?>) call("GET", "/asset/linked?iotEnabled=true&assetId=" + a, null).get("result");
        Map<?, ?> linked = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(b, linked.get("id"));
        assertEquals(P + "-node" + b, ((Map<?, ?>) linked.get("device")).get("deviceName"));
    }

    /** The assets linked to an asset are listed in the requested direction of their links' order. */
    @Test
    public void linkedAssetsAreListedInTheRequestedOrder() throws Exception {
        Integer a = tracked(P + "-a");
        // a link of its own from each (linking through /asset/link keeps a single partner)
        for (String name : new String[] {P + "-c", P + "-b"}) {
            // A trigger from the new asset and a target of a make one link; the c link is saved
            // before the b link.
            GlamAssetTrigger trigger = new GlamAssetTrigger();
            trigger.setSourceAssetId(tracked(name));
            TestServer.save(trigger);
            GlamAssetTarget target = new GlamAssetTarget();
            target.setSourceId(trigger.getId());
            target.setTargetAssetId(a);
            TestServer.save(target);
        }
        String query = "/asset/linked?assetId=" + a + "&orderby=";

        // Ascending order gives c before b, against name order, so the listing follows the links
        // rather than the names.
        assertEquals(java.util.Arrays.asList(P + "-c", P + "-b"), names(query + "ASC"));
        assertEquals(java.util.Arrays.asList(P + "-b", P + "-c"), names(query + "DESC"));
    }

    /** A fake asset is discovered with one of the seeded asset types the resource names. */
    @Test
    public void fakeAssetIsDiscovered() throws Exception {
        // The join counts only assets named "The asset ..." whose type is stored.
        String fakes = "select count(*) from glam_asset a join glam_asset_type t on t.type_id = a.type_id where a.asset_name like ?";
        int before = TestServer.count(fakes, "The asset %");
        assertEquals(200, call("POST", "/asset/fake", "{}").get("resultCode"));
        // The count rises by exactly one.
        assertEquals(before + 1, TestServer.count(fakes, "The asset %"));
        // named as this test's assets, the removal after it takes the fake asset too
        TestServer.sql("The asset %", "update glam_asset set asset_name = concat('" + P + "-', asset_name) where asset_name like ?");
    }
}
