/*
 * Records telemetry readings for an access object, one row per reading with a database-generated
 * id, each holding a battery level and a reading type. access_object_id is written through the
 * plain string field. The same column also backs an eagerly loaded, read-only link to the key
 * entity, so the owning key arrives with each reading. The type column stores enum names rather
 * than ordinals.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.TrendMinimal;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_access_object_telemetry")
public class GlamAccessObjectTelemetry implements Serializable
{
	// MEMBERS

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY generation leaves aotId null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "aot_id")
	private Integer aotId;

	@Column(name = "access_object_id")
	private String accessObjectId;

	/**
	 * Insertable but not updatable: a value set before the first save is stored, and later changes
	 * are never written by updates.
	 */
	@Column(name = "last_changed_on", updatable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;

	/**
	 * Boxed Float, so null stands for a reading without a battery level.
	 */
	@Column(name = "aot_battery_level")
	private Float batteryLevel;

	/**
	 * Stored by name, so reordering eTelemetryType constants is harmless, but renaming one stops
	 * rows holding the old name from loading.
	 */
	@Column(name = "aot_type")
	@Enumerated(EnumType.STRING)
	private TrendMinimal.eTelemetryType telemetryType;

	/**
	 * OneToOne defaults to eager fetch, so loading a reading also loads its key. NotFound IGNORE
	 * leaves the field null when no key row matches, and since the join column is read-only, only
	 * accessObjectId sets it.
	 */
	@JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
	@OneToOne(optional = true)
	@NotFound(action = NotFoundAction.IGNORE)
	protected GlamAccessObjectKey glamAccessObjectKey;

	// GETTERS & SETTERS

	public Integer getAotId() {
		return aotId;
	}

	public void setAotId(Integer aotId) {
		this.aotId = aotId;
	}

	public Date getLastChangedOn() {
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) {
		this.lastChangedOn = lastChangedOn;
	}

	public Float getBatteryLevel() {
		return batteryLevel;
	}

	public void setAccessObjectId(String accessObjectId) {
		this.accessObjectId = accessObjectId;
	}

	public String getAccessObjectId() {
		return accessObjectId;
	}

	public void setBatteryLevel(Float batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public GlamAccessObjectKey getGlamAccessObjectKey() {
		return glamAccessObjectKey;
	}

	/**
	 * Does not change access_object_id in the database; set the string id for that.
	 */
	public void setGlamAccessObjectKey(GlamAccessObjectKey glamAccessObjectKey) {
		this.glamAccessObjectKey = glamAccessObjectKey;
	}

	public TrendMinimal.eTelemetryType getTelemetryType() {
		return telemetryType;
	}

	public void setTelemetryType(TrendMinimal.eTelemetryType telemetryType) {
		this.telemetryType = telemetryType;
	}
}
