package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.CertificatePairUploadResult;
import com.elranix.glam.api.CertificateRenewal;
import com.elranix.glam.api.ICertificateShared;
import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.api.ScheduleRenewal;
import com.elranix.glam.dbo.GlamAccessObjectCertificateRenewal;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateCertificate;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.services.CertificateService;
import com.elranix.glam.services.CertificateUpdateService;
import com.elranix.krest.base.Result;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.Response;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renewal of a key's certificate through /key-certificate: the daemon hands in a new certificate
 * and key for the key (/renew); with no schedule given the pair is stored and flagged for an admin,
 * who then schedules it (/schedule/renew). Runs on the server's Hibernate settings file and the
 * MariaDB named by the system properties glam.test.db.url / .user / .password (default: database
 * glam_key_certificate_test on 127.0.0.1 as root without password, created when missing). The
 * tables are created for the test and dropped after it.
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

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("glam.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/glam_key_certificate_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("glam.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("glam.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // reads made without a transaction (the schedule lookup) must not leave one open on a pooled
        // connection: it would keep the table locked against the drop at the end
        cfg.setProperty("hibernate.connection.autocommit", "true");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    private static KeyCertificateController controller() {
        KeyCertificateController controller = new KeyCertificateController();
        controller.systemTimezone = "UTC";
        controller.encryptionKey = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
        controller.certificateService = new CertificateService();
        controller.certificateUpdateService = new CertificateUpdateService() {
            {
                sessionFactory = KeyCertificateControllerTest.sessionFactory;
                userInfoService = () -> "admin-1";
            }
        };
        return controller;
    }

    @Test
    public void renewedPairWaitsForAnAdminUntilItIsScheduled() {
        Integer scheduleId;
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.save(new GlamAccessObjectKey("key-1"));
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
        KeyCertificateController controller = controller();

        CertificateRenewal renewal = new CertificateRenewal();
        renewal.setKeyId("key-1");
        renewal.setCertificate(CERT);
        renewal.setKey(KEY);
        Response renewed = controller.renewCertificate(renewal);

        assertEquals(200, renewed.getStatus());
        @SuppressWarnings("unchecked")
        CertificatePairUploadResult pair = ((Result<CertificatePairUploadResult>) renewed.getEntity()).getResult();
        assertNotNull(pair.getCertificate().getId());
        assertNotNull(pair.getKey().getId());

        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamAccessObjectCertificateRenewal keyRow = (GlamAccessObjectCertificateRenewal) s.get(
                    GlamAccessObjectCertificateRenewal.class, pair.getKey().getId());
            assertEquals(ICertificateShared.eType.KEY, keyRow.getType());
            assertEquals(pair.getCertificate().getId(), keyRow.getParentId());
            // the admin is asked to schedule the swop, and the key's event log says why
            GlamActionable swop = swopEntry(s);
            assertFalse(swop.isClearable());
            @SuppressWarnings("unchecked")
            List<GlamAccessPointLog> events = s.createCriteria(GlamAccessPointLog.class)
                    .add(Expression.eq("accessObjectId", "key-1"))
                    .add(Expression.eq("logNotificationId.notificationId", 226))
                    .list();
            assertEquals(1, events.size());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }

        ScheduleRenewal schedule = new ScheduleRenewal();
        schedule.setScheduleId(scheduleId);
        schedule.setIds(Arrays.asList(pair.getCertificate().getId(), pair.getKey().getId()));
        Response scheduled = controller.scheduleRenewal(schedule);

        assertEquals(200, scheduled.getStatus());
        s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            @SuppressWarnings("unchecked")
            List<GlamAccessObjectOtaUpdateCertificate> updates = s.createCriteria(GlamAccessObjectOtaUpdateCertificate.class)
                    .add(Expression.eq("accessObjectId", "key-1"))
                    .addOrder(Order.asc("id"))
                    .list();
            assertEquals(2, updates.size());
            assertEquals(OtaScheduleShared.eUpdateType.CERTIFICATE, updates.get(0).getType());
            assertEquals(OtaScheduleShared.eUpdateType.KEY, updates.get(1).getType());
            assertEquals(pair.getKey().getId(), updates.get(1).getCertificateRenewalId());
            assertEquals(OtaScheduleShared.eOutcome.PENDING, updates.get(1).getOutcome());
            assertTrue("nothing left to schedule: the admin may clear the entry", swopEntry(s).isClearable());
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }

    private static GlamActionable swopEntry(Session s) {
        return (GlamActionable) s.createCriteria(GlamActionable.class)
                .add(Expression.eq("accessObjectId", "key-1"))
                .add(Expression.eq("actionType", ActionableLog.eActionLogType.SWOP_REQUIRED))
                .uniqueResult();
    }
}
