/*
 * Each test writes its rows through TestServer and drives the web service over HTTP as one user
 * holding the daemon and admin roles. It then reads the database back in a session to check the
 * stored rows. removeRows clears everything tied to the test key and schedule afterwards. The
 * renewal test must run its two calls in order, because scheduling needs the ids that the renew
 * call returns.
 */
package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.dbo.GlamAccessObjectCertificateRenewal;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateCertificate;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.services.CertificateServiceTest;
import com.elranix.test.TestServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.junit.After;
import org.junit.Test;

/**
 * Renewal of a key's certificate through /key-certificate in the running web service
 * ({@link TestServer}): the daemon hands in a new certificate and key for the key (/renew); with no
 * schedule given the pair is stored and flagged for an admin, who then schedules it
 * (/schedule/renew).
 */
public class KeyCertificateControllerTest {

    private static final String KEY_ID = "keycertificatecontrollertest-key";
    private static final String USER = "keycertificatecontrollertest";

    /**
     * Set by the renewal test once the schedule is saved; removeRows deletes the schedule by this
     * id.
     */
    private Integer scheduleId;

    @After
    public void removeRows() throws Exception {
        // renewed keys refer to their certificates, so they go first
        for (String rows : new String[] { "GlamAccessObjectOtaUpdateCertificate where",
                "GlamAccessObjectCertificateRenewal where parentId is not null and", "GlamAccessObjectCertificateRenewal where",
                "GlamActionable where", "GlamAccessPointLog where", "GlamAccessObjectKey where" }) {
            // Each entry ends in "where" or "and", so the query reads "from X where accessObjectId
            // = ?" or "... parentId is not null and accessObjectId = ?". Update rows go before
            // renewals because they carry a renewal id.
            TestServer.remove("from " + rows + " accessObjectId = ?", KEY_ID);
        }
        // Removed last, after the update rows that point at it.
        TestServer.remove("from GlamAccessObjectOtaSchedule where id = ?", scheduleId);
    }

    /** PUT of the given value as JSON, as a user holding the daemon's and the admin's roles. */
    private static Map<?, ?> put(String path, Object value) throws Exception {
        // The roles are granted on every call, so either test can run first.
        TestServer.user(USER, "GLAM_DAEMON", "GLAM_ADMIN");
        return TestServer.json("PUT", path, USER, value);
    }

    @Test
    public void renewedPairWaitsForAnAdminUntilItIsScheduled() throws Exception {
        GlamAccessObjectOtaSchedule nightly = new GlamAccessObjectOtaSchedule();
        nightly.setName("Nightly");
        // Quartz cron fields: second 0, minute 0, hour 1, every day.
        nightly.setCron("0 0 1 * * ?");
        nightly.setEnabled(true);
        TestServer.save(new GlamAccessObjectKey(KEY_ID), nightly);
        // The id is read after save, which assigns it.
        scheduleId = nightly.getId();

        Map<String, Object> renewal = new HashMap<String, Object>();
        renewal.put("keyId", KEY_ID);
        renewal.put("certificate", CertificateServiceTest.CERT_A);
        renewal.put("key", CertificateServiceTest.KEY_A);
        // The reply's result holds the stored certificate row and key row, each with its generated
        // id.
        Map<?, ?> pair = (Map<?, ?>) put("/key-certificate/renew", renewal).get("result");
        Integer certificateId = (Integer) ((Map<?, ?>) pair.get("certificate")).get("id");
        Integer keyId = (Integer) ((Map<?, ?>) pair.get("key")).get("id");
        assertNotNull(certificateId);
        assertNotNull(keyId);

        TestServer.write(s -> {
            GlamAccessObjectCertificateRenewal keyRow = (GlamAccessObjectCertificateRenewal) s.get(
                    GlamAccessObjectCertificateRenewal.class, keyId);
            assertEquals(ICertificateShared.eType.KEY, keyRow.getType());
            // The key row points at its certificate through parentId, which is why removeRows
            // deletes child renewals before the others.
            assertEquals(certificateId, keyRow.getParentId());
            // the admin is asked to schedule the swop, and the key's event log says why
            GlamActionable swop = swopEntry(s);
            // Not clearable while the pair still waits to be scheduled.
            assertFalse(swop.isClearable());
            @SuppressWarnings("unchecked")
            List<GlamAccessPointLog> events = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("accessObjectId", KEY_ID))
                    .add(Expression.eq("logNotificationId.notificationId", 226))
                    .list();
            assertEquals(1, events.size());
        });

        Map<String, Object> schedule = new HashMap<String, Object>();
        schedule.put("scheduleId", scheduleId);
        // Both ids go in one request, certificate first.
        schedule.put("ids", Arrays.asList(certificateId, keyId));
        assertEquals(200, put("/key-certificate/schedule/renew", schedule).get("resultCode"));

        TestServer.write(s -> {
            @SuppressWarnings("unchecked")
            List<GlamAccessObjectOtaUpdateCertificate> updates = s.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                    .add(Expression.eq("accessObjectId", KEY_ID))
                    .addOrder(Order.asc("id"))
                    .list();
            assertEquals(2, updates.size());
            assertEquals(OtaScheduleShared.eUpdateType.CERTIFICATE, updates.get(0).getType());
            assertEquals(OtaScheduleShared.eUpdateType.KEY, updates.get(1).getType());
            // The key's update refers back to the key's renewal row.
            assertEquals(keyId, updates.get(1).getCertificateRenewalId());
            assertEquals(OtaScheduleShared.eOutcome.PENDING, updates.get(1).getOutcome());
            assertTrue("nothing left to schedule: the admin may clear the entry", swopEntry(s).isClearable());
        });
    }

    @Test
    public void expiringCertificatesComeAsAPage() throws Exception {
        TestServer.user(USER, "GLAM_DAEMON", "GLAM_ADMIN");
        // limit and offset come back as queryRowCount and queryOffset. totRowCount is only checked
        // for presence, since other certificates may exist.
        Map<?, ?> page = TestServer.result(TestServer.json("GET", "/key-certificate/expiring/certificates?limit=5&offset=10", USER, null));
        assertEquals(10, page.get("queryOffset"));
        assertEquals(5, page.get("queryRowCount"));
        assertNotNull(page.get("totRowCount"));
    }

    /**
     * uniqueResult gives null when no entry matches and throws when more than one does, so the key
     * may have at most one such entry.
     */
    private static GlamActionable swopEntry(Session s) {
        return (GlamActionable) s.createCriteria(GlamActionable.class)
                .add(Expression.eq("accessObjectId", KEY_ID))
                .add(Expression.eq("actionType", ActionableLog.eActionLogType.SWOP_REQUIRED))
                .uniqueResult();
    }
}
