/*
 * Drives the /site resource through `TestServer`, mostly as a GLAM_ADMIN user. It builds rows
 * directly with `TestServer.save` and `write`, then checks outcomes both in the JSON answer and
 * with SQL against the tables. Every point, site, lock, asset and keyholder a test creates is
 * named with the prefix P, so `removeRows` can clear them after each test by LIKE patterns. `call`
 * sends JSON as the admin, `point` builds a site-point body, `site` stores an older site with lock
 * links, and `fieldOfFirstError` reads which field a refusal names.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSiteAccessPointPK;
import com.elranix.glam.service.ScheduleFixtures;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /site (ServiceGlamSite): site points (glam_site) created and switched to maintenance; the older
 * sites (glam_sites) listed by code, their locks revoked, tracked assets assigned and unassigned,
 * and a keyholder scheduled on every lock of a site.
 */
public class ServiceGlamSiteTest {

    /**
     * Each name, description and id these tests create starts with P, because that is what
     * `removeRows` matches with "P%"; a row without it would outlive its test.
     */
    private static final String P = "ServiceGlamSiteTest";
    private static final String USER = P + "-admin";
    private static final String LOCK = P + "-lock";
    private static final String HOLDER = P + "-holder";

    @BeforeClass
    public static void startServer() throws Exception {
        // The admin is created once per class; the tests that need another role register their own
        // user.
        TestServer.user(USER, "GLAM_ADMIN");
    }

