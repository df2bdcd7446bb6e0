/*
 * A JAXB bean for an access request in XML. Field access means the @XmlElement names on the
 * fields, not the getters, fix the element names. All fields are boxed or lists and none is filled
 * by default, so any element missing from the input stays null.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A keyholder's request for access to locks: from when and for how many hours, the schedule options
 * and the key box it is for.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessRequest")
public class AccessRequest {
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "start") private Integer start;
	/**
	 * In hours.
	 */
	@XmlElement(name = "duration") private Float duration;
	/**
	 * The job card text sent with the request.
	 */
	@XmlElement(name = "jobCard") private String jobCard;
	/**
	 * The key box the request is for, as a string.
	 */
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;
	/**
	 * Lock ids as strings; this is null, not empty, when the input has no locks elements.
	 */
	@XmlElement(name = "locks") private List<String> locks;
	/**
	 * Option codes as integers, with no enum defined here; null when the element is absent.
	 */
	@XmlElement(name = "options") private List<Integer> options;

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	/**
	 * Hours as a float, so fractions are allowed: for example 1.5 is 1.5 × 3600 = 5400 seconds.
	 */
	public Float getDuration() {
		return duration;
	}

	public void setDuration(Float duration) {
		this.duration = duration;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}

	public List<String> getLocks() {
		return locks;
	}

	public void setLocks(List<String> locks) {
		this.locks = locks;
	}

	public List<Integer> getOptions() {
		return options;
	}

	public void setOptions(List<Integer> options) {
		this.options = options;
	}
}
