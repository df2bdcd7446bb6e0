/*
 * Each test saves a key, key types, firmware and, in the second test, schedule links in one
 * session. It then calls the web service as a NOC user and checks the JSON list. removeRows
 * deletes in dependency order whether the test passed or not. The second test first lists every
 * link of the key to learn the ids the service gave, then filters by one schedule and by one
 * firmware.
 */
package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateFirmware;
import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.test.TestServer;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

/**
 * The firmware /key-firmware/compatible offers for a key, in the running web service
 * ({@link TestServer}): that built for the key's type, which is the first part of the key's
 * software version (a type number only this test uses).
 */
public class KeyFirmwareControllerTest {

    private static final String USER = "keyfirmwarecontrollertest";

    private static final String KEY_ID = "keyfirmwarecontrollertest-key";

    /**
     * Update rows go first because they name schedules and firmware. Firmware goes before the
     * types it points at, and the key goes last.
     */
    @After
    public void removeRows() throws Exception {
        TestServer.remove("from GlamAccessObjectOtaUpdateFirmware where accessObjectId = ?", KEY_ID);
        TestServer.remove("from GlamAccessObjectOtaSchedule where name in ('KFCT first', 'KFCT second')");
        // Limited to these names under these type numbers, so firmware of the same name under
        // other types stays.
        TestServer.remove("from GlamAccessObjectFirmware where firmwareName in ('smart-3.2.0', 'smart-3.1.9', 'classic-2.0.0')"
                + " and firmwareTypeId in (select id from GlamAccessObjectType where type in (7302, 7303))");
        TestServer.remove("from GlamAccessObjectType where type in (7302, 7303)");
        TestServer.remove("from GlamAccessObjectKey where accessObjectId = ?", KEY_ID);
    }

    /**
     * save assigns the firmware id, which link later reads.
     */
    private static GlamAccessObjectFirmware firmware(Session s, GlamAccessObjectType type, String name) {
        GlamAccessObjectFirmware firmware = new GlamAccessObjectFirmware();
        firmware.setFirmwareName(name);
        firmware.setFirmwareTypeId(type.getId());
        s.save(firmware);
        return firmware;
    }

    /**
     * The PCB is fixed at r1; the family and the type number vary per call.
     */
    private static GlamAccessObjectType type(Session s, String family, int keyType) {
        GlamAccessObjectType type = new GlamAccessObjectType();
        type.setFamily(family);
        type.setPcb("r1");
        type.setType(keyType);
        s.save(type);
        return type;
    }

    @Test
    public void keyIsOfferedTheFirmwareOfItsType() throws Exception {
        TestServer.write(s -> {
            GlamAccessObjectKey key = new GlamAccessObjectKey(KEY_ID);
            // The first part, 7303, matches typeThree, so only its two firmware are expected; the
            // 7302 build is not offered.
            key.setKeySwVersion("7303.1.4");
            s.save(key);
            GlamAccessObjectType typeThree = type(s, "smart", 7303);
            firmware(s, typeThree, "smart-3.2.0");
            firmware(s, typeThree, "smart-3.1.9");
            firmware(s, type(s, "classic", 7302), "classic-2.0.0");
        });
        TestServer.user(USER, "GLAM_NOC");

        Map<?, ?> offered = TestServer.result(TestServer.json("GET",
                "/key-firmware/compatible?orderon=name&orderby=DESC&aoId=" + KEY_ID, USER, null));
        // This list reports its size as count, while the link list below uses totRowCount.
        assertEquals(2, offered.get("count"));
        List<?> list = (List<?>) offered.get("list");
        assertEquals("smart-3.2.0", ((Map<?, ?>) list.get(0)).get("firmwareName"));
        assertEquals("smart-3.1.9", ((Map<?, ?>) list.get(1)).get("firmwareName"));
    }

    /** A pending firmware update of the test's key on a new schedule. */
    private static void link(Session s, String scheduleName, GlamAccessObjectFirmware firmware) {
        GlamAccessObjectOtaSchedule schedule = new GlamAccessObjectOtaSchedule();
        schedule.setName(scheduleName);
        schedule.setCron("0 0 1 * * ?");
        schedule.setEnabled(true);
        s.save(schedule);
        GlamAccessObjectOtaUpdateFirmware update = new GlamAccessObjectOtaUpdateFirmware();
        update.setAccessObjectId(KEY_ID);
        update.setOtaScheduleId(schedule.getId());
        update.setFirmwareId(firmware.getFirmwareId());
        update.setType(OtaScheduleShared.eUpdateType.FIRMWARE);
        update.setState(OtaScheduleShared.eState.CREATED);
        update.setOutcome(OtaScheduleShared.eOutcome.PENDING);
        s.save(update);
    }

    @Test
    public void scheduleLinksAreFilteredByScheduleAndFirmware() throws Exception {
        TestServer.write(s -> {
            s.save(new GlamAccessObjectKey(KEY_ID));
            GlamAccessObjectType type = type(s, "smart", 7303);
            link(s, "KFCT first", firmware(s, type, "smart-3.2.0"));
            link(s, "KFCT second", firmware(s, type, "smart-3.1.9"));
        });
        TestServer.user(USER, "GLAM_NOC");
        // Ordered by id ascending, so all.get(1) is the link made second, on KFCT second.
        String links = "/key-firmware/ota/schedule/link?orderon=id&orderby=ASC&keyId=" + KEY_ID;
        List<?> all = (List<?>) ((Map<?, ?>) TestServer.result(TestServer.json("GET", links, USER, null))).get("list");
        assertEquals(2, all.size());
        Map<?, ?> second = (Map<?, ?>) all.get(1);
        Map<?, ?> bySchedule = TestServer.result(TestServer.json("GET", links + "&scheduleId=" + second.get("scheduleId"), USER, null));
        assertEquals(1, bySchedule.get("totRowCount"));
        assertEquals(second.get("id"), ((Map<?, ?>) ((List<?>) bySchedule.get("list")).get(0)).get("id"));
        // The first link's firmware id is read from its table row, found by the link's id in
        // gaoou_id.
        Integer firstFirmware = (Integer) TestServer.value(
                "select firmware_id from glam_access_object_ota_update_firmware where gaoou_id = ?", ((Map<?, ?>) all.get(0)).get("id"));
        Map<?, ?> byFirmware = TestServer.result(TestServer.json("GET", links + "&firmwareId=" + firstFirmware, USER, null));
        // Only the first link uses smart-3.2.0, so one row.
        assertEquals(1, byFirmware.get("totRowCount"));
    }
}
