package com.elranix.glam.mobile.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of creating schedules in one batch from the mobile application.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MobileBatchResult")
public class MobileBatchResult {
	/**
	 * The counts are Integers and stay null until set; unbox them only after a null check.
	 */
	@XmlElement(name = "numSchedules") private Integer numSchedules;
	@XmlElement(name = "totalLocks") private Integer totalLocks;
	@XmlElement(name = "successLocks") private Integer successLocks;
	/**
	 * The ids of the locks whose schedules could not be created.
	 */
	@XmlElement(name = "failures") private List<String> failures;

	public Integer getNumSchedules() {
		return numSchedules;
	}

	public void setNumSchedules(Integer numSchedules) {
		this.numSchedules = numSchedules;
	}

	public Integer getTotalLocks() {
		return totalLocks;
	}

	public void setTotalLocks(Integer totalLocks) {
		this.totalLocks = totalLocks;
	}

	public Integer getSuccessLocks() {
		return successLocks;
	}

	public void setSuccessLocks(Integer successLocks) {
		this.successLocks = successLocks;
	}

	public List<String> getFailures() {
		return failures;
	}

	/**
	 * The list is kept by reference: later changes the caller makes to it show in this result.
	 */
	public void setFailures(List<String> failures) {
		this.failures = failures;
	}
}
