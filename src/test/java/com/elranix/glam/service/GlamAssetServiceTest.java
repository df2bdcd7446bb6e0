package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.test.TestServer;

import java.util.Map;

import org.junit.Test;

/**
 * /scan (GlamAssetService): resolves a scanned tag to the asset it marks. The resource answers
 * with placeholder assets (its own comment says so); what it checks is the tag.
 */
public class GlamAssetServiceTest {

    /** A numeric tag resolves to an asset, each scan under a new asset id. */
    @Test
    public void numericTagResolvesToAnAsset() throws Exception {
        TestServer.Reply first = TestServer.call("GET", "/scan/4711", null, null);
        TestServer.Reply second = TestServer.call("GET", "/scan/4711", null, null);

        assertEquals(200, first.resultCode());
        Map<?, ?> asset = (Map<?, ?>) first.result();
        assertEquals("Cheese", asset.get("name"));
        assertNotNull(asset.get("assetId"));
        assertNotEquals(asset.get("assetId"), ((Map<?, ?>) second.result()).get("assetId"));
    }

    /** A tag that is not a number is a bad request; the details endpoint answers it with a server error. */
    @Test
    public void tagThatIsNotANumberIsRefused() throws Exception {
        assertEquals(400, TestServer.call("GET", "/scan/ABC", null, null).resultCode());
        assertEquals(400, TestServer.call("GET", "/scan/v2/ABC", null, null).resultCode());
        assertEquals(500, TestServer.call("GET", "/scan/details/ABC", null, null).status);
        assertEquals(200, TestServer.call("GET", "/scan/details/4711", null, null).status);
    }
}
