package com.elranix.glam.api;

import com.elranix.krest.base.SystemUser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A system user of this application (an operator or administrator).
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SogSystemUser")
public class SogSystemUser extends SystemUser {
	/**
	 * True when the user asked for an email notification (unsafe locks or site inspections), so an
	 * email address is needed.
	 */
	public boolean emailAddressRequired() {
		// Boolean.TRUE.equals counts a null flag as false and cannot throw on null. With field
		// access, this method is never bound to XML.
		return Boolean.TRUE.equals(getEmailUnsafe()) || Boolean.TRUE.equals(getEmailSiteInspection());
	}
}
