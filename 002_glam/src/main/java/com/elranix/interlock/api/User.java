/*
 * JAXB bean, bound by field rather than by its accessors, holding a user's id, name and contact
 * details for service responses. Only plain state: no accessor checks or converts its value.
 */
package com.elranix.interlock.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user of the interlock system as the services return it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

	/**
	 * Kept as text, matching the String ids UserDao stores users under and the id filters it
	 * builds with InType.STRING.
	 */
	private String userId;
	private String firstName;
	private String lastName;
	private String contactEmail;
	private String contactCell;

	public User() {
	}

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

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactCell() {
		return contactCell;
	}

	public void setContactCell(String contactCell) {
		this.contactCell = contactCell;
	}
}
