/*
 * Persists an OTA update that delivers firmware. The row is kept in its own table and joined to
 * the parent update row by gaoou_id. firmware_id is written through firmwareId, while the same
 * column backs a lazy, read-only link to the firmware entity. Both API conversions extend the
 * parent's output: the minimal form adds only the firmware id, and the full form adds the nested
 * firmware object when the link resolves. The factory builds an unsaved instance from a schedule
 * DTO, always typed FIRMWARE and starting as pending and created.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.OtaScheduleFirmware;
import com.elranix.glam.api.OtaScheduleLink;
import com.elranix.glam.api.OtaScheduleShared;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_access_object_ota_update_firmware")
@PrimaryKeyJoinColumn(name = "gaoou_id", referencedColumnName = "gaoou_id")
public class GlamAccessObjectOtaUpdateFirmware extends GlamAccessObjectOtaUpdate
{
	// MEMBERS

	@Column(name = "firmware_id")
	private Integer firmwareId;

	/**
	 * Read-only view of firmware_id: only firmwareId writes the column. NotFound IGNORE yields
	 * null rather than an error when the referenced firmware row is missing.
	 */
	@JoinColumn(name = "firmware_id", referencedColumnName = "firmware_id", insertable = false, updatable = false)
	@ManyToOne(optional = true, fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	protected GlamAccessObjectFirmware glamAccessObjectFirmware;

	// GETTERS & SETTERS

	public Integer getFirmwareId() {
		return firmwareId;
	}

	public void setFirmwareId(Integer firmwareId) {
		this.firmwareId = firmwareId;
	}

	public GlamAccessObjectFirmware getGlamAccessObjectFirmware() {
		return glamAccessObjectFirmware;
	}

	public void setGlamAccessObjectFirmware(GlamAccessObjectFirmware glamAccessObjectFirmware) {
		this.glamAccessObjectFirmware = glamAccessObjectFirmware;
	}

	// UPCAST

	@Override
	@Transient
	public OtaScheduleLink toMinimalApi()
	{
		// create the shared API object
		OtaScheduleLink domain = super.toMinimalApi();
		// Taken from the plain column, so the minimal form never touches the lazy association.
		domain.setFirmwareId(this.getFirmwareId());

		return domain;
	}

	/**
	 * Adds the nested firmware only when the association is non-null, so a dangling firmware_id
	 * just leaves it unset. Calling toApi on a lazy proxy loads it, which needs an open
	 * persistence session.
	 */
	@Override
	@Transient
	public OtaScheduleLink toApi()
	{
		// create the shared API object
		OtaScheduleLink domain = super.toApi();

		// add non-minimal members
		if (this.glamAccessObjectFirmware != null)
			domain.setFirmware(this.glamAccessObjectFirmware.toApi());

		return domain;
	}

	// UTILITY

	@Transient
	public static GlamAccessObjectOtaUpdateFirmware create(OtaScheduleFirmware dto, String lastChangedBy)
	{
		// dto must not be null. Its key, schedule and firmware ids are copied as they are, nulls
		// included, and the type is fixed to FIRMWARE regardless of the DTO.
		GlamAccessObjectOtaUpdateFirmware dbo = new GlamAccessObjectOtaUpdateFirmware();
		dbo.setAccessObjectId(dto.getKeyId());
		dbo.setOtaScheduleId(dto.getScheduleId());
		dbo.setLastChangedBy(lastChangedBy);
		dbo.setType(OtaScheduleShared.eUpdateType.FIRMWARE);
		dbo.setOutcome(OtaScheduleShared.eOutcome.PENDING);
		dbo.setState(OtaScheduleShared.eState.CREATED);
		dbo.setFirmwareId(dto.getFirmwareId());

		return dbo;
	}
}
