/*
 * Exercises the lock endpoints end to end. Each test gets a key and its holder saved fresh by
 * addKey, reports locks through discover, and drives them with LockService calls or raw JSON
 * requests. It then checks the GlamAccessPoint rows read back with stored. discover records every
 * new lock id in added, and removeRows deletes, for each of those ids, the rows that name the lock
 * before the lock itself, and only then the key's actionables, the key and the holder. The daemon
 * and admin sessions are static, made once in startServer and shared by every test.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.VerifiedCommissionPending;
import com.elranix.glam.api.VerifiedCommissionUpdate;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.client.service.LockService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /lock through the client library's LockService: the daemon reports a discovered lock, looks it
 * up, moves its state and location forward and flags replacements; an administrator edits it and
 * finds it by description.
 */
public class GlamLockServiceTest {

    /**
     * Fixed ids let removeRows find every row the tests leave behind without querying for them.
     */
    private static final String DAEMON = "GlamLockServiceTest-daemon";
    private static final String ADMIN = "GlamLockServiceTest-admin";
    private static final String HOLDER_ID = "GlamLockServiceTest-holder";
    private static final String KEY_ID = "GlamLockServiceTest-key";
    /**
     * The serial by which addLock, state reports and events name the reporting key; it must match
     * the serial stored on the key in addKey.
     */
    private static final int KEY_SERIAL = 720901;

    private static GlamSession daemon;
    private static GlamSession admin;

    /** Ids of the locks the test added, removed afterwards. */
    private final List<String> added = new ArrayList<>();

    /**
     * The sessions are opened once per class; each test wraps one of them in its own LockService.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        admin = TestServer.session(ADMIN, "GLAM_ADMIN");
        daemon = TestServer.session(DAEMON, "GLAM_DAEMON");
    }

    /** The key that reports the locks, and its holder. */
    @Before
    public void addKey() throws Exception {
        // The key's userId names this holder, which is why a lock the key discovers records
        // HOLDER_ID as last accessed by.
        GlamObjholder holder = new GlamObjholder(HOLDER_ID);
        holder.setUsrUsername(HOLDER_ID);
        holder.setObjholderActive(true);
        holder.setIsDeleted(false);
        GlamAccessObjectKey key = new GlamAccessObjectKey(KEY_ID);
        key.setAccessObjSerialNo(KEY_SERIAL);
        key.setKeyBoxNo("GLST-K1");
        key.setUserId(HOLDER_ID);
        TestServer.save(holder, key);
    }

    @After
    public void removeRows() throws Exception {
        // All deletes run in one write block: for each added lock, its actionable, history and log
        // rows go before the lock row, which is fetched and deleted only if it still exists, since
        // a permanent-deletion test may already have removed it.
        TestServer.write(s -> {
            for (String id : added) {
                for (Class<?> logged : new Class<?>[] {GlamActionable.class, GlamHisAccessPoint.class, GlamAccessPointLog.class}) {
                    s.createQuery("delete from " + logged.getName() + " where accessPointId = :id").setString("id", id).executeUpdate();
                }
                Object lock = s.get(GlamAccessPoint.class, id);
                if (lock != null) {
                    s.delete(lock);
                }
            }
            // Actionables tied to the key rather than to a lock go next; the holder is deleted
            // after the key whose userId names it.
            s.createQuery("delete from " + GlamActionable.class.getName() + " where accessObjectId = :id").setString("id", KEY_ID).executeUpdate();
            s.delete(s.get(GlamAccessObjectKey.class, KEY_ID));
            s.delete(s.get(GlamObjholder.class, HOLDER_ID));
        });
    }

    /**
     * Reads the row straight from the store rather than through the service, so tests see what was
     * persisted; it gives null once the lock is gone.
     */
    private static GlamAccessPoint stored(String lockId) throws Exception {
        return TestServer.get(GlamAccessPoint.class, lockId);
    }

    /** The daemon reports a lock discovered by the test's key. */
    private String discover(long rf, int serial, String description) throws Exception {
        DLock lock = new DLock();
        lock.setLockTagId(rf);
        lock.setLockSerialNo(serial);
        lock.setLockDescription(description);
        // addLock takes the key's serial beside the lock; a 201 is required so every test starts
        // from a created lock, and the id is queued for cleanup before the caller uses it.
        ServiceResult<DLock, ServiceErrorList> answer = new LockService(daemon).addLock(lock, KEY_SERIAL);
        assertEquals(201, answer.getResultCode());
        String id = answer.getResult().getLockId();
        added.add(id);
        return id;
    }

