/*
 * Names one target domain plus a lock id or a user id for a domain change, as a JAXB-bound value.
 * Nothing here says whether to add or remove; the request that carries it decides.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One lock or keyholder to add to (or remove from) a domain.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomainOperation")
public class DomainOperation {
	/**
	 * This is a primitive int, so an unset domainId reads as 0 instead of null, unlike the boxed
	 * ids in other types.
	 */
	@XmlElement(name = "domainId") private int domainId;
	/**
	 * lockId and usrId are alternatives, so callers normally fill one of them and leave the other
	 * null.
	 */
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "usrId") private String usrId;

	public int getDomainId() {
		return domainId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}
}
