/*
 * Produces one preview map per spreadsheet row of a bulk upload keyed by asset serial, with
 * keyholder names and start and end dates. setup must run first: it splits the column list and
 * builds the device, keyholder and date parsers that handleRow then uses for every row. handleRow
 * checks the device and keyholder cells before any lookup, then resolves each through the session
 * and writes either the found values or placeholder text under the column names.
 */
package com.elranix.sog.logic.bulk;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class BulkDeviceSerialPreview extends BasePreviewHandler {

    public final static Logger logger = LogManager.getLogger(BulkDeviceSerialPreview.class);

    private DateParser dateParser;
    private DeviceParser deviceParser;
    private KeyholderParser keyholderParser;

    public BulkDeviceSerialPreview(Session s, int limit) {
        super(s, limit);
    }

    @Override
    public void setup(BulkArgumentData bulkArgumentData) {
        // Split only on ","; names are not trimmed, so "asset_serial, start" leaves " start",
        // which the header search will not match.
        String[] columns = bulkArgumentData.getColumns().split(",");
        this.dateParser = createDateParser(columns, bulkArgumentData);
        this.deviceParser = createDeviceParser(columns);
        this.keyholderParser = createKeyholderParser(columns);
    }

    @Override
    protected Map<String, String> handleRow(Row row, BulkArgumentData bulkArgumentData, int index) {
        Map<String, String> columns = new HashMap<>();

        // The device check runs first, so a row with both a bad device cell and a bad keyholder
        // cell reports only the device error, and the returned map holds that single key.
        if (!deviceParser.validCell(row)) {
            columns.put("asset_serial", "Invalid device column");
            return columns;
        }

        if (!keyholderParser.validCell(row)) {
            columns.put("firstname", "Invalid keyholder column");
            return columns;
        }

        DeviceParserResult deviceParserResult = deviceParser.parse(session, row);
        KeyholderParserResult keyholderParserResult = keyholderParser.parse(session, row);
        DateParserResult dateParserResult = dateParser.parse(session, row);

        if (deviceParserResult.getGlamSiteApAsset() == null) {
            // Found unknown asset.
            columns.put("asset_serial", "Unknown asset");
        }else{
            // Map the asset_serial as the serial
            columns.put("asset_serial", deviceParserResult.getGlamSiteApAsset().getApAssetSerial());
        }

        if (keyholderParserResult == null || keyholderParserResult.getGlamObjholder() == null) {
            // Found unknown keyholder.
            if(keyholderParser.getIndex() >= 0) {
                columns.put("firstname", "Unknown");
            }
            if(keyholderParser.getIndexLastname() >= 0 ) {
                columns.put("lastname", "Unknown");
            }
        }else {
            if(keyholderParser.getIndex() >= 0) {
                columns.put("firstname", keyholderParserResult.getGlamObjholder().getUsrFirstname());
            }
            if(keyholderParser.getIndexLastname() >= 0){
                columns.put("lastname", keyholderParserResult.getGlamObjholder().getUsrLastname());
            }
        }

        // Map start and end; the raw cell value when no date could be parsed
        if (dateParserResult.getDateValue() == null) {
            // Both keys receive the same getValue text, so start and end show identical content in
            // the preview.
            columns.put("start", dateParserResult.getValue());
            columns.put("end", dateParserResult.getValue());
        } else {
            columns.put("start", dateParserResult.getDateValue().getStart().toString());
            columns.put("end", dateParserResult.getDateValue().getEnd().toString());
        }

        return columns;
    }

}
