package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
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

    @After
    public void removeRows() throws Exception {
        // Deletion is limited by both name and the test's type numbers, so rows with the same
        // names that belong to other types stay. Firmware rows go before the types they point to.
        TestServer.remove("from GlamAccessObjectFirmware where firmwareName in ('smart-3.2.0', 'smart-3.1.9', 'classic-2.0.0')"
                + " and firmwareTypeId in (select id from GlamAccessObjectType where type in (7302, 7303))");
        TestServer.remove("from GlamAccessObjectType where type in (7302, 7303)");
        TestServer.remove("from GlamAccessObjectKey where accessObjectId = ?", KEY_ID);
    }

    private static void firmware(Session s, GlamAccessObjectType type, String name) {
        GlamAccessObjectFirmware firmware = new GlamAccessObjectFirmware();
        firmware.setFirmwareName(name);
        firmware.setFirmwareTypeId(type.getId());
        s.save(firmware);
    }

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
            // The first part, 7303, is the key's type, so only the two smart firmware rows match.
            key.setKeySwVersion("7303.1.4");
            s.save(key);
            GlamAccessObjectType typeThree = type(s, "smart", 7303);
            firmware(s, typeThree, "smart-3.2.0");
            firmware(s, typeThree, "smart-3.1.9");
            // This firmware is of another type and must be left out of the offer.
            firmware(s, type(s, "classic", 7302), "classic-2.0.0");
        });
        TestServer.user(USER, "GLAM_NOC");

        Map<?, ?> offered = TestServer.result(TestServer.json("GET",
                "/key-firmware/compatible?orderon=name&orderby=DESC&aoId=" + KEY_ID, USER, null));
        // The count is 2 because the classic firmware is not counted.
        assertEquals(2, offered.get("count"));
        List<?> list = (List<?>) offered.get("list");
        assertEquals("smart-3.2.0", ((Map<?, ?>) list.get(0)).get("firmwareName"));
        assertEquals("smart-3.1.9", ((Map<?, ?>) list.get(1)).get("firmwareName"));
    }
}
