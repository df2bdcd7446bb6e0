/*
 * Tests the key endpoints as three roles (administrator, operations and daemon) by calling the
 * server over HTTP as JSON, through the client library's KeyService and KeyTelemetryService, and
 * by reading rows back through TestServer. Each key a test adds with add has its id recorded in
 * the instance list added, and the cleanup after each test deletes every row that points at those
 * keys before deleting the keys. It then deletes the one keyholder and the one lock a test may
 * have stored. The serial numbers and box numbers differ between tests, so no test collides with a
 * key another test left.
 */
package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.Key;
import com.elranix.glam.dao.DaoAccessObjectSession;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.sog.client.service.KeyService;
import com.elranix.sog.client.service.KeyTelemetryService;
import com.elranix.test.TestServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /key: keys added by an administrator, listed by box number through the client library's
 * KeyService (as glam_and looks keys up), the uniqueness rules of an added key, its removal, its
 * assignment to and release from a keyholder, the battery trends keys log through the client
 * library's KeyTelemetryService, and the certificates and session the daemon keeps for a key.
 */
public class GlamKeyServiceTest {

    /**
     * Role users are created once for the whole class; the keyholder and lock ids are fixed and
     * deleted after every test whether or not the test stored them.
     */
    private static final String ADMIN = "GlamKeyServiceTest-admin";
    private static final String NOC = "GlamKeyServiceTest-noc";
    private static final String DAEMON = "GlamKeyServiceTest-daemon";
    private static final String HOLDER_ID = "GlamKeyServiceTest-holder";
    private static final String LOCK_ID = "GlamKeyServiceTest-lock";

