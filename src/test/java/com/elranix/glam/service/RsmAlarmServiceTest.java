package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.rsm.api.RsmSessionConfig;
import com.elranix.test.TestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /alarmservice: alarms, devices and sites read from the remote site monitoring (RSM) server the
 * setting glam.rsm.url names, after logging in to it; here a local stand-in for that server.
 */
public class RsmAlarmServiceTest {

    private HttpServer rsm;
    private RsmSessionConfig config;
    private String configuredAddress;
    /** The requests the stand-in received: "path?query token". */
    private final List<String> received = new CopyOnWriteArrayList<>();

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        received.add(exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query)
                + " " + exchange.getRequestHeaders().getFirst("Token-X"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startRsm() throws Exception {
        rsm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rsm.createContext("/account/login", ex -> answer(ex, 200, "{\"success\":{\"token\":\"rsm-token\"}}"));
        rsm.createContext("/rsmservice/alarms", ex -> answer(ex, 200, "[{\"alarm\":\"door forced\"}]"));
        rsm.createContext("/rsmservice/devices", ex -> {
            if (ex.getRequestURI().getQuery().contains("site_id=RSM-404")) {
                answer(ex, 500, "");
            } else {
                answer(ex, 200, "[{\"dev_id\":7,\"dev_label\":\"controller\"}]");
            }
        });
        rsm.createContext("/rsmservice/ports", ex -> answer(ex, 200, "[{\"port_id\":1,\"port_label\":\"front door\"}]"));
        rsm.createContext("/rsmservice/sites", ex -> answer(ex, 200, "[{\"site_id\":3,\"site_name\":\"North\"}]"));
        rsm.start();

        config = (RsmSessionConfig) TestServer.bean("rsmConnectionDetails");
        configuredAddress = config.getM_ResourceAddress();
        config.setM_ResourceAddress("http://127.0.0.1:" + rsm.getAddress().getPort());
    }

    @After
    public void stopRsm() {
        config.setM_ResourceAddress(configuredAddress);
        rsm.stop(0);
    }

    private static Map<?, ?> get(String path) throws Exception {
        return TestServer.json("GET", path, null, null);
    }

    @Test
    public void alarmsAndDevicesOfASiteAreReadWithTheLoginToken() throws Exception {
        Map<?, ?> alarms = get("/alarmservice/site/RSM-17");
        assertEquals(200, alarms.get("rc"));
        assertEquals("door forced", ((Map<?, ?>) ((List<?>) alarms.get("result")).get(0)).get("alarm"));
        assertEquals("/rsmservice/alarms?site_id=RSM-17 rsm-token", received.get(1));

        Map<?, ?> devices = get("/alarmservice/devices/RSM-17");
        assertEquals(200, devices.get("resultCode"));
        Map<?, ?> device = (Map<?, ?>) ((List<?>) devices.get("result")).get(0);
        assertEquals("controller", device.get("dev_label"));
        assertEquals("front door", ((Map<?, ?>) ((List<?>) device.get("portLst")).get(0)).get("port_label"));
        assertEquals("/rsmservice/ports?dev_id=7 rsm-token", received.get(received.size() - 1));

        Map<?, ?> site = (Map<?, ?>) ((List<?>) get("/alarmservice/rsmsites").get("result")).get(0);
        assertEquals("North", site.get("site_name"));
    }

    @Test
    public void devicesTheRsmCannotListAreNotAcceptable() throws Exception {
        assertEquals(406, get("/alarmservice/devices/RSM-404").get("resultCode"));
    }
}
