/*
 * Gathers the outcome of a batch packing run for XML transfer: three integer counters and a list
 * of BatchPackingFailure records. The counters are plain ints that start at 0 and are set whole by
 * callers. No code here relates them to one another or to the failure count.
 */
package com.elranix.sog.exam;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BatchPackingResult")
public class BatchPackingResult {
	
	@XmlElement(name = "totalExamSchedules")
	private int totalExamSchedules;

	@XmlElement(name = "successExamSchedules")
	private int successExamSchedules;

	@XmlElement(name = "numSuccessLocks")
	private int numSuccessLocks;

    /**
     * Marshalled as a batchFailures element that wraps one batchFailureItem per entry. The
     * constructor starts it as an empty list, so callers can add through getFailures() at once,
     * but setFailures can replace it with another list, null included.
     */
    @XmlElementWrapper(name = "batchFailures")
    @XmlElement(name = "batchFailureItem")
	private List<BatchPackingFailure> failures;

	public BatchPackingResult() {
		failures = new ArrayList<BatchPackingFailure>();
	}

	public int getTotalExamSchedules() {
		return totalExamSchedules;
	}

	public void setTotalExamSchedules(int totalExamSchedules) {
		this.totalExamSchedules = totalExamSchedules;
	}

	public int getSuccessExamSchedules() {
		return successExamSchedules;
	}

	public void setSuccessExamSchedules(int successExamSchedules) {
		this.successExamSchedules = successExamSchedules;
	}

	public int getNumSuccessLocks() {
		return numSuccessLocks;
	}

	public void setNumSuccessLocks(int numSuccessLocks) {
		this.numSuccessLocks = numSuccessLocks;
	}

	public List<BatchPackingFailure> getFailures() {
		return failures;
	}

	public void setFailures(List<BatchPackingFailure> failures) {
		this.failures = failures;
	}
}
