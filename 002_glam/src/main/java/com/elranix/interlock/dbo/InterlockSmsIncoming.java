/*
 * Maps one row of interlock_sms_incoming per message fetched from the gateway. The fields mirror
 * IReceiveSms: gateway id, sender, body and date. statusId holds an InterlockSmsStatus id as a
 * plain integer, with no JPA relation, so the status description is looked up separately.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;
import java.math.BigInteger;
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
 * An SMS received from the gateway. statusId records how its handling ended (0 when a request was made from it).
 */
@Entity
@Table(name = "interlock_sms_incoming")
@XmlRootElement
public class InterlockSmsIncoming implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Local identity key, separate from the gateway's own message id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "si_id")
	private Integer siId;
	/**
	 * Precision 20 with scale 0 holds whole numbers of up to 20 digits. That covers any unsigned
	 * 64-bit value, whose maximum 18446744073709551615 has 20 digits. It uses the same form as
	 * InterlockSmsSync.syncLastId.
	 */
	@Column(name = "si_provider_id", precision = 20, scale = 0)
	private BigInteger siProviderId;
	/**
	 * The number is kept as the gateway gave it. SendSms.convertPhoneNumberToGlobal maps forms
	 * such as "0027821234567" and "+27 82 123-4567" to the same "+27821234567", for comparing it
	 * with a user's cell number.
	 */
	@Column(name = "si_message_from")
	private String siMessageFrom;
	@Column(name = "si_message")
	private String siMessage;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "si_date_received")
	private Date siDateReceived;
	/**
	 * A plain column matching InterlockSmsStatus.statusId; nothing here enforces that a matching
	 * status row exists.
	 */
	@Column(name = "status_id")
	private Integer statusId;

	public InterlockSmsIncoming() {
	}

	public Integer getSiId() {
		return siId;
	}

	public void setSiId(Integer siId) {
		this.siId = siId;
	}

	public BigInteger getSiProviderId() {
		return siProviderId;
	}

	public void setSiProviderId(BigInteger siProviderId) {
		this.siProviderId = siProviderId;
	}

	public String getSiMessageFrom() {
		return siMessageFrom;
	}

	public void setSiMessageFrom(String siMessageFrom) {
		this.siMessageFrom = siMessageFrom;
	}

	public String getSiMessage() {
		return siMessage;
	}

	public void setSiMessage(String siMessage) {
		this.siMessage = siMessage;
	}

	public Date getSiDateReceived() {
		return siDateReceived;
	}

	public void setSiDateReceived(Date siDateReceived) {
		this.siDateReceived = siDateReceived;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}
}
