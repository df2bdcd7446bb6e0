/*
 * The OTA test saves hardware, its preferred firmware and a device. It then calls check twice on
 * the same dao and reads the device and its OTA update rows back after each call. The node test
 * inserts a bare node row by SQL and loads it. The fields keep the ids made, so removeRows can
 * delete children before the device, and the device before its firmware and hardware.
 */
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
import com.elranix.glam.dbo.iot.GlamNodeBase;
import com.elranix.test.TestServer;

import java.util.List;

import org.hibernate.criterion.Expression;
import org.junit.After;
import org.junit.Test;

/**
 * An IoT device asking for an OTA job while none is pending: the first time it is only put in OTA
 * failure; asking again before any regular message means it is stuck in its bootloader, and it is
 * given the preferred firmware of its hardware. On the server's session factory ({@link TestServer}).
 */
public class DaoDeviceOtaUpdateTest {

    /**
     * The EU id the dao is asked about; check finds the device by it.
     */
    private static final String EU_ID = "DaoDeviceOtaUpdateTest-eu";
    private static final String NODE_LABEL = "DaoDeviceOtaUpdateTest-node";

    private Integer hardwareId;
    private Integer deviceId;
    /**
     * Null unless this run inserted the alarm message, so a message already in the database is
     * left in place.
     */
    private GlamAlarmMessage message;

    @After
    public void removeRows() throws Exception {
        // The node row is removed by its label, since the node test keeps no id.
        TestServer.sql(NODE_LABEL, "delete from glam_node where node_label = ?");
        TestServer.remove("from GlamActionable where deviceId = ?", deviceId);
        TestServer.remove("from AlarmLog where alarmLogDeviceId = ?", deviceId);
        TestServer.remove("from GlamDeviceOtaUpdate where deviceId = ?", deviceId);
        TestServer.remove("from Device where deviceId = ?", deviceId);
        TestServer.remove("from GlamDeviceFirmware where deviceHardwareId = ?", hardwareId);
        TestServer.remove("from GlamDeviceHardware where gdhId = ?", hardwareId);
        if (message != null) {
            TestServer.remove("from GlamAlarmMessage where glamAlarmMessagePK.messageType = ? and glamAlarmMessagePK.messageId = ?",
                    message.getGlamAlarmMessagePK().getMessageType(), message.getGlamAlarmMessagePK().getMessageId());
        }
    }

    @Test
    public void deviceAskingAgainFromOtaFailureGetsItsFallbackFirmware() throws Exception {
        // the alarm message an irregular OTA request raises
        GlamAlarmMessagePK messageId = new GlamAlarmMessagePK(IOT_Enums.eMessageType.SYSTEM, DeviceOtaStateHandler.OTA_IRREGULAR_REQUEST);
        // Inserted only when missing, so the message the irregular request raises can be found.
        if (TestServer.get(GlamAlarmMessage.class, messageId) == null) {
            message = new GlamAlarmMessage();
            message.setGlamAlarmMessagePK(messageId);
            message.setMessage("Irregular OTA request");
            TestServer.save(message);
        }
        GlamDeviceHardware hardware = new GlamDeviceHardware();
        hardware.setHwFamily("sensor");
        hardware.setHwPCB("r2");
        TestServer.save(hardware);
        hardwareId = hardware.getGdhId();
        GlamDeviceFirmware firmware = new GlamDeviceFirmware();
        firmware.setFirmwareVersion("2.0.1");
        firmware.setDeviceHardwareId(hardwareId);
        // Marked preferred, so it is the firmware the second check must hand out.
        firmware.setFirmwarePreferred(true);
        Device device = new Device();
        device.setDeviceName("Sensor 1");
        device.setDeviceEuId(EU_ID);
        device.setDeviceHardwareId(hardwareId);
        // The firmware already carries its hardware id; both rows are saved in one call.
        TestServer.save(firmware, device);
        deviceId = device.getDeviceId();
        DaoDeviceOtaUpdate dao = new DaoDeviceOtaUpdate(TestServer.sessionFactory(), null, "system");

        assertNull("a first irregular request only marks the device", dao.check(EU_ID));
        assertEquals(IOT_Enums.eDeviceState.OTA_FAILURE, device().getDeviceState());
        // The first call creates no update row.
        assertTrue(updates().isEmpty());

        // Same dao and same EU id, with no regular message in between: the stuck-in-bootloader
        // case.
        OtaUpdateSchedule job = dao.check(EU_ID);

        assertNotNull(job);
        assertEquals("2.0.1", job.getVersion());
        // The firmware id saved above comes back on the job.
        assertEquals(Integer.valueOf(firmware.getFirmwareId()), job.getFirmwareId());
        List<GlamDeviceOtaUpdate> updates = updates();
        assertEquals(1, updates.size());
        // The job's reference id is the id of the update row it created.
        assertEquals(updates.get(0).getUpdateId(), job.getReferenceId().intValue());
        assertNull("not linked to a schedule", updates.get(0).getScheduleId());
    }

    @Test
    public void nodeWithoutDeviceLoadsWithDeviceIdZero() throws Exception {
        // a node row whose optional device column is empty (the sensor tables' keys on node_id are
        // not what this load is about)
        TestServer.sql(NODE_LABEL, "SET FOREIGN_KEY_CHECKS = 0",
                "insert into glam_node (node_label, node_sensor_number) values (?, 1)", "SET FOREIGN_KEY_CHECKS = 1");
        int nodeId = ((Number) TestServer.value("select node_id from glam_node where node_label = ?", NODE_LABEL)).intValue();

        // The test expects the null device column to read as 0.
        assertEquals(0, TestServer.get(GlamNodeBase.class, nodeId).getNodeDeviceId());
    }

    private static Device device() throws Exception {
        // Reloaded on each call, so the state reflects what the dao wrote, not the object saved
        // above.
        return TestServer.read(s -> (Device) s.createCriteria(Device.class).add(Expression.eq("deviceEuId", EU_ID)).uniqueResult());
    }

    @SuppressWarnings("unchecked")
    private List<GlamDeviceOtaUpdate> updates() throws Exception {
        // Lists the OTA update rows of the device made in this test.
        return TestServer.read(s -> s.createCriteria(GlamDeviceOtaUpdate.class).add(Expression.eq("deviceId", deviceId)).list());
    }
}
