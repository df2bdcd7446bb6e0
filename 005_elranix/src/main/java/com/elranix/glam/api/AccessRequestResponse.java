package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer to an access request: the schedules that were requested and the parts that were
 * refused.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessRequestResponse")
public class AccessRequestResponse {
	/**
	 * The ids of the schedules requested.
	 */
	@XmlElement(name = "schedules") private List<Integer> schedules;
	@XmlElement(name = "failures") private List<AccessRequestFailure> failures;

	/**
	 * JAXB needs this no-argument constructor to unmarshal; both lists stay null until set.
	 */
	public AccessRequestResponse() {
	}

	/**
	 * The lists are stored as passed, not copied, so later changes by the caller show in the
	 * response.
	 */
	public AccessRequestResponse(List<Integer> schedules, List<AccessRequestFailure> failures) {
		this.schedules = schedules;
		this.failures = failures;
	}

	public List<Integer> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Integer> schedules) {
		this.schedules = schedules;
	}

	public List<AccessRequestFailure> getFailures() {
		return failures;
	}

	public void setFailures(List<AccessRequestFailure> failures) {
		this.failures = failures;
	}
}
