/*
 * Holds the id of one lock in an access request; JAXB binds the field directly and uses the
 * no-argument constructor to build instances.
 */
package com.elranix.interlock.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A lock an access request asks to open.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessLock {

	private String reqLockId;

	public AccessLock() {
	}

	public String getReqLockId() {
		return reqLockId;
	}

	public void setReqLockId(String reqLockId) {
		this.reqLockId = reqLockId;
	}
}
