/*
 * Holds one provider's id, kind and abbreviation as a JAXB bean whose three private fields are
 * bound directly, by field access, to the elements named in their annotations.
 */
package com.elranix.glam.api.sso;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single sign-on provider: its kind and the abbreviation users pick it by.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SSOProvider")
public class SSOProvider {
	/**
	 * The id is a boxed Integer: it stays null when the element is absent, so check it before
	 * unboxing.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "type") private ISSOEnums.eSSOProvider type;
	@XmlElement(name = "abbreviation") private String abbreviation;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ISSOEnums.eSSOProvider getType() {
		return type;
	}

	public void setType(ISSOEnums.eSSOProvider type) {
		this.type = type;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
