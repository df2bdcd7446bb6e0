package com.elranix.glam.dao.result;

import com.elranix.sog.ext.exam.result.CenterResult;

/**
 * One page of sites and the number of all sites that match the query (not only those on the page).
 *
 * @param <T> type of the items
 */
public class GlamSiteResult<T> extends CenterResult<T> {

    public GlamSiteResult() {
    }

    /**
     * count is the number of all matching sites, not the size of this page.
     */
    public GlamSiteResult(int count) {
        super(count);
    }
}
