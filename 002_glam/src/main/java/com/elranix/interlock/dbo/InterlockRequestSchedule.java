/*
 * Maps one row of interlock_request_schedule. RequestScheduleConverter turns it into the API
 * RequestSchedule and back. On the way out start and end become epoch seconds; on the way in they
 * become dates again and a null handled flag is stored as false.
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
 * A schedule requested for a user at an access point, from start to end, until the access system handled it.
 */
@Entity
@Table(name = "interlock_request_schedule")
@XmlRootElement
public class InterlockRequestSchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identity column. RequestScheduleConverter.toDBO never sets it, so each converted schedule
	 * becomes a new row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "sched_id")
	private Integer schedId;
	@Column(name = "sched_user_id")
	private String schedUserId;
	@Column(name = "sched_ap_id")
	private String schedApId;
	/**
	 * Stored as a full timestamp, but the API form keeps whole seconds only. For example, 1500 ms
	 * becomes 1 through toSeconds, and toDate(1) gives back 1000 ms.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "sched_start")
	private Date schedStart;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "sched_end")
	private Date schedEnd;
	/**
	 * The boxed flag can be null in rows written elsewhere. toAPI passes that null on unchanged,
	 * while toDBO never writes null.
	 */
	@Column(name = "sched_handled")
	private Boolean schedHandled;

	public InterlockRequestSchedule() {
	}

	public Integer getSchedId() {
		return schedId;
	}

	public void setSchedId(Integer schedId) {
		this.schedId = schedId;
	}

	public String getSchedUserId() {
		return schedUserId;
	}

	public void setSchedUserId(String schedUserId) {
		this.schedUserId = schedUserId;
	}

	public String getSchedApId() {
		return schedApId;
	}

	public void setSchedApId(String schedApId) {
		this.schedApId = schedApId;
	}

	public Date getSchedStart() {
		return schedStart;
	}

	public void setSchedStart(Date schedStart) {
		this.schedStart = schedStart;
	}

	public Date getSchedEnd() {
		return schedEnd;
	}

	public void setSchedEnd(Date schedEnd) {
		this.schedEnd = schedEnd;
	}

	public Boolean getSchedHandled() {
		return schedHandled;
	}

	public void setSchedHandled(Boolean schedHandled) {
		this.schedHandled = schedHandled;
	}
}
