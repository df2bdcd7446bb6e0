/*
 * Adds a position to the common asset fields, bound by JAXB through field access like the base
 * class.
 */
package com.elranix.glam.asset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock, with where it stands.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockAsset")
public class LockAsset extends Asset {
	/**
	 * Primitive doubles default to 0.0. A lock read without coordinates therefore sits at 0,0 and
	 * cannot be told apart from one placed there.
	 */
	@XmlElement(name = "latitude") private double latitude;
	@XmlElement(name = "longitude") private double longitude;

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
}
