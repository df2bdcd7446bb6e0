package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSite;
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
 * /site: sites created, listed (with their locks), updated, assigned locks and tracked assets,
 * scheduled for a keyholder and deleted, each change answered from and written to the database;
 * the name must be unique.
 */
public class GlamSiteServiceTest {

    private static final String USER = "GlamSiteServiceTest-admin";
    private static final String LOCK = "GlamSiteServiceTest-lock";
    private static final String HOLDER = "GlamSiteServiceTest-holder";

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        List<?> transactions = TestServer.read(s -> s.createSQLQuery(
                "select transaction_id from glam_transaction_schedule where access_point_id like 'GlamSiteServiceTest%'").list());
        TestServer.sql("GlamSiteServiceTest%",
                "delete from glam_site_asset where asset_id in (select asset_id from glam_asset where asset_name like ?)",
                "delete from glam_asset where asset_name like ?",
                "delete from glam_asset_type where type_name like ?",
                "delete from glam_his_transaction_schedule where access_point_id like ?",
                "delete from glam_transaction_schedule where access_point_id like ?",
                "delete from glam_site_access_point_history where access_point_id like ?",
                "delete from glam_site_access_point where access_point_id like ?",
                "delete from glam_access_point where access_point_id like ?",
                "delete from glam_sites_history where site_name like ?",
                "delete from glam_sites where site_name like ?");
        for (Object transaction : transactions) {
            TestServer.sql(transaction, "delete from glam_his_transaction where transaction_id = ?",
                    "delete from glam_transaction where transaction_id = ?");
        }
        TestServer.delete(GlamObjholder.class, HOLDER);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    private static Map<String, Object> site(String name, String code) {
        Map<String, Object> site = new HashMap<>();
        site.put("siteName", name);
        site.put("siteDescription", "Exchange building");
        site.put("siteCode", code);
        site.put("siteAddress", "12 Main Road");
        site.put("siteLongitude", 28.19);
        site.put("siteLatitude", -25.74);
        return site;
    }

    private static GlamSite stored(String siteId) throws Exception {
        return TestServer.get(GlamSite.class, siteId);
    }

