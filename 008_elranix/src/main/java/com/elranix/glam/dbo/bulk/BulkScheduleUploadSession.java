/*
 * Stores an uploaded file's data and column layout as a bulk schedule upload entity, unless one
 * with the same checksum and type already exists. The identifier supplies the data, the columns
 * and the checksum. save looks up an existing upload first and creates one only on a miss.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.api.CreationResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.hibernate.Session;

public class BulkScheduleUploadSession {
    private final Session session;
    private final byte [] data;
    private final String columns;
    private final IUniqueUploadIdentifier identifier;

    /**
     * Data and columns are read from the identifier once here, while the checksum is generated
     * later, in each call to save.
     */
    public BulkScheduleUploadSession(Session s, IUniqueUploadIdentifier identifier) {
        session = s;
        data = identifier.getData();
        columns = identifier.getColumns();
        this.identifier = identifier;
    }

    public CreationResult<GlamBulkScheduleUpload> save(BulkScheduleUpload.eUploadType type, String userId) {
        String checksum = identifier.generateId();
        BulkScheduleSessionQuery bulkScheduleSessionQuery = new BulkScheduleSessionQuery(session);

        boolean created = false;
        GlamBulkScheduleUpload glamBulkScheduleUpload = bulkScheduleSessionQuery.findByChecksumAndType(checksum, type);

        if (glamBulkScheduleUpload == null) {
            glamBulkScheduleUpload = GlamBulkScheduleUpload.create(data, columns, type, checksum, userId);
            session.save(glamBulkScheduleUpload);

            created = true;
        }

        // A repeat upload returns the stored entity, untouched, marked as updated; a new one is
        // marked as created.
        return created ? CreationResult.created(glamBulkScheduleUpload) : CreationResult.updated(glamBulkScheduleUpload);
    }
}
