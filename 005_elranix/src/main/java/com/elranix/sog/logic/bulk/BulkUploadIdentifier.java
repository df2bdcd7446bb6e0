/*
 * Identifies a bulk upload by its column string and raw schedule bytes, so the same columns with
 * the same data always give the same id.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.glam.dbo.bulk.IUniqueUploadIdentifier;
import com.elranix.glam.utils.GeneralUtils;

public class BulkUploadIdentifier implements IUniqueUploadIdentifier {

    private final String columns;
    private final byte[] schedule;

    public BulkUploadIdentifier(byte[] schedule, String columns) {
        this.schedule = schedule;
        this.columns = columns;
    }

    @Override
    public String getColumns() {
        return this.columns;
    }

    @Override
    public byte[] getData() {
        return this.schedule;
    }

    /**
     * Hashes the columns and the data separately with MD5, joins the two hash strings, and hashes
     * the join, so the id depends on both parts.
     */
    public String generateId() {
        String md5Columns = GeneralUtils.MD5Hash(this.columns);
        String md5Data = GeneralUtils.MD5Hash(this.schedule);
        String combined = String.format("%s%s", md5Columns, md5Data);
        return GeneralUtils.MD5Hash(combined);
    }

}
