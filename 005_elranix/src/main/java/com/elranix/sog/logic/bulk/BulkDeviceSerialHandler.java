/*
 * Turns each upload row that names a specific device, a keyholder and a time window into one site
 * transaction for that device. setup builds the date, device and keyholder parsers from the
 * comma-separated column list, and handleRow depends on it having run. Each row outcome, from bad
 * cells to failed lookups to the created transaction, is recorded through a
 * BulkScheduleRowResultTransaction tied to the upload id. Only the first failure found is
 * recorded.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.bulk.BulkScheduleRowResultTransaction;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class BulkDeviceSerialHandler extends BaseUploadHandler {

    public static final Logger logger = LogManager.getLogger(BulkDeviceSerialHandler.class);

    /**
     * Assigned in setup and null before it.
     */
    private DateParser dateParser;

    private DeviceParser deviceParser;
    private KeyholderParser keyholderParser;

    public BulkDeviceSerialHandler(Session session, GlamBulkScheduleUpload glamBulkScheduleUpload, Integer jobId, ICashMangementEngine ruleEngine, String userId) {
        super(session, glamBulkScheduleUpload, jobId, ruleEngine, userId);
    }

    @Override
    public void setup(BulkArgumentData bulkArgumentData) {

        final String[] columns = bulkArgumentData.getColumns().split(",");
        dateParser = createDateParser(columns, bulkArgumentData);
        deviceParser = createDeviceParser(columns);
        keyholderParser = createKeyholderParser(columns);
    }

    @Override
    protected boolean handleRow(Row row, BulkArgumentData bulkArgumentData, int tracker) {
        // A new result record is made for each row, and the row is marked as being parsed before
        // any check can end it.
        BulkScheduleRowResultTransaction bulkScheduleRowResultTransaction = new BulkScheduleRowResultTransaction(session, glamBulkScheduleUpload.getId());
        bulkScheduleRowResultTransaction.parsing(tracker);

        // Cell shape is checked before any lookup; a bad device cell stops the row before the
        // keyholder cell is looked at.
        if (!deviceParser.validCell(row)) {
            bulkScheduleRowResultTransaction.invalidDeviceCell(tracker);
            return false;
        }
        if (!keyholderParser.validCell(row)) {
            bulkScheduleRowResultTransaction.invalidKeyholderCell(tracker);
            return false;
        }
        System.out.print(tracker + ") ");
        // All three parsers run before any result is examined, so the date is parsed even when no
        // device was found.
        DeviceParserResult deviceParserResult = deviceParser.parse(session, row);
        KeyholderParserResult keyholderParserResult = keyholderParser.parse(session, row);

        DateParserResult dateParserResult = dateParser.parse(session, row);
        // The order decides which failure is reported: a row with both an unknown device and a bad
        // time is recorded only as deviceNotFound.
        if (deviceParserResult.getGlamSiteApAsset() == null) {
            bulkScheduleRowResultTransaction.deviceNotFound(tracker, deviceParserResult.getValue());
            return false;
        } else if (keyholderParserResult == null || keyholderParserResult.inValid()) {
            bulkScheduleRowResultTransaction.keyholderNotFound(tracker, keyholderParserResult == null ? null : keyholderParserResult.getValue());
            return false;
        } else if (dateParserResult.getDateValue() == null) {
            bulkScheduleRowResultTransaction.invalidTime(tracker, dateParserResult.getValue());
            return false;
        }

        DaoSiteTransaction daoSiteTransaction = new DaoSiteTransaction();
        final SiteTransaction siteTransaction = new SiteTransaction();
        // The window comes from the parsed date's unix start and end, and the holder from the
        // keyholder's usrId; the uploading userId goes to the DAO separately.
        siteTransaction.setStart(dateParserResult.getDateValue().getUnixStart());
        siteTransaction.setEnd(dateParserResult.getDateValue().getUnixEnd());
        siteTransaction.setUserId(keyholderParserResult.getGlamObjholder().getUsrId());

        final SiteTransactionCreated siteTransactionCreated = daoSiteTransaction.transactCreateSiteTransactionForEndpoint(session, siteTransaction, deviceParserResult.getGlamSiteApAsset(), ruleEngine, userId);
        bulkScheduleRowResultTransaction.created(tracker, siteTransactionCreated);
        System.out.println("From " + dateParserResult.getDateValue().getStart() + " to " + dateParserResult.getDateValue().getEnd());
        System.out.println("Asset " + deviceParserResult.getGlamSiteApAsset().getGlamSiteApAssetPK().getAssetId());
        System.out.println("Keyholder " + keyholderParserResult.getGlamObjholder().getUsrFirstname());
        System.out.println();
        // Returning true is what lets BaseUploadHandler.parse report the upload as having at least
        // one success.
        return true;
    }
}
