package com.elranix.glam.dao.iot;

import com.elranix.sog.ext.exam.result.CenterResult;

/**
 * One page of devices (or nodes) and the number of all that match the query (not only those on
 * the page).
 *
 * @param <T> type of the items
 */
public class DeviceResult<T> extends CenterResult<T> {

    /**
     * Keeps whatever count CenterResult sets by default.
     */
    public DeviceResult() {
    }

    /**
     * Hands count to CenterResult unchanged.
     */
    public DeviceResult(int count) {
        super(count);
    }
}
