/*
 * Refers to a lock by its id and description and carries its two states, reusing the state enums
 * declared in the Lock class so the values match the full lock record.
 */
package com.elranix.glam.api.minimal;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A lock named by its id and description, with its lock and commission state.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockMinimal")
public class LockMinimal {
	@XmlElement(name = "lockId") private String lockId;
	@XmlElement(name = "description") private String description;
	/**
	 * Null when unset, and then left out of the XML.
	 */
	@XmlElement(name = "state") private Lock.eLockState state;
	/**
	 * Kept separate from the lock state; nothing here relates the two.
	 */
	@XmlElement(name = "commissionState") private Lock.eLockCommissionState commissionState;

	public String getLockId() {
		return lockId;
	}

	public void setLockId(String lockId) {
		this.lockId = lockId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Lock.eLockState getState() {
		return state;
	}

	public void setState(Lock.eLockState state) {
		this.state = state;
	}

	public Lock.eLockCommissionState getCommissionState() {
		return commissionState;
	}

	public void setCommissionState(Lock.eLockCommissionState commissionState) {
		this.commissionState = commissionState;
	}
}
