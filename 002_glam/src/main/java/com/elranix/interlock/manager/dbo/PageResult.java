package com.elranix.interlock.manager.dbo;

import com.elranix.sog.ext.exam.result.CenterResult;

import java.util.List;

/**
 * One page of a query together with the number of rows the whole query matches.
 */
public class PageResult<T> extends CenterResult<T> {

	public PageResult(List<T> list, int count) {
		// CenterResult takes the count before the list.
		super(count, list);
	}
}
