/*
 * Reads an asset serial from its column and looks up the matching site asset with the row's
 * session. The raw serial is kept alongside whatever the lookup returns.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.sog.logic.dbo.query.QuerySiteAsset;

import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class DeviceParser extends ColumnParser<DeviceParserResult> {

    public DeviceParser(int index) {
        super(index);
    }

    @Override
    public DeviceParserResult parse(Session session, Row row) {
        String serial = this.readCellString(row.getCell(this.index));
        QuerySiteAsset querySiteAsset = new QuerySiteAsset(session);
        return new DeviceParserResult(querySiteAsset.findBySerial(serial), serial);
    }

}
