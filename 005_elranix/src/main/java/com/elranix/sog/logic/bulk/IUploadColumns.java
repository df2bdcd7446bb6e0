/*
 * Key names for the columns of a preview row map, as filled per row by BulkDeviceTypePreview; that
 * preview never fills the site abbreviation key.
 */
package com.elranix.sog.logic.bulk;

public interface IUploadColumns {

    public static final String COLUMN_DEVICE = "asset_serial";
    public static final String COLUMN_FIRSTNAME = "firstname";
    public static final String COLUMN_LASTNAME = "lastname";
    public static final String COLUMN_START = "start";
    public static final String COLUMN_END = "end";
    public static final String COLUMN_SITE_NAME = "site_name";
    public static final String COLUMN_SITE_ABBREVIATION = "site_abbreviation";

}
