/*
 * Pairs the site asset found for a serial with the serial text read from the cell. The asset may
 * be null, which the preview reports as an unknown asset; getValue returns the serial as read.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.sog.logic.dbo.GlamSiteApAsset;

public class DeviceParserResult extends ParserResult {

    private final GlamSiteApAsset glamSiteApAsset;
    private final String serial;

    public DeviceParserResult(GlamSiteApAsset glamSiteApAsset, String serial) {
        this.glamSiteApAsset = glamSiteApAsset;
        this.serial = serial;
    }

    public GlamSiteApAsset getGlamSiteApAsset() {
        return this.glamSiteApAsset;
    }

    @Override
    public String getValue() {
        return this.serial;
    }

}
