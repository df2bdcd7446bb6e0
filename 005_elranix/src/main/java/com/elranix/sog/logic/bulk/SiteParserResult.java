/*
 * Holds the site a cell matched, or no site with the cell text as the display name.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.sog.logic.dbo.GlamSite;

public class SiteParserResult extends ParserResult {

    private final GlamSite glamSite;
    private final String name;

    public SiteParserResult(GlamSite glamSite) {
        this.glamSite = glamSite;
        // A null site gets the name "Unknown"; otherwise the name is the site's point description.
        if (glamSite == null) {
            this.name = "Unknown";
        }
        else {
            this.name = glamSite.getGlamPoint().getPointDesc();
        }
    }

    public SiteParserResult(String name) {
        this.glamSite = null;
        this.name = name;
    }

    @Override
    public String getValue() {
        return this.name;
    }

    public GlamSite getSite() {
        return this.glamSite;
    }

}
