/*
 * Stores a keyholder, a key and a lock before each test and posts static lock events as a daemon
 * user. An event names the key by serial number and the lock by RF id, or names them by id. The
 * tests check the stored GlamAccessPointLog rows and the entries StaticLockLogService returns when
 * filtered by lock, keyholder, time range and notification type. addRows saves the open-attempt
 * notification only when it is missing. removeRows deletes the logs matching the key's serial or
 * id, then the lock, key and keyholder, and deletes the notification only if addRows added it.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.sog.client.service.StaticLockLogService;
import com.elranix.test.TestServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /elstaticlock: the events keys report about static locks, stored against the reporting key, its
 * holder and the lock, and listed through the client library's StaticLockLogService.
 */
public class GlamELStaticLockServiceTest {

    private static final String DAEMON = "GlamELStaticLockServiceTest-daemon";
    private static final String HOLDER_ID = "GlamELStaticLockServiceTest-holder";
    private static final String KEY_ID = "GlamELStaticLockServiceTest-key";
    private static final String LOCK_ID = "GlamELStaticLockServiceTest-lock";
    /**
     * Serial number of the test key; events name the key by this number unless a test swaps it for
     * keyId.
     */
    private static final int KEY_SERIAL = 740001;
    /**
     * RF id of the test lock, by which the events name it.
     */
    private static final long LOCK_RF = 74000101L;
    /** An open attempt (EVENT_KEY_OPEN_ATTEMPT). */
    private static final int OPEN_ATTEMPT = 9;

