package com.elranix.glam.dao.result;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of sites and the number of all sites that match the query (not only those on the page).
 *
 * @param <T> type of the items
 */
public class GlamSiteResult<T> {

    private int count;
    private List<T> list = new ArrayList<T>();

    public GlamSiteResult() {
    }

    public GlamSiteResult(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
