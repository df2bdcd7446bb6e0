/*
 * Maps interlock_ticket_schedule, where each row ties a ticket id and job card to the
 * access-system ids of one schedule. All links are plain columns with no JPA relations. Nothing
 * here limits a ticket to a single row.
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
 * Links a ticket (and its job card) to a schedule of the access system: access point, object holder and transaction.
 */
@Entity
@Table(name = "interlock_ticket_schedule")
@XmlRootElement
public class InterlockTicketSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ts_id")
	private Integer tsId;
	/**
	 * Holds InterlockTicket.ticketId by value. Deleting or changing a ticket does not touch these
	 * rows through JPA.
	 */
	@Column(name = "ticket_id")
	private Integer ticketId;
	/**
	 * The access point id as the access system gives it, stored as a string.
	 */
	@Column(name = "ts_ap_id")
	private String tsApId;
	/**
	 * An id from the access system, stored as a string with the other schedule ids.
	 */
	@Column(name = "ts_oh_id")
	private String tsOhId;
	/**
	 * The access system's transaction id for this schedule, kept as a string.
	 */
	@Column(name = "ts_trans_id")
	private String tsTransId;
	/**
	 * The job card text given with the request, as in AccessRequest.jobCard.
	 */
	@Column(name = "ts_jobcard")
	private String tsJobcard;

	public InterlockTicketSchedule() {
	}

	public Integer getTsId() {
		return tsId;
	}

	public void setTsId(Integer tsId) {
		this.tsId = tsId;
	}

	public Integer getTicketId() {
		return ticketId;
	}

	public void setTicketId(Integer ticketId) {
		this.ticketId = ticketId;
	}

	public String getTsApId() {
		return tsApId;
	}

	public void setTsApId(String tsApId) {
		this.tsApId = tsApId;
	}

	public String getTsOhId() {
		return tsOhId;
	}

	public void setTsOhId(String tsOhId) {
		this.tsOhId = tsOhId;
	}

	public String getTsTransId() {
		return tsTransId;
	}

	public void setTsTransId(String tsTransId) {
		this.tsTransId = tsTransId;
	}

	public String getTsJobcard() {
		return tsJobcard;
	}

	public void setTsJobcard(String tsJobcard) {
		this.tsJobcard = tsJobcard;
	}
}
