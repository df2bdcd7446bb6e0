/*
 * Exercises the schedule resource end to end against a running test server. Each test saves its
 * locks, keyholders and keys through ScheduleFixtures and TestServer, then drives the resource
 * either through the client ScheduleService or through raw HTTP calls whose JSON replies are
 * walked as nested maps and lists. Every id carries the prefix P, so the @After hook can delete
 * each test's schedules and rows by that prefix; the tag test also removes its tag rows in its own
 * finally block. The admin session is opened once before any test and is used by every
 * ScheduleService built here.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.Schedule;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagAccessPointPK;
import com.elranix.glam.dbo.GlamTagSchedule;
import com.elranix.glam.dbo.GlamTagSchedulePK;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.client.service.ScheduleService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /schedule (GlamScheduleService): static schedules of a keyholder on a lock, added and listed
 * through the client library's ScheduleService (as glam_and does), suspended and deleted over HTTP.
 */
public class GlamScheduleServiceTest {

    /**
     * Prefix for every id and name the tests create; the cleanup matches on it, so a new fixture
     * id must start with it or it will outlive the test.
     */
    private static final String P = "GlamScheduleServiceTest-";
    /**
     * Caller named in every TestServer.call and the user behind the shared client session.
     */
    private static final String ADMIN = "GlamScheduleServiceTest-admin";

