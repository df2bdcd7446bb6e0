/*
 * Checks that SiteAbbreviationListQuery finds a site by its abbreviation. One write session stores
 * a point and a site whose sitePointId names it, a separate read session runs the query, and the
 * shared SITE id lets the cleanup remove both rows after each test.
 */
package com.elranix.sog.logic.dbo.query;

import static org.junit.Assert.assertEquals;

import com.elranix.glam.dbo.GlamPoint;
import com.elranix.sog.logic.dbo.GlamSite;
import com.elranix.test.TestServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Site lookups of the bulk uploads (QuerySite), on the server's database ({@link TestServer}).
 */
public class QuerySiteTest {

    private static final String SITE = "QuerySiteTest-SITE";

    @After
    public void removeRows() throws Exception {
        // Rows are removed in the reverse of the order they were saved: the site first, then the
        // point its sitePointId names.
        TestServer.remove("from GlamSite where sitePointId = ?", SITE);
        TestServer.remove("from GlamPoint where pointId = ?", SITE);
    }

    @Test
    public void siteIsFoundByItsAbbreviation() throws Exception {
        TestServer.write(s -> {
            GlamPoint point = new GlamPoint(SITE);
            point.setPointDesc("QuerySiteTest branch");
            s.save(point);
            GlamSite site = new GlamSite();
            site.setSitePointId(SITE);
            site.setIsDeleted(false);
            site.setSiteAbbreviation("QST");
            s.save(site);
        });

        // The query runs in its own read session after the write has finished, so it only sees
        // what was committed.
        List<GlamSite> sites = TestServer.read(s -> new QuerySite.SiteAbbreviationListQuery().find(s, "QST"));
        assertEquals(1, sites.size());
        assertEquals(SITE, sites.get(0).getSitePointId());
    }
}
