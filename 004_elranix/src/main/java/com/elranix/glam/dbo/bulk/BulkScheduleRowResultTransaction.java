/*
 * Records the outcome of each row of one bulk schedule upload. Every public method runs its work
 * through transact from BaseCommand: it looks up the row-result record for this upload and the
 * given row number, creates and saves one if none exists, and then marks it as pending, created or
 * failed. The failure helpers all pass a fault kind and a formatted message to the private failed
 * method. The anonymous transactions ignore their own Session argument and work on the session
 * given to the constructor.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.glam.dbo.BaseCommand;
import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class BulkScheduleRowResultTransaction extends BaseCommand
{
    public static final Logger logger = LogManager.getLogger(BulkScheduleRowResultTransaction.class);
    /**
     * Fixed for the life of the object: every row lookup and every new row result is keyed by this
     * upload id together with the row number.
     */
    private final Integer bulkScheduleUploadId;

    public BulkScheduleRowResultTransaction(Session session, int bulkScheduleUploadId)
    {
        super(session);
        this.bulkScheduleUploadId = bulkScheduleUploadId;
    }

    /**
     * Builds the row result through the entity's own factory and saves it at once, so the update
     * calls made afterwards in the same transaction act on a persisted entity rather than a
     * detached new one.
     */
    protected GlamBulkScheduleUploadRowResult create(int rowNumber)
    {
        GlamBulkScheduleUploadRowResult uploadRowResult = GlamBulkScheduleUploadRowResult.create(bulkScheduleUploadId, rowNumber);
        session.save(uploadRowResult);
        return uploadRowResult;
    }

    /**
     * Only guarantees that a row result exists for the row number; an existing record is left
     * unchanged, and a new one keeps whatever state the factory gives it.
     */
    public void parsing(int rowNumber)
    {
        transact(session, new IDatabaseTransaction<Boolean>()
        {
            @Override
            public Boolean execute(Session s, Transaction t)
            {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(BulkScheduleRowResultTransaction.this.session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);
                // Lookup-or-create keeps a single record per upload and row, so calling several of
                // these methods for the same row updates one record instead of adding duplicates.
                if (rowResult == null)
                {
                    rowResult = create(rowNumber);
                }
                return true;
            }
        });
    }

    public void pending(int rowNumber)
    {
        transact(session, new IDatabaseTransaction<Boolean>()
        {
            @Override
            public Boolean execute(Session s, Transaction t)
            {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(BulkScheduleRowResultTransaction.this.session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);
                if (rowResult == null)
                {
                    rowResult = create(rowNumber);
                }
                // The state change lives in the entity; the update call below makes the session
                // write it.
                rowResult.pending();
                session.update(rowResult);
                return true;
            }
        });
    }

    public void created(int rowNumber, SiteTransactionCreated siteTransaction)
    {
        transact(session, new IDatabaseTransaction<Object>()
        {
            @Override
            public Object execute(Session s, Transaction t)
            {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(BulkScheduleRowResultTransaction.this.session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);
                if (rowResult == null)
                {
                    rowResult = create(rowNumber);
                }
                // The row result builds the success record from the site transaction. Updating the
                // row and saving the success record in one transaction means both are committed
                // together or neither is.
                GlamBulkScheduleUploadRowSuccess rowSuccess = rowResult.created(siteTransaction);
                session.update(rowResult);
                session.save(rowSuccess);
                return true;
            }
        });
    }

    /**
     * Shared by all failure helpers. The fault record from rowResult.failed is saved next to the
     * updated row result, so each reported failure adds one fault row.
     */
    private void failed(int rowNumber, BulkScheduleUpload.eFault fault, String value)
    {
        transact(session, new IDatabaseTransaction<Object>()
        {
            @Override
            public Object execute(Session s, Transaction t)
            {
                BulkScheduleRowResultQuery rowQuery = new BulkScheduleRowResultQuery(BulkScheduleRowResultTransaction.this.session);
                GlamBulkScheduleUploadRowResult rowResult = rowQuery.findByUploadAndLineNumber(bulkScheduleUploadId, rowNumber);
                if (rowResult == null)
                {
                    rowResult = create(rowNumber);
                }
                GlamBulkScheduleUploadRowFault rowFault = rowResult.failed(fault, value);
                session.update(rowResult);
                session.save(rowFault);
                return true;
            }
        });
    }

    public void invalidDeviceCell(int rowNumber)
    {
        // An unusable device cell and an unknown device share DEVICE_NOT_FOUND, so only the
        // message tells them apart. The format string has no placeholders and passes through
        // unchanged.
        failed(rowNumber, BulkScheduleUpload.eFault.DEVICE_NOT_FOUND, String.format("Invalid device column"));
    }

    public void deviceNotFound(int rowNumber, String value)
    {
        failed(rowNumber, BulkScheduleUpload.eFault.DEVICE_NOT_FOUND, String.format("Device not found [ %s ]", value));
    }

    public void keyholderNotFound(int rowNumber, String value)
    {
        failed(rowNumber, BulkScheduleUpload.eFault.USER_NOT_FOUND, String.format("Keyholder not found [ %s ]", value));
    }

    /**
     * Shares USER_NOT_FOUND with keyholderNotFound, so only the message separates a bad cell from
     * an unknown keyholder.
     */
    public void invalidKeyholderCell(int rowNumber)
    {
        failed(rowNumber, BulkScheduleUpload.eFault.USER_NOT_FOUND, String.format("Invalid keyholder column"));
    }

    public void invalidTime(int rowNumber, String value)
    {
        failed(rowNumber, BulkScheduleUpload.eFault.INVALID_TIME, String.format("Invalid time [ %s ]", value));
    }

    public void siteNotFound(int rowNumber, String value)
    {
        failed(rowNumber, BulkScheduleUpload.eFault.SITE_NOT_FOUND, String.format("Site not found [ %s ]", value));
    }
}
