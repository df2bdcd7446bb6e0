/*
 * JAXB bean, bound by field, that DaoInterlockTicket fills from the newest stored schedule
 * matching either an access point, object holder and transaction, or a job card. It carries the
 * keys of that schedule plus, when it has a ticket id, the ticket loaded by that id.
 */
package com.elranix.interlock.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The schedule of the access system (access point, object holder, transaction) a ticket and its job card belong to.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TicketSchedule {

	private Integer id;
	private Integer ticketId;
	private String apId;
	private String ohId;
	private String transId;
	private String jobCard;
	/**
	 * Stays null when ticketId is null or no ticket row has that id, so a set ticketId does not
	 * promise a ticket.
	 */
	private Ticket ticket;

	public TicketSchedule() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
	}

	public String getApId() {
		return apId;
	}

	public void setApId(String apId) {
		this.apId = apId;
	}

	public String getOhId() {
		return ohId;
	}

	public void setOhId(String ohId) {
		this.ohId = ohId;
	}

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getJobCard() {
		return jobCard;
	}

	public void setJobCard(String jobCard) {
		this.jobCard = jobCard;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}
}
