/*
 * Pairs a lock id with the private key to be stored for it, as a two-field JAXB bean whose fields
 * JAXB reads directly.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock whose private key is to be stored.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VerifiedCommissionUpdate")
public class VerifiedCommissionUpdate {
	@XmlElement(name = "lockId") private String lockId;
	/**
	 * The key travels as a string in the privateKey element; this class applies no encoding or
	 * check to it.
	 */
	@XmlElement(name = "privateKey") private String privateKey;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}
}
