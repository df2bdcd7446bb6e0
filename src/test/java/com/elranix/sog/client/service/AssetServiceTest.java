package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import com.elranix.glam.asset.Asset;
import com.elranix.test.TestServer;

import org.junit.Test;

/**
 * The client library's tag lookup (AssetService.scanAsset) through the server's /scan resource,
 * which answers every numeric tag with a new placeholder asset.
 */
public class AssetServiceTest {

    @Test
    public void scannedTagResolvesToAnAsset() throws Exception {
        AssetService client = new AssetService(TestServer.session("AssetServiceTest-client", "GLAM_USER"));

        // Any numeric tag will do, because the server answers each one with a new placeholder.
        Asset first = client.scanAsset(4711L);
        assertNotNull(first);
        // The placeholder always carries this name and description, whatever the tag.
        assertEquals("Cheese", first.getName());
        assertEquals("Blue", first.getDescription());
        assertNotNull(first.getAssetId());
        // a new asset id on every scan
        assertNotEquals(first.getAssetId(), client.scanAsset(4711L).getAssetId());
    }
}
