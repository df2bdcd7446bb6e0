/*
 * Binds a single telemetry reading to XML: the measured value, the time it was taken and the kind
 * of reading, which is named by the nested enum.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One telemetry value of a key (such as its battery level) and when it was taken.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrendMinimal")
public class TrendMinimal {
	@XmlType(name="eTelemetryType")
	@XmlEnum
	public enum eTelemetryType
	{
		BATTERY;
	}

	/**
	 * Value and time are boxed, so a reading sent without them unmarshals with null fields rather
	 * than 0.
	 */
	@XmlElement(name = "value") private Float value;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "createdOn") private Integer createdOn;
	/**
	 * A null type is left out of the marshalled XML.
	 */
	@XmlElement(name = "type") private eTelemetryType type;

	public Float getValue() {
		return value;
	}

	public void setValue(Float value) {
		this.value = value;
	}

	public Integer getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Integer createdOn) {
		this.createdOn = createdOn;
	}

	public eTelemetryType getType() {
		return type;
	}

	public void setType(eTelemetryType type) {
		this.type = type;
	}
}
