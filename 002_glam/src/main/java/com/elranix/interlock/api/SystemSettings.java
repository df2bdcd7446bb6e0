/*
 * JAXB bean, bound by field, carrying the system settings; DaoSystemSettings.createOrUpdate sets
 * id to the stored row's id.
 */
package com.elranix.interlock.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of the interlock system.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SystemSettings {

	private Integer id;
	/**
	 * Null means not set; DaoSystemSettings.allowSendingSms() then answers false, so only
	 * Boolean.TRUE enables sending.
	 */
	private Boolean allowSendingSms;

	public SystemSettings() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean getAllowSendingSms() {
		return allowSendingSms;
	}

	public void setAllowSendingSms(Boolean allowSendingSms) {
		this.allowSendingSms = allowSendingSms;
	}
}
