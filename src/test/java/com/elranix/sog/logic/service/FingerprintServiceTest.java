/*
 * Runs the /fingerprint endpoints over HTTP through TestServer as an admin user. It checks three
 * things: templates are stored encrypted and returned decrypted, an unknown keyholder is refused,
 * and the enrolment flow works, from schedule through approval to the daemon's enrol call. A
 * keyholder row is saved before each test. After each test, raw SQL removes every row written for
 * that keyholder, children before parents, and then the key and keyholder themselves.
 */
package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.sog.logic.dbo.GlamEnrolmentSchedule;
import com.elranix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /fingerprint: keyholders' fingerprint templates stored (encrypted per keyholder), listed and
 * counted; a template is keyed by its content, so storing it again updates the stored row.
 */
public class FingerprintServiceTest {

    private static final String ADMIN = "FingerprintServiceTest-admin";
    /** Keyholder ids are GUIDs: the template is encrypted with the id as initialisation vector. */
    private static final String HOLDER = "f1a9e2b0-5e1d-4c3a-9b7e-0fa11d7e57c1";
    private static final String KEY = "FingerprintServiceTest-key";
    private static final int KEY_SERIAL = 0x7E57F1;
    /**
     * The template is the Base64 of a fixed text, so the comparisons below can match what the
     * service returns exactly.
     */
    private static final String TEMPLATE = Base64.getEncoder().encodeToString(
            "FingerprintServiceTest template".getBytes(StandardCharsets.UTF_8));

    @BeforeClass
    public static void startServer() throws Exception {
        // Registers the admin user once for the class; every call() is made as this user.
        TestServer.user(ADMIN, "GLAM_ADMIN");
    }

    @Before
    public void addKeyholder() throws Exception {
        GlamObjholder holder = new GlamObjholder(HOLDER);
        holder.setUsrUsername("FingerprintServiceTest-holder");
        TestServer.save(holder);
    }

    @After
    public void removeRows() throws Exception {
        // Each statement gets HOLDER as its single parameter. Approvals are found through their
        // schedules, so they go before the schedules. History tables go before the tables they
        // record.
        TestServer.sql(HOLDER, "delete from glam_his_fingerprint where fp_user_id = ?",
                "delete from glam_fingerprint where fp_user_id = ?",
                "delete from glam_enrolment_approval where enrol_sched_id in "
                        + "(select enrol_sched_id from glam_enrolment_schedule where objholder_user_id = ?)",
                "delete from glam_his_enrolment_schedule where objholder_user_id = ?",
                "delete from glam_enrolment_schedule where objholder_user_id = ?",
                "delete from glam_actionable where usr_id = ?");
        // The key and keyholder go last, after every row that names them.
        TestServer.delete(GlamAccessObjectKey.class, KEY);
        TestServer.delete(GlamObjholder.class, HOLDER);
    }

    private static Map<?, ?> call(String method, String path, Object body) throws Exception {
        return TestServer.json(method, path, ADMIN, body);
    }


    private static Map<String, Object> print(String userId) {
        Map<String, Object> print = new HashMap<>();
        print.put("userId", userId);
        print.put("data", TEMPLATE);
        return print;
    }

    @Test
    public void fingerprintIsStoredListedAndCounted() throws Exception {
        Map<?, ?> created = call("POST", "/fingerprint/", print(HOLDER));
        assertEquals(200, created.get("resultCode"));
        // The id is read from the JSON result. JSON numbers in these maps come back as Integer, so
        // the later equals comparisons use Integer.
        Integer id = (Integer) ((Map<?, ?>) created.get("result")).get("id");
        assertNotNull(id);
        // stored encrypted, not as sent
        byte[] stored = (byte[]) TestServer.value("select fp_data from glam_fingerprint where fp_id = ?", id);
        // The bytes in fp_data, re-encoded to Base64, must differ from what was sent, which shows
        // the service did not store the plain template.
        assertTrue(!Base64.getEncoder().encodeToString(stored).equals(TEMPLATE));

        assertEquals(1, call("GET", "/fingerprint/count/" + HOLDER, null).get("result"));
        boolean listed = false;
        // The listing can hold other keyholders' prints, so the new one is found by its id. Its
        // data must equal the sent template, which shows it is decrypted on the way out.
        for (Object item : (List<?>) ((Map<?, ?>) call("GET", "/fingerprint/", null).get("result")).get("list")) {
            Map<?, ?> fingerprint = (Map<?, ?>) item;
            if (id.equals(fingerprint.get("id"))) {
                listed = true;
                assertEquals(HOLDER, fingerprint.get("userId"));
                assertEquals(TEMPLATE, fingerprint.get("data"));
            }
        }
        assertTrue(listed);

        // the same template again is the same fingerprint
        assertEquals(id, ((Map<?, ?>) call("PUT", "/fingerprint/", print(HOLDER)).get("result")).get("id"));
        assertEquals(1, call("GET", "/fingerprint/count/" + HOLDER, null).get("result"));
    }

