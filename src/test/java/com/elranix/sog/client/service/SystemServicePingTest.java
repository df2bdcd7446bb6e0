package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.ServerStatus;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.elranix.test.TestServer;

import org.junit.Test;

/**
 * The daemons wait for the server with SystemService.ping: the server's /system/ping answer (a
 * Result holding a ServerStatus) must be read back into a ServerStatus, also with a session that
 * fails on unknown properties.
 */
public class SystemServicePingTest {

    @Test
    public void pingReadsTheServerStatus() throws Exception {
        String user = "systemservicepingtest";
        // The user's password is its name, as the GlamConfig below passes the name twice.
        TestServer.user(user);
        GlamSessionFactory.initialize(new GlamConfig(TestServer.start(), user, user, true));

        // The server's Result wrapper must be unpacked into a ServerStatus. A session that fails
        // on unknown properties would reject a Result read as a plain ServerStatus.
        ServerStatus status = new SystemService(GlamSessionFactory.createSession()).ping();

        assertNotNull(status);
        // The status names the user who pinged.
        assertEquals(user, status.getUsername());
        // Memory comes back as text with a " MB" suffix, not as a number.
        assertTrue(status.getFreeMemory().endsWith(" MB"));
        assertTrue(status.getTotalMemory().endsWith(" MB"));
    }
}
