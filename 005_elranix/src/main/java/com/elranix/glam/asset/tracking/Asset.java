package com.elranix.glam.asset.tracking;

import com.elranix.glam.api.iot.Device;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tracked asset: what it is, where it stands, whether it is approved and, when asked for, the
 * first IoT device linked to it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackedAsset")
public class Asset {

	/**
	 * Stored as the constant name in the asset's state column: an asset a key discovers waits for
	 * approval.
	 */
	@XmlType(name = "eAssetState")
	@XmlEnum
	public enum eAssetState {
		/**
		 * The constant names are what gets stored, so renaming a constant breaks rows that already
		 * hold the old name.
		 */
		DISCOVERED,
		APPROVED;

		/**
		 * Null for a null state.
		 */
		public static eAssetState fromValue(String v) {
			// valueOf throws IllegalArgumentException on an unknown or differently cased name.
			// Only null passes through.
			return v == null ? null : valueOf(v);
		}
	}

	/**
	 * The XML type is named TrackedAsset so it does not clash with com.elranix.glam.asset.Asset in
	 * one JAXB context.
	 */
	@XmlElement(name = "id") private Integer id;
	@XmlElement(name = "name") private String name;
	@XmlElement(name = "description") private String description;
	@XmlElement(name = "state") private eAssetState state;
	/**
	 * Float, boxed, so null means no position, unlike the double coordinates of LockAsset.
	 */
	@XmlElement(name = "longitude") private Float longitude;
	@XmlElement(name = "latitude") private Float latitude;
	@XmlElement(name = "type") private AssetType type;
	/**
	 * Boolean, so null, true and false are three states. Unboxing without a check throws
	 * NullPointerException.
	 */
	@XmlElement(name = "deleted") private Boolean deleted;
	@XmlElement(name = "device") private Device device;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public eAssetState getState() {
		return state;
	}

	public void setState(eAssetState state) {
		this.state = state;
	}

	public Float getLongitude() {
		return longitude;
	}

	public void setLongitude(Float longitude) {
		this.longitude = longitude;
	}

	public Float getLatitude() {
		return latitude;
	}

	public void setLatitude(Float latitude) {
		this.latitude = latitude;
	}

	public AssetType getType() {
		return type;
	}

	public void setType(AssetType type) {
		this.type = type;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
