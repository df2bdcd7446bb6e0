package com.elranix.glam.and;

/**
 * First name and surname of a person named in a notification: the keyholder of an unsafe entry or
 * the subscriber a message is addressed to. Either part may be null.
 */
public class UserInfo {
	private final String name;
	private final String surname;

	/**
	 * Both fields are final with no setters, so the names cannot change after construction.
	 */
	public UserInfo(String name, String surname) {
		this.name = name;
		this.surname = surname;
	}

	public String getName() { return name; }

	public String getSurname() { return surname; }
}
