package com.elranix.interlock;

import com.elranix.glam.api.Lock;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A schedule of a user that is active around now, with the state of its lock. lastAtLock is set when the lock's latest log entry is the user's; expired once end (epoch seconds) has passed.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActiveSchedule {

	private String transactionId;
	private String apId;
	/**
	 * Integer rather than int, so start and end can be absent (null) instead of 0.
	 */
	private Integer start;
	private Integer end;
	private String description;
	private Lock.eLockState lockState;
	private boolean lastAtLock;
	/**
	 * A stored flag. Nothing here compares end with the current time; it holds whatever the setter
	 * was given.
	 */
	private boolean expired;

	/**
	 * JAXB needs this no-argument constructor to build the object when unmarshalling.
	 */
	public ActiveSchedule() {
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getEnd() {
		return end;
	}

	public void setEnd(Integer end) {
		this.end = end;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Lock.eLockState getLockState() {
		return lockState;
	}

	public void setLockState(Lock.eLockState lockState) {
		this.lockState = lockState;
	}

	public boolean isLastAtLock() {
		return lastAtLock;
	}

	public void setLastAtLock(boolean lastAtLock) {
		this.lastAtLock = lastAtLock;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