    /**
     * A batch mixing a known and an unknown lock id is accepted with 200, while a batch naming
     * only the unknown id is refused with 406, for apply and for remove alike.
     */
    @Test
    public void lockdownOfOnlyUnknownLocksIsRefused() throws Exception {
        Map<String, Object> known = new HashMap<>();
        known.put("lockId", discover(72000701L, 720010, "GLST lock H"));
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("lockId", "GlamLockServiceTest-none");
        assertEquals(200, TestServer.json("PUT", "/lock/lockdown/apply/", ADMIN, Arrays.asList(known, unknown)).get("resultCode"));
        assertEquals(406, TestServer.json("PUT", "/lock/lockdown/apply/", ADMIN, Arrays.asList(unknown)).get("resultCode"));
        assertEquals(406, TestServer.json("PUT", "/lock/lockdown/remove/", ADMIN, Arrays.asList(unknown)).get("resultCode"));
    }

    @Test
    public void discoveredLockIsFoundByRfSerialAndId() throws Exception {
        String lockId = discover(72000101L, 720001, "GLST lock A");
        LockService locks = new LockService(daemon);

        GlamAccessPoint stored = stored(lockId);
        // A freshly discovered lock is stored in the BUSY safe state.
        assertEquals(Lock.eLockSafeState.BUSY, stored.getAccessPointSafeStatus());
        // the lock was discovered by the key's holder
        assertEquals(HOLDER_ID, stored.getApLastAccessedBy());

        assertEquals(lockId, locks.findLockByRf(72000101L).getLockId());
        // An RF id with no lock gives null rather than an error.
        assertNull(locks.findLockByRf(72000199L));
        // an unknown RF id falls back to the serial number
        assertEquals(lockId, locks.findLockByRfOrSerial(72000199L, 720001).getLockId());
        Lock byId = locks.findLockById(lockId);
        assertEquals("GLST lock A", byId.getLockDescription());
        assertEquals(Long.valueOf(72000101L), Long.valueOf(byId.getLockTagId()));
    }

    @Test
    public void lockWithEventsIsDeletedPermanentlyAndItsEventsKept() throws Exception {
        // The event names the lock by RF id and the key by serial; the last assertion expects
        // exactly one log row for the lock after it is deleted, so the event's row outlives the
        // lock.
        String lockId = discover(72000301L, 720003, "GLST lock C");
        Map<String, Object> event = new HashMap<>();
        event.put("keySerialNo", KEY_SERIAL);
        event.put("lockRfId", 72000301L);
        event.put("notificationId", 9);
        event.put("loggedTime", 1700000000);
        assertEquals(202, TestServer.json("POST", "/elstaticlock/", DAEMON, event).get("resultCode"));

        // Permanent deletion removes the lock row itself, so stored then returns null.
        assertEquals(200, TestServer.json("DELETE", "/lock/permanent/" + lockId, ADMIN, null).get("resultCode"));
        assertNull(stored(lockId));
        assertEquals(1, TestServer.count("select count(*) from glam_access_point_log where access_point_id = ?", lockId));
    }

    @Test
    public void addRefusesALockWithoutRfId() throws Exception {
        // Only a serial number is set; the 406 reply carries two entries in its service result.
        DLock lock = new DLock();
        lock.setLockSerialNo(720002);
        ServiceResult<DLock, ServiceErrorList> answer = new LockService(daemon).addLock(lock, KEY_SERIAL);
        assertEquals(406, answer.getResultCode());
        assertEquals(2, answer.getServiceResult().size());
    }

