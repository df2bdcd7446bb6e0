package com.elranix.glam.dao.iot;

import com.elranix.sog.ext.exam.result.CenterResult;

/**
 * One page of alarms and the number of all alarms that match the query (not only those on the
 * page).
 *
 * @param <T> type of the items
 */
public class AlarmLogResult<T> extends CenterResult<T> {
}
