/*
 * Maps interlock_ticket: a job that access is requested for, identified locally by ticketId and in
 * its source system by ticketSystemId. Its subject and description are stored as plain text.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A ticket (job) that access is requested for; systemId is its id in the system that raised it.
 */
@Entity
@Table(name = "interlock_ticket")
@XmlRootElement
public class InterlockTicket implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Local identity key. InterlockTicketSchedule.ticketId refers to it by value, with no JPA
	 * relation.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ticket_id")
	private Integer ticketId;
	/**
	 * A string id from the other system. Nothing here makes it unique, so several rows could carry
	 * the same value.
	 */
	@Column(name = "ticket_system_id")
	private String ticketSystemId;
	@Column(name = "ticket_subject")
	private String ticketSubject;
	/**
	 * Free-text column; no length limit or validation is applied in this class.
	 */
	@Column(name = "ticket_description")
	private String ticketDescription;

	public InterlockTicket() {
	}

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
	}

	public String getTicketSystemId() {
		return ticketSystemId;
	}

	public void setTicketSystemId(String ticketSystemId) {
		this.ticketSystemId = ticketSystemId;
	}

	public String getTicketSubject() {
		return ticketSubject;
	}

	public void setTicketSubject(String ticketSubject) {
		this.ticketSubject = ticketSubject;
	}

	public String getTicketDescription() {
		return ticketDescription;
	}

	public void setTicketDescription(String ticketDescription) {
		this.ticketDescription = ticketDescription;
	}
}
