package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.test.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /asset: tracked assets added, listed, updated, approved and (softly) deleted, and the rules of
 * adding and linking them.
 */
public class AssetServiceTest {

    private static final String USER = "AssetServiceTest-admin";

    private Integer typeId;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @Before
    public void addType() throws Exception {
        GlamAssetType type = new GlamAssetType();
        type.setName("AssetServiceTest-meter");
        type.setIsDeleted(false);
        TestServer.save(type);
        typeId = type.getId();
    }

    @After
    public void removeRows() throws Exception {
        String assets = "(select asset_id from glam_asset where asset_name like 'AssetServiceTest%')";
        // the asset logs refer to the access point logs they are kept in
        TestServer.write(s -> {
            List<?> logIds = s.createSQLQuery("select access_point_log_id from glam_asset_log where asset_id in " + assets).list();
            s.createSQLQuery("delete from glam_asset_log where asset_id in " + assets).executeUpdate();
            for (Object logId : logIds) {
                s.createSQLQuery("delete from glam_access_point_log where access_point_log_id = ?").setParameter(0, logId).executeUpdate();
            }
        });
        TestServer.sql("AssetServiceTest%", "delete from glam_asset where asset_name like ?",
                "delete from glam_asset_type where type_name like ?");
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    private Map<String, Object> asset(String name) {
        Map<String, Object> asset = new HashMap<>();
        asset.put("name", name);
        asset.put("description", "water meter");
        asset.put("typeId", typeId);
        asset.put("longitude", 28.2);
        asset.put("latitude", -25.7);
        return asset;
    }

    private static GlamAsset stored(Integer id) throws Exception {
        return TestServer.get(GlamAsset.class, id);
    }

    private static Object firstError(Map<?, ?> answer) {
        return ((Map<?, ?>) ((List<?>) answer.get("serviceResult")).get(0)).get("m_ReasonCode");
    }

    @Test
    public void assetIsAddedListedUpdatedAndDeleted() throws Exception {
        Map<?, ?> added = call("POST", "/asset/", asset("AssetServiceTest-m1"));
        assertEquals(202, added.get("resultCode"));
        Integer id = (Integer) ((Map<?, ?>) added.get("result")).get("id");
        assertNotNull(id);
        assertEquals("APPROVED", stored(id).getState());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/asset/?name=AssetServiceTest*", null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(id, listed.get("id"));
        assertEquals("APPROVED", listed.get("state"));

        Map<String, Object> change = new HashMap<>();
        change.put("id", id);
        change.put("description", "gas meter");
        assertEquals(202, call("POST", "/asset/update_asset", change).get("resultCode"));
        assertEquals("gas meter", stored(id).getDescription());
        assertEquals("AssetServiceTest-m1", stored(id).getName());

        assertEquals(200, call("DELETE", "/asset/delete_asset/" + id, null).get("resultCode"));
        assertTrue(stored(id).getIsDeleted());
        assertEquals(0, ((Map<?, ?>) call("GET", "/asset/?name=AssetServiceTest*", null).get("result")).get("totRowCount"));
    }

    @Test
    public void discoveredAssetIsApproved() throws Exception {
        GlamAsset discovered = new GlamAsset();
        discovered.setName("AssetServiceTest-found");
        discovered.setTypeId(typeId);
        TestServer.save(discovered);

        Map<String, Object> approval = new HashMap<>();
        approval.put("id", discovered.getId());
        approval.put("name", "AssetServiceTest-found");
        Map<?, ?> approved = call("POST", "/asset/approve_asset", approval);
        assertEquals(202, approved.get("resultCode"));
        assertEquals("APPROVED", ((Map<?, ?>) approved.get("result")).get("state"));
        GlamAsset stored = stored(discovered.getId());
        assertEquals("APPROVED", stored.getState());
        assertEquals("test-" + USER, stored.getApprovedById());
        assertEquals(1, TestServer.count("select count(*) from glam_asset_log where asset_id = ?", discovered.getId()));
    }

    /** A taken name, missing coordinates, linking an asset to itself or without a device. */
    @Test
    public void invalidAssetsAndLinksAreRefused() throws Exception {
        Integer id = (Integer) ((Map<?, ?>) call("POST", "/asset/", asset("AssetServiceTest-a")).get("result")).get("id");
        Integer other = (Integer) ((Map<?, ?>) call("POST", "/asset/", asset("AssetServiceTest-b")).get("result")).get("id");

        Map<?, ?> twin = call("POST", "/asset/", asset("AssetServiceTest-a"));
        assertEquals(406, twin.get("resultCode"));
        assertEquals("SFC_NAME_IN_USE", firstError(twin));

        Map<String, Object> nowhere = asset("AssetServiceTest-c");
        nowhere.remove("latitude");
        Map<?, ?> refused = call("POST", "/asset/", nowhere);
        assertEquals(500, refused.get("resultCode"));
        assertEquals("SFC_COOR_REQ", firstError(refused));

        assertEquals("SFC_SAME_ASSET", firstError(call("PUT", "/asset/link/" + id + "/asset/" + id, null)));
        Map<?, ?> unassigned = call("PUT", "/asset/link/" + id + "/asset/" + other, null);
        assertEquals(406, unassigned.get("resultCode"));
        assertEquals("SFC_NOT_ASSIGNED", firstError(unassigned));
    }
}
