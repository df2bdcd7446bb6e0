/*
 * Refers to a site by its id and name only, bound to XML through its two string fields.
 */
package com.elranix.glam.api.minimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A site named by its id and name only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteMinimal")
public class SiteMinimal {
	/**
	 * Held as a string; no format is checked here.
	 */
	@XmlElement(name = "siteId") private String siteId;
	@XmlElement(name = "name") private String name;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