    /** Ids of the keys the test added, removed afterwards. */
    private final List<String> added = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.user(ADMIN, "GLAM_ADMIN");
        TestServer.user(NOC, "GLAM_NOC");
        TestServer.user(DAEMON, "GLAM_DAEMON");
    }

    @After
    public void removeKeys() throws Exception {
        // Telemetry, alarms, certificates, sessions, actionables and history all refer to the key,
        // so they are removed before the key itself; removed in the other order, the key's rows
        // would still be referenced.
        for (String id : added) {
            for (String rows : new String[] { "GlamAccessObjectTelemetry", "GlamAccessObjectAlarm",
                    "GlamAccessObjectCertificate", "GlamAccessObjectSession" }) {
                TestServer.remove("from " + rows + " where accessObjectId = ?", id);
            }
            TestServer.remove("from GlamActionable where accessObjectId = ?", id);
            TestServer.remove("from GlamHisAccessObjectKey where accessObjectId = ?", id);
            TestServer.delete(GlamAccessObjectKey.class, id);
        }
        TestServer.delete(GlamObjholder.class, HOLDER_ID);
        // The lock's log rows go before the lock for the same reason.
        TestServer.remove("from GlamAccessPointLog where accessPointId = ?", LOCK_ID);
        TestServer.delete(GlamAccessPoint.class, LOCK_ID);
    }

    /**
     * A minimal add request: only the serial number and the box number.
     */
    private static Map<String, Object> key(int serial, String boxNo) {
        Map<String, Object> key = new HashMap<>();
        key.put("keySerialNo", serial);
        key.put("keyBoxNo", boxNo);
        return key;
    }

    /**
     * Posts as the administrator and records the new key's id only when the reply code is 201. A
     * refused add stored nothing, so it leaves nothing to clean up. The whole reply is returned so
     * that callers can check its code and errors.
     */
    private Map<?, ?> add(int serial, String boxNo) throws Exception {
        Map<?, ?> answer = TestServer.json("POST", "/key/", ADMIN, key(serial, boxNo));
        Map<?, ?> key = TestServer.result(answer);
        if (answer.get("resultCode").equals(201)) {
            added.add((String) key.get("keyId"));
        }
        return answer;
    }

    @Test
    public void addedKeyIsFoundByBoxNumberThroughTheClient() throws Exception {
        Map<?, ?> answer = add(710001, " GKST-A1 ");
        assertEquals(201, answer.get("resultCode"));
        String keyId = (String) ((Map<?, ?>) TestServer.result(answer)).get("keyId");
        assertNotNull(keyId);
        // A second key whose box number the wildcard below must not match.
        add(710002, "GKST-B1");

        // GKST-A* matches GKST-A1 but not GKST-B1, so exactly one key comes back.
        List<Key> keys = new KeyService(TestServer.session(ADMIN, "GLAM_ADMIN")).findKeyByBoxNo("GKST-A*");
        assertEquals(1, keys.size());
        Key key = keys.get(0);
        assertEquals(keyId, key.getKeyId());
        // the box number is stored trimmed, and the key needs no validation while validateNormal is off
        assertEquals("GKST-A1", key.getKeyBoxNo());
        assertEquals(710001, key.getKeySerialNo());
        assertTrue(TestServer.get(GlamAccessObjectKey.class, keyId).getKeyValidated());
    }

    @Test
    public void addRefusesATakenSerialOrBoxNumberAndAMissingBoxNumber() throws Exception {
        // A first add succeeds, and the next add repeats both its serial and its box number.
        assertEquals(201, add(710011, "GKST-C1").get("resultCode"));

        Map<?, ?> taken = add(710011, "GKST-C1");
        assertEquals(406, taken.get("resultCode"));
        List<String> fields = new ArrayList<>();
        for (Object err : (List<?>) taken.get("serviceResult")) {
            fields.add((String) ((Map<?, ?>) err).get("fieldName"));
        }
        // Both duplicates are reported in the same reply, each under its own field name; the list
        // is printed if the check fails.
        assertTrue(fields.toString(), fields.contains("keySerialNo") && fields.contains("boxNo"));

        // A box number of only spaces counts as missing, matching the trimming seen in the first
        // test.
        Map<?, ?> noBox = add(710012, "  ");
        assertEquals(406, noBox.get("resultCode"));

        // Only the first key reached the table: neither refused add wrote a row.
        assertEquals(1L, (long) TestServer.read(s -> s.createQuery("select count(*) from GlamAccessObjectKey"
                + " where accessObjSerialNo in (710011, 710012)").uniqueResult()));
    }

    @Test
    public void deleteNeedsAnAdministratorAndRemovesTheKey() throws Exception {
        add(710021, "GKST-D1");
        String keyId = added.get(0);

        // The operations role is stopped at HTTP level (status 403) rather than by a resultCode in
        // the JSON body.
        assertEquals(403, TestServer.call("DELETE", "/key/" + keyId, NOC, null).status);
        // An id with no key gets resultCode 418.
        assertEquals(418, TestServer.json("DELETE", "/key/GlamKeyServiceTest-none", ADMIN, null).get("resultCode"));
        assertEquals(200, TestServer.json("DELETE", "/key/" + keyId, ADMIN, null).get("resultCode"));

        Map<?, ?> found = TestServer.json("GET", "/key/find/by/id/" + keyId, ADMIN, null);
        assertEquals(200, found.get("resultCode"));
        // After deletion, a lookup by id still answers 200 but with a null result.
        assertNull(TestServer.result(found));
    }

    @Test
    public void keyWithEventsCertificateAndSessionIsDeletedAndItsEventsKept() throws Exception {
        add(710026, "GKST-D2");
        String keyId = added.get(0);
        // The lock's RF id must match lockRfId in the event below so that the event is logged
        // against this lock.
        GlamAccessPoint lock = new GlamAccessPoint();
        lock.setAccessPointId(LOCK_ID);
        lock.setAccessPointRfId(71002601L);
        lock.setAccessPointSerialNo(710027);
        TestServer.save(lock);
        Map<String, Object> event = new HashMap<>();
        event.put("keySerialNo", 710026);
        event.put("lockRfId", 71002601L);
        event.put("notificationId", 9);
        event.put("loggedTime", 1700000000);
        // The daemon logs one event from this key at this lock at time 1700000000.
        assertEquals(202, TestServer.json("POST", "/elstaticlock/", DAEMON, event).get("resultCode"));
        Map<String, Object> certificate = new HashMap<>();
        certificate.put("keyId", keyId);
        certificate.put("dn", "CN=GKST-D2");
        assertEquals(200, TestServer.json("PUT", "/key/certificate", DAEMON, certificate).get("resultCode"));
        // The key now has a certificate and a session as well, so the delete must cope with both.
        assertEquals(200, TestServer.json("PUT", "/key/session/" + keyId + "/generate", DAEMON, null).get("resultCode"));

        assertEquals(200, TestServer.json("DELETE", "/key/" + keyId, ADMIN, null).get("resultCode"));
        // the history holds the key's addition and its deletion
        assertEquals(2, TestServer.count("select count(*) from glam_his_access_object_key where access_object_id = ?", keyId));
        // The window 1699999000 to 1700001000 is the event time plus or minus 1000 seconds; the
        // event is still listed after its key is gone.
        Map<?, ?> events = TestServer.result(TestServer.json("GET", "/elstaticlock/?accessPointId=" + LOCK_ID
                + "&start=1699999000&end=1700001000", ADMIN, null));
        assertEquals(1, events.get("totRowCount"));
    }

    @Test
    public void onlyOwnedKeysAreAssignedToKnownKeyholdersAndReleased() throws Exception {
        add(710031, "GKST-E1");
        String keyId = added.get(0);
        GlamObjholder holder = new GlamObjholder(HOLDER_ID);
        holder.setUsrUsername(HOLDER_ID);
        TestServer.save(holder);
        String assign = "/key/assign?keyId=" + keyId + "&userId=";

        // Assigning to an unknown keyholder gets 418.
        assertEquals(418, TestServer.json("PUT", assign + "GlamKeyServiceTest-none", NOC, null).get("resultCode"));
        Map<?, ?> assigned = TestServer.json("PUT", assign + HOLDER_ID, NOC, null);
        assertEquals(202, assigned.get("resultCode"));
        // The reply's result carries the keyholder now holding the key.
        assertEquals(HOLDER_ID, ((Map<?, ?>) TestServer.result(assigned)).get("usrId"));

        // a key another system owns is neither released nor assigned here
        setOwner(keyId, false);
        assertEquals(400, TestServer.json("PUT", "/key/deassign?keyId=" + keyId, NOC, null).get("resultCode"));
        setOwner(keyId, true);
        assertEquals(202, TestServer.json("PUT", "/key/deassign?keyId=" + keyId, NOC, null).get("resultCode"));
        assertNull(TestServer.get(GlamAccessObjectKey.class, keyId).getUserId());
    }

    @Test
    public void keyholderMovedToAnotherKeyNoLongerHoldsTheFirst() throws Exception {
        add(710036, "GKST-E2");
        add(710037, "GKST-E3");
        String first = added.get(0);
        String second = added.get(1);
        GlamObjholder holder = new GlamObjholder(HOLDER_ID);
        holder.setUsrUsername(HOLDER_ID);
        TestServer.save(holder);

        // assign_orig moves the keyholder: after taking the second key the holder no longer has
        // the first.
        assertEquals(202, TestServer.json("PUT", "/key/assign_orig?keyId=" + first + "&userId=" + HOLDER_ID, NOC, null).get("resultCode"));
        assertEquals(202, TestServer.json("PUT", "/key/assign_orig?keyId=" + second + "&userId=" + HOLDER_ID, NOC, null).get("resultCode"));
        assertNull(TestServer.get(GlamAccessObjectKey.class, first).getUserId());
        assertEquals(HOLDER_ID, TestServer.get(GlamAccessObjectKey.class, second).getUserId());
    }

    private static void setOwner(String keyId, boolean owner) throws Exception {
        // Changes the owner flag on the key loaded in the write's own session, outside any
        // endpoint.
        TestServer.write(s -> ((GlamAccessObjectKey) s.get(GlamAccessObjectKey.class, keyId)).setKeyIsOwner(owner));
    }

    /**
     * A battery reading for one key, with its level and the second at which it was taken.
     */
    private static BatteryTrend trend(String keyId, float level, int time) {
        BatteryTrend trend = new BatteryTrend();
        trend.setAccessObjectId(keyId);
        trend.setValue(level);
        trend.setType(BatteryTrend.eTelemetryType.BATTERY);
        trend.setCreatedOn(time);
        return trend;
    }

    @Test
    public void batteryTrendsLoggedThroughTheClientAreReadBack() throws Exception {
        add(710041, "GKST-F1");
        add(710042, "GKST-F2");
        String low = added.get(0);
        String full = added.get(1);
        int now = (int) (System.currentTimeMillis() / 1000);
        KeyTelemetryService telemetry = new KeyTelemetryService(TestServer.session(DAEMON, "GLAM_DAEMON"));
        // A single trend is logged with one call and a list of two with another; the list call
        // returns one result per trend sent.
        assertEquals(200, telemetry.log(trend(low, 12f, now - 60)).getResultCode());
        assertEquals(2, telemetry.log(Arrays.asList(trend(low, 15f, now), trend(full, 90f, now))).getResult().size());

        // Reading by key gives one entry for the low key, holding its two levels in time order.
        // They come back from JSON as doubles, so 12f and 15f compare as 12.0 and 15.0.
        List<?> read = TestServer.result(TestServer.json("GET", "/key/telemetry?keyId=" + low, ADMIN, null));
        assertEquals(1, read.size());
        List<Object> levels = new ArrayList<>();
        for (Object trend : (List<?>) ((Map<?, ?>) read.get(0)).get("trends")) {
            levels.add(((Map<?, ?>) trend).get("value"));
        }
        assertEquals(Arrays.asList(12.0, 15.0), levels);
        // a level at or below 20 raises the key's battery low alarm
        Map<?, ?> alarms = TestServer.result(TestServer.json("GET", "/key/alarm?keyId=" + low, ADMIN, null));
        assertEquals(1, alarms.get("totRowCount"));
    }

    @Test
    public void certificatesAndSessionTheDaemonSetAreHandedBackWithTheKey() throws Exception {
        add(710051, "GKST-G1");
        String keyId = added.get(0);
        Map<String, Object> certificate = new HashMap<>();
        certificate.put("keyId", keyId);
        certificate.put("dn", "CN=GKST-G1");
        certificate.put("issuedOn", 1700000000);
        certificate.put("expireOn", 1800000000);
        assertEquals(200, TestServer.json("PUT", "/key/certificate", DAEMON, certificate).get("resultCode"));
        // The same map, with only the dn changed, is sent again as the key's CA certificate.
        certificate.put("dn", "CN=GKST CA");
        assertEquals(200, TestServer.json("PUT", "/key/ca", DAEMON, certificate).get("resultCode"));
        // The generated session, including the plain secret handed back to the daemon, is kept for
        // the check at the end.
        Map<?, ?> session = TestServer.result(TestServer.json("PUT", "/key/session/" + keyId + "/generate", DAEMON, null));
        // An unknown key id is rejected with HTTP status 404 rather than with a JSON resultCode.
        assertEquals(404, TestServer.call("PUT", "/key/session/GlamKeyServiceTest-none/generate", DAEMON, null).status);

        // The supervisor listing by box number returns the key together with both certificates the
        // daemon set.
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/key/for/supervisor?boxNo=GKST-G1", NOC, null));
        Map<?, ?> key = (Map<?, ?>) ((List<?>) page.get("list")).get(0);
        assertEquals("CN=GKST-G1", ((Map<?, ?>) key.get("certificate")).get("dn"));
        assertEquals("CN=GKST CA", ((Map<?, ?>) key.get("ca")).get("dn"));
        // only the encrypted secret is stored: it decrypts to the one handed out
        DaoAccessObjectSession sessions = new DaoAccessObjectSession();
        sessions.setSessionFactory(TestServer.sessionFactory());
        assertEquals(session.get("secret"), sessions.findForKey((String) TestServer.bean("encryptionKey"), keyId).getSecret());
    }
}
