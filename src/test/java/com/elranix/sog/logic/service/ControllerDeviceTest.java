package com.elranix.sog.logic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.logic.api.DeviceSmartphone;
import com.elranix.sog.logic.dbo.GlamDeviceSmartphone;
import com.elranix.test.TestDb;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registration of keyholder smartphones through the /device resource, on a real database.
 */
public class ControllerDeviceTest {

    private static SessionFactory sessionFactory;

    private ControllerDevice controller;

    @BeforeClass
    public static void openDb() {
        sessionFactory = TestDb.open("controller_device_test", GlamDeviceSmartphone.class);
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Before
    public void setUp() {
        TestDb.clear(sessionFactory, GlamDeviceSmartphone.class);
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
