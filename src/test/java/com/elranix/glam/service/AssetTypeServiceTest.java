/*
 * Drives the /asset_type endpoints as an administrator through TestServer.json. Its reply maps
 * carry resultCode and result, and, on a refusal, a serviceResult list whose entries hold
 * m_ReasonCode. Each test names its types and assets with the AssetTypeServiceTest prefix, and
 * removeRows deletes those rows after every test. Assets are deleted first, because an asset holds
 * the id of its type. create wraps the create call and page wraps the paged listing; the tests
 * check the codes 201, 202 and 406 and the reason codes of refusals.
 */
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
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /asset_type: asset types created, renamed, listed and soft-deleted; a name in use and a type
 * still used by an asset are refused.
 */
public class AssetTypeServiceTest {

    private static final String USER = "AssetTypeServiceTest-admin";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        TestServer.sql("AssetTypeServiceTest%", "delete from glam_asset where asset_name like ?",
                "delete from glam_asset_type where type_name like ?");
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    private static Map<?, ?> create(String name) throws Exception {
        // The create body is just a one-entry map holding the name.
        return call("POST", "/asset_type/create_asset_type", java.util.Collections.singletonMap("name", name));
    }

    private static Map<?, ?> page(String query) throws Exception {
        // Returns the result part of a listing, which holds totRowCount and list.
        return (Map<?, ?>) call("GET", "/asset_type/" + query, null).get("result");
    }

    @Test
    public void typeIsCreatedRenamedListedAndDeleted() throws Exception {
        Map<?, ?> created = create("AssetTypeServiceTest-pump");
        assertEquals(201, created.get("resultCode"));
        Integer id = (Integer) ((Map<?, ?>) created.get("result")).get("id");
        assertNotNull(id);

        Map<String, Object> rename = new HashMap<>();
        rename.put("id", id);
        rename.put("name", "AssetTypeServiceTest-valve");
        Map<?, ?> renamed = call("PUT", "/asset_type/update_asset_type", rename);
        assertEquals("AssetTypeServiceTest-valve", ((Map<?, ?>) renamed.get("result")).get("name"));

        // The asterisk in the name filter matches any ending; only the renamed type carries the
        // prefix, so the count is 1.
        Map<?, ?> listed = page("?name=AssetTypeServiceTest*");
        assertEquals(1, listed.get("totRowCount"));
        assertEquals(id, ((Map<?, ?>) ((List<?>) listed.get("list")).get(0)).get("id"));
        // Without match, the filter is found inside the name: ServiceTest-val lies in the middle
        // of AssetTypeServiceTest-valve.
        assertTrue(((List<?>) call("GET", "/asset_type/auto/name?filter=ServiceTest-val", null).get("result"))
                .contains("AssetTypeServiceTest-valve"));

        // Delete answers 202 and only hides the type: the default listing drops it, while the
        // isDeleted=true listing still counts it.
        assertEquals(202, call("DELETE", "/asset_type/delete_asset_type/" + id, null).get("resultCode"));
        assertEquals(0, page("?name=AssetTypeServiceTest*").get("totRowCount"));
        assertEquals(1, page("?name=AssetTypeServiceTest*&isDeleted=true").get("totRowCount"));
        // a deleted type's name is free again
        assertEquals(201, create("AssetTypeServiceTest-valve").get("resultCode"));
    }

    /** "bw" finds the names that begin with the filter, "ew" those that end with it. */
    @Test
    public void autoCompleteMatchesTheBeginningOrTheEnd() throws Exception {
        create("AssetTypeServiceTest-gauge");
        assertTrue(((List<?>) call("GET", "/asset_type/auto/name?filter=AssetTypeServiceTest-g&match=bw", null).get("result"))
                .contains("AssetTypeServiceTest-gauge"));
        assertTrue(((List<?>) call("GET", "/asset_type/auto/name?filter=-gauge&match=ew", null).get("result"))
                .contains("AssetTypeServiceTest-gauge"));
    }

    @Test
    public void takenNameAndTypeInUseAreRefused() throws Exception {
        Integer id = (Integer) ((Map<?, ?>) create("AssetTypeServiceTest-cabinet").get("result")).get("id");

        // A second type with the same name as a live type gets 406 with SFC_NAME_IN_USE.
        Map<?, ?> twin = create("AssetTypeServiceTest-cabinet");
        assertEquals(406, twin.get("resultCode"));
        assertEquals("SFC_NAME_IN_USE", ((Map<?, ?>) ((List<?>) twin.get("serviceResult")).get(0)).get("m_ReasonCode"));

        GlamAsset asset = new GlamAsset();
        asset.setName("AssetTypeServiceTest-cabinet-1");
        asset.setTypeId(id);
        // The asset refers to the type through typeId, which is why the delete below is refused.
        TestServer.save(asset);
        Map<?, ?> refused = call("DELETE", "/asset_type/delete_asset_type/" + id, null);
        assertEquals(406, refused.get("resultCode"));
        assertEquals("SFC_TYPE_IN_USE", ((Map<?, ?>) ((List<?>) refused.get("serviceResult")).get(0)).get("m_ReasonCode"));
        // The refusal leaves isDeleted false on the stored type.
        assertEquals(Boolean.FALSE, TestServer.get(GlamAssetType.class, id).getIsDeleted());
    }
}
