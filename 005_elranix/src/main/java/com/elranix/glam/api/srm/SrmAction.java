/*
 * Carries one queued stakeholder action with payload slots for a lock, key, transaction, log and
 * stakeholder share; which of them are filled is not fixed here. Only type and lock have setters,
 * so in Java code the other fields are read-only and get their values when the object is
 * unmarshalled through its fields.
 */
package com.elranix.glam.api.srm;

import com.elranix.glam.api.StakeholderShare;
import com.elranix.glam.api.daemon.DLock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An action queued for an SRM stakeholder system: the kind of the queued
 * com.elranix.sog.srm.SrmAction (its class name) and what that action carries.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmAction")
public class SrmAction {
	/**
	 * A class name held as plain text; nothing here checks it against a real class.
	 */
	@XmlElement(name = "type") private String type;
	@XmlElement(name = "retryCount") private int retryCount;
	@XmlElement(name = "lock") private DLock lock;
	@XmlElement(name = "key") private SrmKey key;
	@XmlElement(name = "trans") private SrmTransaction trans;
	@XmlElement(name = "log") private SrmLog log;
	@XmlElement(name = "stakeholder") private StakeholderShare stakeholder;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public DLock getLock() {
		return lock;
	}

	public void setLock(DLock lock) {
		this.lock = lock;
	}

	public SrmKey getKey() {
		return key;
	}

	public SrmTransaction getTrans() {
		return trans;
	}

	public SrmLog getLog() {
		return log;
	}

	public StakeholderShare getStakeholder() {
		return stakeholder;
	}
}
