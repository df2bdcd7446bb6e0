package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One subject of the examination timetable: its name, abbreviation and the time window it is
 * written in (epoch seconds), and the transaction group it was generated under.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeTable")
public class TimeTable {

	/**
	 * Bound by field, so the XML names are the ones in these annotations; renaming a field or an
	 * accessor leaves documents unchanged.
	 */
	@XmlElement(name = "tableId")
	private String tableId;

	@XmlElement(name = "subject")
	private String subject;

	@XmlElement(name = "abbreviation")
	private String abbreviation;

	/**
	 * Boxed, so a subject that is not scheduled yet has no start (null).
	 */
	@XmlElement(name = "start")
	private Integer start;

	/**
	 * Epoch seconds, boxed like start. As an Integer it cannot hold more than 2147483647.
	 */
	@XmlElement(name = "end")
	private Integer end;

	/**
	 * Shared by every subject generated in the same transaction.
	 */
	@XmlElement(name = "groupId")
	private String groupId;

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

}
