/*
 * Saves uploads through BulkScheduleUploadSession on a TestDb holding the GlamBulkScheduleUpload
 * table, and reads them back with BulkScheduleSessionQuery. Each save runs in its own transactOnce
 * call, so the second save meets the row the first one stored. The file is a stub whose generated
 * id is simply the checksum passed in, so files given the same checksum count as the same upload.
 */
package com.elranix.glam.dbo.bulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dao.DatabaseHandler;
import com.elranix.sog.logic.api.CreationResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.test.TestDb;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Storing an uploaded bulk schedule file: the same content of the same upload type is kept once,
 * and the stored upload is what the bulk upload job reads back.
 */
public class BulkScheduleUploadSessionTest {

    @ClassRule
    public static final TestDb DB = new TestDb("bulk_schedule_upload_session_test", GlamBulkScheduleUpload.class);

    /**
     * An in-memory upload file with a fixed column description marking a heading row.
     */
    private static IUniqueUploadIdentifier file(final byte[] data, final String checksum) {
        return new IUniqueUploadIdentifier() {
            @Override
            public String getColumns() {
                return "{\"heading\":true}";
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String generateId() {
                // Returning the given checksum as the id is what makes two uploads identical.
                return checksum;
            }
        };
    }

    private static CreationResult<GlamBulkScheduleUpload> save(final IUniqueUploadIdentifier file) throws Exception {
        return DatabaseHandler.create(DB.sessionFactory()).transactOnce((s, tx) ->
                new BulkScheduleUploadSession(s, file).save(BulkScheduleUpload.eUploadType.DEVICE_SERIAL, "user-1"));
    }

    @Test
    public void sameFileIsStoredOnceAndReadBack() throws Exception {
        byte[] data = { 1, 2, 3 };
        CreationResult<GlamBulkScheduleUpload> first = save(file(data, "checksum-a"));
        // Same data and the same checksum: the second save must hand back the stored row and not
        // create a new one.
        CreationResult<GlamBulkScheduleUpload> again = save(file(data, "checksum-a"));

        assertTrue(first.isCreated());
        assertFalse(again.isCreated());
        // Both results carry the same generated id, so there is only one row.
        assertEquals(first.getValue().getId(), again.getValue().getId());

        final Integer id = first.getValue().getId();
        GlamBulkScheduleUpload stored = DatabaseHandler.create(DB.sessionFactory())
                .session(s -> new BulkScheduleSessionQuery(s).findById(id));
        // A freshly stored upload has status CREATED.
        assertEquals(BulkScheduleUpload.eStatus.CREATED, stored.getStatus());
        // All three bytes of the file are stored.
        assertEquals(3, stored.getFileData().length);
        assertEquals("user-1", stored.getCreatedBy());
    }
}
