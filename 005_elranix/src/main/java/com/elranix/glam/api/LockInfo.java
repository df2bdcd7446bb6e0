/*
 * Carries a lock's lookup result as a JAXB root element. With field access, JAXB reads and writes
 * the five private fields directly under the element names given, and the getters and setters
 * serve only Java callers. All values are strings, so the RF id stays in its hex text form here.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a lock reports about itself when it is looked up: its id, RF id (hex), description,
 * commission state and the actions offered.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockInfo")
public class LockInfo {
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "rfId") private String rfId;
	@XmlElement(name = "description") private String description;
	@XmlElement(name = "comStatus") private String comStatus;
	/**
	 * The setter stores the caller's array and the getter hands back that same array, so changing
	 * its contents changes this object's actions. The field stays null when the element is absent.
	 */
	@XmlElement(name = "actions") private String[] actions;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getRfId() {
		return rfId;
	}

	public void setRfId(String rfId) {
		this.rfId = rfId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getComStatus() {
		return comStatus;
	}

	public void setComStatus(String comStatus) {
		this.comStatus = comStatus;
	}

	public String[] getActions() {
		return actions;
	}

	public void setActions(String[] actions) {
		this.actions = actions;
	}
}
