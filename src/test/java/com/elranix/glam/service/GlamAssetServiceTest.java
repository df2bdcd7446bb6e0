package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.test.TestServer;

import org.junit.Test;

/**
 * /scan (GlamAssetService): resolves a scanned tag to the asset it marks. The resource answers
 * with placeholder assets (its own comment says so); what it checks is the tag (a numeric tag:
 * com.elranix.sog.client.service.AssetServiceTest).
 */
public class GlamAssetServiceTest {

    /** A tag that is not a number is a bad request; the details endpoint answers it with a server error. */
    @Test
    public void tagThatIsNotANumberIsRefused() throws Exception {
        assertEquals(400, TestServer.call("GET", "/scan/ABC", null, null).resultCode());
        assertEquals(400, TestServer.call("GET", "/scan/v2/ABC", null, null).resultCode());
        // The details endpoint reports through the HTTP status, not through a resultCode in the
        // body. The numeric tag 4711 passes it.
        assertEquals(500, TestServer.call("GET", "/scan/details/ABC", null, null).status);
        assertEquals(200, TestServer.call("GET", "/scan/details/4711", null, null).status);
    }
}
