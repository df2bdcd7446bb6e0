package com.elranix.interlock.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A schedule requested for a user at an access point. start and end are epoch seconds; handled is set once the access system took the schedule over.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestSchedule {

	private Integer id;
	private String userId;
	private String apId;
	/**
	 * Epoch seconds in an Integer, so the largest value it can hold is 2147483647 seconds.
	 */
	private Integer start;
	private Integer end;
	/**
	 * Boxed, so null when not set. DaoRequestSchedule.updateHandled sets it to TRUE on the
	 * caller's object only when the stored row was found and marked.
	 */
	private Boolean handled;

	public RequestSchedule() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public Boolean getHandled() {
		return handled;
	}

	public void setHandled(Boolean handled) {
		this.handled = handled;
	}
}
