/*
 * Names one group and one user for a single membership change. JAXB binds the two fields directly
 * by their element names, and plain accessors expose them to Java callers.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One keyholder to add to (or remove from) a keyholder group.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupOperation")
public class GroupOperation {
	/**
	 * A primitive int, so a message that leaves out groupId unmarshals to 0 rather than null.
	 */
	@XmlElement(name = "groupId") private int groupId;
	/**
	 * The user is identified by a String, while the group uses a number.
	 */
	@XmlElement(name = "usrId") private String usrId;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}
}
