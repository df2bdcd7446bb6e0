/*
 * Holds one over-the-air update that links a key to a schedule, bound to XML by JAXB field access.
 * Type, state and outcome use the enums of OtaScheduleShared, so the XML carries their constant
 * names. The state runs from CREATED through the transfer to UPDATED or FAILED, and eState.isBusy
 * tells whether the key has already started. The nested firmware and schedule objects travel
 * alongside their ids, which are kept separately. All time stamps are boxed, so an unset one is
 * null rather than 0.
 */
package com.elranix.glam.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An over-the-air update of a key on a schedule: what it updates, its state and outcome, and when.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleLink")
public class OtaScheduleLink {
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "keyId") private String keyId;
	@XmlElement(name = "scheduleId") private Integer scheduleId;
	/**
	 * Kept apart from the nested firmware object below. This class does not tie the two together,
	 * so code that sets one sets the other itself.
	 */
	@XmlElement(name = "firmwareId") private Integer firmwareId;
	@XmlElement(name = "type") private OtaScheduleShared.eUpdateType type;
	@XmlElement(name = "state") private OtaScheduleShared.eState state;
	/**
	 * Separate from state: state tracks the transfer step by step, while outcome says whether the
	 * update is still pending, succeeded, or was canceled by a user or by the system.
	 */
	@XmlElement(name = "outcome") private OtaScheduleShared.eOutcome outcome;
	@XmlElement(name = "error") private String error;
	/**
	 * Nested in full, so marshalling a link also writes the whole firmware and schedule objects
	 * inside it.
	 */
	@XmlElement(name = "firmware") private Firmware firmware;
	@XmlElement(name = "schedule") private OtaSchedule schedule;
	/**
	 * Seconds since the epoch.
	 */
	@XmlElement(name = "createdOn") private Integer createdOn;
	@XmlElement(name = "updatedOn") private Integer updatedOn;
	@XmlElement(name = "completedOn") private Integer completedOn;
	/**
	 * The start and end times are separate from the created, updated and completed stamps. All
	 * five stay null when their element is absent.
	 */
	@XmlElement(name = "startTime") private Integer startTime;
	@XmlElement(name = "endTime") private Integer endTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public Integer getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Integer getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}

	public OtaScheduleShared.eUpdateType getType() {
		return type;
	}

	public void setType(OtaScheduleShared.eUpdateType type) {
		this.type = type;
	}

	public OtaScheduleShared.eState getState() {
		return state;
	}

	public void setState(OtaScheduleShared.eState state) {
		this.state = state;
	}

	public OtaScheduleShared.eOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(OtaScheduleShared.eOutcome outcome) {
		this.outcome = outcome;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Firmware getFirmware() {
		return firmware;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public OtaSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(OtaSchedule schedule) {
		this.schedule = schedule;
	}

	public Integer getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Integer createdOn) {
		this.createdOn = createdOn;
	}

	public Integer getUpdatedOn() {
		return updatedOn;
	}

	public void setUpdatedOn(Integer updatedOn) {
		this.updatedOn = updatedOn;
	}

	public Integer getCompletedOn() {
		return completedOn;
	}

	public void setCompletedOn(Integer completedOn) {
		this.completedOn = completedOn;
	}

	public Integer getStartTime() {
		return startTime;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public Integer getEndTime() {
		return endTime;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}
}
