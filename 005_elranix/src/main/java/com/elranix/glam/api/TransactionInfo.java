/*
 * Holds the short form of the transaction an event points to (its id, start, end and job card) as
 * a JAXB bean whose fields are bound directly.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The transaction an event belongs to, in short.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionInfo")
public class TransactionInfo {
	@XmlElement(name = "id") private String id;
	/**
	 * Start and end are boxed Integers, so an element missing from the XML leaves them null rather
	 * than 0, and unboxing them without a check throws NullPointerException.
	 */
	@XmlElement(name = "start") private Integer start;
	@XmlElement(name = "end") private Integer end;
	@XmlElement(name = "jobcard") private String jobcard;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getEnd() {
		return end;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	public String getJobcard() {
		return jobcard;
	}

	public void setJobcard(String jobcard) {
		this.jobcard = jobcard;
	}
}
