package com.elranix.glam.api.srm;

import com.elranix.glam.api.daemon.DLock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The action of sharing a lock with a stakeholder.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmActionShareLock")
public class SrmActionShareLock extends SrmAction {
	@XmlElement(name = "lock") private DLock lock;

	public DLock getLock() {
		return lock;
	}

	public void setLock(DLock lock) {
		this.lock = lock;
	}
}