    @After
    public void removeRows() throws Exception {
        // Transaction ids are read before the schedule rows are deleted, since those rows are what
        // ties the transactions to this test's access points.
        List<?> transactions = TestServer.read(s -> s.createSQLQuery(
                "select transaction_id from glam_transaction_schedule where access_point_id like '" + P + "%'").list());
        // Site rows hold only a point id, so they are found through points whose description
        // starts with P.
        String points = "(select point_id from glam_point where point_desc like ?)";
        // Each statement gets the single parameter "P%". Rows that name others go first: site
        // assets before assets, schedules and site links before access points, site history before
        // sites, and glam_site before glam_point.
        TestServer.sql(P + "%",
                "delete from glam_site_asset where asset_id in (select asset_id from glam_asset where asset_name like ?)",
                "delete from glam_asset where asset_name like ?",
                "delete from glam_asset_type where type_name like ?",
                "delete from glam_his_transaction_schedule where access_point_id like ?",
                "delete from glam_transaction_schedule where access_point_id like ?",
                "delete from glam_site_access_point_history where access_point_id like ?",
                "delete from glam_site_access_point where access_point_id like ?",
                "delete from glam_access_point where access_point_id like ?",
                "delete from glam_sites_history where site_name like ?",
                "delete from glam_sites where site_name like ?",
                "delete from glam_his_site where site_point_id in " + points,
                "delete from glam_site where site_point_id in " + points,
                "delete from glam_domain where domain_name like ?",
                "delete from glam_point where point_desc like ?",
                "delete from glam_his_point where point_desc like ?");
        // Each transaction found earlier is removed by id, its history row first.
        for (Object transaction : transactions) {
            TestServer.sql(transaction, "delete from glam_his_transaction where transaction_id = ?",
                    "delete from glam_transaction where transaction_id = ?");
        }
        // glam_objholder is not among the tables cleared by pattern, so the keyholder is removed
        // by its key.
        TestServer.delete(GlamObjholder.class, HOLDER);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, USER, body);
    }

    /**
     * Latitude and longitude are fixed, so two bodies differ only by description; the duplicate
     * test depends on that.
     */
    private static Map<String, Object> point(String description) {
        Map<String, Object> point = new HashMap<>();
        point.put("pointDescription", description);
        point.put("latitude", -25.74);
        point.put("longitude", 28.19);
        return point;
    }

    /** An older site (glam_sites) named by its id, with the given locks. */
    private static void site(String siteId, String code, String... locks) throws Exception {
        GlamSite site = new GlamSite();
        site.setSiteId(siteId);
        site.setSiteName(siteId);
        site.setSiteCode(code);
        TestServer.save(site);
        for (String lock : locks) {
            TestServer.save(new GlamSiteAccessPoint(new GlamSiteAccessPointPK(siteId, lock)));
        }
    }

    private static Object fieldOfFirstError(Map<?, ?> answer) {
        // Refusals come back as a list under serviceResult; this reads the fieldName of the first
        // and throws if the list is empty.
        return ((Map<?, ?>) ((List<?>) answer.get("serviceResult")).get(0)).get("fieldName");
    }

    @Test
    public void sitePointIsCreatedAndSwitchedToMaintenance() throws Exception {
        ScheduleFixtures.systemDetails(); // as on a running server, with no keyholder-with-site setting
        // A 200 answer carries the new point's generated pointId under result.
        Map<?, ?> created = call("POST", "/site/?createOh=false", point(P + " depot"));
        assertEquals(200, created.get("resultCode"));
        String pointId = (String) ((Map<?, ?>) created.get("result")).get("pointId");
        String mode = "select site_mode from glam_site where site_point_id = ?";
        // A new site point starts in OPERATIONAL mode, read straight from glam_site.
        assertEquals("OPERATIONAL", TestServer.value(mode, pointId));

        Map<String, Object> change = new HashMap<>();
        change.put("pointId", pointId);
        change.put("mode", "MAINTENANCE");
        // The mode change takes a list of changes; here it holds one.
        assertEquals(200, call("PUT", "/site/change/mode", Collections.singletonList(change)).get("resultCode"));
        assertEquals("MAINTENANCE", TestServer.value(mode, pointId));
    }

    /** A second site point of the same description and an incomplete one are refused, and so is a mode change of an unknown one. */
    @Test
    public void duplicateIncompleteAndUnknownSitePointsAreRefused() throws Exception {
        // The answer is not checked; this only puts a point with this description in place for the
        // next create to collide with.
        call("POST", "/site/?createOh=false", point(P + " twin"));

        Map<?, ?> twin = call("POST", "/site/?createOh=false", point(P + " twin"));
        assertEquals(406, twin.get("resultCode"));
        // The refusal names pointDescription as the field at fault.
        assertEquals("pointDescription", fieldOfFirstError(twin));

        Map<String, Object> incomplete = point(P + " incomplete");
        // Only latitude is taken out, so latitude is the field the refusal names.
        incomplete.remove("latitude");
        Map<?, ?> refused = call("POST", "/site/?createOh=false", incomplete);
        assertEquals(406, refused.get("resultCode"));
        assertEquals("latitude", fieldOfFirstError(refused));

        // The body gives only an unknown point id, so the refusal names pointId.
        Map<?, ?> unknown = call("PUT", "/site/change/mode", Collections.singletonList(Collections.singletonMap("pointId", P + "-none")));
        assertEquals(406, unknown.get("resultCode"));
        assertEquals("pointId", fieldOfFirstError(unknown));
    }

    @Test
    public void siteIsListedByCodeAndItsLockRevoked() throws Exception {
        // The lock's id starts with P, so the access point deletes in `removeRows` match it.
        GlamAccessPoint lock = new GlamAccessPoint(LOCK, 910001);
        lock.setAccessPointDescription(P + " gate");
        TestServer.save(lock);
        site(P + "-gate", "SGST-G", LOCK);
        // The check uses contains because other sites' codes may be listed as well.
        assertTrue(((List<?>) call("GET", "/site/sitecodes", null).get("result")).contains("SGST-G"));

        Map<String, Object> revoke = new HashMap<>();
        revoke.put("siteId", P + "-gate");
        // The revoke body names the site and a list of access points, each given by lockId.
        revoke.put("accessPoints", Collections.singletonList(Collections.singletonMap("lockId", LOCK)));
        assertEquals(200, call("PUT", "/site/revoke", revoke).get("resultCode"));
        // After the revoke no link row is left for the lock.
        assertEquals(0, TestServer.count("select count(*) from glam_site_access_point where access_point_id = ?", LOCK));
    }

    /** Revoking is for the roles that assign a site's assets: a network operator is refused and the lock stays. */
    @Test
    public void lockIsNotRevokedByAUserWithoutASiteRole() throws Exception {
        // GLAM_NOC is the only role this user holds.
        TestServer.user(P + "-noc", "GLAM_NOC");
        GlamAccessPoint lock = new GlamAccessPoint(LOCK, 910001);
        lock.setAccessPointDescription(P + " gate");
        TestServer.save(lock);
        site(P + "-gate", "SGST-G", LOCK);

        Map<String, Object> revoke = new HashMap<>();
        revoke.put("siteId", P + "-gate");
        revoke.put("accessPoints", Collections.singletonList(Collections.singletonMap("lockId", LOCK)));
        assertEquals(403, TestServer.call("PUT", "/site/revoke", P + "-noc", revoke).status);
        // The link count is still 1, showing that the refused call changed nothing.
        assertEquals(1, TestServer.count("select count(*) from glam_site_access_point where access_point_id = ?", LOCK));
    }

    /** A tracked asset belongs to one site at a time: assigning it elsewhere moves it. */
    @Test
    public void trackedAssetIsAssignedMovedAndUnassigned() throws Exception {
        GlamAssetType type = new GlamAssetType();
        type.setName(P + "-meter");
        type.setIsDeleted(false);
        GlamAsset asset = new GlamAsset();
        asset.setName(P + "-meter-1");
        // The type is saved first so its generated id can be set on the asset.
        TestServer.save(type);
        asset.setTypeId(type.getId());
        TestServer.save(asset);
        String east = P + "-east";
        String west = P + "-west";
        site(east, "SGST-E");
        site(west, "SGST-W");
        // The same one-element list of asset ids is sent to every call below.
        List<?> assets = Collections.singletonList(Collections.singletonMap("id", asset.getId()));

        assertEquals(200, call("PUT", "/site/assign/asset/" + east, assets).get("resultCode"));
        assertEquals(1, assetsAt(east));
        // Assigning to west takes the asset off east: east goes from 1 to 0 while west becomes 1.
        assertEquals(200, call("PUT", "/site/assign/asset/" + west, assets).get("resultCode"));
        assertEquals(0, assetsAt(east));
        assertEquals(1, assetsAt(west));
        assertEquals(200, call("PUT", "/site/unassign/asset/" + west, assets).get("resultCode"));
        assertEquals(0, assetsAt(west));

        // An unknown site is answered with 404 in resultCode, not the 406 used for refused bodies.
        assertEquals(404, call("PUT", "/site/assign/asset/" + P + "-none", assets).get("resultCode"));
    }

    /**
     * Counts the glam_site_asset rows of one site, whatever the asset.
     */
    private static int assetsAt(String siteId) throws Exception {
        return TestServer.count("select count(*) from glam_site_asset where site_id = ?", siteId);
    }

    /** Scheduling a keyholder to a site schedules him on every lock of the site. */
    @Test
    public void keyholderIsScheduledOnEveryLockOfTheSite() throws Exception {
        // Both locks and the keyholder are saved in one write: two commissioned locks, LOCK1 and
        // LOCK2.
        TestServer.write(s -> {
            for (int i = 1; i <= 2; i++) {
                GlamAccessPoint lock = new GlamAccessPoint(LOCK + i, 910100 + i);
                lock.setAccessPointDescription(P + " door " + i);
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
        String siteId = P + "-depot";
        site(siteId, "SGST-D", LOCK + 1, LOCK + 2);

        // Epoch seconds; the schedule ends 86400 seconds, one day, later.
        int now = (int) (System.currentTimeMillis() / 1000);
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("siteId", siteId);
        schedule.put("objHolderId", HOLDER);
        schedule.put("tranStart", now);
        schedule.put("transEnd", now + 86400);
        schedule.put("scheduleOperation", "ACCESS");
        Map<?, ?> scheduled = call("PUT", "/site/schedulesite", schedule);
        // The answer holds one entry per lock of the site: two locks give 2.
        assertEquals(202, scheduled.get("resultCode"));
        assertEquals(2, ((List<?>) scheduled.get("result")).size());

        // The query window, from 60 seconds before to 60 seconds after now, overlaps the
        // schedule's start.
        Map<?, ?> page = (Map<?, ?>) call("GET", "/site/schedule?siteId=" + siteId + "&transStart=" + (now - 60)
                + "&transEnd=" + (now + 60), null).get("result");
        // Two rows, one per lock, both for the same keyholder.
        assertEquals(2, page.get("totRowCount"));
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals(HOLDER, listed.get("objHolderId"));
        // The full name is built from the last and first names set above as "Site, Tester".
        assertEquals("Site, Tester", listed.get("objHolderFullName"));
        assertEquals("COMMISSIONED", listed.get("lockCommissionState"));
    }
}
