/*
 * Holds a ticket string and its expiry time, both as text. The object is built either empty for
 * JAXB or in one step through the two-argument constructor.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A ticket for opening a websocket and when it expires.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TicketResponse")
public class TicketResponse {
	@XmlElement(name = "ticket") private String ticket;
	@XmlElement(name = "expires") private String expires;

	/**
	 * JAXB needs this no-argument constructor to create the object when reading XML. Declaring the
	 * other constructor removes Java's default one, so this one must stay.
	 */
	public TicketResponse() {
	}

	public TicketResponse(String ticket, String expires) {
		this.ticket = ticket;
		this.expires = expires;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}
}
