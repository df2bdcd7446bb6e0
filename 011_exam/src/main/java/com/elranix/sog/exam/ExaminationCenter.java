/*
 * Extends RoutePoint with four center details for XML exchange: address, phone number,
 * abbreviation and timezone.
 */
package com.elranix.sog.exam;

import com.elranix.glam.mobile.api.RoutePoint;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExaminationCenter")
public class ExaminationCenter extends RoutePoint {
	
	/**
	 * The Java field names differ from the XML names: centerAddress is written as address,
	 * centerPhoneNumber as tel and centerAbbreviation as abbreviation. Renaming a field leaves the
	 * XML unchanged, but editing a name attribute changes the wire format.
	 */
	@XmlElement(name = "address")
	private String centerAddress;
	
	@XmlElement(name = "tel")
	private String centerPhoneNumber;

	@XmlElement(name = "abbreviation")
	private String centerAbbreviation;

	/**
	 * Kept as a raw string; nothing here parses or validates it as a zone id.
	 */
	@XmlElement(name = "timezone")
	private String timezone;

	public String getCenterAddress() {
		return centerAddress;
	}

	public void setCenterAddress(String centerAddress) {
		this.centerAddress = centerAddress;
	}

	public String getCenterPhoneNumber() {
		return centerPhoneNumber;
	}

	public void setCenterPhoneNumber(String centerPhoneNumber) {
		this.centerPhoneNumber = centerPhoneNumber;
	}

	public String getCenterAbbreviation() {
		return centerAbbreviation;
	}

	public void setCenterAbbreviation(String centerAbbreviation) {
		this.centerAbbreviation = centerAbbreviation;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}


}