    @Test
    public void fingerprintOfAnUnknownKeyholderIsRefused() throws Exception {
        Map<?, ?> refused = call("POST", "/fingerprint/", print("FingerprintServiceTest-nobody"));
        // A 406 alone would not show that nothing was written, so the count for that user id is
        // checked to be 0.
        assertEquals(406, refused.get("resultCode"));
        assertEquals(0, call("GET", "/fingerprint/count/FingerprintServiceTest-nobody", null).get("result"));
    }

    /**
     * An enrolment is scheduled for the keyholder on a key and approved; the daemon then enrols the
     * prints taken on that key, which are stored for the keyholder and complete the schedule.
     */
    @Test
    public void scheduledEnrolmentIsApprovedAndEnrolledByTheDaemon() throws Exception {
        GlamAccessObjectKey key = new GlamAccessObjectKey(KEY);
        key.setAccessObjSerialNo(KEY_SERIAL);
        key.setKeyBoxNo("FPT-1");
        TestServer.save(key);
        // Schedule times are epoch seconds, so the window below runs from one hour before now to
        // one hour after.
        int now = (int) (System.currentTimeMillis() / 1000);
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("userId", HOLDER);
        schedule.put("accessObjectId", KEY);
        schedule.put("start", now - 3600);
        schedule.put("end", now + 3600);
        schedule.put("fingerprintCount", 1);
        Map<?, ?> scheduled = call("POST", "/fingerprint/schedule", schedule);
        assertEquals(200, scheduled.get("resultCode"));
        Integer id = (Integer) ((Map<?, ?>) scheduled.get("result")).get("id");
        assertNotNull(id);
        // one open schedule per key
        assertEquals(404, call("POST", "/fingerprint/schedule", schedule).get("resultCode"));

        assertEquals(200, call("PUT", "/fingerprint/schedule/approve/" + id, null).get("resultCode"));

        // The enrol call is made by a separate user with the GLAM_DAEMON role.
        TestServer.user("FingerprintServiceTest-daemon", "GLAM_DAEMON");
        Map<String, Object> taken = new HashMap<>();
        taken.put("data", TEMPLATE);
        taken.put("enrolledOn", now);
        // Enrolment is addressed by the key's serial number, not by its id, and takes a list of
        // captured prints.
        Map<?, ?> enrolled = TestServer.json("PUT", "/fingerprint/enrol/" + KEY_SERIAL, "FingerprintServiceTest-daemon",
                java.util.Collections.singletonList(taken));
        assertEquals(200, enrolled.get("resultCode"));

        assertEquals(1, call("GET", "/fingerprint/count/" + HOLDER, null).get("result"));
        GlamEnrolmentSchedule stored = TestServer.get(GlamEnrolmentSchedule.class, id);
        assertEquals(Boolean.TRUE, stored.getEnrolSchedApproved());
        assertEquals(Boolean.TRUE, stored.getEnrolSchedComplete());
        // nothing left to enrol on this key
        assertEquals(406, TestServer.json("PUT", "/fingerprint/enrol/" + KEY_SERIAL, "FingerprintServiceTest-daemon",
                java.util.Collections.singletonList(taken)).get("resultCode"));
    }

    /** A schedule of the key lying wholly after the new one does not block it; one overlapping it does. */
    @Test
    public void onlyOverlappingSchedulesOfTheKeyBlockANewOne() throws Exception {
        GlamAccessObjectKey key = new GlamAccessObjectKey(KEY);
        key.setAccessObjSerialNo(KEY_SERIAL);
        key.setKeyBoxNo("FPT-1");
        TestServer.save(key);
        int now = (int) (System.currentTimeMillis() / 1000);
        Map<String, Object> schedule = new HashMap<>();
        schedule.put("userId", HOLDER);
        schedule.put("accessObjectId", KEY);
        schedule.put("fingerprintCount", 1);
        // The first schedule runs from two to three hours ahead.
        schedule.put("start", now + 7200);
        schedule.put("end", now + 10800);
        assertEquals(200, call("POST", "/fingerprint/schedule", schedule).get("resultCode"));
        schedule.put("start", now - 3600);
        schedule.put("end", now + 3600);
        // This window, from one hour before now to one hour after, ends before the first begins,
        // so it is accepted.
        assertEquals(200, call("POST", "/fingerprint/schedule", schedule).get("resultCode"));
        schedule.put("start", now);
        schedule.put("end", now + 5400);
        // This window runs from now to 90 minutes ahead. That ends before the two-hour schedule
        // starts, so the refusal comes from its overlap with the one-hour window.
        assertEquals(404, call("POST", "/fingerprint/schedule", schedule).get("resultCode"));
    }
}
