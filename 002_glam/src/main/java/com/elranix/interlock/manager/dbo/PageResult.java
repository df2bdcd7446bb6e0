package com.elranix.interlock.manager.dbo;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query together with the number of rows the whole query matches.
 */
public class PageResult<T> {

	private int count;
	private List<T> list = new ArrayList<T>();

	public PageResult() {
	}

	public PageResult(List<T> list, int count) {
		this.list = list;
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
