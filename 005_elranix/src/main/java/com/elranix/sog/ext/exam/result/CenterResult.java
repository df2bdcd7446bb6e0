package com.elranix.sog.ext.exam.result;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of items fetched from the database together with the total number of items that
 * match the query (not only those on the page).
 *
 * @param <T> type of the items
 */
public class CenterResult<T> {

	/**
	 * May be larger than the page. For example, a page of 20 out of 135 matches has count 135 and
	 * 20 items.
	 */
	private int count;
	private List<T> list = new ArrayList<T>();

	public CenterResult() {
	}

	public CenterResult(int count) {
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

	public CenterResult(int count, List<T> list) {
		this.count = count;
		// The list is kept by reference, not copied, and a null list is stored as null.
		this.list = list;
	}
}
