/*
 * Describes one transaction window and the schedules that run within it. It holds ids and a
 * description, start and end times, an optional centre point and radius, a point id, a job card, a
 * group id and group object, a confirmation state, and a list of Schedule objects. All fields are
 * bound to XML directly. Primitive position and radius fields are always written, while the others
 * are left out when null.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transaction: a period (and optionally a place and radius) within which its schedules give
 * access.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Transaction")
public class Transaction {
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "transDesc") private String transDesc;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "tranStart") private Integer tranStart;
	/**
	 * The start is sent as tranStart and the end as transEnd. For a window from 1000 to 4600 the
	 * length is 3600 seconds, one hour. Either may be null, so unboxing them for arithmetic needs
	 * a check first.
	 */
	@XmlElement(name = "transEnd") private Integer transEnd;
	/**
	 * latitude and longitude are primitive doubles, so absent elements read as 0.0 and the values
	 * are always written.
	 */
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;
	/**
	 * In metres; 0 for none.
	 */
	@XmlElement(name = "radius") private float radius;
	@XmlElement(name = "pointId") private String pointId;
	@XmlElement(name = "jobCard") private String jobCard;
	/**
	 * groupId is a String id and transactionGroup is a full TransactionGroup object. Their setters
	 * are separate, so nothing here makes the two agree.
	 */
	@XmlElement(name = "groupId") private String groupId;
	@XmlElement(name = "transactionGroup") private TransactionGroup transactionGroup;
	/**
	 * transactionConfirmation uses eScheduleConfirmation from IShareLockEnums, an enum separate
	 * from the eConfirmation that stakeholders carry. Null leaves it out.
	 */
	@XmlElement(name = "transactionConfirmation") private IShareLockEnums.eScheduleConfirmation transactionConfirmation;
	/**
	 * Each Schedule in the list is written as its own schedules element. The setter keeps the
	 * caller's list instance, and a null list writes nothing.
	 */
	@XmlElement(name = "schedules") private List<Schedule> schedules;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransDesc() {
		return transDesc;
	}

	public void setTransDesc(String transDesc) {
		this.transDesc = transDesc;
	}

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

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public String getPointId() {
		return pointId;
	}

	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public TransactionGroup getTransactionGroup() {
		return transactionGroup;
	}

	public void setTransactionGroup(TransactionGroup transactionGroup) {
		this.transactionGroup = transactionGroup;
	}

	public IShareLockEnums.eScheduleConfirmation getTransactionConfirmation() {
		return transactionConfirmation;
	}

	public void setTransactionConfirmation(IShareLockEnums.eScheduleConfirmation transactionConfirmation) {
		this.transactionConfirmation = transactionConfirmation;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}
}