    /**
     * Built once in start; each ScheduleService in this class is created from it.
     */
    private static GlamSession session;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once, before any test. The tests rely on this GLAM_ADMIN user for calls that a
        // GLAM_KEYHOLDER user is refused with 403.
        session = TestServer.session(ADMIN, "GLAM_ADMIN");
    }

    @After
    public void cleanUp() throws Exception {
        // Runs after every test, even a failing one, so rows with the prefix never reach the next
        // test's lists and counts; schedules are deleted before the other prefixed rows.
        ScheduleFixtures.deleteSchedules(P);
        ScheduleFixtures.deleteRows(P);
    }

    /**
     * Builds an ACCESS schedule for one keyholder on one lock over start to end in epoch seconds.
     * The job card is derived from the lock id, e.g. lock P + "L1" gives
     * "JC-GlamScheduleServiceTest-L1", which the first test checks. No transId is set, so callers
     * set one for updates, suspends and deletes.
     */
    private static Schedule schedule(String lockId, String keyholderId, int start, int end) {
        Schedule s = new Schedule();
        s.setLockId(lockId);
        s.setObjHolderId(keyholderId);
        s.setTranStart(start);
        s.setTransEnd(end);
        s.setScheduleOperation(IShareLockEnums.eScheduleOperation.ACCESS);
        s.setJobCard("JC-" + lockId);
        return s;
    }

    private static int now() {
        // Whole epoch seconds, the unit of tranStart and transEnd: 1700000000123 ms becomes
        // 1700000000.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** A schedule added through the client is listed for its window with its lock and keyholder; the keyholder's key waits for a download. */
    @Test
    public void scheduleAddedThroughTheClientIsListedForItsWindow() throws Exception {
        // The key is saved with the lock's number and owned by U1; the end of the test reads this
        // key's download state.
        TestServer.save(
                ScheduleFixtures.lock(P + "L1", "Front door", 7101L),
                ScheduleFixtures.keyholder(P + "U1", "Ann", "Smith"),
                ScheduleFixtures.key(P + "K1", 7101, P + "U1"));
        // The window opens an hour ahead and lasts two hours: start = now + 3600, end = start +
        // 7200.
        int start = now() + 3600;
        int end = start + 7200;
        ScheduleService client = new ScheduleService(session);

        // An empty multi-error list means every schedule in the batch was accepted.
        MultiServiceErrorList<Schedule> faults = client.createSchedules(
                Collections.singletonList(schedule(P + "L1", P + "U1", start, end)));

        assertTrue(faults.getMultiErrors().isEmpty());
        // Other schedules may overlap this window, so the result is searched for the lock rather
        // than read by position.
        List<Schedule> listed = client.findActiveSchedules(start, end);
        Schedule found = null;
        for (Schedule s : listed) {
            if ((P + "L1").equals(s.getLockId())) {
                found = s;
            }
        }
        assertNotNull(found);
        assertEquals("Front door", found.getLockDescription());
        assertEquals(P + "U1", found.getObjHolderId());
        assertEquals(start, found.getTranStart());
        assertEquals(end, found.getTransEnd());
        assertEquals(IShareLockEnums.eScheduleConfirmation.APPROVED, found.getScheduleConfirmation());
        assertEquals("JC-" + P + "L1", found.getJobCard());
        // A window starting an hour after this one closes (end + 3600 to end + 7200) must not
        // return the schedule, so the search is bounded by the window.
        assertTrue(client.findActiveSchedules(end + 3600, end + 7200).stream()
                .noneMatch(s -> (P + "L1").equals(s.getLockId())));

        // Side effects of creation: the keyholder's key waits for a download and the lock is
        // marked busy.
        assertEquals(Key.eKeyDownloadState.PENDING, TestServer.get(GlamAccessObjectKey.class, P + "K1").getKeyTransactionDownloadStatus());
        assertEquals(Lock.eLockSafeState.BUSY, TestServer.get(GlamAccessPoint.class, P + "L1").getAccessPointSafeStatus());
    }

    /** Each schedule is checked on its own: an unknown lock and a lock that is only discovered are refused. */
    @Test
    public void schedulesOnUnknownOrDiscoveredLocksAreRefused() throws Exception {
        GlamAccessPoint discovered = ScheduleFixtures.lock(P + "L2", "New lock", 7102L);
        // Left DISCOVERED so that the service refuses it with LOCK_ONLY_DISCOVERED.
        discovered.setAccessPointComStatus(Lock.eLockCommissionState.DISCOVERED);
        TestServer.save(discovered, ScheduleFixtures.keyholder(P + "U2", "Bob", "Jones"));
        int start = now();

        // Raw HTTP call so the per-schedule errors can be read; the first schedule names a lock
        // that was never saved.
        TestServer.Reply reply = TestServer.call("POST", "/schedule/", ADMIN, Arrays.asList(
                schedule(P + "missing", P + "U2", start, start + 600),
                schedule(P + "L2", P + "U2", start, start + 600)));

        assertEquals(406, reply.resultCode());
        // Errors come back under serviceResult.multiErrors, one entry per refused schedule in
        // submission order, each with its own errors list.
        List<?> errors = (List<?>) ((Map<?, ?>) reply.body.get("serviceResult")).get("multiErrors");
        assertEquals(2, errors.size());
        Map<?, ?> unknown = (Map<?, ?>) ((List<?>) ((Map<?, ?>) errors.get(0)).get("errors")).get(0);
        assertEquals("ENTITY_NOT_FOUND", unknown.get("errorType"));
        assertEquals(P + "missing", unknown.get("fieldValue"));
        Map<?, ?> onlyDiscovered = (Map<?, ?>) ((List<?>) ((Map<?, ?>) errors.get(1)).get("errors")).get(0);
        // The discovered lock's refusal is read through m_ReasonCode, while the unknown lock's is
        // read through errorType and fieldValue.
        assertEquals("LOCK_ONLY_DISCOVERED", onlyDiscovered.get("m_ReasonCode"));
        // No schedule row exists for the keyholder once both are refused.
        assertEquals(0, TestServer.count(
                "select count(*) from glam_transaction_schedule where user_id = ?", P + "U2"));
    }

    /** A keyholder may not add schedules: the resource is for administrators and the NOC. */
    @Test
    public void keyholderMayNotAddSchedules() throws Exception {
        // Only the user is made: L3 and U3 are never saved, so 403 here, rather than the 406 of
        // the validation test, shows the role is what fails.
        TestServer.user(P + "keyholder", "GLAM_KEYHOLDER");

        TestServer.Reply reply = TestServer.call("POST", "/schedule/", P + "keyholder",
                Collections.singletonList(schedule(P + "L3", P + "U3", now(), now() + 600)));

        // The HTTP status is checked here, while validation errors are read from resultCode.
        assertEquals(403, reply.status);
    }

    /** An update in the same window changes the schedule in place; a new window moves it to another transaction. */
    @Test
    public void scheduleIsUpdatedInPlaceOrMoved() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L5", "Hatch", 7105L),
                ScheduleFixtures.keyholder(P + "U5", "Dan", "Grey"));
        // Two hours ahead, so the later window used below (start + 3600) also lies in the future.
        int start = now() + 7200;
        ScheduleService client = new ScheduleService(session);
        client.createSchedules(Collections.singletonList(schedule(P + "L5", P + "U5", start, start + 600)));
        // createSchedules does not hand back the transId, so it is read from the GET list filtered
        // by lockId; the first entry is taken, as the lock has only this schedule.
        String transId = ((Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.call("GET",
                "/schedule/?lockId=" + P + "L5", ADMIN, null).result()).get("list")).get(0)).get("transId").toString();
        Schedule change = schedule(P + "L5", P + "U5", start, start + 600);
        // Same window and transId, only the job card changes; the test expects 202 and the same
        // transId afterwards.
        change.setTransId(transId);
        change.setJobCard("JC-NEW");

        assertEquals(202, TestServer.call("PUT", "/schedule/", ADMIN, Collections.singletonList(change)).resultCode());

        Map<?, ?> listed = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.call("GET",
                "/schedule/?lockId=" + P + "L5", ADMIN, null).result()).get("list")).get(0);
        assertEquals("JC-NEW", listed.get("jobCard"));
        assertEquals(transId, listed.get("transId"));

        // Start moves one hour later (start + 3600 to start + 4200) under the old transId; the
        // list must then hold one schedule at the new start, so the old window is not left behind.
        Schedule later = schedule(P + "L5", P + "U5", start + 3600, start + 4200);
        later.setTransId(transId);
        TestServer.call("PUT", "/schedule/", ADMIN, Collections.singletonList(later));

        List<?> moved = (List<?>) ((Map<?, ?>) TestServer.call("GET",
                "/schedule/?lockId=" + P + "L5", ADMIN, null).result()).get("list");
        assertEquals(1, moved.size());
        assertEquals(start + 3600, ((Map<?, ?>) moved.get(0)).get("tranStart"));
    }

    /** A suspended schedule is listed as suspended; a deleted one is gone and leaves a DELETED history row. */
    @Test
    public void scheduleIsSuspendedThenDeleted() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L4", "Gate", 7104L),
                ScheduleFixtures.keyholder(P + "U4", "Cas", "Brown"));
        // Ten minutes ahead, with a 600-second window.
        int start = now() + 600;
        ScheduleService client = new ScheduleService(session);
        client.createSchedules(Collections.singletonList(schedule(P + "L4", P + "U4", start, start + 600)));
        Schedule added = null;
        for (Schedule s : client.findActiveSchedules(start, start + 600)) {
            if ((P + "L4").equals(s.getLockId())) {
                added = s;
            }
        }
        // Suspend and delete are sent only the identifying fields: transId, lock and keyholder.
        Schedule key = new Schedule();
        key.setTransId(added.getTransId());
        key.setLockId(P + "L4");
        key.setObjHolderId(P + "U4");

        TestServer.Reply suspended = TestServer.call("PUT", "/schedule/suspend/", ADMIN, Collections.singletonList(key));

        assertEquals(200, suspended.resultCode());
        // The suspend reply lists the schedules it changed; one here.
        assertEquals(1, ((List<?>) suspended.result()).size());
        Map<?, ?> listed = (Map<?, ?>) ((List<?>) ((Map<?, ?>) TestServer.call("GET",
                "/schedule/?lockId=" + P + "L4", ADMIN, null).result()).get("list")).get(0);
        assertEquals(Boolean.TRUE, listed.get("isSuspended"));

        TestServer.Reply deleted = TestServer.call("DELETE", "/schedule/", ADMIN, Collections.singletonList(key));

        assertEquals(200, deleted.resultCode());
        // Delete removes the live row and writes one history row with his_action DELETED for the
        // lock.
        assertEquals(0, TestServer.count(
                "select count(*) from glam_transaction_schedule where access_point_id = ?", P + "L4"));
        assertEquals(1, TestServer.count(
                "select count(*) from glam_his_transaction_schedule where his_action = 'DELETED' and access_point_id = ?", P + "L4"));
    }

    /** A schedule tag (tagId) or a lock tag (apTagId) lists and counts only the schedules that carry it or whose lock does; notTagId and notTagApId keep the others. */
    @Test
    public void schedulesAreListedAndCountedByTheirTagOrTheirLocksTag() throws Exception {
        TestServer.save(
                ScheduleFixtures.lock(P + "L6", "Tagged schedule", 7106L),
                ScheduleFixtures.lock(P + "L7", "Tagged lock", 7107L),
                ScheduleFixtures.keyholder(P + "U6", "Eve", "White"));
        int start = now() + 600;
        // Two schedules for one keyholder, one per lock. Below, the tag goes on L6's schedule and
        // on lock L7, so each filter must pick a different one.
        new ScheduleService(session).createSchedules(Arrays.asList(
                schedule(P + "L6", P + "U6", start, start + 600),
                schedule(P + "L7", P + "U6", start, start + 600)));
        // Tag rows are removed in finally, by the prefix, whether or not an assertion fails.
        try {
            // TestServer.sql binds its first argument to the ? of each statement that follows;
            // here that is the tag name.
            TestServer.sql(P + "tag", "insert into glam_tag (tag_name, tag_description, is_deleted) values (?, 'schedule filter', 0)");
            // tag_id is generated by the database, so it is read back by name.
            int tagId = ((Number) TestServer.value("select tag_id from glam_tag where tag_name = ?", P + "tag")).intValue();
            String transId = (String) TestServer.value(
                    "select transaction_id from glam_transaction_schedule where access_point_id = ?", P + "L6");
            // The schedule tag key needs the schedule's transaction id, read from
            // glam_transaction_schedule; the lock tag needs only the lock id.
            TestServer.save(new GlamTagSchedule(new GlamTagSchedulePK(tagId, P + "U6", P + "L6", transId)),
                    new GlamTagAccessPoint(new GlamTagAccessPointPK(tagId, P + "L7")));

            // tagId filters by a tag on the schedule, apTagId by a tag on its lock; tagged=false
            // is sent with each query.
            Map<?, ?> byTag = TestServer.call("GET", "/schedule/?tagged=false&tagId=" + tagId, ADMIN, null).result();
            Map<?, ?> byLockTag = TestServer.call("GET", "/schedule/?tagged=false&apTagId=" + tagId, ADMIN, null).result();
            // The negative filters are narrowed to keyholder U6 so other schedules in the database
            // don't count: notTagId leaves L7 and notTagApId leaves L6.
            Map<?, ?> notTag = TestServer.call("GET", "/schedule/?tagged=false&userId=" + P + "U6&notTagId=" + tagId, ADMIN, null).result();
            Map<?, ?> notLockTag = TestServer.call("GET", "/schedule/?tagged=false&userId=" + P + "U6&notTagApId=" + tagId, ADMIN, null).result();

            // totRowCount is checked along with the list size, so the count and list queries must
            // apply the same filter.
            assertEquals(1, byTag.get("totRowCount"));
            assertEquals(1, ((List<?>) byTag.get("list")).size());
            assertEquals(P + "L6", ((Map<?, ?>) ((List<?>) byTag.get("list")).get(0)).get("lockId"));
            assertEquals(1, byLockTag.get("totRowCount"));
            assertEquals(1, ((List<?>) byLockTag.get("list")).size());
            assertEquals(P + "L7", ((Map<?, ?>) ((List<?>) byLockTag.get("list")).get(0)).get("lockId"));
            assertEquals(1, notTag.get("totRowCount"));
            assertEquals(P + "L7", ((Map<?, ?>) ((List<?>) notTag.get("list")).get(0)).get("lockId"));
            assertEquals(1, notLockTag.get("totRowCount"));
            assertEquals(P + "L6", ((Map<?, ?>) ((List<?>) notLockTag.get("list")).get(0)).get("lockId"));
        } finally {
            // Tag links are deleted before the tag itself; P + "%" matches the prefixed lock ids
            // and the tag name.
            TestServer.sql(P + "%",
                    "delete from glam_tag_transaction_schedule where access_point_id like ?",
                    "delete from glam_tag_access_point where access_point_id like ?",
                    "delete from glam_tag where tag_name like ?");
        }
    }
}
