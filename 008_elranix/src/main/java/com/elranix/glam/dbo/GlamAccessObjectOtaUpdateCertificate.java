/*
 * Persists an OTA update that targets a certificate renewal. The row lives in its own table and is
 * joined to the parent update row through the shared gaoou_id key. The renewal is written through
 * the plain certificateRenewalId column. The same aocr_id column also backs a lazy, read-only link
 * to the renewal entity, so callers set the id and read the entity. The static factory fills a
 * new, unsaved instance in the pending, created starting state.
 */
package com.elranix.glam.dbo;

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
@Table(name = "glam_access_object_ota_update_certificate")
@PrimaryKeyJoinColumn(name = "gaoou_id", referencedColumnName = "gaoou_id")
public class GlamAccessObjectOtaUpdateCertificate extends GlamAccessObjectOtaUpdate
{
	// MEMBERS

	@Column(name = "aocr_id")
	private Integer certificateRenewalId;

	/**
	 * Read-only view of aocr_id: insertable and updatable are false, so only certificateRenewalId
	 * writes the column. NotFound IGNORE leaves this field null instead of failing when no renewal
	 * row matches.
	 */
	@JoinColumn(name = "aocr_id", referencedColumnName = "aocr_id", insertable = false, updatable = false)
	@ManyToOne(optional = true, fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	protected GlamAccessObjectCertificateRenewal glamAccessObjectCertificateRenewal;

	// GETTERS & SETTERS

	public Integer getCertificateRenewalId() {
		return certificateRenewalId;
	}

	/**
	 * Only the id changes here; any renewal entity already loaded into the association field is
	 * left as it was.
	 */
	public void setCertificateRenewalId(Integer certificateRenewalId) {
		this.certificateRenewalId = certificateRenewalId;
	}

	public GlamAccessObjectCertificateRenewal getGlamAccessObjectCertificateRenewal() {
		return glamAccessObjectCertificateRenewal;
	}

	/**
	 * Setting the entity does not write aocr_id, since its join column is read-only; store the
	 * link through setCertificateRenewalId.
	 */
	public void setGlamAccessObjectCertificateRenewal(GlamAccessObjectCertificateRenewal glamAccessObjectCertificateRenewal) {
		this.glamAccessObjectCertificateRenewal = glamAccessObjectCertificateRenewal;
	}

	// UTILITIES

	@Transient
	public static GlamAccessObjectOtaUpdateCertificate create(String keyId, OtaScheduleShared.eUpdateType type, Integer scheduleId, Integer renewalId, String lastChangedBy)
	{
		// Unlike the firmware factory, the caller chooses the update type. Every new instance
		// still starts with outcome PENDING and state CREATED.
		GlamAccessObjectOtaUpdateCertificate dbo = new GlamAccessObjectOtaUpdateCertificate();
		dbo.setAccessObjectId(keyId);
		dbo.setOtaScheduleId(scheduleId);
		dbo.setCertificateRenewalId(renewalId);
		dbo.setLastChangedBy(lastChangedBy);
		dbo.setType(type);
		dbo.setOutcome(OtaScheduleShared.eOutcome.PENDING);
		dbo.setState(OtaScheduleShared.eState.CREATED);

		return dbo;
	}
}
