/*
 * Turns each upload row into site transactions for every asset of the listed device types at one
 * site. The site comes from a device cell when the device parser reports valid, and from a site
 * cell otherwise. The types come from the upload arguments, not from the row. setup builds the
 * four parsers and must run before handleRow. Each asset found gets its own transaction with the
 * same time window and keyholder, and all are recorded on the row's result.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.bulk.BulkScheduleRowResultTransaction;
import com.elranix.glam.dbo.bulk.GlamBulkScheduleUpload;
import com.elranix.sog.logic.api.SchemaAssetBase;
import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.dao.DaoSiteTransaction;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.rules.ICashMangementEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Expression;

public class BulkDeviceTypeHandler extends BaseUploadHandler {

    public static final Logger logger = LogManager.getLogger(BulkDeviceTypeHandler.class);

    private DateParser dateParser;

    private DeviceParser deviceParser;
    private KeyholderParser keyholderParser;
    /**
     * Used only when deviceParser is not valid, to find the site directly.
     */
    private SiteParser siteParser;

    public BulkDeviceTypeHandler(Session session, GlamBulkScheduleUpload glamBulkScheduleUpload, Integer jobId, ICashMangementEngine ruleEngine, String userId) {
        super(session, glamBulkScheduleUpload, jobId, ruleEngine, userId);
    }

    @Override
    public void setup(BulkArgumentData bulkArgumentData) {

        final String[] columns = bulkArgumentData.getColumns().split(",");
        dateParser = createDateParser(columns, bulkArgumentData);
        deviceParser = createDeviceParser(columns);
//there has to be a "user" column
        keyholderParser = createKeyholderParser(columns);
        siteParser = createSiteParser(columns);
    }

    @Override
    protected boolean handleRow(Row row, BulkArgumentData bulkArgumentData, int tracker) {
        BulkScheduleRowResultTransaction bulkScheduleRowResultTransaction = new BulkScheduleRowResultTransaction(session, glamBulkScheduleUpload.getId());
        bulkScheduleRowResultTransaction.parsing(tracker);

        // Only the keyholder cell is shape-checked up front; the device and site cells are judged
        // only through their parse results.
        if (!keyholderParser.validCell(row)) {
            bulkScheduleRowResultTransaction.invalidKeyholderCell(tracker);
            return false;
        }
        
        System.out.print(tracker + ") ");
        KeyholderParserResult keyholderParserResult = keyholderParser.parse(session, row);
        DateParserResult dateParserResult = dateParser.parse(session, row);
        // A keyholder failure is reported before a bad time, so a row that fails both records only
        // keyholderNotFound.
        if (keyholderParserResult == null || keyholderParserResult.inValid()) {
            bulkScheduleRowResultTransaction.keyholderNotFound(tracker, keyholderParserResult == null ? null : keyholderParserResult.getValue());
            return false;
        } else if (dateParserResult.getDateValue() == null) {
            bulkScheduleRowResultTransaction.invalidTime(tracker, dateParserResult.getValue());
            return false;
        }
        GlamSite glamSite = null;
        // The device path needs a known asset only to reach its site; the transactions below go to
        // every matching asset at that site, not just to this one.
        if (deviceParser.valid()) {
            DeviceParserResult deviceParserResult = deviceParser.parse(session, row);
            if (deviceParserResult.getGlamSiteApAsset() == null) {
                bulkScheduleRowResultTransaction.deviceNotFound(tracker, deviceParserResult.getValue());
                return false;
            }
            glamSite = deviceParserResult.getGlamSiteApAsset().getGlamSite();

        } else {
            SiteParserResult siteParserResult = siteParser.parse(session, row);
            if (siteParserResult.getSite() == null) {
                bulkScheduleRowResultTransaction.siteNotFound(tracker, siteParserResult.getValue());
                return false;
            }
            glamSite = siteParserResult.getSite();
        }

        List<SchemaAssetBase.eAssetType> assetTypeList = new ArrayList<>();
        // Type names must match eAssetType constants exactly, because valueOf neither trims nor
        // ignores case. For "X, Y" the second token is " Y", which valueOf rejects. Names that
        // fail are logged and skipped rather than failing the row.
        final String[] tmp = bulkArgumentData.getDeviceTypes().split(",");
        for (String t : tmp) {
            try {
                assetTypeList.add(SchemaAssetBase.eAssetType.valueOf(t));
            } catch (IllegalArgumentException ex) {
                logger.error("Failed to add asset type " + t);
            }
        }
        // Selects assets whose primary key holds the site's point id and whose joined schema asset
        // has one of the listed types.
        List<GlamSiteApAsset> siteAssets = session.createCriteria(GlamSiteApAsset.class)
                .add(Expression.eq("glamSiteApAssetPK.sitePointId", glamSite.getSitePointId()))
                .createAlias("glamSchemaAsset", "asset", CriteriaSpecification.LEFT_JOIN)
                .add(Expression.in("asset.assetType", assetTypeList))
                .list();
        System.out.println("Found " + siteAssets.size() + " assets at the site");
        if (siteAssets != null && !siteAssets.isEmpty()) {
            DaoSiteTransaction daoSiteTransaction = new DaoSiteTransaction();
            for (GlamSiteApAsset siteAsset : siteAssets) {
                // A fresh SiteTransaction is made for each asset with the same window and
                // keyholder usrId. The DAO creates each one separately, and each outcome is added
                // to the same row result.
                final SiteTransaction siteTransaction = new SiteTransaction();
                siteTransaction.setStart(dateParserResult.getDateValue().getUnixStart());
                siteTransaction.setEnd(dateParserResult.getDateValue().getUnixEnd());
                siteTransaction.setUserId(keyholderParserResult.getGlamObjholder().getUsrId());
                final SiteTransactionCreated siteTransactionCreated = daoSiteTransaction.transactCreateSiteTransactionForEndpoint(session, siteTransaction, siteAsset, ruleEngine, userId);
                bulkScheduleRowResultTransaction.created(tracker, siteTransactionCreated);
                System.out.println("From " + dateParserResult.getDateValue().getStart() + " to " + dateParserResult.getDateValue().getEnd());
                System.out.println("Asset " + siteAsset.getGlamSiteApAssetPK().getAssetId());
                System.out.println("Keyholder " + keyholderParserResult.getGlamObjholder().getUsrFirstname());
                System.out.println();
            }
            return true;
        }
        // Reached when no asset of the listed types sits at the site; the raw type string is
        // recorded as the missing device.
        bulkScheduleRowResultTransaction.deviceNotFound(tracker, bulkArgumentData.getDeviceTypes());
        return false;
    }
}
