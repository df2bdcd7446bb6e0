/*
 * Shows one access period to the keyholder who holds it. It gives the lock in minimal form, start
 * and end times, a job card, two free fields and an expired flag. Every value is boxed or an
 * object, so any field can be absent and arrive as null. JAXB binds the fields directly.
 */
package com.elranix.glam.api;

import com.elranix.glam.api.minimal.LockMinimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule of a keyholder as the keyholder sees it: the lock, the period and its fields.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyholderSchedule")
public class KeyholderSchedule {
	/**
	 * A LockMinimal rather than a full Lock, so the message carries only that reduced view of the
	 * lock.
	 */
	@XmlElement(name = "lock") private LockMinimal lock;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "start") private Integer start;
	/**
	 * Paired with start to bound the period; the class does not check that end is after start.
	 */
	@XmlElement(name = "end") private Integer end;
	/**
	 * jobCard, schedFieldA and schedFieldB are plain strings, passed through without any
	 * validation here.
	 */
	@XmlElement(name = "jobCard") private String jobCard;
	@XmlElement(name = "schedFieldA") private String schedFieldA;
	@XmlElement(name = "schedFieldB") private String schedFieldB;
	/**
	 * A stored flag set by whoever builds the object; nothing here compares end with the current
	 * time, so it can disagree with the period.
	 */
	@XmlElement(name = "expired") private Boolean expired;

	public LockMinimal getLock() {
		return lock;
	}

	public void setLock(LockMinimal lock) {
		this.lock = lock;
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

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public String getSchedFieldA() {
		return schedFieldA;
	}

	public void setSchedFieldA(String schedFieldA) {
		this.schedFieldA = schedFieldA;
	}

	public String getSchedFieldB() {
		return schedFieldB;
	}

	public void setSchedFieldB(String schedFieldB) {
		this.schedFieldB = schedFieldB;
	}

	public Boolean getExpired() {
		return expired;
	}

	/**
	 * Accepts null, which leaves the expired state unknown to the reader.
	 */
	public void setExpired(Boolean expired) {
		this.expired = expired;
	}
}
