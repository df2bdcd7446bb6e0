/*
 * Refers to a user by id and name alone, with the name split into first and last parts that are
 * stored and written separately.
 */
package com.elranix.glam.api.minimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A user (keyholder or system user) named by id and name only.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserMinimal")
public class UserMinimal {
	@XmlElement(name = "userId") private String userId;
	/**
	 * Either name part may be null; nothing here joins the two or builds a display name.
	 */
	@XmlElement(name = "firstName") private String firstName;
	@XmlElement(name = "lastName") private String lastName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
