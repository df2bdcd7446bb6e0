/*
 * Runs the /cash/management endpoints over HTTP through TestServer as an admin user. The endpoints
 * register and list cash machines, rename or move them between sites, refuse invalid batches, and
 * confirm machine logs. Every machine and log row uses a porId starting with POR, so one prefix
 * match in the cleanup removes whatever a test wrote.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.logic.api.SiteATMLog;
import com.elranix.sog.logic.dbo.GlamSiteCashManagementLog;
import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        // The trailing % makes POR a LIKE prefix in both deletes, so machines with any suffix are
        // removed.
        TestServer.sql(POR + "%", "delete from glam_site_cash_management where por_id like ?",
                "delete from glam_site_cash_management_log where por_id like ?");
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /**
     * Builds one machine entry as the endpoints take it; a list of these is the request body.
     */
    private static Map<String, Object> atm(Integer siteNumber, String porId, String name) {
        Map<String, Object> atm = new HashMap<>();
        atm.put("siteNumber", siteNumber);
        atm.put("porId", porId);
        atm.put("siteName", "CashMgmtTest branch");
        atm.put("atmName", name);
        return atm;
    }

    private static int siteNumberOf(String porId) throws Exception {
        // Before reading the site, this checks that exactly one row exists for the machine, so a
        // move that inserted a second row instead of updating fails here.
        assertEquals("one row per machine", 1, TestServer.count("select count(*) from glam_site_cash_management where por_id = ?", porId));
        return ((Number) TestServer.value("select site_number from glam_site_cash_management where por_id = ?", porId)).intValue();
    }

    @Test
    public void atmsAreRegisteredListedAndMoved() throws Exception {
        // Both machines go to the same site in one request, and the result lists each stored
        // machine.
        Map<?, ?> added = call("POST", "/cash/management/", Arrays.asList(
                atm(90101, POR + "-1", "CashMgmtTest lobby"), atm(90101, POR + "-2", "CashMgmtTest drive-through")));
        assertEquals(200, added.get("resultCode"));
        assertEquals(2, ((List<?>) added.get("result")).size());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/cash/management/?porId=" + POR + "-2", null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(90101, listed.get("siteNumber"));
        assertEquals("CashMgmtTest drive-through", listed.get("atmName"));
        // The auto-complete lookup returns plain machine names that match the filter text.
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
        // One entry has no site number and the other has a blank porId. Each gets its own entry in
        // multiErrors, so there are 2.
        Map<?, ?> refused = call("POST", "/cash/management/", Arrays.asList(atm(null, POR + "-3", "x"), atm(90101, " ", "y")));
        assertEquals(406, refused.get("resultCode"));
        List<?> itemErrors = (List<?>) ((Map<?, ?>) refused.get("serviceResult")).get("multiErrors");
        assertEquals(2, itemErrors.size());
        // The entry with a valid porId is not stored either, so one bad item makes the whole batch
        // fail.
        assertEquals(0, ((Map<?, ?>) call("GET", "/cash/management/?porId=" + POR + "-3", null).get("result")).get("totRowCount"));
    }

    @Test
    public void logsAreConfirmed() throws Exception {
        // The log is saved directly as UNCONFIRMED, so the endpoint has an existing row to
        // confirm.
        GlamSiteCashManagementLog log = new GlamSiteCashManagementLog();
        log.setId("CashMgmtTest-log");
        log.setPorId(POR + "-4");
        log.setSiteNumber(90101);
        log.setOperation(SiteATMLog.eOperation.OPENED);
        log.setConfirmationStatus(SiteATMLog.eConfirmationStatus.UNCONFIRMED);
        TestServer.save(log);

        // One id exists and the other does not; only the existing log is returned and marked
        // CONFIRMED.
        Map<?, ?> confirmed = call("PUT", "/cash/management/logs/confirm", Arrays.asList(
                Collections.singletonMap("id", "CashMgmtTest-log"), Collections.singletonMap("id", "CashMgmtTest-none")));
        List<?> logs = (List<?>) confirmed.get("result");
        assertEquals(1, logs.size());
        assertEquals("CashMgmtTest-log", ((Map<?, ?>) logs.get(0)).get("id"));
        assertEquals(SiteATMLog.eConfirmationStatus.CONFIRMED,
                TestServer.get(GlamSiteCashManagementLog.class, "CashMgmtTest-log").getConfirmationStatus());
    }
}
