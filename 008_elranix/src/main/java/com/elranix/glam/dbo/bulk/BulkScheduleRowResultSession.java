/*
 * Holds an upload and a line number for creating a row result entity in the given session,
 * alongside four status methods that each take a row result.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseCommand;
import com.elranix.sog.logic.api.CreationResult;

import org.hibernate.Session;

public class BulkScheduleRowResultSession extends BaseCommand {
    private final GlamBulkScheduleUpload glamBulkScheduleUpload;
    private final int lineNumber;

    public BulkScheduleRowResultSession(Session s, GlamBulkScheduleUpload glamBulkScheduleUpload, int lineNo) {
        super(s);
        this.glamBulkScheduleUpload = glamBulkScheduleUpload;
        this.lineNumber = lineNo;
    }

    /**
     * Builds the row result from the upload's id and the stored line number, saves it in the
     * session, and reports it as newly created.
     */
    private CreationResult<GlamBulkScheduleUploadRowResult> create() {
        GlamBulkScheduleUploadRowResult glamBulkScheduleUploadRowResult = GlamBulkScheduleUploadRowResult.create(glamBulkScheduleUpload.getId(), lineNumber);
        session.save(glamBulkScheduleUploadRowResult);

        return CreationResult.created(glamBulkScheduleUploadRowResult);
    }

    /**
     * The parsing, pending, succeeded and failed methods have empty bodies, so calling them reads
     * and writes nothing.
     */
    public void parsing(GlamBulkScheduleUploadRowResult rowResult) {

    }

    public void pending(GlamBulkScheduleUploadRowResult rowResult) {

    }

    public void succeeded(GlamBulkScheduleUploadRowResult rowResult) {

    }

    public void failed(GlamBulkScheduleUploadRowResult rowResult) {

    }
}
