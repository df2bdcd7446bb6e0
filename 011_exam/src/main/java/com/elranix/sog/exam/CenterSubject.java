/*
 * Describes one exam schedule for a subject at a center as an XML-bindable record, pairing ids
 * with readable abbreviations and names and a schedule state. Every field is a nullable wrapper or
 * String with a plain getter and setter. JAXB leaves null fields out of the output, so an unset
 * state, start or end appears as a missing element rather than a default value.
 */
package com.elranix.sog.exam;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CenterSubject")
public class CenterSubject {

	@XmlEnum
	@XmlType(name = "eExamScheduleState")
	public static enum eExamScheduleState {
		UNKNOWN, PENDING, READY, CREATED, INVALID_OH, INVALID_AP, DELETED
		;
	}
	
	@XmlElement(name = "examSchedId")
	private Integer examSchedId;

	@XmlElement(name = "pointId")
	private String pointId;
	
	@XmlElement(name = "tableId")
	private String tableId;

	@XmlElement(name = "state")
	private eExamScheduleState state;

	@XmlElement(name = "subjectAbbreviation")
	private String subjectAbbreviation;
	
	@XmlElement(name = "subjectName")
	private String subjectName;
	
	@XmlElement(name = "centerAbbreviation")
	private String centerAbbreviation;

	@XmlElement(name = "centerName")
	private String centerName;

	/**
	 * start and end are bare Integers. Nothing here checks that end is not before start or fixes
	 * the unit either one is counted in.
	 */
	@XmlElement(name = "start")
	private Integer start;

	@XmlElement(name = "end")
	private Integer end;

	@XmlElement(name = "comment")
	private String comment;

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public Integer getExamSchedId() {
		return examSchedId;
	}

	public void setExamSchedId(Integer examSchedId) {
		this.examSchedId = examSchedId;
	}

	public String getSubjectAbbreviation() {
		return subjectAbbreviation;
	}

	public void setSubjectAbbreviation(String subjectAbbreviation) {
		this.subjectAbbreviation = subjectAbbreviation;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getCenterAbbreviation() {
		return centerAbbreviation;
	}

	public void setCenterAbbreviation(String centerAbbreviation) {
		this.centerAbbreviation = centerAbbreviation;
	}

	public String getCenterName() {
		return centerName;
	}

	public void setCenterName(String centerName) {
		this.centerName = centerName;
	}

	public eExamScheduleState getState() {
		return state;
	}

	public void setState(eExamScheduleState state) {
		this.state = state;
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
