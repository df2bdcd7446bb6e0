/*
 * Builds the column parsers for an uploaded row layout by finding each expected header name in the
 * column list and passing its position on; a missing header gives -1, which each parser receives
 * unchanged.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.BaseCommand;

import org.hibernate.Session;

public class BaseUploadParser extends BaseCommand implements IUploadColumns {

    public BaseUploadParser(Session session) {
        super(session);
    }

    /**
     * Case-insensitive linear search that returns the first match; for {"Asset_Serial", "START"}
     * and "start" the loop returns 1, and an absent name or an empty array gives -1.
     */
    protected int getColumnIndex(String[] columns, String column) {
        int index = 0;
        for (String c : columns) {
            if (c.equalsIgnoreCase(column)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    protected DateParser createDateParser(String[] columns, BulkArgumentData bulkArgumentData) {
        int startIndex = getColumnIndex(columns, "start");
        int endIndex = getColumnIndex(columns, "end");

        return new DateParser(startIndex, endIndex, bulkArgumentData);
    }


    public DeviceParser createDeviceParser(String[] columns) {
        int deviceIndex = getColumnIndex(columns, "asset_serial");
        return new DeviceParser(deviceIndex);
    }

    protected KeyholderParser createKeyholderParser(String[] columns) {
        int firstnameIndex = getColumnIndex(columns, "firstname");
        int lastnameIndex = getColumnIndex(columns, "lastname");
        return new KeyholderParser(firstnameIndex, lastnameIndex);
    }

    protected SiteParser createSiteParser(String[] columns){
        int idxAbbreviation = getColumnIndex(columns,"site_abbreviation");
        // site_abbreviation wins when both site headers exist; site_name is used only as the
        // fallback, and its index may itself be -1.
        if(idxAbbreviation >= 0){
            return SiteParser.usingSiteAbbreviation(idxAbbreviation);
        }else {
            int idx = getColumnIndex(columns,"site_name");
            return SiteParser.usingSiteName(idx);
        }
    }
}
