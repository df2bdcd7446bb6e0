package com.elranix.glam.controller;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.api.Firmware;
import com.elranix.glam.dbo.GlamAccessObjectFirmware;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectType;
import com.elranix.glam.services.KeyFirmwareService;
import com.elranix.krest.base.Result;
import com.elranix.sog.ext.exam.result.CenterResult;

import java.io.File;

import javax.ws.rs.core.Response;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The firmware /key-firmware/compatible offers for a key: that built for the key's type, which is
 * the first part of the key's software version. Runs on the server's Hibernate settings file and
 * the MariaDB named by the system properties glam.test.db.url / .user / .password (default:
 * database glam_key_firmware_test on 127.0.0.1 as root without password, created when missing).
 * The tables are created for the test and dropped after it.
 */
public class KeyFirmwareControllerTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("glam.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/glam_key_firmware_test?createDatabaseIfNotExist=true&useSSL=false"));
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
    public void keyIsOfferedTheFirmwareOfItsType() {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            GlamAccessObjectKey key = new GlamAccessObjectKey("key-1");
            key.setKeySwVersion("3.1.4");
            s.save(key);
            GlamAccessObjectType typeThree = type(s, "smart", 3);
            firmware(s, typeThree, "smart-3.2.0");
            firmware(s, typeThree, "smart-3.1.9");
            firmware(s, type(s, "classic", 2), "classic-2.0.0");
            s.getTransaction().commit();
        } finally {
            s.close();
        }
        KeyFirmwareController controller = new KeyFirmwareController();
        controller.keyFirmwareService = new KeyFirmwareService() {
            {
                sessionFactory = KeyFirmwareControllerTest.sessionFactory;
            }
        };

        Response response = controller.getKeyCompatibleFirmware(25, 0, "name", "DESC", "key-1");

        assertEquals(200, response.getStatus());
        @SuppressWarnings("unchecked")
        CenterResult<Firmware> offered = (CenterResult<Firmware>) ((Result<?>) response.getEntity()).getResult();
        assertEquals(2, offered.getCount());
        assertEquals("smart-3.2.0", offered.getList().get(0).getFirmwareName());
        assertEquals("smart-3.1.9", offered.getList().get(1).getFirmwareName());
    }
}
