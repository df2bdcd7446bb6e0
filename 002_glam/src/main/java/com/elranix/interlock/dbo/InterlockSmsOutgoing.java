/*
 * Maps one row of interlock_sms_outgoing per message produced by the system. soMessageTo and
 * soMessage carry the same data as SendSms's phone number and text. statusId is a plain integer
 * taken from the same status table used by incoming messages.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An SMS sent (or, with sending switched off, meant to be sent) by the system, with the status of the message it answers.
 */
@Entity
@Table(name = "interlock_sms_outgoing")
@XmlRootElement
public class InterlockSmsOutgoing implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "so_id")
	private Integer soId;
	/**
	 * A number in any written form; SendSms.convertPhoneNumberToGlobal maps "0027821234567" and
	 * "27821234567" alike to "+27821234567".
	 */
	@Column(name = "so_message_to")
	private String soMessageTo;
	@Column(name = "so_message")
	private String soMessage;
	/**
	 * The full timestamp of the send. It has a setter like the other fields, so the code that
	 * creates the row fills it in.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "so_date_sent")
	private Date soDateSent;
	/**
	 * Shares status_id values with InterlockSmsIncoming, with no JPA relation to
	 * InterlockSmsStatus.
	 */
	@Column(name = "status_id")
	private Integer statusId;

	public InterlockSmsOutgoing() {
	}

	public Integer getSoId() {
		return soId;
	}

	public void setSoId(Integer soId) {
		this.soId = soId;
	}

	public String getSoMessageTo() {
		return soMessageTo;
	}

	public void setSoMessageTo(String soMessageTo) {
		this.soMessageTo = soMessageTo;
	}

	public String getSoMessage() {
		return soMessage;
	}

	public void setSoMessage(String soMessage) {
		this.soMessage = soMessage;
	}

	public Date getSoDateSent() {
		return soDateSent;
	}

	public void setSoDateSent(Date soDateSent) {
		this.soDateSent = soDateSent;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}
}
