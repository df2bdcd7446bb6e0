/*
 * Describes a batch schedule request as a JAXB bean: the period, the job card, two free schedule
 * fields and the operation to apply. These fields carry the same names and element names as the
 * matching fields of DSchedule. Neither tag that the batch covers is held in this class.
 */
package com.elranix.glam.api.batch;

import com.elranix.glam.api.IShareLockEnums;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule to create in one batch for all locks of one tag and all keyholders of another.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaticSchedule")
public class StaticSchedule {
	/**
	 * Start and end are boxed Integers, and the element names keep their differing prefixes
	 * (tranStart, transEnd) as DSchedule does, so changing either name attribute changes the XML.
	 */
	@XmlElement(name = "tranStart") private Integer tranStart;
	@XmlElement(name = "transEnd") private Integer transEnd;
	@XmlElement(name = "jobCard") private String jobCard;
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	/**
	 * The operation is an IShareLockEnums constant written by name; when it is null the element is
	 * left out.
	 */
	@XmlElement(name = "transOperation") private IShareLockEnums.eScheduleOperation transOperation;

	public Integer getTranStart() {
		return tranStart;
	}

	public void setTranStart(Integer tranStart) {
		this.tranStart = tranStart;
	}

	public Integer getTransEnd() {
		return transEnd;
	}

	public void setTransEnd(Integer transEnd) {
		this.transEnd = transEnd;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getSchedFieldA() {
		return schedFieldA;
	}

	public void setSchedFieldA(String schedFieldA) {
		this.schedFieldA = schedFieldA;
	}

	public String getSchedFieldB() {
		return schedFieldB;
	}

	public void setSchedFieldB(String schedFieldB) {
		this.schedFieldB = schedFieldB;
	}

	public IShareLockEnums.eScheduleOperation getTransOperation() {
		return transOperation;
	}

	public void setTransOperation(IShareLockEnums.eScheduleOperation transOperation) {
		this.transOperation = transOperation;
	}
}
