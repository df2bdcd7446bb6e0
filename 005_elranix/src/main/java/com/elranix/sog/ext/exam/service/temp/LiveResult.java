/*
 * Collects running totals of expected and current open and closed counts together with one page of
 * ScheduleProgress rows. The counters are ints starting at zero. A caller can set them outright or
 * raise them one at a time with the inc methods, and a later set replaces whatever was counted so
 * far.
 */
package com.elranix.sog.ext.exam.service.temp;

import com.elranix.krest.base.PaginationList;

public class LiveResult {
	private int expectedOpenCount;
	private int currentOpenCount;
	private int expectedClosedCount;
	private int currentClosedCount;
	/**
	 * Null until setResults is called.
	 */
	private PaginationList<ScheduleProgress> results;
	public int getExpectedOpenCount() {
		return expectedOpenCount;
	}
	public void setExpectedOpenCount(int expectedOpenCount) {
		this.expectedOpenCount = expectedOpenCount;
	}
	public int getCurrentOpenCount() {
		return currentOpenCount;
	}
	public void setCurrentOpenCount(int currentOpenCount) {
		this.currentOpenCount = currentOpenCount;
	}
	public int getExpectedClosedCount() {
		return expectedClosedCount;
	}
	public void setExpectedClosedCount(int expectedClosedCount) {
		this.expectedClosedCount = expectedClosedCount;
	}
	public int getCurrentClosedCount() {
		return currentClosedCount;
	}
	public void setCurrentClosedCount(int currentClosedCount) {
		this.currentClosedCount = currentClosedCount;
	}
	public PaginationList<ScheduleProgress> getResults() {
		return results;
	}
	public void setResults(PaginationList<ScheduleProgress> results) {
		this.results = results;
	}
	/**
	 * Each inc method adds one with no bound check; past Integer.MAX_VALUE the int wraps to a
	 * negative value.
	 */
	public void incExpectedOpenCount() {
		this.expectedOpenCount++;		
	}
	public void incCurrentOpenCount() {
		this.currentOpenCount++;
		
	}
	public void incExpectedClosedCount() {
		this.expectedClosedCount++;
		
	}
	public void incCurrentClosedCount() {
		this.currentClosedCount++;		
	}
	
	
}
