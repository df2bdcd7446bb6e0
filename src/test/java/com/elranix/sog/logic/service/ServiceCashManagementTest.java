package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.logic.api.SiteATMLog;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementLog;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /cash/management: the cash machines (ATMs) of the sites, registered, listed and moved between
 * sites, and the confirmation of their opening and closing logs.
 */
public class ServiceCashManagementTest {

    private static final String USER = "ServiceCashManagementTest-admin";
    private static final String POR = "CashMgmtTest-por";

    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = TestServer.start();
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        try (Connection con = DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password())) {
            con.createStatement().executeUpdate("delete from glam_site_cash_management where por_id like '" + POR + "%'");
            con.createStatement().executeUpdate("delete from glam_site_cash_management_log where por_id like '" + POR + "%'");
        }
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((USER + ":" + USER).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            new ObjectMapper().writeValue(c.getOutputStream(), body);
        }
        assertEquals(method + " " + path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    private static Map<String, Object> atm(Integer siteNumber, String porId, String name) {
        Map<String, Object> atm = new HashMap<>();
        atm.put("siteNumber", siteNumber);
        atm.put("porId", porId);
        atm.put("siteName", "CashMgmtTest branch");
        atm.put("atmName", name);
        return atm;
    }

    private static int siteNumberOf(String porId) throws Exception {
        try (Connection con = DriverManager.getConnection(TestDb.url(TestServer.DATABASE), TestDb.user(), TestDb.password())) {
            ResultSet rs = con.createStatement().executeQuery(
                    "select site_number from glam_site_cash_management where por_id = '" + porId + "'");
            assertTrue(rs.next());
            int siteNumber = rs.getInt(1);
            assertTrue("one row per machine", !rs.next());
            return siteNumber;
        }
    }

    @Test
    public void atmsAreRegisteredListedAndMoved() throws Exception {
        Map<?, ?> added = call("POST", "/cash/management/", Arrays.asList(
                atm(90101, POR + "-1", "CashMgmtTest lobby"), atm(90101, POR + "-2", "CashMgmtTest drive-through")));
        assertEquals(200, added.get("resultCode"));
        assertEquals(2, ((List<?>) added.get("result")).size());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/cash/management/?porId=" + POR + "-2", null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(90101, listed.get("siteNumber"));
        assertEquals("CashMgmtTest drive-through", listed.get("atmName"));
        assertTrue(((List<?>) call("GET", "/cash/management/auto/atm/name?filter=CashMgmtTest", null).get("result"))
                .contains("CashMgmtTest lobby"));

        // the same machine again: renamed in place, or moved to another site
        call("PUT", "/cash/management/", Collections.singletonList(atm(90101, POR + "-1", "CashMgmtTest hall")));
        assertEquals(90101, siteNumberOf(POR + "-1"));
        call("PUT", "/cash/management/", Collections.singletonList(atm(90202, POR + "-1", "CashMgmtTest hall")));
        assertEquals(90202, siteNumberOf(POR + "-1"));
        assertEquals(1, ((Map<?, ?>) call("GET", "/cash/management/?siteNumber=90202", null).get("result")).get("totRowCount"));
    }

    @Test
    public void machineWithoutSiteOrPorIdIsRefused() throws Exception {
        Map<?, ?> refused = call("POST", "/cash/management/", Arrays.asList(atm(null, POR + "-3", "x"), atm(90101, " ", "y")));
        assertEquals(406, refused.get("resultCode"));
        List<?> itemErrors = (List<?>) ((Map<?, ?>) refused.get("serviceResult")).get("multiErrors");
        assertEquals(2, itemErrors.size());
        assertEquals(0, ((Map<?, ?>) call("GET", "/cash/management/?porId=" + POR + "-3", null).get("result")).get("totRowCount"));
    }

    @Test
    public void logsAreConfirmed() throws Exception {
        GlamSiteCashManagementLog log = new GlamSiteCashManagementLog();
        log.setId("CashMgmtTest-log");
        log.setPorId(POR + "-4");
        log.setSiteNumber(90101);
        log.setOperation(SiteATMLog.eOperation.OPENED);
        log.setConfirmationStatus(SiteATMLog.eConfirmationStatus.UNCONFIRMED);
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            s.save(log);
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        Map<?, ?> confirmed = call("PUT", "/cash/management/logs/confirm", Arrays.asList(
                Collections.singletonMap("id", "CashMgmtTest-log"), Collections.singletonMap("id", "CashMgmtTest-none")));
        List<?> logs = (List<?>) confirmed.get("result");
        assertEquals(1, logs.size());
        assertEquals("CashMgmtTest-log", ((Map<?, ?>) logs.get(0)).get("id"));
        s = TestServer.sessionFactory().openSession();
        try {
            assertEquals(SiteATMLog.eConfirmationStatus.CONFIRMED,
                    ((GlamSiteCashManagementLog) s.get(GlamSiteCashManagementLog.class, "CashMgmtTest-log")).getConfirmationStatus());
        } finally {
            s.close();
        }
    }
}
