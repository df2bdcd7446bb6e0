/*
 * Describes one timetable row that was rejected or previewed during an upload: a failure category
 * paired with the TimeTable row it concerns, which JAXB serializes from its fields. Each static
 * factory builds a new instance with one category and the given row. UploadTableResult collects
 * these instances in its batchFailures list. The class has no root element annotation, so it
 * appears in XML only as an element nested inside an enclosing document.
 */
package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class UploadTableFailure
{
	@XmlElement(name = "failureType")
	private eFailureType failureType;
	
	@XmlElement(name = "timeTable")
	private TimeTable timeTable;
	
	
	/**
	 * Constants are written to XML by their names. UNKNOWN has no factory below, and the
	 * no-argument constructor leaves failureType null rather than UNKNOWN.
	 */
	@XmlType(name = "eFailureType")
	@XmlEnum
	public enum eFailureType
	{
		UNKNOWN,
		PREVIEW,
		INVALID_TIME,
		DUPLICATE_ABBREVIATION,
		DUPLICATE_SUBJECT,
		INVALID_ABBREVIATION,
		INVALID_SUBJECT;
		
		public String value()
		{
			return name();
		}

		/**
		 * Because this uses Enum.valueOf, the string must match a constant name exactly, for
		 * example "PREVIEW". Any other text throws IllegalArgumentException, and null throws
		 * NullPointerException.
		 */
		public static eFailureType fromValue(String v)
		{
			return valueOf(v);
		}
	}

	/**
	 * @return the failureType
	 */
	public eFailureType getFailureType()
	{
		return failureType;
	}

	/**
	 * @param failureType the failureType to set
	 */
	public void setFailureType(final eFailureType failureType)
	{
		this.failureType = failureType;
	}

	/**
	 * @return the timeTable
	 */
	public TimeTable getTimeTable()
	{
		return timeTable;
	}

	/**
	 * @param timeTable the timeTable to set
	 */
	public void setTimeTable(final TimeTable timeTable)
	{
		this.timeTable = timeTable;
	}
	
	/**
	 * Each factory stores the row object itself rather than a copy, so later changes to that row
	 * show through the failure.
	 */
	public static UploadTableFailure invalidTime(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.INVALID_TIME);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}
	
	public static UploadTableFailure duplicateAbbreviation(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.DUPLICATE_ABBREVIATION);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}

	public static UploadTableFailure duplicateSubject(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.DUPLICATE_SUBJECT);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}
	
	public static UploadTableFailure invalidAbbreviation(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.INVALID_ABBREVIATION);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}
	
	public static UploadTableFailure invalidSubject(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.INVALID_SUBJECT);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}
	
	public static UploadTableFailure preview(final TimeTable rowData)
	{
		UploadTableFailure retFailure = new UploadTableFailure();
		retFailure.setFailureType(eFailureType.PREVIEW);
		retFailure.setTimeTable(rowData);
		return retFailure;
	}
}
