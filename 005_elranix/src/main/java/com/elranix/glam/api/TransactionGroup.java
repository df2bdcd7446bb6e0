/*
 * Carries a transaction group's id and name as a JAXB-bound bean; with field access JAXB reads and
 * writes the two fields directly, so the getters and setters serve Java callers only.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of transactions.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionGroup")
public class TransactionGroup {
	/**
	 * The name attributes fix the XML element names, so renaming a field leaves the XML unchanged
	 * while editing a name attribute changes it.
	 */
	@XmlElement(name = "groupId") private String groupId;
	@XmlElement(name = "groupName") private String groupName;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
