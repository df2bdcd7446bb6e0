/*
 * Adds a per-row list of UploadTableFailure entries to the counters and flags inherited from
 * UploadResult, so one JAXB document carries both the totals and the failed rows.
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
@XmlType(name = "UploadTableResult")
public class UploadTableResult extends UploadResult
{		
	public UploadTableResult()
	{	
	}
	
	/**
	 * Written as a batchFailures wrapper that holds one batchFailureItem per entry. Starting with
	 * an empty list keeps getFailures non-null unless setFailures is passed null.
	 */
	@XmlElementWrapper(name="batchFailures")
	@XmlElement(name="batchFailureItem")	
	private List<UploadTableFailure> failures = new ArrayList<>();

	/**
	 * @return the failures
	 */
	public List<UploadTableFailure> getFailures()
	{
		return failures;
	}

	/**
	 * @param failures the failures to set
	 */
	public void setFailures(final List<UploadTableFailure> failures)
	{
		this.failures = failures;
	}
}
