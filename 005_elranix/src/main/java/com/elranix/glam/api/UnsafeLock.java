package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock flagged unsafe, and when it was flagged.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnsafeLock")
public class UnsafeLock extends Lock {
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "flaggedOn") private Integer flaggedOn;

	/**
	 * Inherits every bound field of Lock; flaggedOn is the only addition and is null until set.
	 */
	public Integer getFlaggedOn() {
		return flaggedOn;
	}

	public void setFlaggedOn(Integer flaggedOn) {
		this.flaggedOn = flaggedOn;
	}
}
