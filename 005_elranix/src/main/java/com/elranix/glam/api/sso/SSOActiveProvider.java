/*
 * Carries one enabled provider setting for the login page as a JAXB bean. With field access, JAXB
 * reads and writes the five private fields directly under the element names in their annotations.
 * The getters and setters pass the same values through for Java callers.
 */
package com.elranix.glam.api.sso;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An enabled single sign-on provider setting as the login page lists it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SSOActiveProvider")
public class SSOActiveProvider {
	/**
	 * Both ids are boxed Integers, so a missing element leaves them null rather than 0. Unboxing
	 * them without a null check throws NullPointerException.
	 */
	@XmlElement(name = "providerId") private Integer providerId;
	@XmlElement(name = "settingId") private Integer settingId;
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "abbreviation") private String abbreviation;
	@XmlElement(name = "type") private ISSOEnums.eSSOProvider type;

	public Integer getProviderId() {
		return providerId;
	}

	public void setProviderId(Integer providerId) {
		this.providerId = providerId;
	}

	public Integer getSettingId() {
		return settingId;
	}

	public void setSettingId(Integer settingId) {
		this.settingId = settingId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public ISSOEnums.eSSOProvider getType() {
		return type;
	}

	public void setType(ISSOEnums.eSSOProvider type) {
		this.type = type;
	}
}
