/*
 * Drives ControllerDevice.create directly against a TestDb database holding only
 * GlamDeviceSmartphone, with the controller's sessionFactory field set by hand. Every request
 * built by device() names the same phone and keyholder, so repeated creates in one test act on a
 * single stored row. The database is cleared before each test, and stored() reads that row back to
 * check it.
 */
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

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Registration of keyholder smartphones through the /device resource, on a real database.
 */
public class ControllerDeviceTest {

    @ClassRule
    public static final TestDb DB = new TestDb("controller_device_test", GlamDeviceSmartphone.class);

    private ControllerDevice controller;

    @Before
    public void setUp() {
        // The class rule shares one database across the tests, so clearing it here keeps stored()
        // from seeing another test's phone.
        DB.clear();
        controller = new ControllerDevice();
        controller.sessionFactory = DB.sessionFactory();
    }

    /**
     * lastChangedOn is in seconds: a value of 1000 comes back as a lastSeen of 1000000
     * milliseconds.
     */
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

    private static GlamDeviceSmartphone stored() throws Exception {
        // uniqueResult throws if more than one row matches, so every call here also checks that
        // creates did not duplicate the phone; it returns null when no row exists.
        return DB.read(s -> (GlamDeviceSmartphone) s.createQuery("from GlamDeviceSmartphone where deviceId = 'phone-1'").uniqueResult());
    }

    @Test
    public void registersNewSmartphone() throws Exception {
        ServiceResult<DeviceSmartphone, ServiceErrorList> result = controller.create(device("Pixel", "", 1000));

        assertEquals(StatusCode.OK.getStatusCode(), result.getResultCode());
        GlamDeviceSmartphone row = stored();
        assertNotNull(row);
        assertEquals(row.getId(), result.getResult().getId());
        assertEquals("keyholder-1", row.getUserId());
        // An empty os string in the request is stored as UNKNOWN.
        assertEquals("UNKNOWN", row.getOs());
        assertEquals(1000000L, row.getLastSeen().getTime());
    }

    @Test
    public void onlyLaterChangesUpdateTheSmartphone() throws Exception {
        controller.create(device("Pixel", "Android", 1000));

        // A lastChangedOn of 900 is older than the stored 1000, so the name stays Pixel; the later
        // 2000 renames the phone and moves lastSeen to 2000000 ms.
        controller.create(device("Older name", "Android", 900));
        assertEquals("Pixel", stored().getName());

        controller.create(device("Renamed", "Android", 2000));
        assertEquals("Renamed", stored().getName());
        assertEquals(2000000L, stored().getLastSeen().getTime());
    }

    @Test
    public void refusesSmartphoneWithoutDeviceId() throws Exception {
        DeviceSmartphone device = device("Pixel", "Android", 1000);
        device.setDeviceId(null);

        ServiceResult<DeviceSmartphone, ServiceErrorList> result = controller.create(device);

        // A missing device id is refused with NOT_ACCEPTABLE and the service code REQ_DEVICE_ID,
        // and nothing is written.
        assertEquals(StatusCode.NOT_ACCEPTABLE.getStatusCode(), result.getResultCode());
        assertEquals("REQ_DEVICE_ID", result.getServiceResultCode());
        assertNull(result.getResult());
        assertNull(stored());
    }
}
