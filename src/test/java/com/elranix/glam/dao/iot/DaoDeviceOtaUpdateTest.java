package com.elranix.glam.dao.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dao.DeviceOtaStateHandler;
import com.elranix.glam.dao.iot.dto.OtaUpdateSchedule;
import com.elranix.glam.dbo.iot.Device;
import com.elranix.glam.dbo.iot.GlamAlarmMessage;
import com.elranix.glam.dbo.iot.GlamAlarmMessagePK;
import com.elranix.glam.dbo.iot.GlamDeviceFirmware;
import com.elranix.glam.dbo.iot.GlamDeviceHardware;
import com.elranix.glam.dbo.iot.GlamDeviceOtaUpdate;

import java.io.File;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.criterion.Expression;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An IoT device asking for an OTA job while none is pending: the first time it is only put in OTA
 * failure; asking again before any regular message means it is stuck in its bootloader, and it is
 * given the preferred firmware of its hardware. Runs on the server's Hibernate settings file and
 * the MariaDB named by the system properties glam.test.db.url / .user / .password (default:
 * database glam_device_ota_test on 127.0.0.1 as root without password, created when missing). The
 * tables are created for the test and dropped after it.
 */
public class DaoDeviceOtaUpdateTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("glam.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/glam_device_ota_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("glam.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("glam.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        // reads made without a transaction must not leave one open on a pooled connection: it
        // would keep the tables locked against the drop at the end
        cfg.setProperty("hibernate.connection.autocommit", "true");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @Test
    public void deviceAskingAgainFromOtaFailureGetsItsFallbackFirmware() throws Exception {
        int firmwareId;
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            // the alarm message an irregular OTA request raises
            GlamAlarmMessage message = new GlamAlarmMessage();
            message.setGlamAlarmMessagePK(new GlamAlarmMessagePK(IOT_Enums.eMessageType.SYSTEM,
                    DeviceOtaStateHandler.OTA_IRREGULAR_REQUEST));
            message.setMessage("Irregular OTA request");
            s.save(message);
            GlamDeviceHardware hardware = new GlamDeviceHardware();
            hardware.setHwFamily("sensor");
            hardware.setHwPCB("r2");
            s.save(hardware);
            GlamDeviceFirmware firmware = new GlamDeviceFirmware();
            firmware.setFirmwareVersion("2.0.1");
            firmware.setDeviceHardwareId(hardware.getGdhId());
            firmware.setFirmwarePreferred(true);
            s.save(firmware);
            firmwareId = firmware.getFirmwareId();
            Device device = new Device();
            device.setDeviceName("Sensor 1");
            device.setDeviceEuId("eu-1");
            device.setDeviceHardwareId(hardware.getGdhId());
            s.save(device);
            s.getTransaction().commit();
        } finally {
            s.close();
        }
        DaoDeviceOtaUpdate dao = new DaoDeviceOtaUpdate(sessionFactory, null, "system");

        assertNull("a first irregular request only marks the device", dao.check("eu-1"));
        assertEquals(IOT_Enums.eDeviceState.OTA_FAILURE, device().getDeviceState());
        assertTrue(updates().isEmpty());

        OtaUpdateSchedule job = dao.check("eu-1");

        assertNotNull(job);
        assertEquals("2.0.1", job.getVersion());
        assertEquals(Integer.valueOf(firmwareId), job.getFirmwareId());
        List<GlamDeviceOtaUpdate> updates = updates();
        assertEquals(1, updates.size());
        assertEquals(updates.get(0).getUpdateId(), job.getReferenceId().intValue());
        assertNull("not linked to a schedule", updates.get(0).getScheduleId());
    }

    private static Device device() {
        Session s = sessionFactory.openSession();
        try {
            return (Device) s.createCriteria(Device.class).add(Expression.eq("deviceEuId", "eu-1")).uniqueResult();
        } finally {
            s.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<GlamDeviceOtaUpdate> updates() {
        Session s = sessionFactory.openSession();
        try {
            return s.createCriteria(GlamDeviceOtaUpdate.class).list();
        } finally {
            s.close();
        }
    }
}
