/*
 * Names one schedule by an Integer id and lists the Integer ids to queue on it, bound to XML field
 * by field.
 */
package com.elranix.glam.api;

import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stored certificate renewals to queue on an OTA schedule.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScheduleRenewal")
public class ScheduleRenewal {
	@XmlElement(name = "scheduleId") private Integer scheduleId;
	/**
	 * Each Integer in the list is written as its own repeated ids element. The setter stores the
	 * caller's list instance, so later changes to that list show through getIds.
	 */
	@XmlElement(name = "ids") private List<Integer> ids;

	public Integer getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}
}
