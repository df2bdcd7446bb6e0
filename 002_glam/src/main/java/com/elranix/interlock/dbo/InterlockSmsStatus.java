/*
 * Maps interlock_sms_status, the lookup table whose ids appear in statusId of both SMS message
 * tables.
 */
package com.elranix.interlock.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A status an incoming or outgoing SMS can have, with its description.
 */
@Entity
@Table(name = "interlock_sms_status")
@XmlRootElement
public class InterlockSmsStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "status_id")
	private Integer statusId;
	@Column(name = "status_description")
	private String statusDescription;

	public InterlockSmsStatus() {
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}
}
