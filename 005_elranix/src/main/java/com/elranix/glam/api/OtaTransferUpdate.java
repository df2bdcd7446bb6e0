/*
 * Holds a key's report on an over-the-air transfer, bound by JAXB field access. Unlike
 * OtaScheduleLink, the id and state are strings here. A reader that maps state with eState.valueOf
 * gets IllegalArgumentException for an unknown or differently cased name, such as "downloading"
 * instead of "DOWNLOADING".
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A key's report on the transfer of an over-the-air update: its id, the new state (by name),
 * progress, retry count and error.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaTransferUpdate")
public class OtaTransferUpdate {
	@XmlElement(name = "id") private String id;
	@XmlElement(name = "state") private String state;
	/**
	 * Boxed, so a report without progress leaves it null; this class enforces no range on it.
	 */
	@XmlElement(name = "progress") private Integer progress;
	@XmlElement(name = "retry") private Integer retry;
	@XmlElement(name = "error") private String error;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public Integer getRetry() {
		return retry;
	}

	public void setRetry(Integer retry) {
		this.retry = retry;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
