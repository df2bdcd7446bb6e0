package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.glam.api.ServerStatus;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The daemons wait for the server with SystemService.ping: the server's /system/ping answer (a
 * Result holding a ServerStatus) must be read back into a ServerStatus, also with a session that
 * fails on unknown properties.
 */
public class SystemServicePingTest {

    private static final String PING_ANSWER = "{\"resultCode\":200,\"resultMessage\":\"OK\",\"result\":"
            + "{\"totalMemory\":\"512\",\"maxMemory\":\"2048\",\"freeMemory\":\"128\",\"username\":\"daemon\"}}";

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/system/ping", exchange -> {
            byte[] body = PING_ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void pingReadsTheServerStatus() throws Exception {
        GlamSessionFactory.initialize(new GlamConfig(
                "http://127.0.0.1:" + server.getAddress().getPort(), "daemon", "secret", true));
        GlamSession session = GlamSessionFactory.createSession();

        ServerStatus status = new SystemService(session).ping();

        assertNotNull(status);
        assertEquals("128", status.getFreeMemory());
        assertEquals("512", status.getTotalMemory());
    }
}
