package com.elranix.sog.logic.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.ws.rs.core.Response;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Schedule files sent to the /bulkupload resource, on the server's Hibernate settings file and the
 * MariaDB named by the system properties sog.test.db.url / .user / .password (default: database
 * sog_bulk_upload_resource_test on 127.0.0.1 as root without password, created when missing). The
 * tables are created for the test and dropped after it.
 */
public class BulkUploadControllerTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        cfg.configure(new File("005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", System.getProperty("sog.test.db.url",
                "jdbc:mysql://127.0.0.1:3306/sog_bulk_upload_resource_test?createDatabaseIfNotExist=true&useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("sog.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("sog.test.db.password", ""));
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        sessionFactory = cfg.buildSessionFactory();
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static int uploadedId(Response response) {
        assertEquals(200, response.getStatus());
        List<BulkScheduleUpload> uploads = ((Result<List<BulkScheduleUpload>>) response.getEntity()).getResult();
        assertEquals(1, uploads.size());
        return uploads.get(0).getId();
    }

    @Test
    public void anUploadIsStoredOncePerContentAndColumnsAndCanBeDownloaded() throws Exception {
        BulkUploadController resource = new BulkUploadController();
        resource.sessionFactory = sessionFactory;
        byte[] content = "SAFE-1,Jane,Doe\nSAFE-2,John,Roe\n".getBytes(StandardCharsets.UTF_8);
        File schedule = File.createTempFile("schedule", ".csv");
        try {
            Files.write(schedule.toPath(), content);

            int id = uploadedId(resource.uploadAll(schedule, "schedule.csv", "asset_serial,firstname,lastname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false));
            // the same file with the same columns is the same upload
            assertEquals(id, uploadedId(resource.uploadAll(schedule, "again.csv", "asset_serial,firstname,lastname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false)));
            // other columns make another upload of the same file
            int other = uploadedId(resource.uploadAll(schedule, "schedule.csv", "asset_serial,lastname,firstname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false));
            assertNotEquals(id, other);

            Response download = resource.downloadFile(id);
            assertEquals(200, download.getStatus());
            assertArrayEquals(content, (byte[]) download.getEntity());

            Result<PaginationList<BulkScheduleUpload>> all = resource.getAll(25, 0, "description", "DESC", "false", "", "");
            assertEquals(2, all.getResult().getTotRowCount());
        } finally {
            schedule.delete();
        }
    }
}
