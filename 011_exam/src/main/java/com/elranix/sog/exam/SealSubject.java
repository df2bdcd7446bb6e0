/*
 * Base XML record that ties table, point, ap and schedule ids, an rfId and a comment to a list of
 * oh id strings. The id fields are protected, so subclasses such as ExamScheduleLock can reach
 * them directly, while comment and ohs stay private.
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
@XmlType(name = "SealSubject")
public class SealSubject {

	@XmlElement(name = "tableId")
	protected String tableId;
	
	@XmlElement(name = "pointId")
	protected String pointId;

	@XmlElement(name = "apId")
	protected String apId;
	
	@XmlElement(name = "rfId")
	protected Long rfId;

	@XmlElement(name = "examSchedId")
	protected Integer examSchedId;

	@XmlElement(name = "comment")
	private String comment;

    /**
     * Wrapped in an ohs element with one oh child per entry. It stays null until setOhs or addOh
     * is called, so getOhs can return null.
     */
    @XmlElementWrapper(name = "ohs")
    @XmlElement(name = "oh")
	private List<String> ohs;

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public List<String> getOhs() {
		return ohs;
	}

	public void setOhs(List<String> ohs) {
		this.ohs = ohs;
	}
	
	/**
	 * Creates the list on first use, so a fresh object holds a one-element list after a single
	 * call. Duplicates and null ids are appended as given.
	 */
	public void addOh(String ohId) {
		if (ohs == null)
			ohs = new ArrayList<String>();
		ohs.add(ohId);
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public Integer getExamSchedId() {
		return examSchedId;
	}

	public void setExamSchedId(Integer examSchedId) {
		this.examSchedId = examSchedId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getRfId() {
		return rfId;
	}

	public void setRfId(Long rfId) {
		this.rfId = rfId;
	}




}
