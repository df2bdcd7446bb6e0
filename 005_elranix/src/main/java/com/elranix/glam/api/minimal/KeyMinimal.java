/*
 * Refers to a key by its id and box number alone, both kept as strings and bound to XML through
 * the fields.
 */
package com.elranix.glam.api.minimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A key named by its id and box number only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyMinimal")
public class KeyMinimal {
	@XmlElement(name = "keyId") private String keyId;
	/**
	 * A string, not a number, so values keep any leading zeros and are compared as text.
	 */
	@XmlElement(name = "keyBoxNo") private String keyBoxNo;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyBoxNo() {
		return keyBoxNo;
	}

	public void setKeyBoxNo(String keyBoxNo) {
		this.keyBoxNo = keyBoxNo;
	}
}
