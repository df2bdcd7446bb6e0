package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.DeviceSmartphone;
import com.elranix.sog.logic.dbo.GlamDeviceSmartphone;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration of keyholder smartphones through the /device resource, on the MariaDB named by the
 * system properties sog.test.db.url / .user / .password (default: database test on 127.0.0.1 as
 * root without password). The table is created for the test and dropped after it.
 */
public class ControllerDeviceTest {

    private static SessionFactory sessionFactory;

    private ControllerDevice controller;

    @BeforeClass
    public static void openDb() {
        Configuration cfg = new Configuration();
        cfg.addAnnotatedClass(GlamDeviceSmartphone.class);
        cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
        cfg.setProperty("hibernate.connection.url",
                System.getProperty("sog.test.db.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("sog.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("sog.test.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Before
    public void setUp() {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.createQuery("delete from GlamDeviceSmartphone").executeUpdate();
            s.getTransaction().commit();
        } finally {
            s.close();
        }
        controller = new ControllerDevice();
        controller.sessionFactory = sessionFactory;
    }

    private static DeviceSmartphone device(String name, String os, int lastChangedOn) {
        DeviceSmartphone device = new DeviceSmartphone();
        device.setDeviceId("phone-1");
        device.setUserId("keyholder-1");
        device.setName(name);
        device.setVersion("1.0");
        device.setOs(os);
        device.setLastChangedOn(lastChangedOn);
        return device;
    }

    private static GlamDeviceSmartphone stored() {
        Session s = sessionFactory.openSession();
        try {
            return (GlamDeviceSmartphone) s.createQuery("from GlamDeviceSmartphone where deviceId = 'phone-1'")
                    .uniqueResult();
        } finally {
            s.close();
        }
    }

    @Test
    public void registersNewSmartphone() {
        ServiceResult<DeviceSmartphone, ServiceErrorList> result = controller.create(device("Pixel", "", 1000));

        assertEquals(StatusCode.OK.getStatusCode(), result.getResultCode());
        GlamDeviceSmartphone row = stored();
        assertNotNull(row);
        assertEquals(row.getId(), result.getResult().getId());
        assertEquals("keyholder-1", row.getUserId());
        assertEquals("UNKNOWN", row.getOs());
        assertEquals(1000000L, row.getLastSeen().getTime());
    }

    @Test
    public void onlyLaterChangesUpdateTheSmartphone() {
        controller.create(device("Pixel", "Android", 1000));

        controller.create(device("Older name", "Android", 900));
        assertEquals("Pixel", stored().getName());

        controller.create(device("Renamed", "Android", 2000));
        assertEquals("Renamed", stored().getName());
        assertEquals(2000000L, stored().getLastSeen().getTime());
    }

    @Test
    public void refusesSmartphoneWithoutDeviceId() {
        DeviceSmartphone device = device("Pixel", "Android", 1000);
        device.setDeviceId(null);

        ServiceResult<DeviceSmartphone, ServiceErrorList> result = controller.create(device);

        assertEquals(StatusCode.NOT_ACCEPTABLE.getStatusCode(), result.getResultCode());
        assertEquals("REQ_DEVICE_ID", result.getServiceResultCode());
        assertNull(result.getResult());
        assertNull(stored());
    }
}
