/*
 * Describes one keyholder group: its id, name, description and the user id of the supervisor who
 * manages it. JAXB binds the fields directly under the element names shown.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of keyholders, with the supervisor that manages it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyholderGroup")
public class KeyholderGroup {
	/**
	 * Boxed here, whereas GroupOperation uses an int groupId, so a group not yet stored carries
	 * null, not 0.
	 */
	@XmlElement(name = "groupId") private Integer groupId;
	@XmlElement(name = "groupName") private String groupName;
	/**
	 * Free text with no length or null check in this class.
	 */
	@XmlElement(name = "description") private String description;
	/**
	 * The supervisor of the group.
	 */
	@XmlElement(name = "usrId") private String usrId;

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the supervisor's user id as a String, the same form GroupOperation uses for a
	 * member's usrId.
	 */
	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}
}
