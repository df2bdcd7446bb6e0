/*
 * Sums up a batch of schedules for XML: the number of schedules made, totals and successes for
 * locks and for keyholders, and the list of failures. The counts are primitive ints, so any count
 * that is never set stays 0 and is still written. Counts are set through the setters, and failures
 * are added to the list that getFailures returns.
 */
package com.elranix.glam.api.batch;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of a batch of schedules: how many were created and for how many of the locks and
 * keyholders, and the failures.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaticScheduleResult")
public class StaticScheduleResult {
	@XmlElement(name = "numSchedules") private int numSchedules;
	@XmlElement(name = "totalLocks") private int totalLocks;
	/**
	 * Nothing here keeps a success count at or below its total; each pair is set independently.
	 */
	@XmlElement(name = "successLocks") private int successLocks;
	@XmlElement(name = "totalKeyholders") private int totalKeyholders;
	@XmlElement(name = "successKeyholders") private int successKeyholders;
	/**
	 * Starts as an empty ArrayList, so getFailures is non-null on a new instance and a result with
	 * no failures marshals without failures elements.
	 */
	@XmlElement(name = "failures") private List<StaticScheduleFailure> failures = new ArrayList<StaticScheduleFailure>();

	public int getNumSchedules() {
		return numSchedules;
	}

	public void setNumSchedules(int numSchedules) {
		this.numSchedules = numSchedules;
	}

	public int getTotalLocks() {
		return totalLocks;
	}

	public void setTotalLocks(int totalLocks) {
		this.totalLocks = totalLocks;
	}

	public int getSuccessLocks() {
		return successLocks;
	}

	public void setSuccessLocks(int successLocks) {
		this.successLocks = successLocks;
	}

	public int getTotalKeyholders() {
		return totalKeyholders;
	}

	public void setTotalKeyholders(int totalKeyholders) {
		this.totalKeyholders = totalKeyholders;
	}

	public int getSuccessKeyholders() {
		return successKeyholders;
	}

	public void setSuccessKeyholders(int successKeyholders) {
		this.successKeyholders = successKeyholders;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this result.
	 */
	public List<StaticScheduleFailure> getFailures() {
		return failures;
	}

	/**
	 * Replaces the list wholesale; passing null makes getFailures return null.
	 */
	public void setFailures(List<StaticScheduleFailure> failures) {
		this.failures = failures;
	}
}