    /** Whether the test stored the notification row (else it was there already). */
    private boolean addedNotification;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(DAEMON, "GLAM_DAEMON");
    }

    @Before
    public void addRows() throws Exception {
        // Only a missing row is saved, and addedNotification records that, so removeRows deletes
        // no row the test did not add.
        if (TestServer.get(GlamNotification.class, OPEN_ATTEMPT) == null) {
            GlamNotification notification = new GlamNotification(OPEN_ATTEMPT);
            notification.setNotificationDesc("Open attempt");
            TestServer.save(notification);
            addedNotification = true;
        }
        // Holder, key and lock are saved in one session; the key holds HOLDER_ID and box GELST-K1,
        // which the listing reports.
        TestServer.write(s -> {
            GlamObjholder holder = new GlamObjholder(HOLDER_ID);
            holder.setUsrUsername(HOLDER_ID);
            holder.setUsrFirstname("Eve");
            holder.setUsrLastname("Static");
            holder.setObjholderActive(true);
            s.save(holder);
            GlamAccessObjectKey key = new GlamAccessObjectKey(KEY_ID);
            key.setAccessObjSerialNo(KEY_SERIAL);
            key.setKeyBoxNo("GELST-K1");
            key.setUserId(HOLDER_ID);
            s.save(key);
            GlamAccessPoint lock = new GlamAccessPoint();
            lock.setAccessPointId(LOCK_ID);
            lock.setAccessPointRfId(LOCK_RF);
            lock.setAccessPointSerialNo(740002);
            lock.setAccessPointDescription("GELST lock");
            s.save(lock);
        });
    }

    @After
    public void removeRows() throws Exception {
        // The logs go first, matched by the key's serial or its id, since events may name the key
        // either way.
        TestServer.remove("from GlamAccessPointLog where accessObjectSerialNo = ? or accessObjectId = ?", KEY_SERIAL, KEY_ID);
        TestServer.delete(GlamAccessPoint.class, LOCK_ID);
        TestServer.delete(GlamAccessObjectKey.class, KEY_ID);
        TestServer.delete(GlamObjholder.class, HOLDER_ID);
        if (addedNotification) {
            TestServer.delete(GlamNotification.class, OPEN_ATTEMPT);
        }
    }

    /**
     * Builds an event of the test key at the test lock, with a notification type, a logged time in
     * seconds and a position.
     */
    private static Map<String, Object> event(int notificationId, int loggedTime) {
        Map<String, Object> event = new HashMap<>();
        event.put("keySerialNo", KEY_SERIAL);
        event.put("lockRfId", LOCK_RF);
        event.put("notificationId", notificationId);
        event.put("loggedTime", loggedTime);
        event.put("latitude", -26.2);
        event.put("longitude", 28.04);
        return event;
    }

    @Test
    public void reportedEventIsListedWithItsLockKeyAndKeyholder() throws Exception {
        int now = (int) (System.currentTimeMillis() / 1000);
        // The reply is 202 with a logId when the event is stored.
        Map<?, ?> stored = TestServer.json("POST", "/elstaticlock/", DAEMON, event(OPEN_ATTEMPT, now));
        assertEquals(202, stored.get("resultCode"));
        assertNotNull(((Map<?, ?>) TestServer.result(stored)).get("logId"));
        // A second event, logged at 1600000000, for the time-range query below.
        TestServer.json("POST", "/elstaticlock/", DAEMON, event(OPEN_ATTEMPT, 1600000000));

        StaticLockLogService logs = new StaticLockLogService(TestServer.session(DAEMON, "GLAM_DAEMON"));
        // The range runs 1000 seconds either side of 1600000000 and holds the second event; the
        // notification type is passed as a string.
        List<EventLogStaticLock> entries = logs.getLogEntries(25, 0, LOCK_ID, HOLDER_ID, 1599999000, 1600001000,
                Integer.toString(OPEN_ATTEMPT));
        assertEquals(1, entries.size());
        EventLogStaticLock entry = entries.get(0);
        assertEquals("GELST lock", entry.getLockDesc());
        assertEquals("GELST-K1", entry.getKeyBoxNo());
        // The full name is the first name, a comma and the last name, so Eve and Static give "Eve,
        // Static".
        assertEquals("Eve, Static", entry.getKeyholderFullName());
        assertEquals(OPEN_ATTEMPT, entry.getEvtType());
        // The message is the description that addRows saved for the notification.
        assertEquals("Open attempt", entry.getEvtMessage());
        assertEquals(28.04, entry.getEvtLongitude(), 1e-9);
        assertEquals(1600000000, entry.getEvtTime());
        // without a time range the events of today are listed
        List<EventLogStaticLock> today = logs.getLogEntries(25, 0, LOCK_ID, null, 0, null, null);
        // Only the event logged now is found, not the one at 1600000000.
        assertEquals(1, today.size());
        assertEquals(now, today.get(0).getEvtTime());

        Map<?, ?> notifications = TestServer.json("GET", "/elstaticlock/notifications/", DAEMON, null);
        boolean listed = false;
        for (Object n : (List<?>) TestServer.result(notifications)) {
            // The |= keeps listed true once any entry carries OPEN_ATTEMPT's id.
            listed |= Integer.valueOf(OPEN_ATTEMPT).equals(((Map<?, ?>) n).get("notificationId"));
        }
        assertTrue(listed);
    }

    @Test
    public void eventsOfUnknownOrInvalidNotificationsAreNotStored() throws Exception {
        // A notification id that no row has gets 418 and a negative one gets 400; the listing
        // around 1700000000 then shows that nothing was stored.
        assertEquals(418, TestServer.json("POST", "/elstaticlock/", DAEMON, event(1000, 1700000000)).get("resultCode"));
        assertEquals(400, TestServer.json("POST", "/elstaticlock/", DAEMON, event(-1, 1700000000)).get("resultCode"));
        assertTrue(new StaticLockLogService(TestServer.session(DAEMON, "GLAM_DAEMON"))
                .getLogEntries(25, 0, LOCK_ID, null, 1699999000, 1700001000, null).isEmpty());
    }

    @Test
    public void eventsNamingTheKeyByIdAreStoredAgainstItsHolder() throws Exception {
        Map<String, Object> event = event(OPEN_ATTEMPT, 1700000000);
        // The key is named by keyId instead of its serial number, and the log still records the
        // key's holder.
        event.remove("keySerialNo");
        event.put("keyId", KEY_ID);
        Map<?, ?> stored = TestServer.json("POST", "/elstaticlock/", DAEMON, event);
        assertEquals(202, stored.get("resultCode"));
        GlamAccessPointLog log = TestServer.get(GlamAccessPointLog.class, (String) ((Map<?, ?>) TestServer.result(stored)).get("logId"));
        assertEquals(HOLDER_ID, log.getKeyholderId());

        // a secure lock names key, lock and holder by id
        event.put("lockId", LOCK_ID);
        event.put("keyholderId", HOLDER_ID);
        event.put("loggedTime", 1700000100);
        // The same event, now with lockId, keyholderId and a later time, is posted to secure-lock.
        stored = TestServer.json("POST", "/elstaticlock/secure-lock", DAEMON, event);
        assertEquals(202, stored.get("resultCode"));
        log = TestServer.get(GlamAccessPointLog.class, (String) ((Map<?, ?>) TestServer.result(stored)).get("logId"));
        assertEquals(LOCK_ID, log.getAccessPointId());
        assertEquals(KEY_ID, log.getAccessObjectId());
        assertEquals(HOLDER_ID, log.getKeyholderId());
    }

    /** The log keeps the ids it is given, also of a key and keyholder that have no row. */
    @Test
    public void secureLockEventOfAKeyWithoutRowIsStored() throws Exception {
        // The key and keyholder ids match no row, while the lock is the stored one.
        Map<String, Object> event = event(OPEN_ATTEMPT, 1700000200);
        event.put("keyId", "GlamELStaticLockServiceTest-gone");
        event.put("keyholderId", "GlamELStaticLockServiceTest-nobody");
        event.put("lockId", LOCK_ID);
        Map<?, ?> stored = TestServer.json("POST", "/elstaticlock/secure-lock", DAEMON, event);
        assertEquals(202, stored.get("resultCode"));
        GlamAccessPointLog log = TestServer.get(GlamAccessPointLog.class, (String) ((Map<?, ?>) TestServer.result(stored)).get("logId"));
        assertEquals("GlamELStaticLockServiceTest-gone", log.getAccessObjectId());
        assertEquals("GlamELStaticLockServiceTest-nobody", log.getKeyholderId());
    }
}
