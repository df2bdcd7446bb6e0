/*
 * Sends supervisor schedule requests through the client library's ScheduleRequestService on a NOC
 * session. Where the error body must be read, it posts to /supervisor/schedule directly instead.
 * Stored rows are checked with SQL counts. Each test builds its own locks, keyholders, groups and
 * domains under the class prefix, and cleanUp deletes everything under that prefix after each
 * test. The cases are: routing to the group supervisor, a lock in another domain, an unknown lock,
 * a request with no supervisor, and the purge of ended requests.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.SupervisorSchedule;
import com.elranix.glam.dbo.GlamKeyholderGroup;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisor;
import com.elranix.glam.dbo.GlamKeyholderGroupSupervisorPK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.sog.client.service.ScheduleRequestService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /supervisor (SupervisorScheduleService): a keyholder's request for access to a lock, stored
 * for a supervisor to approve, through the client library's ScheduleRequestService.
 */
public class SupervisorScheduleServiceTest {

    /**
     * Prefix for every id, user name, group and domain the tests create, so the LIKE deletes in
     * cleanUp reach only these rows.
     */
    private static final String P = "SupervisorScheduleServiceTest-";

    private static GlamSession session;

    @BeforeClass
    public static void start() throws Exception {
        // One session of a GLAM_NOC user serves every test and is opened once for the class.
        session = TestServer.session(P + "noc", "GLAM_NOC");
    }

    @After
    public void cleanUp() throws Exception {
        // History, requests, actionables, supervisor links and domain memberships are deleted
        // before deleteRows removes the locks, keys and keyholders; groups and domains are deleted
        // after it.
        TestServer.sql(P + "%",
                "delete from glam_supervisor_schedule_history where user_id like ?",
                "delete from glam_supervisor_schedule where user_id like ?",
                "delete from glam_actionable where usr_id like ?",
                "delete from glam_keyholder_supervisor where user_id like ?",
                "delete from glam_domain_access_point where access_point_id like ?");
        ScheduleFixtures.deleteRows(P);
        TestServer.sql(P + "%",
                "delete from glam_keyholder_group where group_name like ?",
                "delete from glam_domain where domain_name like ?");
    }

    private static SupervisorSchedule request(String lockId, String keyholderId) {
        // Times are whole seconds since the epoch, cast to int. The window is one hour, so a now
        // of 1000 gives start 1000 and end 4600.
        int now = (int) (System.currentTimeMillis() / 1000);
        SupervisorSchedule r = new SupervisorSchedule();
        r.setLockId(lockId);
        r.setObjHolderId(keyholderId);
        r.setTranStart(now);
        r.setTransEnd(now + 3600);
        r.setJobCard("JOB-" + lockId);
        return r;
    }

    /** A request goes to the first supervisor of the keyholder's group, who is told of it; it is read back by its id. */
    @Test
    public void requestGoesToTheGroupSupervisor() throws Exception {
        GlamKeyholderGroup group = new GlamKeyholderGroup();
        group.setGroupName(P + "crew");
        TestServer.save(group);
        GlamObjholder keyholder = ScheduleFixtures.keyholder(P + "U1", "Eve", "Field");
        // The keyholder has no supervisor of its own, so the service must take the one over its
        // group. The group is saved first so that its generated id can key the supervisor link.
        keyholder.setObjHolderGroup(group);
        TestServer.save(
                ScheduleFixtures.lock(P + "L1", "Substation", 7301L),
                keyholder,
                ScheduleFixtures.keyholder(P + "S1", "Sam", "Boss"),
                new GlamKeyholderGroupSupervisor(new GlamKeyholderGroupSupervisorPK(P + "S1", group.getGroupId())));
        ScheduleRequestService client = new ScheduleRequestService(session);

        ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> stored =
                client.requestSchedules(Collections.singletonList(request(P + "L1", P + "U1")));

        assertEquals(201, stored.getResultCode());
        SupervisorSchedule created = stored.getResult().get(0);
        assertEquals(P + "S1", created.getSupervisorId());
        assertTrue(created.getRequestId() > 0);
        // Storing the request also leaves one PENDING_SCHEDULE actionable for the supervisor and
        // one history row for the keyholder.
        assertEquals(1, TestServer.count(
                "select count(*) from glam_actionable where action_type = 'PENDING_SCHEDULE' and usr_id = ?", P + "S1"));
        assertEquals(1, TestServer.count(
                "select count(*) from glam_supervisor_schedule_history where user_id = ?", P + "U1"));

        SupervisorSchedule read = client.findSupervisorSchedule(created.getRequestId());

        assertNotNull(read);
        assertEquals(P + "L1", read.getLockId());
        assertEquals("Substation", read.getLockDescription());
        assertEquals(P + "S1", read.getSupervisorId());
        assertEquals("JOB-" + P + "L1", read.getJobCard());
    }

