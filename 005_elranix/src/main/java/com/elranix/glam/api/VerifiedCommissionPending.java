/*
 * Pairs a lock id with the key that its verified commissioning waits on, as a two-field JAXB bean.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock whose verified commissioning is waiting for its key.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifiedCommissionPending")
public class VerifiedCommissionPending {
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The pending key is held as a string exactly as given; nothing in this class checks its form.
	 */
	@XmlElement(name = "pendingKey") private String pendingKey;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getPendingKey() {
		return pendingKey;
	}

	public void setPendingKey(String pendingKey) {
		this.pendingKey = pendingKey;
	}
}
