/*
 * Builds the preview columns for one spreadsheet row of a bulk upload by checking each cell
 * against the database through column parsers. setup must run before any row is handled, because
 * it creates the four parsers that handleRow uses without null checks. Each row gives a map keyed
 * by IUploadColumns names. The map holds the keyholder names, a start and end date, and either the
 * matched asset serial or the site name. A lookup that finds nothing puts placeholder text such as
 * "Unknown" in the map instead of failing.
 */
package com.elranix.sog.logic.bulk;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class BulkDeviceTypePreview extends BasePreviewHandler {

    public static final Logger logger = LogManager.getLogger(BulkDeviceTypePreview.class);

    /**
     * These parsers are built by setup from the column positions and reused for every row.
     */
    private DateParser dateParser;
    private DeviceParser deviceParser;
    private KeyholderParser keyholderParser;
    private SiteParser siteParser;

    public BulkDeviceTypePreview(Session session, int limit) {
        super(session, limit);
    }

    @Override
    public void setup(BulkArgumentData bulkArgumentData) {
        // The list is split on commas only, so an entry keeps any spaces around it; the create
        // methods come from the base handler.
        String[] columns = bulkArgumentData.getColumns().split(",");
        dateParser = createDateParser(columns, bulkArgumentData);
        deviceParser = createDeviceParser(columns);
        keyholderParser = createKeyholderParser(columns);
        siteParser = createSiteParser(columns);
    }

    @Override
    protected Map<String, String> handleRow(Row row, BulkArgumentData bulkArgumentData, int index) {
        Map<String, String> columns = new HashMap<String, String>();

        // A rejected keyholder cell gives a map holding only an error text under the firstname
        // key, and no other columns.
        if (!keyholderParser.validCell(row)){
            columns.put(IUploadColumns.COLUMN_FIRSTNAME, "Invalid keyholder column");
            return columns;
        }

        KeyholderParserResult keyholderParserResult = keyholderParser.parse(session, row);
        DateParserResult dateParserResult = dateParser.parse(session, row);

        // When no keyholder is found, "Unknown" goes only into name columns whose index is zero or
        // more, so an unmapped lastname never appears.
        if (keyholderParserResult == null || keyholderParserResult.getGlamObjholder() == null) {
            if (keyholderParser.getIndex() >= 0)
                columns.put(IUploadColumns.COLUMN_FIRSTNAME, "Unknown");
            if (keyholderParser.getIndexLastname() >= 0)
                columns.put(IUploadColumns.COLUMN_LASTNAME, "Unknown");
        }
        else {
            if (keyholderParser.getIndex() >= 0)
                columns.put(IUploadColumns.COLUMN_FIRSTNAME, keyholderParserResult.getGlamObjholder().getUsrFirstname());
            if (keyholderParser.getIndexLastname() >= 0)
                columns.put(IUploadColumns.COLUMN_LASTNAME, keyholderParserResult.getGlamObjholder().getUsrLastname());
        }

        // Without a parsed range, start and end both carry the same summary text; for example,
        // cells "a" and "b" give "start = a, end = b" in each.
        if (dateParserResult.getDateValue() == null) {
            columns.put(IUploadColumns.COLUMN_START, dateParserResult.getValue());
            columns.put(IUploadColumns.COLUMN_END, dateParserResult.getValue());
        }
        else {
            columns.put(IUploadColumns.COLUMN_START, dateParserResult.getDateValue().getStart().toString());
            columns.put(IUploadColumns.COLUMN_END, dateParserResult.getDateValue().getEnd().toString());
        }

        // The device and site columns exclude each other: when the device parser is valid, the
        // site parser is not consulted for this row.
        if (deviceParser.valid()) {
            DeviceParserResult deviceParserResult = deviceParser.parse(session, row);

            if (deviceParserResult.getGlamSiteApAsset() == null) {
                columns.put(IUploadColumns.COLUMN_DEVICE, "Unknown asset");
            }
            else {
                columns.put(IUploadColumns.COLUMN_DEVICE, deviceParserResult.getGlamSiteApAsset().getApAssetSerial());
            }
        }
        else {
            SiteParserResult siteParserResult = siteParser.parse(session, row);

            if (siteParserResult.getSite() == null) {
                columns.put(IUploadColumns.COLUMN_SITE_NAME, "Unknown site");
            }
            else {
                // The value shown is the description of the site's point, not the cell text.
                columns.put(IUploadColumns.COLUMN_SITE_NAME, siteParserResult.getSite().getGlamPoint().getPointDesc());
            }
        }

        return columns;

    }
}
