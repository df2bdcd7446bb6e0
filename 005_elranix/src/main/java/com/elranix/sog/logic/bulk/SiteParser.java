/*
 * Matches a row's site cell against stored sites using a pluggable list query, either by site name
 * or by site abbreviation.
 */
package com.elranix.sog.logic.bulk;

import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.sog.logic.dbo.query.IListQuery;
import com.elranix.sog.logic.dbo.query.QuerySite;

import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.hibernate.Session;

public class SiteParser extends ColumnParser<SiteParserResult> {

    /**
     * The query chosen by a factory method; the same instance serves every row.
     */
    private final IListQuery<GlamSite> query;

    protected SiteParser(int index, IListQuery<GlamSite> query) {
        super(index);
        this.query = query;
    }

    @Override
    public SiteParserResult parse(Session session, Row row) {
        String cellValue = this.readCellString(row.getCell(this.index));
        List<GlamSite> sites = query.find(session, cellValue);
        // With no match, the result's name is the raw cell text; with several matches, the first
        // in the list is used.
        if (sites.isEmpty()) {
            return new SiteParserResult(cellValue);
        }
        else {
            return new SiteParserResult(sites.get(0));
        }
    }

    /**
     * The two factories differ only in the query they pass, cast to the raw IListQuery type.
     */
    public static SiteParser usingSiteName(int index) {
        return new SiteParser(index, (IListQuery) new QuerySite.SiteNameListQuery());
    }

    public static SiteParser usingSiteAbbreviation(int index) {
        return new SiteParser(index, (IListQuery) new QuerySite.SiteAbbreviationListQuery());
    }

}
