/*
 * Carries a transaction and its schedules down to a key as a JAXB bean. Its period is held as Date
 * values, which JAXB writes as xs:dateTime, while each DSchedule inside carries its period as
 * Integer fields. The schedules list starts empty and is marshalled as one schedules element per
 * entry.
 */
package com.elranix.glam.api.daemon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transaction as it is sent down to a key: its period, its location and radius (NaN when it has
 * none) and its schedules.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DTransaction")
public class DTransaction {
	@XmlElement(name = "transId") private String transId;
	@XmlElement(name = "transDesc") private String transDesc;
	/**
	 * A null date is left out of the XML; these fields hold the Date objects as given.
	 */
	@XmlElement(name = "tranStart") private Date tranStart;
	@XmlElement(name = "transEnd") private Date transEnd;
	/**
	 * NaN when the transaction has no location.
	 */
	@XmlElement(name = "latitude") private Double latitude;
	@XmlElement(name = "longitude") private Double longitude;
	/**
	 * The radius is boxed but has only a primitive setter, so it stays null until setRadius is
	 * called and cannot be set back to null through it.
	 */
	@XmlElement(name = "radius") private Double radius;
	/**
	 * Starts empty, so getSchedules is non-null on a new instance; it returns the live list, so
	 * adding to it changes this transaction.
	 */
	@XmlElement(name = "schedules") private List<DSchedule> schedules = new ArrayList<DSchedule>();

	/**
	 * A null Double passed here is unboxed and throws NullPointerException; NaN is accepted like
	 * any other double.
	 */
	public void setRadius(double radius) {
		this.radius = radius;
	}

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

	public List<DSchedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<DSchedule> schedules) {
		this.schedules = schedules;
	}
}