    /** A keyholder outside the domains of the lock may not ask for it; the whole answer is unauthorized. */
    @Test
    public void requestForALockOfAnotherDomainIsUnauthorized() throws Exception {
        // The lock sits only in its own new domain, and the keyholder belongs to none.
        ScheduleFixtures.saveInDomain(P + "north", ScheduleFixtures.lock(P + "L2", "Tower", 7302L));
        TestServer.save(ScheduleFixtures.keyholder(P + "U2", "Fay", "Out"));

        ServiceResult<List<SupervisorSchedule>, MultiServiceErrorList<SupervisorSchedule>> refused =
                new ScheduleRequestService(session).requestSchedules(Collections.singletonList(request(P + "L2", P + "U2")));

        assertEquals(401, refused.getResultCode());
        // The refusal covers the whole answer: result code 401, an empty result list and no stored
        // row for the keyholder.
        assertTrue(refused.getResult().isEmpty());
        assertEquals(0, TestServer.count("select count(*) from glam_supervisor_schedule where user_id = ?", P + "U2"));
    }

    /** A request for an unknown lock is not stored and names the lock. */
    @Test
    public void requestForAnUnknownLockIsNotAcceptable() throws Exception {
        TestServer.save(ScheduleFixtures.keyholder(P + "U3", "Gil", "Lost"));

        // A raw POST is used here so that firstError can read the error list in the JSON body.
        TestServer.Reply refused = TestServer.call("POST", "/supervisor/schedule", P + "noc",
                Collections.singletonList(request(P + "missing", P + "U3")));

        assertEquals(406, refused.resultCode());
        Map<?, ?> error = firstError(refused);
        assertEquals("ENTITY_NOT_FOUND", error.get("errorType"));
        assertEquals(P + "missing", error.get("fieldValue"));
    }

    /** With no supervisor named and none over the keyholder's group, nobody could approve: not stored, supervisorId named. */
    @Test
    public void requestWithoutASupervisorFailsValidation() throws Exception {
        // The request names no supervisor and the keyholder has no group, so no supervisor can be
        // found.
        TestServer.save(ScheduleFixtures.lock(P + "L4", "Kiosk", 7304L), ScheduleFixtures.keyholder(P + "U4", "Hal", "Alone"));

        TestServer.Reply refused = TestServer.call("POST", "/supervisor/schedule", P + "noc",
                Collections.singletonList(request(P + "L4", P + "U4")));

        assertEquals(406, refused.resultCode());
        assertEquals("VALIDATION", firstError(refused).get("errorType"));
        assertEquals("supervisorId", firstError(refused).get("fieldName"));
        assertEquals(0, TestServer.count("select count(*) from glam_supervisor_schedule where user_id = ?", P + "U4"));
    }

    /** A purge deletes the requests that have ended, each with a DELETED history row, and keeps the one still ahead. */
    @Test
    public void purgeDeletesTheEndedRequests() throws Exception {
        TestServer.save(ScheduleFixtures.lock(P + "L5", "Depot", 7305L),
                ScheduleFixtures.keyholder(P + "U5", "Ivy", "Late"), ScheduleFixtures.keyholder(P + "S5", "Sue", "Boss"));
        ScheduleRequestService client = new ScheduleRequestService(session);
        int now = (int) (System.currentTimeMillis() / 1000);
        List<SupervisorSchedule> requests = new ArrayList<>();
        // All three requests start three hours ago. They end two hours ago, one minute ago and one
        // hour ahead, so the first two have ended by the time purge runs.
        for (int end : new int[] {now - 7200, now - 60, now + 3600}) {
            SupervisorSchedule r = request(P + "L5", P + "U5");
            r.setSupervisorId(P + "S5");
            r.setTranStart(now - 10800);
            r.setTransEnd(end);
            requests.add(r);
        }
        // The lookups below take stored entries 0 and 1 as the ended requests and entry 2 as the
        // one still ahead.
        List<SupervisorSchedule> stored = client.requestSchedules(requests).getResult();
        assertEquals(3, stored.size());

        assertTrue(client.purge().getResult());

        assertNull(client.findSupervisorSchedule(stored.get(0).getRequestId()));
        assertNull(client.findSupervisorSchedule(stored.get(1).getRequestId()));
        assertNotNull(client.findSupervisorSchedule(stored.get(2).getRequestId()));
        // Each of the two purged requests leaves one history row with his_action DELETED.
        assertEquals(2, TestServer.count(
                "select count(*) from glam_supervisor_schedule_history where his_action = 'DELETED' and user_id = ?", P + "U5"));
    }

    private static Map<?, ?> firstError(TestServer.Reply reply) {
        // Walks serviceResult, then the first entry of multiErrors, then the first of its errors;
        // this is the first error reported for the first refused item.
        return (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) reply.body.get("serviceResult"))
                .get("multiErrors")).get(0)).get("errors")).get(0);
    }
}
