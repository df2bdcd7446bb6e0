package com.elranix.glam.dao.iot;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of devices (or nodes) and the number of all that match the query (not only those on
 * the page).
 *
 * @param <T> type of the items
 */
public class DeviceResult<T> {

    private int count;
    private List<T> list = new ArrayList<T>();

    public DeviceResult() {
    }

    public DeviceResult(int count) {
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