    @Test
    public void siteIsCreatedListedUpdatedAndDeleted() throws Exception {
        Map<?, ?> created = call("POST", "/site/", site("GlamSiteServiceTest-north", "GSST-N"));
        assertEquals(200, created.get("resultCode"));
        String siteId = (String) ((Map<?, ?>) created.get("result")).get("siteId");
        assertNotNull(siteId);
        assertEquals("GSST-N", stored(siteId).getSiteCode());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/site/?name=GlamSiteServiceTest-*", null).get("result");
        assertEquals(1, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(siteId, listed.get("siteId"));
        assertEquals(-25.74, listed.get("siteLatitude"));
        assertTrue(((List<?>) call("GET", "/site/sitecodes", null).get("result")).contains("GSST-N"));

        Map<String, Object> change = new HashMap<>();
        change.put("siteId", siteId);
        change.put("siteDescription", "  Relay station ");
        assertEquals(200, call("PUT", "/site/", change).get("resultCode"));
        GlamSite updated = stored(siteId);
        assertEquals("Relay station", updated.getSiteDescription());
        assertEquals("12 Main Road", updated.getSiteAddress());

        Map<?, ?> deleted = call("DELETE", "/site/" + siteId, null);
        assertEquals(200, deleted.get("resultCode"));
        assertEquals("GlamSiteServiceTest-north", ((Map<?, ?>) deleted.get("result")).get("siteName"));
        assertNull(stored(siteId));
    }

    @Test
    public void lockIsAssignedToASiteAndRevoked() throws Exception {
        GlamAccessPoint lock = new GlamAccessPoint(LOCK, 910001);
        lock.setAccessPointDescription("GlamSiteServiceTest gate");
        TestServer.save(lock);
        String siteId = (String) ((Map<?, ?>) call("POST", "/site/", site("GlamSiteServiceTest-gate", "GSST-G")).get("result")).get("siteId");

        Map<String, Object> assign = new HashMap<>();
        assign.put("siteId", siteId);
        assign.put("accessPoints", Collections.singletonList(Collections.singletonMap("lockId", LOCK)));
        assertEquals(200, call("PUT", "/site/assign", assign).get("resultCode"));

        Map<?, ?> listed = (Map<?, ?>) ((List<?>) ((Map<?, ?>) call("GET", "/site/?lockId=" + LOCK, null)
                .get("result")).get("list")).get(0);
        assertEquals(siteId, listed.get("siteId"));
        List<?> locks = (List<?>) listed.get("accessPoints");
        assertEquals(1, locks.size());
        assertEquals("GlamSiteServiceTest gate", ((Map<?, ?>) locks.get(0)).get("lockDescription"));

        assertEquals(200, call("PUT", "/site/revoke", assign).get("resultCode"));
        assertEquals(0, ((Map<?, ?>) call("GET", "/site/?lockId=" + LOCK, null).get("result")).get("totRowCount"));
    }

    /** A second site of the same name, an incomplete site and an unknown site are refused. */
    @Test
    public void duplicateIncompleteAndUnknownSitesAreRefused() throws Exception {
        call("POST", "/site/", site("GlamSiteServiceTest-twin", "GSST-T1"));

        Map<?, ?> twin = call("POST", "/site/", site("GlamSiteServiceTest-twin", "GSST-T2"));
        assertEquals(406, twin.get("resultCode"));
        assertEquals("siteName", ((Map<?, ?>) ((List<?>) twin.get("serviceResult")).get(0)).get("fieldName"));

        Map<String, Object> incomplete = site("GlamSiteServiceTest-incomplete", "GSST-I");
        incomplete.remove("siteLatitude");
        Map<?, ?> refused = call("POST", "/site/", incomplete);
        assertEquals(406, refused.get("resultCode"));
        assertEquals("siteLatitude", ((Map<?, ?>) ((List<?>) refused.get("serviceResult")).get(0)).get("fieldName"));

        assertEquals(406, call("DELETE", "/site/GlamSiteServiceTest-none", null).get("resultCode"));
    }

    /** A tracked asset belongs to one site at a time: assigning it elsewhere moves it. */
    @Test
    public void trackedAssetIsAssignedMovedAndUnassigned() throws Exception {
        GlamAssetType type = new GlamAssetType();
        type.setName("GlamSiteServiceTest-meter");
        type.setIsDeleted(false);
        GlamAsset asset = new GlamAsset();
        asset.setName("GlamSiteServiceTest-meter-1");
        TestServer.save(type);
        asset.setTypeId(type.getId());
        TestServer.save(asset);
        String east = (String) ((Map<?, ?>) call("POST", "/site/", site("GlamSiteServiceTest-east", "GSST-E")).get("result")).get("siteId");
        String west = (String) ((Map<?, ?>) call("POST", "/site/", site("GlamSiteServiceTest-west", "GSST-W")).get("result")).get("siteId");
        List<?> assets = Collections.singletonList(Collections.singletonMap("id", asset.getId()));

        assertEquals(200, call("PUT", "/site/assign/asset/" + east, assets).get("resultCode"));
        assertEquals(1, assetsAt(east));
        assertEquals(200, call("PUT", "/site/assign/asset/" + west, assets).get("resultCode"));
        assertEquals(0, assetsAt(east));
        assertEquals(1, assetsAt(west));
        assertEquals(200, call("PUT", "/site/unassign/asset/" + west, assets).get("resultCode"));
        assertEquals(0, assetsAt(west));

        assertEquals(404, call("PUT", "/site/assign/asset/GlamSiteServiceTest-none", assets).get("resultCode"));
    }

    private static Object assetsAt(String siteId) throws Exception {
        return ((Map<?, ?>) call("GET", "/asset/?siteId=" + siteId, null).get("result")).get("totRowCount");
    }

    /** Scheduling a keyholder to a site schedules him on every lock of the site. */
    @Test
    public void keyholderIsScheduledOnEveryLockOfTheSite() throws Exception {
        TestServer.write(s -> {
            for (int i = 1; i <= 2; i++) {
                GlamAccessPoint lock = new GlamAccessPoint(LOCK + i, 910100 + i);
                lock.setAccessPointDescription("GlamSiteServiceTest door " + i);
                lock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
                lock.setAccessPointType(0);
                s.save(lock);
            }
            GlamObjholder holder = new GlamObjholder(HOLDER);
            holder.setUsrUsername(HOLDER);
            holder.setUsrFirstname("Site");
            holder.setUsrLastname("Tester");
            s.save(holder);
        });
        Map<String, Object> site = site("GlamSiteServiceTest-depot", "GSST-D");
        site.put("accessPoints", Arrays.asList(
                Collections.singletonMap("lockId", LOCK + 1), Collections.singletonMap("lockId", LOCK + 2)));
        String siteId = (String) ((Map<?, ?>) call("POST", "/site/", site).get("result")).get("siteId");

        int now = (int) (System.currentTimeMillis() / 1000);
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("siteId", siteId);
        schedule.put("objHolderId", HOLDER);
        schedule.put("tranStart", now);
        schedule.put("transEnd", now + 86400);
        schedule.put("scheduleOperation", "ACCESS");
        Map<?, ?> scheduled = call("PUT", "/site/schedulesite", schedule);
        assertEquals(202, scheduled.get("resultCode"));
        assertEquals(2, ((List<?>) scheduled.get("result")).size());

        Map<?, ?> page = (Map<?, ?>) call("GET", "/site/schedule?siteId=" + siteId + "&transStart=" + (now - 60)
                + "&transEnd=" + (now + 60), null).get("result");
        assertEquals(2, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(HOLDER, listed.get("objHolderId"));
        assertEquals("Site, Tester", listed.get("objHolderFullName"));
        assertEquals("COMMISSIONED", listed.get("lockCommissionState"));
    }
}
