/*
 * Describes one named over-the-air update schedule for JAXB binding by field access. The cron
 * string is held exactly as given, and enabled is a boxed Boolean that can be true, false or null.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A schedule (cron expression) on which over-the-air updates are transferred to keys.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaSchedule")
public class OtaSchedule {
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "description") private String description;
	/**
	 * Stored verbatim; this class does not parse or check it, so a malformed expression passes
	 * through unchanged.
	 */
	@XmlElement(name = "cron") private String cron;
	/**
	 * Callers must handle null here, since unboxing an absent value into a boolean throws
	 * NullPointerException.
	 */
	@XmlElement(name = "enabled") private Boolean enabled;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCron() {
		return cron;
	}

	public void setCron(String cron) {
		this.cron = cron;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}
