/*
 * Drives the /key-transfer endpoints of the running TestServer, acting as a user with the
 * GLAM_DAEMON role. Before each test, one write saves five things: a key, an access-object type, a
 * firmware whose image is encrypted with the server's encryptionKey bean and the firmware id, an
 * OTA schedule, and a firmware update for the key whose window runs from a minute ago to an hour
 * ahead. After each test the updates are removed first, then the schedule, firmware, type and key.
 * The tests check three things: the pending fetch hands out the image decrypted, progress and
 * completion reports change the stored update, and evaluation gives an expired update of an
 * enabled schedule a new window.
 */
package com.elranix.glam.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.OtaScheduleShared;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectOtaSchedule;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdate;
import com.elranix.glam.dbo.GlamAccessObjectOtaUpdateFirmware;
import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.glam.handler.EncryptionHandler;
import com.elranix.test.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /key-transfer: the daemon fetches the firmware a key is due to take (decrypted for the
 * transfer), reports the transfer's progress and completion, and renews the windows of updates
 * that expired untaken.
 */
public class KeyFileTransferControllerTest {

    private static final String DAEMON = "KeyFileTransferControllerTest-daemon";
    private static final String KEY_ID = "KeyFileTransferControllerTest-key";
    /**
     * The serial number through which the second pending lookup finds the same key.
     */
    private static final int KEY_SERIAL = 750001;
    /**
     * The plain image. The stored copy is encrypted, so getting these exact bytes back shows that
     * the endpoint decrypts it.
     */
    private static final byte[] IMAGE = "firmware image of the test".getBytes(StandardCharsets.UTF_8);

