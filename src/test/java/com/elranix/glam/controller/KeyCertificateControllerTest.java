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
import com.elranix.test.TestServer;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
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

    /** Self-signed P-256 certificate valid until 2126, and its private key. */
    private static final String CERT =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIBgjCCASegAwIBAgIUBsHivw5SII21MVHr1gRuEB8x22cwCgYIKoZIzj0EAwIw\n" +
            "FTETMBEGA1UEAwwKdGVzdC1rZXktYTAgFw0yNjEyMTIxMzE4MTJaGA8yMTI2MTEx\n" +
            "ODEzMTgxMlowFTETMBEGA1UEAwwKdGVzdC1rZXktYTBZMBMGByqGSM49AgEGCCqG\n" +
            "SM49AwEHA0IABO/lkNSzhcAZ3hcY0+IDKwA/l4VZpYuomP86Da6LVtKnXwjDPkYC\n" +
            "p9V4WCqQ9/8Z/HEDvaf4zSAwG6U9dazd+0WjUzBRMB0GA1UdDgQWBBTYzHfb4EwC\n" +
            "gxFXfk3kmJ1/kfmBkjAfBgNVHSMEGDAWgBTYzHfb4EwCgxFXfk3kmJ1/kfmBkjAP\n" +
            "BgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQCfGvE45RBkOZveG8U/\n" +
            "yRlRKJCLqmc9hn9faS6e3+F3IwIhAIgycPBt4Oy/vnI8uhIb2r3bKhm/FPIw22cj\n" +
            "vv9/nBAh\n" +
            "-----END CERTIFICATE-----\n";
    private static final String KEY =
            "-----BEGIN PRIVATE KEY-----\n" +
            "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgs90CShRdWcbwc46T\n" +
            "p3WyoerHuvOyBekgTCznVjzWMhmhRANCAATv5ZDUs4XAGd4XGNPiAysAP5eFWaWL\n" +
            "qJj/Og2ui1bSp18Iwz5GAqfVeFgqkPf/GfxxA72n+M0gMBulPXWs3ftF\n" +
            "-----END PRIVATE KEY-----\n";

    private static final String KEY_ID = "keycertificatecontrollertest-key";
    private static final String USER = "keycertificatecontrollertest";

    private Integer scheduleId;

    @After
    public void removeRows() throws Exception {
        // renewed keys refer to their certificates, so they go first
        for (String rows : new String[] { "GlamAccessObjectOtaUpdateCertificate where",
                "GlamAccessObjectCertificateRenewal where parentId is not null and", "GlamAccessObjectCertificateRenewal where",
                "GlamActionable where", "GlamAccessPointLog where", "GlamAccessObjectKey where" }) {
            TestServer.remove("from " + rows + " accessObjectId = ?", KEY_ID);
        }
        TestServer.remove("from GlamAccessObjectOtaSchedule where id = ?", scheduleId);
    }

    /** PUT of the given value as JSON, as a user holding the daemon's and the admin's roles. */
    private static Map<?, ?> put(String path, Object value) throws Exception {
        TestServer.user(USER, "GLAM_DAEMON", "GLAM_ADMIN");
        HttpURLConnection c = TestServer.call("PUT", path, USER, "application/json", new ObjectMapper().writeValueAsString(value));
        assertEquals(200, c.getResponseCode());
        return TestServer.json(c);
    }

    @Test
    public void renewedPairWaitsForAnAdminUntilItIsScheduled() throws Exception {
        SessionFactory sessionFactory = TestServer.sessionFactory();
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.save(new GlamAccessObjectKey(KEY_ID));
            GlamAccessObjectOtaSchedule schedule = new GlamAccessObjectOtaSchedule();
            schedule.setName("Nightly");
            schedule.setCron("0 0 1 * * ?");
            schedule.setEnabled(true);
            s.save(schedule);
            scheduleId = schedule.getId();
            s.getTransaction().commit();
        } finally {
            s.close();
        }

        Map<String, Object> renewal = new HashMap<String, Object>();
        renewal.put("keyId", KEY_ID);
        renewal.put("certificate", CERT);
        renewal.put("key", KEY);
        Map<?, ?> pair = (Map<?, ?>) put("/key-certificate/renew", renewal).get("result");
        Integer certificateId = (Integer) ((Map<?, ?>) pair.get("certificate")).get("id");
        Integer keyId = (Integer) ((Map<?, ?>) pair.get("key")).get("id");
        assertNotNull(certificateId);
        assertNotNull(keyId);

        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamAccessObjectCertificateRenewal keyRow = (GlamAccessObjectCertificateRenewal) s.get(
                    GlamAccessObjectCertificateRenewal.class, keyId);
            assertEquals(ICertificateShared.eType.KEY, keyRow.getType());
            assertEquals(certificateId, keyRow.getParentId());
            // the admin is asked to schedule the swop, and the key's event log says why
            GlamActionable swop = swopEntry(s);
            assertFalse(swop.isClearable());
            @SuppressWarnings("unchecked")
            List<GlamAccessPointLog> events = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("accessObjectId", KEY_ID))
                    .add(Expression.eq("logNotificationId.notificationId", 226))
                    .list();
            assertEquals(1, events.size());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }

        Map<String, Object> schedule = new HashMap<String, Object>();
        schedule.put("scheduleId", scheduleId);
        schedule.put("ids", Arrays.asList(certificateId, keyId));
        assertEquals(200, put("/key-certificate/schedule/renew", schedule).get("resultCode"));

        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            @SuppressWarnings("unchecked")
            List<GlamAccessObjectOtaUpdateCertificate> updates = s.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                    .add(Expression.eq("accessObjectId", KEY_ID))
                    .addOrder(Order.asc("id"))
                    .list();
            assertEquals(2, updates.size());
            assertEquals(OtaScheduleShared.eUpdateType.CERTIFICATE, updates.get(0).getType());
            assertEquals(OtaScheduleShared.eUpdateType.KEY, updates.get(1).getType());
            assertEquals(keyId, updates.get(1).getCertificateRenewalId());
            assertEquals(OtaScheduleShared.eOutcome.PENDING, updates.get(1).getOutcome());
            assertTrue("nothing left to schedule: the admin may clear the entry", swopEntry(s).isClearable());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }

    private static GlamActionable swopEntry(Session s) {
        return (GlamActionable) s.createCriteria(GlamActionable.class)
                .add(Expression.eq("accessObjectId", KEY_ID))
                .add(Expression.eq("actionType", ActionableLog.eActionLogType.SWOP_REQUIRED))
                .uniqueResult();
    }
}
