/*
 * Describes one lid of a lock: an id, a description, a comment and a latitude and longitude
 * position. JAXB binds the fields directly under their own names.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lid of a lock.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Lid")
public class Lid {
	/**
	 * Boxed, so a lid not yet stored has a null id.
	 */
	@XmlElement(name = "lidId") private Integer lidId;
	@XmlElement(name = "lidDescription") private String lidDescription;
	@XmlElement(name = "lidComment") private String lidComment;
	/**
	 * Primitive doubles start at 0.0, so a lid never given a position reports latitude 0 and
	 * longitude 0. That reading cannot be told apart from a real point at that spot.
	 */
	@XmlElement(name = "lidLatitude") private double lidLatitude;
	/**
	 * Longitude pairs with lidLatitude; neither setter checks the range, so 200 or NaN is stored
	 * as given.
	 */
	@XmlElement(name = "lidLongitude") private double lidLongitude;

	public Integer getLidId() {
		return lidId;
	}

	public void setLidId(Integer lidId) {
		this.lidId = lidId;
	}

	public String getLidDescription() {
		return lidDescription;
	}

	public void setLidDescription(String lidDescription) {
		this.lidDescription = lidDescription;
	}

	public String getLidComment() {
		return lidComment;
	}

	public void setLidComment(String lidComment) {
		this.lidComment = lidComment;
	}

	public double getLidLatitude() {
		return lidLatitude;
	}

	public void setLidLatitude(double lidLatitude) {
		this.lidLatitude = lidLatitude;
	}

	public double getLidLongitude() {
		return lidLongitude;
	}

	public void setLidLongitude(double lidLongitude) {
		this.lidLongitude = lidLongitude;
	}
}
