/*
 * Extends the key and schedule pair with the id of a certificate renewal. JAXB binds the inherited
 * fields and renewalId under their element names.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A certificate update to schedule for a key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleCertificate")
public class OtaScheduleCertificate extends OtaScheduleBase {
	@XmlElement(name = "renewalId") private Integer renewalId;

	public Integer getRenewalId() {
		return renewalId;
	}

	public void setRenewalId(Integer renewalId) {
		this.renewalId = renewalId;
	}
}
