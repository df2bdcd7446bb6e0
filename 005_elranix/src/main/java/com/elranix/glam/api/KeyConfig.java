/*
 * Holds the settings a key needs while fingerprints are enrolled: whether enrolment mode is on and
 * how many fingerprints are involved. Both values are boxed, so an absent element stays null.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The configuration a key needs for fingerprint enrolment.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyConfig")
public class KeyConfig {
	/**
	 * Boolean rather than boolean, so there are three states: true, false, and null when the value
	 * was not sent.
	 */
	@XmlElement(name = "enrolmentMode") private Boolean enrolmentMode;
	/**
	 * Null when not sent; 0 is a real count and is kept apart from null.
	 */
	@XmlElement(name = "fingerprintCount") private Integer fingerprintCount;

	public Boolean getEnrolmentMode() {
		return enrolmentMode;
	}

	public void setEnrolmentMode(Boolean enrolmentMode) {
		this.enrolmentMode = enrolmentMode;
	}

	public Integer getFingerprintCount() {
		return fingerprintCount;
	}

	public void setFingerprintCount(Integer fingerprintCount) {
		this.fingerprintCount = fingerprintCount;
	}
}
