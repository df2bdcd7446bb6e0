/*
 * Maps interlock_system_settings, a row of system-wide switches; so far it holds only whether SMS
 * may be sent.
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
 * The settings of the interlock system (one row).
 */
@Entity
@Table(name = "interlock_system_settings")
@XmlRootElement
public class InterlockSystemSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The identity column fills this on insert; a key value is not otherwise set here.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "settings_id")
	private Integer settingsId;
	/**
	 * Boxed, so a row with a null column gives null. Unboxing that value, for example in an if,
	 * throws a NullPointerException.
	 */
	@Column(name = "allow_sending_sms")
	private Boolean allowSendingSms;

	public InterlockSystemSettings() {
	}

	public Integer getSettingsId() {
		return settingsId;
	}

	public void setSettingsId(Integer settingsId) {
		this.settingsId = settingsId;
	}

	public Boolean getAllowSendingSms() {
		return allowSendingSms;
	}

	public void setAllowSendingSms(Boolean allowSendingSms) {
		this.allowSendingSms = allowSendingSms;
	}
}
