/*
 * Points the shared rsmConnectionDetails bean at a local HTTP server started before each test, and
 * puts the bean's address and password back afterward. Alarms, devices and sites are then read
 * through /alarmservice. A refused RSM login is checked on two endpoints: it gives a bare HTTP 500
 * for alarms but a 406 result code for devices.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elranix.glam.rsm.api.RsmSessionConfig;
import com.elranix.test.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.OutsideServers;

/**
 * /alarmservice: alarms, devices and sites read from the remote site monitoring (RSM) server the
 * setting glam.rsm.url names, after logging in to it; here the RSM stand-in (stubs/standin, data
 * rsm.json: site 1 with two alarms and device 11 with two ports, site 2 without alarms).
 */
public class RsmAlarmServiceTest {

    private HttpServer rsm;
    private RsmSessionConfig config;
    private String configuredAddress;
    private String configuredPassword;

    @Before
    public void startRsm() throws Exception {
        rsm = OutsideServers.start(0);
        config = (RsmSessionConfig) TestServer.bean("rsmConnectionDetails");
        // The configured address and password are saved before any change because the running
        // server uses this same bean; stopRsm restores both so that later tests reach the
        // configured RSM again.
        configuredAddress = config.getM_ResourceAddress();
        configuredPassword = config.getM_Password();
        // The URL is built from the port the started server reports, so the test depends on no
        // fixed port.
        config.setM_ResourceAddress("http://127.0.0.1:" + rsm.getAddress().getPort() + "/rsm");
    }

    @After
    public void stopRsm() {
        // Settings are restored before the server stops. The password is restored in every test,
        // although only the refused-login test changes it.
        config.setM_ResourceAddress(configuredAddress);
        config.setM_Password(configuredPassword);
        rsm.stop(0);
    }

    @Test
    public void alarmsDevicesAndSitesAreReadFromTheRsm() throws Exception {
        List<?> alarms = TestServer.result(TestServer.json("GET", "/alarmservice/site/1", null, null));
        assertEquals(2, alarms.size());
        assertEquals("cabinet opened", ((Map<?, ?>) alarms.get(1)).get("alarm_text"));
        assertEquals(0, ((List<?>) TestServer.result(TestServer.json("GET", "/alarmservice/site/2", null, null))).size());

        TestServer.Reply devices = TestServer.call("GET", "/alarmservice/devices/1", null, null);
        assertEquals(200, devices.resultCode());
        List<?> device = devices.result();
        assertEquals(1, device.size());
        List<?> ports = (List<?>) ((Map<?, ?>) device.get(0)).get("portLst");
        assertEquals("cabinet tamper", ((Map<?, ?>) ports.get(1)).get("port_label"));

        List<?> sites = TestServer.call("GET", "/alarmservice/rsmsites", null, null).result();
        assertEquals("South Depot", ((Map<?, ?>) sites.get(1)).get("site_name"));
    }

    @Test
    public void aRefusedRsmLoginIsAServerErrorAndNotAcceptable() throws Exception {
        config.setM_Password("wrong");
        TestServer.Reply alarms = TestServer.call("GET", "/alarmservice/site/1", null, null);
        // The alarms endpoint answers the failed login with HTTP status 500 and no body text. The
        // devices endpoint instead reports 406 as the result code in its JSON body, so the two are
        // checked differently.
        assertEquals(500, alarms.status);
        assertNull(alarms.text);
        assertEquals(406, TestServer.call("GET", "/alarmservice/devices/1", null, null).resultCode());
    }
}
