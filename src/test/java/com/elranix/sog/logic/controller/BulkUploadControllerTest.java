/*
 * Checks the bulk upload controller against a real database that the class rule builds, with only
 * the three bulk upload entities mapped. The first test calls the controller directly: it uploads
 * one temporary CSV file three times, downloads it and lists the uploads. `uploadedId` turns each
 * upload response into the single stored id. The second test goes through `TestServer` instead and
 * only checks that a user without an upload role is refused.
 */
package com.elranix.sog.logic.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUploadMinimal;
import com.elranix.glam.dbo.bulk.GlamLongRunningJob;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.test.TestDb;
import com.elranix.test.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Schedule files sent to the /bulkupload resource, on a real database.
 */
public class BulkUploadControllerTest {

    /**
     * Built once for the class and shared by both tests; only the direct calls of the first test
     * store uploads in it.
     */
    @ClassRule
    public static final TestDb DB = new TestDb("bulk_upload_controller_test", GlamBulkScheduleUpload.class,
                GlamBulkScheduleUploadMinimal.class, GlamLongRunningJob.class);

    /**
     * The entity comes back as a plain Object, hence the unchecked cast; the test fails here
     * unless the status is 200 and exactly one upload comes back.
     */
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
        // The session factory is set straight on the field, so the controller is used without a
        // server around it.
        resource.sessionFactory = DB.sessionFactory();
        // Two lines of three fields, matching the three column names passed to each upload.
        byte[] content = "SAFE-1,Jane,Doe\nSAFE-2,John,Roe\n".getBytes(StandardCharsets.UTF_8);
        File schedule = File.createTempFile("schedule", ".csv");
        try {
            Files.write(schedule.toPath(), content);

            // All three uploads pass the same trailing arguments, so only the file name and the
            // column order differ between them.
            int id = uploadedId(resource.uploadAll(schedule, "schedule.csv", "asset_serial,firstname,lastname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false));
            // the same file with the same columns is the same upload
            assertEquals(id, uploadedId(resource.uploadAll(schedule, "again.csv", "asset_serial,firstname,lastname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false)));
            // other columns make another upload of the same file
            int other = uploadedId(resource.uploadAll(schedule, "schedule.csv", "asset_serial,lastname,firstname", ",",
                    "DEVICE_SERIAL", "1700000000", "1700003600", "", "", false));
            // Together the three calls show that the file name is not part of an upload's identity
            // but the column order is.
            assertNotEquals(id, other);

            Response download = resource.downloadFile(id);
            assertEquals(200, download.getStatus());
            // The stored file must come back byte for byte as written.
            assertArrayEquals(content, (byte[]) download.getEntity());

            // Three uploads were sent but only two distinct ones were stored, so the total row
            // count is 2, not 3.
            Result<PaginationList<BulkScheduleUpload>> all = resource.getAll(25, 0, "description", "DESC", "false", "", "");
            assertEquals(2, all.getResult().getTotRowCount());
        } finally {
            // The temporary file is deleted even when an assertion fails; the upload rows stay in
            // the test database.
            schedule.delete();
        }
    }

    /** Upload settings are for the roles that upload: a user without one is refused. */
    @Test
    public void aSettingIsNotSavedByAUserWithoutAnUploadRole() throws Exception {
        // A user holding only GLAM_OPERATOR is registered before the request is made in their
        // name.
        TestServer.user("BulkUploadControllerTest-operator", "GLAM_OPERATOR");
        Map<String, Object> setting = new HashMap<>();
        setting.put("type", "DEVICE_SERIAL");
        setting.put("columns", "asset_serial,firstname,lastname");

        // The request passes through the server under that user's name, so its role check applies,
        // unlike the direct calls above; only the HTTP status is checked.
        assertEquals(403, TestServer.call("PUT", "/bulkupload/setting", "BulkUploadControllerTest-operator", setting).status);
    }
}
