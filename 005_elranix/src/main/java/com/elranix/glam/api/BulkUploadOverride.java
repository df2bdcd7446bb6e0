package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A period that overrides the period of the schedules of a bulk upload.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BulkUploadOverride")
public class BulkUploadOverride {
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "start") private Integer start;
	/**
	 * Seconds since the epoch, like start; nothing in this class requires end to come after start.
	 */
	@XmlElement(name = "end") private Integer end;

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
}