    @Test
    public void stateLastChangeAndLocationOnlyMoveForward() throws Exception {
        String lockId = discover(72000201L, 720003, "GLST lock B");
        LockService locks = new LockService(daemon);

        // updateLockLastChange answers with the stored time: 1000 is newer and taken, then 900 is
        // older, so the stored 1000 is returned again.
        assertEquals(1000, locks.updateLockLastChange(lockId, 1000));
        assertEquals(1000, locks.updateLockLastChange(lockId, 900));

        LockState closed = new LockState();
        closed.setLockState("closed");
        closed.setCommissionState("commissioned");
        closed.setKeySerialNo(KEY_SERIAL);
        closed.setTimeUpdated(2000);
        // The state names are matched regardless of case: "closed" and "commissioned" become
        // CLOSED and COMMISSIONED, and the key is named by serial.
        assertTrue(locks.updateLockState(lockId, closed));
        LockState older = new LockState();
        older.setLockState("OPEN");
        older.setKeyId(KEY_ID);
        older.setTimeUpdated(1500);
        // The older report (1500 before 2000) names the key by id and still returns true, yet the
        // stored state stays CLOSED with last change 2000.
        assertTrue(locks.updateLockState(lockId, older));
        GlamAccessPoint stored = stored(lockId);
        assertEquals(Lock.eLockState.CLOSED, stored.getAccessPointStatus());
        assertEquals(Lock.eLockCommissionState.COMMISSIONED, stored.getAccessPointComStatus());
        assertEquals(Integer.valueOf(2000), stored.getAccessPointLastStatusChange());

        LockState uncommissioned = new LockState();
        uncommissioned.setCommissionState("UNCOMMISSIONED");
        uncommissioned.setKeySerialNo(KEY_SERIAL);
        uncommissioned.setTimeUpdated(2100);
        // A commission-only update at 2100 moves the commission state; updateLockState on an
        // unknown lock id returns false.
        assertTrue(locks.updateLockCommissionState(lockId, uncommissioned));
        assertEquals(Lock.eLockCommissionState.UNCOMMISSIONED, stored(lockId).getAccessPointComStatus());
        assertFalse(locks.updateLockState("GlamLockServiceTest-none", uncommissioned));

        DLock moved = new DLock();
        moved.setLockId(lockId);
        moved.setLockLatitude(-25.75);
        moved.setLockLongitude(28.19);
        // The location at time 3000 is stored.
        assertEquals(200, locks.updateLocation(moved, 3000).getResultCode());
        DLock late = new DLock();
        late.setLockId(lockId);
        late.setLockLatitude(1);
        late.setLockLongitude(1);
        // a report older than the last change is answered with the server's time and not stored
        assertEquals(3000, locks.updateLocation(late, 2500).getResult().getLastStatusChange());
        stored = stored(lockId);
        // X holds the longitude and Y the latitude from the report at 3000; the later call with 1
        // and 1 left them unchanged.
        assertEquals(28.19, stored.getAccessPointLocation().getX(), 1e-9);
        assertEquals(-25.75, stored.getAccessPointLocation().getY(), 1e-9);
    }

    @Test
    public void administratorRenamesALockAndFindsItByDescription() throws Exception {
        // Two locks share the "GLST lock" prefix so the wildcard search below counts both.
        String lockId = discover(72000301L, 720004, "GLST lock C");
        discover(72000302L, 720005, "GLST lock D");
        LockService locks = new LockService(admin);

        Lock lock = locks.findLockByDescription("GLST lock C").get(0);
        assertEquals(lockId, lock.getLockId());
        lock.setLockDescription("GLST lock C renamed");
        // updateLock returns true and the new description reaches the stored row.
        assertTrue(locks.updateLock(lock));
        assertEquals("GLST lock C renamed", stored(lockId).getAccessPointDescription());

        // a description another lock holds is refused
        lock.setLockDescription("GLST lock D");
        assertFalse(locks.updateLock(lock));
        // A trailing * matches by prefix: "GLST lock*" finds the renamed C and D, while "GLST lock
        // C*" finds only the renamed one.
        assertEquals(2, locks.findLockByDescription("GLST lock*").size());
        assertEquals(1, locks.findLockByDescription("GLST lock C*").size());
    }

    /** Autocomplete matches descriptions beginning with the text for "bw" and ending with it for "ew". */
    @Test
    public void descriptionsAutocompleteByBeginningOrEnd() throws Exception {
        discover(72000401L, 720006, "GLST auto lock");
        List<?> begins = TestServer.result(TestServer.json("GET", "/lock/auto/description/?match=bw&filter=GLST%20auto", ADMIN, null));
        assertEquals(Arrays.asList("GLST auto lock"), begins);
        List<?> ends = TestServer.result(TestServer.json("GET", "/lock/auto/description/?match=ew&filter=auto%20lock", ADMIN, null));
        assertEquals(Arrays.asList("GLST auto lock"), ends);
    }