    /**
     * Generated ids captured in addUpdate; the tests and removeRows use them.
     */
    private Integer typeId;
    private Integer firmwareId;
    private Integer scheduleId;
    private Integer updateId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Registers the user that every call in these tests is made as, with the GLAM_DAEMON role.
        TestServer.user(DAEMON, "GLAM_DAEMON");
    }

    /** A key with a firmware update whose window is open now. */
    @Before
    public void addUpdate() throws Exception {
        // Epoch seconds, the unit of the update's start and end.
        int now = (int) (System.currentTimeMillis() / 1000);
        TestServer.write(s -> {
            GlamAccessObjectKey key = new GlamAccessObjectKey(KEY_ID);
            key.setAccessObjSerialNo(KEY_SERIAL);
            key.setKeyBoxNo("KFTCT-1");
            s.save(key);
            GlamAccessObjectType type = new GlamAccessObjectType();
            type.setFamily("KeyFileTransferControllerTest");
            type.setPcb("r1");
            type.setType(75);
            s.save(type);
            typeId = type.getId();
            GlamAccessObjectFirmware firmware = new GlamAccessObjectFirmware();
            firmware.setFirmwareName("KeyFileTransferControllerTest firmware");
            firmware.setFirmwareTypeId(typeId);
            s.save(firmware);
            // The encryption takes the firmware id, which exists only after the first save, so the
            // image is set on the saved object afterwards.
            firmwareId = firmware.getFirmwareId();
            firmware.setFirmwareImage(new EncryptionHandler().encrypt((String) TestServer.bean("encryptionKey"), firmwareId, IMAGE));
            GlamAccessObjectOtaSchedule schedule = new GlamAccessObjectOtaSchedule();
            schedule.setName("KeyFileTransferControllerTest schedule");
            schedule.setCron("0:00 23:59 *");
            // Evaluation renews expired updates only when they belong to an enabled schedule,
            // which this one is.
            schedule.setEnabled(true);
            s.save(schedule);
            scheduleId = schedule.getId();
            GlamAccessObjectOtaUpdateFirmware update = new GlamAccessObjectOtaUpdateFirmware();
            update.setAccessObjectId(KEY_ID);
            // A firmware update in state CREATED with outcome PENDING; the pending fetch offers
            // updates like this one.
            update.setType(OtaScheduleShared.eUpdateType.FIRMWARE);
            update.setState(OtaScheduleShared.eState.CREATED);
            update.setOutcome(OtaScheduleShared.eOutcome.PENDING);
            update.setFirmwareId(firmwareId);
            // Opened a minute ago and closing in an hour, so the update is due whenever the test
            // runs.
            update.setStart(now - 60);
            update.setEnd(now + 3600);
            s.save(update);
            updateId = update.getId();
        });
    }

    @After
    public void removeRows() throws Exception {
        // Removes the updates by key id rather than by updateId.
        TestServer.remove("from GlamAccessObjectOtaUpdate where accessObjectId = ?", KEY_ID);
        TestServer.delete(GlamAccessObjectOtaSchedule.class, scheduleId);
        TestServer.delete(GlamAccessObjectFirmware.class, firmwareId);
        TestServer.delete(GlamAccessObjectType.class, typeId);
        TestServer.delete(GlamAccessObjectKey.class, KEY_ID);
    }

    private static GlamAccessObjectOtaUpdate stored(Integer id) throws Exception {
        return TestServer.get(GlamAccessObjectOtaUpdate.class, id);
    }

    private static List<?> pending(String path) throws Exception {
        // Asserts the wrapper's resultCode and unwraps its result list, so callers only see the
        // pending updates.
        Map<?, ?> answer = TestServer.json("GET", "/key-transfer/pending/" + path, DAEMON, null);
        assertEquals(200, answer.get("resultCode"));
        return TestServer.result(answer);
    }

    @Test
    public void keyFetchesItsDueFirmwareAndReportsTheTransfer() throws Exception {
        // Looks the key up by its id; the only entry should be the update saved in addUpdate.
        List<?> byId = pending("by/id/" + KEY_ID);
        assertEquals(1, byId.size());
        Map<?, ?> update = (Map<?, ?>) byId.get(0);
        assertEquals(updateId, update.get("updateId"));
        assertEquals("firmware", update.get("name"));
        // The firmware travels Base64-encoded in the data field.
        assertArrayEquals(IMAGE, Base64.getDecoder().decode((String) update.get("data")));
        assertEquals(1, pending("by/serial/" + KEY_SERIAL).size());
        // An unknown key answers 404 rather than an empty list.
        assertEquals(404, TestServer.call("GET", "/key-transfer/pending/by/id/KeyFileTransferControllerTest-none", DAEMON, null).status);

        Map<String, Object> progress = new HashMap<>();
        // The id is sent as a string, and the retry value is stored as the update count, as
        // checked below.
        progress.put("id", updateId.toString());
        progress.put("state", "DOWNLOADING");
        progress.put("retry", 2);
        assertEquals(200, TestServer.json("PUT", "/key-transfer/update", DAEMON, progress).get("resultCode"));
        assertEquals(OtaScheduleShared.eState.DOWNLOADING, stored(updateId).getState());
        assertEquals(Integer.valueOf(2), stored(updateId).getUpdateCount());
        progress.put("state", "SLEEPING");
        // A state the endpoint does not accept, here SLEEPING, is answered with 406.
        assertEquals(406, TestServer.call("PUT", "/key-transfer/update", DAEMON, progress).status);

        // Completion takes a list of update ids as strings and marks each one UPDATED and
        // SUCCEEDED.
        assertEquals(200, TestServer.json("PUT", "/key-transfer/update/complete", DAEMON, Arrays.asList(updateId.toString()))
                .get("resultCode"));
        GlamAccessObjectOtaUpdate done = stored(updateId);
        assertEquals(OtaScheduleShared.eState.UPDATED, done.getState());
        assertEquals(OtaScheduleShared.eOutcome.SUCCEEDED, done.getOutcome());
        // After completion the key has nothing left pending.
        assertTrue(pending("by/id/" + KEY_ID).isEmpty());
    }

    @Test
    public void expiredUpdatesOfAnEnabledScheduleGetANewWindow() throws Exception {
        TestServer.write(s -> {
            GlamAccessObjectOtaUpdate update = (GlamAccessObjectOtaUpdate) s.get(GlamAccessObjectOtaUpdate.class, updateId);
            // Tying the update to the enabled schedule and moving its window to 1000–2000 seconds
            // after the epoch makes it an expired update.
            update.setOtaScheduleId(scheduleId);
            update.setStart(1000);
            update.setEnd(2000);
        });
        // An expired window is not offered to the key.
        assertTrue(pending("by/id/" + KEY_ID).isEmpty());

        Map<?, ?> answer = TestServer.json("PUT", "/key-transfer/evaluate", DAEMON, null);
        assertEquals(200, answer.get("resultCode"));
        // The result counts the renewed updates; the assertion allows for other expired updates in
        // the same database.
        assertTrue((Integer) answer.get("result") >= 1);
        // The renewed window must end in the future.
        assertTrue(stored(updateId).getEnd() > (int) (System.currentTimeMillis() / 1000));
    }
}
