/*
 * Maps interlock_sms_sync, which holds the gateway message id last fetched. That value is the
 * lastId that ISmsProvider.getMessages takes. Because getMessages returns later messages oldest
 * first, the id of the last returned message is the next value to store.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sync point with the SMS gateway: the provider id of the last message fetched from it.
 */
@Entity
@Table(name = "interlock_sms_sync")
@XmlRootElement
public class InterlockSmsSync implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this id; the sync value itself is in syncLastId.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "sync_id")
	private Integer syncId;
	/**
	 * Same precision 20, scale 0 form as InterlockSmsIncoming.siProviderId, so any stored message
	 * id fits here unchanged.
	 */
	@Column(name = "sync_last_id", precision = 20, scale = 0)
	private BigInteger syncLastId;

	public InterlockSmsSync() {
	}

	public Integer getSyncId() {
		return syncId;
	}

	public void setSyncId(Integer syncId) {
		this.syncId = syncId;
	}

	public BigInteger getSyncLastId() {
		return syncLastId;
	}

	public void setSyncLastId(BigInteger syncLastId) {
		this.syncLastId = syncLastId;
	}
}