    @Test
    public void replacementsAreFlaggedForAKnownKeyAndClearedByTheOriginalLock() throws Exception {
        String lockId = discover(72000401L, 720006, "GLST lock E");
        LockService locks = new LockService(daemon);

        DEventLogStaticLock unknownKey = new DEventLogStaticLock();
        unknownKey.setKeySerialNo(720999);
        unknownKey.setLockSerialNo(720007);
        unknownKey.setLoggedTime(100);
        // A key serial the server does not know is refused with 406 and nothing is flagged.
        assertEquals(406, locks.possibleLockReplacement(lockId, unknownKey).getResultCode());

        DEventLogStaticLock serial = new DEventLogStaticLock();
        serial.setKeySerialNo(KEY_SERIAL);
        serial.setLockSerialNo(720007);
        serial.setLoggedTime(100);
        // A known key by serial proposes replacement serial 720007; the latch event names the key
        // by id and proposes a new RF id instead.
        assertEquals(200, locks.possibleLockReplacement(lockId, serial).getResultCode());
        DEventLogStaticLock latch = new DEventLogStaticLock();
        latch.setKeyId(KEY_ID);
        latch.setLockRfId(72000402L);
        latch.setLoggedTime(110);
        assertEquals(200, locks.possibleLatchReplacement(lockId, latch).getResultCode());
        // Both proposals are stored side by side on the same lock.
        GlamAccessPoint stored = stored(lockId);
        assertEquals(Integer.valueOf(720007), stored.getAccessPointReplacementSerialNo());
        assertEquals(Long.valueOf(72000402L), stored.getAccessPointReplacementRf());

        // the key meets the original lock again: both pending replacements are dropped
        DEventLogStaticLock original = new DEventLogStaticLock();
        original.setKeySerialNo(KEY_SERIAL);
        original.setLockSerialNo(720006);
        original.setLockRfId(72000401L);
        original.setLoggedTime(120);
        assertEquals(200, locks.checkReplacement(lockId, original).getResultCode());
        stored = stored(lockId);
        assertNull(stored.getAccessPointReplacementSerialNo());
        assertNull(stored.getAccessPointReplacementRf());
        // checkReplacement keeps the lock itself.
        assertNotNull(stored.getAccessPointId());
    }

    @Test
    public void verifiedCommissionTurnsThePendingKeyIntoThePrivateKey() throws Exception {
        String lockId = discover(72000501L, 720008, "GLST lock F");
        VerifiedCommissionPending pending = new VerifiedCommissionPending();
        pending.setLockId(lockId);
        pending.setPendingKey("GLST pending");
        // The pending key is registered first with 202; the lastUpdated query parameter then
        // carries the commissioning time.
        assertEquals(202, TestServer.json("PUT", "/lock/verified/commission/", DAEMON, pending).get("resultCode"));
        String commission = "/lock/verified/commission/" + lockId + "?lastUpdated=";
        // The reply is the stored commissioning time: 2000 is taken.
        assertEquals(2000, (int) TestServer.result(TestServer.json("PUT", commission + 2000, DAEMON, null)));
        // an older commissioning is answered with the stored time
        assertEquals(2000, (int) TestServer.result(TestServer.json("PUT", commission + 1500, DAEMON, null)));
        GlamAccessPoint stored = stored(lockId);
        // The pending key's bytes become the private key, the pending slot is emptied and the lock
        // is marked COMMISSIONED.
        assertEquals("GLST pending", new String(stored.getPrivateKey()));
        assertNull(stored.getPendingKey());
        assertEquals(Lock.eLockCommissionState.COMMISSIONED, stored.getAccessPointComStatus());
    }

    @Test
    public void aPlainLockIsListedUntilItsPrivateKeyIsStored() throws Exception {
        // A newly discovered lock has no private key, so it is listed as plain.
        String lockId = discover(72000601L, 720009, "GLST lock G");
        assertTrue(plainLocks().contains(lockId));
        // The same update object is sent twice in one list to show the second is not counted.
        VerifiedCommissionUpdate key = new VerifiedCommissionUpdate();
        key.setLockId(lockId);
        key.setPrivateKey("GLST private");
        // only a lock without a private key takes one
        assertEquals(1, (int) TestServer.result(TestServer.json("PUT", "/lock/plain", DAEMON, Arrays.asList(key, key))));
        assertEquals("GLST private", new String(stored(lockId).getPrivateKey()));
        assertFalse(plainLocks().contains(lockId));
    }

    /**
     * Collects the lockId of each entry in the page's list, asking for up to 1000 entries in one
     * page.
     */
    private static List<Object> plainLocks() throws Exception {
        List<Object> ids = new ArrayList<>();
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/lock/plain?limit=1000", DAEMON, null));
        for (Object lock : (List<?>) page.get("list")) {
            ids.add(((Map<?, ?>) lock).get("lockId"));
        }
        return ids;
    }
}
