/*
 * Describes one shared-lock transaction as exchanged with a stakeholder system: its id and
 * description, the source system, a start and end time, an optional centre point with a radius,
 * and its schedules, each naming a lock and its keys. It is Serializable and bound to XML through
 * its fields.
 */
package com.elranix.glam.api.srm;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transaction as it is exchanged with an SRM stakeholder system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmTransaction")
public class SrmTransaction implements Serializable {
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "transDesc") private String transDesc;
	/**
	 * The unique id of the stakeholder system the transaction comes from.
	 */
	@XmlElement(name = "shUniqueId") private String shUniqueId;
	/**
	 * Nothing here checks that tranStart comes before transEnd or that either is set.
	 */
	@XmlElement(name = "tranStart") private Date tranStart;
	@XmlElement(name = "transEnd") private Date transEnd;
	/**
	 * Boxed Double, unlike the primitive coordinates of SrmLog, so a transaction without a
	 * position keeps null rather than 0.0.
	 */
	@XmlElement(name = "latitude") private Double latitude;
	@XmlElement(name = "longitude") private Double longitude;
	/**
	 * No unit is fixed here; null when unset.
	 */
	@XmlElement(name = "radius") private Double radius;
	/**
	 * Holds the caller's list itself; null when the transaction has no schedules element.
	 */
	@XmlElement(name = "schedules") private List<SrmSchedule> schedules;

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

	public String getShUniqueId() {
		return shUniqueId;
	}

	public void setShUniqueId(String shUniqueId) {
		this.shUniqueId = shUniqueId;
	}

	public Date getTranStart() {
		return tranStart;
	}

	public void setTranStart(Date tranStart) {
		this.tranStart = tranStart;
	}

	public Date getTransEnd() {
		return transEnd;
	}

	public void setTransEnd(Date transEnd) {
		this.transEnd = transEnd;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}

	public List<SrmSchedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<SrmSchedule> schedules) {
		this.schedules = schedules;
	}
}
