/*
 * Records the outcome of each row of one bulk schedule upload as row result entities, with a
 * success or fault record attached. Each public status method wraps its work in an
 * IDatabaseTransaction handed to transact. Inside it, the method first looks up the row result by
 * upload id and row number and creates and saves one when none exists, so the calls work in any
 * order for a given row. pending, created and failed then change the row result and persist it.
 * The named fault helpers all route through failed with a fault kind and a formatted message.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseCommand;
import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkScheduleRowResultTransaction extends BaseCommand {
    public static final Logger logger = LoggerFactory.getLogger(BulkScheduleRowResultTransaction.class);
    /**
     * Fixed at construction. Every lookup and every row result this command creates uses this
     * upload id.
     */
    private final Integer bulkScheduleUploadId;

    public BulkScheduleRowResultTransaction(Session session, int bulkScheduleUploadId) {
        super(session);
        this.bulkScheduleUploadId = bulkScheduleUploadId;
    }

    /**
     * Saves a new row result for this upload and row number. It opens no transaction of its own;
     * the status methods call it from inside theirs.
     */
    public GlamBulkScheduleUploadRowResult create(final int rowNumber) {
        GlamBulkScheduleUploadRowResult uploadRowResult = GlamBulkScheduleUploadRowResult.create(bulkScheduleUploadId, rowNumber);
        session.save(uploadRowResult);

        return uploadRowResult;
    }

    /**
     * Only makes sure a row result exists for the row. It changes no status.
     */
    public void parsing(final int rowNumber) {
        // thy captures this command so the anonymous transaction body can call create.
        BulkScheduleRowResultTransaction thy = this;

        IDatabaseTransaction<Boolean> transaction = new IDatabaseTransaction<Boolean>() {
            @Override
            public Boolean execute(Session s, Transaction t) {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);

                if (rowResult == null) {
                    rowResult = thy.create(rowNumber);
                }

                return Boolean.TRUE;
            }
        };

        transact(session, transaction);
    }

    public void pending(final int rowNumber) {
        BulkScheduleRowResultTransaction thy = this;

        IDatabaseTransaction<Boolean> transaction = new IDatabaseTransaction<Boolean>() {
            @Override
            public Boolean execute(Session s, Transaction t) {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);

                if (rowResult == null) {
                    rowResult = thy.create(rowNumber);
                }

                // The entity's pending method changes its state, and update then marks it for
                // writing in this session.
                rowResult.pending();
                session.update(rowResult);

                return Boolean.TRUE;
            }
        };

        transact(session, transaction);
    }

    public void created(final int rowNumber, final SiteTransactionCreated siteTransaction) {
        BulkScheduleRowResultTransaction thy = this;

        IDatabaseTransaction<Object> transaction = new IDatabaseTransaction<Object>() {
            @Override
            public Object execute(Session s, Transaction t) {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);

                if (rowResult == null) {
                    rowResult = thy.create(rowNumber);
                }

                // rowResult.created builds a success record from the site transaction. The row
                // result is updated before the success is saved or updated, both inside this one
                // transaction body.
                GlamBulkScheduleUploadRowSuccess rowSuccess = rowResult.created(siteTransaction);

                session.update(rowResult);

                session.saveOrUpdate(rowSuccess);

                return Boolean.TRUE;
            }
        };

        transact(session, transaction);
    }

    /**
     * Private, so faults enter only through the named helpers below, each pairing a fault kind
     * with a message.
     */
    private void failed(final int rowNumber, final BulkScheduleUpload.eFault fault, final String value) {
        BulkScheduleRowResultTransaction thy = this;

        IDatabaseTransaction<Object> transaction = new IDatabaseTransaction<Object>() {
            @Override
            public Object execute(Session s, Transaction t) {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);


                if (rowResult == null) {
                    rowResult = thy.create(rowNumber);
                }

                // rowResult.failed returns the fault record built from the kind and message. That
                // record is persisted with saveOrUpdate after the row result update.
                GlamBulkScheduleUploadRowFault rowFault = rowResult.failed(fault, value);

                session.update(rowResult);

                session.saveOrUpdate(rowFault);

                return Boolean.TRUE;
            }
        };

        transact(session, transaction);
    }

    /**
     * Reports a device column that could not be read. It shares DEVICE_NOT_FOUND with
     * deviceNotFound and differs only in its message.
     */
    public void invalidDeviceCell(int rowNumber) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.DEVICE_NOT_FOUND,
                String.format("Invalid device column")
        );
    }

    /**
     * The cell text goes inside the brackets; for example, value "D-9" gives "Device not found [
     * D-9 ]".
     */
    public void deviceNotFound(int rowNumber, String value) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.DEVICE_NOT_FOUND,
                String.format("Device not found [ %s ]", value)
        );
    }

    public void keyholderNotFound(int rowNumber, String value) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.USER_NOT_FOUND,
                String.format("Keyholder not found [ %s ]", value)
        );
    }

    /**
     * Shares USER_NOT_FOUND with keyholderNotFound but uses a fixed message in place of the cell
     * text.
     */
    public void invalidKeyholderCell(int rowNumber) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.USER_NOT_FOUND,
                String.format("Invalid keyholder column")
        );
    }

    /**
     * Stores INVALID_TIME with the raw time text; for example, "25:00" gives "Invalid time [ 25:00
     * ]".
     */
    public void invalidTime(int rowNumber, String value) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.INVALID_TIME,
                String.format("Invalid time [ %s ]", value)
        );
    }

    public void siteNotFound(int rowNumber, String value) {
        this.failed(
                rowNumber,
                BulkScheduleUpload.eFault.SITE_NOT_FOUND,
                String.format("Site not found [ %s ]", value)
        );
    }
}
