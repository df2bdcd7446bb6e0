/*
 * Tests the dynamic schedule endpoint end to end: each test sets the system's access list switch,
 * stores a keyholder, a key and two locks, then posts access lists over HTTP as an administrator.
 * Results are checked three ways: the HTTP reply, direct row counts in the database, and the
 * lookup the daemon session runs through DynamicScheduleService. Every row a test creates carries
 * the shared prefix P, so the cleanup after each test can remove it all by a LIKE match. The
 * switch's starting value is saved before the first test and written back after the last, because
 * the tests change it.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.DynamicSchedule;
import com.elranix.glam.api.DynamicScheduleAp;
import com.elranix.glam.api.DynamicScheduleOh;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.sog.client.service.DynamicScheduleService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /dynamic (GlamDynamicScheduleService): dynamic schedules (access lists) added over HTTP and
 * looked up for a key at a lock through the client library's DynamicScheduleService, as the
 * daemon does when a key asks a lock for access.
 */
public class GlamDynamicScheduleServiceTest {

    /**
     * Prefix on every id, description and user name the tests create; the cleanup matches rows on
     * P followed by a wildcard.
     */
    private static final String P = "GlamDynamicScheduleServiceTest-";
    private static final String ADMIN = P + "admin";

    /**
     * Session with the daemon role, shared by all tests and used only to run the client-side
     * lookup.
     */
    private static GlamSession daemon;
    /**
     * System-wide access list setting as found before any test ran, written back by restore.
     */
    private static boolean aclEnabled;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
        daemon = TestServer.session(P + "daemon", "GLAM_DAEMON");
        aclEnabled = ScheduleFixtures.systemDetails().isSysACLEnabled();
    }

    @AfterClass
    public static void restore() throws Exception {
        acl(aclEnabled);
    }

    @After
    public void cleanUp() throws Exception {
        // The same P% value is bound to the single placeholder of each statement. The two
        // link-table deletes find their schedule ids through glam_dynamic_schedule, so they must
        // run before that table is emptied; otherwise the subquery matches nothing and the links
        // are left behind.
        TestServer.sql(P + "%",
                "delete from glam_dyn_sched_ap where dyn_schedule_id in (select dyn_schedule_id from glam_dynamic_schedule where dyn_schedule_description like ?)",
                "delete from glam_dyn_sched_oh where dyn_schedule_id in (select dyn_schedule_id from glam_dynamic_schedule where dyn_schedule_description like ?)",
                "delete from glam_his_dyn_sched_ap where access_point_id like ?",
                "delete from glam_his_dyn_sched_oh where user_id like ?",
                "delete from glam_his_dynamic_schedule where dyn_schedule_description like ?",
                "delete from glam_dynamic_schedule where dyn_schedule_description like ?",
                "delete from glam_access_point_log where access_object_id like ?");
        ScheduleFixtures.deleteRows(P);
    }

    /**
     * Reads the current system details, changes only the access list flag and saves the whole
     * record back.
     */
    private static void acl(boolean enabled) throws Exception {
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        details.setSysACLEnabled(enabled);
        TestServer.update(details);
    }

    /** A keyholder with a key that may take dynamic schedules, and two locks. */
    private static void rows(String name, int serial) throws Exception {
        // The key belongs to keyholder U+name, and it must allow dynamic schedules or no list
        // would apply to it.
        GlamAccessObjectKey key = ScheduleFixtures.key(P + "K" + name, serial, P + "U" + name);
        key.setKeyDynamicSchedulesEnabled(true);
        // The listed lock gets the number serial and the other lock gets serial + 50. For serial
        // 7201 that is 7201 and 7251, which the first test uses to check a lock the list does not
        // name.
        TestServer.save(
                ScheduleFixtures.lock(P + "L" + name, "Listed lock " + name, serial),
                ScheduleFixtures.lock(P + "M" + name, "Other lock " + name, serial + 50),
                ScheduleFixtures.keyholder(P + "U" + name, "Dee", "Dynamic"),
                key);
    }

    /** An access list of one lock for one keyholder, valid for the hour around now. */
    private static DynamicSchedule accessList(String name) {
        // Seconds since the epoch, so that now - 1800 to now + 1800 spans the half hour before and
        // after the moment the list is built.
        int now = (int) (System.currentTimeMillis() / 1000);
        DynamicSchedule d = new DynamicSchedule();
        d.setDynDescription(P + "list " + name);
        d.setDynScheduleStart(now - 1800);
        d.setDynScheduleEnd(now + 1800);
        d.setDynScheduleOperation(IShareLockEnums.eDynamicScheduleOperation.ACCESS);
        d.setLatitude(-26.0);
        d.setLongitude(28.0);
        DynamicScheduleAp ap = new DynamicScheduleAp();
        ap.setApId(P + "L" + name);
        // Wrapped in mutable ArrayLists rather than left as the fixed singleton lists.
        d.setAps(new java.util.ArrayList<>(Collections.singletonList(ap)));
        DynamicScheduleOh oh = new DynamicScheduleOh();
        oh.setOhId(P + "U" + name);
        d.setOhs(new java.util.ArrayList<>(Collections.singletonList(oh)));
        return d;
    }

    /** An access list added over HTTP is listed, and the daemon's lookup finds it for the key at its lock only. */
    @Test
    public void accessListIsFoundForTheKeyAtItsLock() throws Exception {
        acl(true);
        rows("1", 7201);

        // The reply's result map carries the new schedule's id under dynSchedId.
        TestServer.Reply added = TestServer.call("POST", "/dynamic/", ADMIN, accessList("1"));

        assertEquals(200, added.resultCode());
        String id = (String) ((Map<?, ?>) added.result()).get("dynSchedId");
        assertNotNull(id);
        // The listing, filtered by keyholder, must hold exactly this one list.
        Map<?, ?> page = (Map<?, ?>) TestServer.call("GET", "/dynamic/?ohId=" + P + "U1", ADMIN, null).result();
        assertEquals(1, page.get("totRowCount"));
        assertEquals(id, ((Map<?, ?>) ((List<?>) page.get("list")).get(0)).get("dynSchedId"));

        DynamicScheduleService client = new DynamicScheduleService(daemon);
        // 7201 is the number rows gave both the key and the listed lock L1, so the lookup should
        // return the schedule for L1.
        DSchedule found = client.findDynamicSchedule(7201, 7201L);

        assertNotNull(found);
        assertEquals(P + "L1", found.getLockId());
        assertEquals(IShareLockEnums.eScheduleOperation.ACCESS, found.getScheduleOperation());
        int now = (int) (System.currentTimeMillis() / 1000);
        // The returned window must still contain the current time, which holds because the list
        // covers the hour around its creation.
        assertTrue(found.getTranStart() <= now && now <= found.getTransEnd());
        // 7251 is the other lock M1, which the list does not name, so nothing is found.
        assertNull(client.findDynamicSchedule(7201, 7251L));
    }

    /** With access lists switched off on the system, nothing is added or found. */
    @Test
    public void accessListsSwitchedOffAreRefused() throws Exception {
        acl(false);
        rows("2", 7202);

        TestServer.Reply added = TestServer.call("POST", "/dynamic/", ADMIN, accessList("2"));

        // 406 is the refusal code; the zero count shows that no schedule row was written before
        // the refusal.
        assertEquals(406, added.resultCode());
        assertEquals(0, TestServer.count(
                "select count(*) from glam_dynamic_schedule where dyn_schedule_description like ?", P + "%"));
        assertNull(new DynamicScheduleService(daemon).findDynamicSchedule(7202, 7202L));
    }

    /** A list without a description, or with a recursion that does not parse, is refused naming the field. */
    @Test
    public void accessListWithoutDescriptionOrWithBadRecursionIsRefused() throws Exception {
        acl(true);
        rows("3", 7203);
        // Each refused list starts from a valid one and changes a single field, so the field named
        // in the reply can only be that one.
        DynamicSchedule noDescription = accessList("3");
        noDescription.setDynDescription("");
        DynamicSchedule badRecursion = accessList("3");
        badRecursion.setDynRecursion("not a recursion");

        TestServer.Reply first = TestServer.call("POST", "/dynamic/", ADMIN, noDescription);
        TestServer.Reply second = TestServer.call("POST", "/dynamic/", ADMIN, badRecursion);

        assertEquals(406, first.resultCode());
        // The first error entry in serviceResult names the field that was rejected.
        assertEquals("description", ((Map<?, ?>) ((List<?>) first.body.get("serviceResult")).get(0)).get("fieldName"));
        assertEquals(406, second.resultCode());
        assertEquals("recursion", ((Map<?, ?>) ((List<?>) second.body.get("serviceResult")).get(0)).get("fieldName"));
        assertEquals(0, TestServer.count(
                "select count(*) from glam_dynamic_schedule where dyn_schedule_description like ?", P + "%"));
    }

    /** Access lists are paged in the requested order of their description, ascending or descending. */
    @Test
    public void accessListsArePagedInTheRequestedOrder() throws Exception {
        acl(true);
        rows("5", 7205);
        // Added out of order (b, c, a), so the listing's order must come from sorting on
        // description rather than from insertion order.
        for (String name : new String[] {"5b", "5c", "5a"}) {
            DynamicSchedule list = accessList("5");
            list.setDynDescription(P + "list " + name);
            assertEquals(200, TestServer.call("POST", "/dynamic/", ADMIN, list).resultCode());
        }
        String query = "/dynamic/?ohId=" + P + "U5&orderon=name&limit=2&orderby=";

        // With limit 2, ascending offset 0 returns 5a and 5b, offset 2 returns only 5c, and
        // descending offset 0 returns 5c and 5b.
        assertEquals(java.util.Arrays.asList(P + "list 5a", P + "list 5b"), descriptions(query + "ASC&offset=0"));
        assertEquals(Collections.singletonList(P + "list 5c"), descriptions(query + "ASC&offset=2"));
        assertEquals(java.util.Arrays.asList(P + "list 5c", P + "list 5b"), descriptions(query + "DESC&offset=0"));
    }

    /**
     * Runs the GET as the administrator and returns the dynDescription of each entry on the page,
     * in the order the page lists them.
     */
    private static List<Object> descriptions(String query) throws Exception {
        List<Object> descriptions = new java.util.ArrayList<>();
        for (Object list : (List<?>) ((Map<?, ?>) TestServer.call("GET", query, ADMIN, null).result()).get("list")) {
            descriptions.add(((Map<?, ?>) list).get("dynDescription"));
        }
        return descriptions;
    }

    /** A deleted access list is gone with its lock and keyholder links, and no longer found for the key. */
    @Test
    public void accessListIsDeletedWithItsLinks() throws Exception {
        acl(true);
        rows("4", 7204);
        // Only the id is set: the delete body needs nothing else to name the list.
        DynamicSchedule list = new DynamicSchedule();
        list.setDynSchedId((String) ((Map<?, ?>) TestServer.call("POST", "/dynamic/", ADMIN, accessList("4")).result()).get("dynSchedId"));

        TestServer.Reply deleted = TestServer.call("DELETE", "/dynamic/", ADMIN, Collections.singletonList(list));

        assertEquals(200, deleted.resultCode());
        // The reply echoes back the list that was deleted.
        assertEquals(list.getDynSchedId(), ((Map<?, ?>) ((List<?>) deleted.result()).get(0)).get("dynSchedId"));
        assertEquals(0, TestServer.count(
                "select count(*) from glam_dynamic_schedule where dyn_schedule_description like ?", P + "%"));
        // The link rows for the lock and for the keyholder must go with the schedule.
        assertEquals(0, TestServer.count("select count(*) from glam_dyn_sched_ap where access_point_id = ?", P + "L4"));
        assertEquals(0, TestServer.count("select count(*) from glam_dyn_sched_oh where user_id = ?", P + "U4"));
        assertNull(new DynamicScheduleService(daemon).findDynamicSchedule(7204, 7204L));
    }
}
