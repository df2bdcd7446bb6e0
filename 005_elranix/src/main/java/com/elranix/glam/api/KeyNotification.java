/*
 * Carries the text and colour of one message shown on a key. Both values are plain strings, with
 * no check on either.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A notification to show on a key, with the colour to show it in.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyNotification")
public class KeyNotification {
	@XmlElement(name = "message") private String message;
	@XmlElement(name = "colour") private String colour;

	/**
	 * The no-argument constructor lets JAXB create an instance before it fills the fields.
	 */
	public KeyNotification() {
	}

	/**
	 * Sets only the message; colour stays null until setColour is called.
	 */
	public KeyNotification(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getColour() {
		return colour;
	}

	public void setColour(String colour) {
		this.colour = colour;
	}
}
