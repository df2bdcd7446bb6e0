/*
 * Adds lids through the client library as a daemon, lists them over HTTP as an administrator, and
 * then gives a discovered lock the details of one lid. The lock is added and set to DISCOVERED
 * through the client LockService, and its id is kept in a field so the cleanup after the test can
 * delete the lock and the rows logged against it. After the lid is applied the test checks the
 * returned lock, the stored location, that the used lid is gone while the other stays, and that a
 * repeat is refused as an unknown lid.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lid;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamLidTrack;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.LidService;
import com.elranix.sog.client.service.LockService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * /lid through the client library's LidService: the daemon adds lids, an administrator lists them
 * and gives a discovered lock the details of one, which removes the lid.
 */
public class LidServiceTest {

    private static final String DAEMON = "LidServiceTest-daemon";
    private static final String ADMIN = "LidServiceTest-admin";

    /**
     * Set by the test once the lock exists; stays null if the test fails before that.
     */
    private String lockId;

    @After
    public void removeRows() throws Exception {
        // Lids are matched by the description prefix every lid in the test uses.
        TestServer.remove("from GlamLidTrack where lidDescription like ?", "LidServiceTest%");
        // Rows logged against the lock are deleted before the lock itself, and the lock lookup is
        // skipped while lockId is null.
        TestServer.write(s -> {
            for (Class<?> logged : new Class<?>[] {GlamActionable.class, GlamHisAccessPoint.class, GlamAccessPointLog.class}) {
                s.createQuery("delete from " + logged.getName() + " where accessPointId = :id").setString("id", lockId).executeUpdate();
            }
            Object lock = lockId == null ? null : s.get(GlamAccessPoint.class, lockId);
            if (lock != null) {
                s.delete(lock);
            }
        });
    }

    private static Lid lid(String description, String comment, double latitude, double longitude) {
        Lid lid = new Lid();
        lid.setLidDescription(description);
        lid.setLidComment(comment);
        lid.setLidLatitude(latitude);
        lid.setLidLongitude(longitude);
        return lid;
    }

    @Test
    public void postedLidsAreListedAndADiscoveredLockTakesOneOver() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
        GlamSession daemon = TestServer.session(DAEMON, "GLAM_DAEMON");
        LidService lids = new LidService(daemon);
        ServiceResult<Lid, ServiceErrorList> gate = lids.addLid(lid("LidServiceTest-gate", "by the gate", -25.75, 28.19));
        ServiceResult<Lid, ServiceErrorList> pole = lids.addLid(lid("LidServiceTest-pole", "on the pole", -26.1, 28.05));
        assertEquals(201, gate.getResultCode());
        assertEquals(201, pole.getResultCode());
        int gateId = gate.getResult().getLidId();
        // Both ids are generated, positive and different.
        assertTrue(gateId > 0 && pole.getResult().getLidId() != gateId);

        // %25 is the URL-encoded %, so the description filter becomes a pattern matching both
        // lids.
        Map<?, ?> all = TestServer.result(TestServer.json("GET", "/lid/?description=LidServiceTest%25", ADMIN, null));
        assertEquals(2, all.get("totRowCount"));
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/lid/?description=LidServiceTest-gate", ADMIN, null));
        List<?> found = (List<?>) page.get("list");
        assertEquals(1, found.size());
        assertEquals(gateId, ((Map<?, ?>) found.get(0)).get("lidId"));
        assertEquals(28.19, ((Map<?, ?>) found.get(0)).get("lidLongitude"));

        DLock discovered = new DLock();
        discovered.setLockTagId(73000101L);
        discovered.setLockSerialNo(730001);
        discovered.setLockDescription("LidServiceTest lock");
        LockService locks = new LockService(daemon);
        // 730999 is also given as the key serial in the state update below.
        lockId = locks.addLock(discovered, 730999).getResult().getLockId();
        LockState state = new LockState();
        state.setCommissionState("DISCOVERED");
        state.setKeySerialNo(730999);
        state.setTimeUpdated(1000);
        // The lock is set to DISCOVERED before the lid is applied to it.
        assertTrue(locks.updateLockCommissionState(lockId, state));

        // The same URL is used twice: once to apply the lid and again after the lid is gone.
        String fromLid = "/lock/update/from/lid/" + lockId + "?lidId=" + gateId;
        Map<?, ?> lock = TestServer.result(TestServer.json("PUT", fromLid, ADMIN, null));
        assertEquals("LidServiceTest-gate", lock.get("lockDescription"));
        assertEquals("by the gate", lock.get("lockComment"));
        assertEquals(-25.75, lock.get("lockLatitude"));
        // The stored location's X holds the lid's longitude, 28.19.
        assertEquals(28.19, TestServer.get(GlamAccessPoint.class, lockId).getAccessPointLocation().getX(), 1e-9);
        // The applied lid's row is removed, while the other lid's row stays.
        assertNull(TestServer.get(GlamLidTrack.class, gateId));
        assertNotNull(TestServer.get(GlamLidTrack.class, pole.getResult().getLidId()));

        // the lid is gone: an unknown lid
        TestServer.Reply unknown = TestServer.call("PUT", fromLid, ADMIN, null);
        // The repeat fails with an ENTITY_NOT_FOUND error on the field lid as the first entry of
        // serviceResult.
        assertEquals(406, unknown.resultCode());
        Map<?, ?> error = (Map<?, ?>) ((List<?>) unknown.body.get("serviceResult")).get(0);
        assertEquals("ENTITY_NOT_FOUND", error.get("errorType"));
        assertEquals("lid", error.get("fieldName"));
    }
}
