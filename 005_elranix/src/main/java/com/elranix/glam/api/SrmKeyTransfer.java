/*
 * Pairs a key id with a stakeholder id as the body of one transfer, bound to XML field by field.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A key to transfer to a stakeholder.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SrmKeyTransfer")
public class SrmKeyTransfer {
	/**
	 * Both ids are Strings and either may be null. A null field is left out of the XML rather than
	 * written as an empty element.
	 */
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "stakeholderId") private String stakeholderId;

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getStakeholderId() {
		return stakeholderId;
	}

	public void setStakeholderId(String stakeholderId) {
		this.stakeholderId = stakeholderId;
	}
}
