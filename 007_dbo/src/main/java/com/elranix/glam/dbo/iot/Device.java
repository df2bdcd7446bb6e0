/*
 * Maps one row of the glam_device table to a JPA entity that holds a device's identifiers, version
 * strings, timestamps and lifecycle state. Three foreign-key columns (asset_id, access_point_id,
 * gdh_id) are each mapped twice: once as a plain writable id field and once as a read-only
 * many-to-one association. The id fields are what get written, and Hibernate fills in the
 * association objects on load. online and offline change the state and the inactive timestamp
 * together, and inReactivatableState reads that state back. Equality and hash code rest on the
 * generated id alone.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IAssignable;
import com.elranix.glam.api.iot.IOT_Enums.eDeviceState;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Device/tranceiver implementation.
 *
 */
@Entity
@Table(name = "glam_device")
public class Device implements IAssignable, Serializable {

	private static final long serialVersionUID = 20180211L;

	/**
	 * The database assigns the id on insert, so before persist the int field holds its default 0;
	 * two unsaved devices therefore compare equal and share hash code 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "device_id")
	protected int deviceId;

	@Basic(optional = true)
	@Column(name = "device_name")
	private String deviceName;

	@Basic(optional = false)
	@Column(name = "device_type")
	private int deviceType;

	@Basic(optional = false)
	@Column(name = "device_communication")
	private int deviceCommunication;

	/**
	 * The stored value is capped at 100 by both the setter and the getter, with no lower bound. A
	 * value of 150 is saved as 100, and a raw 120 loaded from the column is still reported as 100.
	 */
	@Basic(optional = true)
	@Column(name = "device_battery_level")
	private int deviceBatteryLvl;

	@Basic(optional = false)
	@Column(name = "device_eu_id")
	private String deviceEuId;

	@Basic(optional = true)
	@Column(name = "device_app_id")
	private String deviceAppId;

	@Basic(optional = true)
	@Column(name = "device_app_key")
	private String deviceAppKey;

	@Basic(optional = true)
	@Column(name = "device_net_id")
	private String deviceNetId;

	@Basic(optional = true)
	@Column(name = "device_pac")
	private String devicePac;

	/**
	 * This string is the only writable mapping of access_point_id; glamAccessPoint reads the same
	 * column but is excluded from inserts and updates.
	 */
	@Column(name = "access_point_id")
	private String deviceAccessPointId;

	@Column(name = "device_last_updated")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deviceLastUpdated;

	@Column(name = "device_created_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deviceCreatedOn;

	/**
	 * Node rows point back to this device through their nodeDeviceId property. CascadeType.ALL
	 * carries persist, merge and remove from the device to its nodes, and the collection is loaded
	 * lazily on first access.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "nodeDeviceId", fetch = FetchType.LAZY)
	private Collection<Node> DeviceNodes;

	/**
	 * This is the writable side of asset_id; glamAsset maps the same column read-only.
	 */
	@Column(name = "asset_id")
	private Integer assetId;

	@Column(name = "device_certificate")
	private String deviceCertificate;

	@Column(name = "device_commissioned_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deviceCommissionedOn;

	@Column(name = "device_report_rate")
	private Integer deviceReportRate;

	@Column(name = "device_revision")
	private Integer deviceRevision;

	@Column(name = "device_firmware_version")
	private String deviceFirmwareVersion;

	/**
	 * Registration in LWM2M Server. 0 is false, 1 indicates the device registered.
	 */
	@Basic(optional = false)
	@Column(name = "device_registered")
	private Boolean deviceRegistered = false;

	/**
	 * Stored as the enum constant's name. A new instance starts ACTIVE, and the setter keeps it
	 * from going null.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "device_state")
	private eDeviceState deviceState = eDeviceState.ACTIVE;

	@Column(name = "device_inactive_on")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deviceInactiveOn;

	@Column(name = "last_changed_by")
	private String lastChangedBy;

	/**
	 * A new instance starts at true, but both the getter and the setter turn null into false. A
	 * row with a null column therefore reads as false, not as this default.
	 */
	@Column(name = "device_auto_link_profile")
	private Boolean deviceAutoLinkProfile = true;

	@Column(name = "device_bootloader_version")
	private String deviceBootloaderVersion;

	@Column(name = "device_modem_version")
	private String deviceModemVersion;

	/**
	 * Because the join column is neither insertable nor updatable, setting only glamAccessPoint
	 * does not change the stored access_point_id; deviceAccessPointId must be set too.
	 * NotFoundAction.IGNORE makes an id with no matching access point load as null instead of
	 * raising an error.
	 */
	@JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
	@ManyToOne(optional = true)
	@org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
	private GlamAccessPoint glamAccessPoint;

	/**
	 * As with the access point, setGlamAsset alone does not move the row to another asset; assetId
	 * is what gets persisted, and a dangling asset id loads as a null glamAsset.
	 */
	@JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
	@ManyToOne(optional = true)
	@org.hibernate.annotations.NotFound(action = org.hibernate.annotations.NotFoundAction.IGNORE)
	private GlamAsset glamAsset;

	@Column(name = "device_trend_rate")
	private Integer deviceTrendRate;

	/**
	 * This is the writable side of gdh_id; glamDeviceHardware below reads the same column without
	 * writing it.
	 */
	@Column(name = "gdh_id")
	private Integer deviceHardwareId;

	@JoinColumn(name = "gdh_id", referencedColumnName = "gdh_id", insertable = false, updatable = false)
	@ManyToOne(optional = true, fetch = FetchType.LAZY)
	@NotFound(action = NotFoundAction.IGNORE)
	protected GlamDeviceHardware glamDeviceHardware;

	public Device() {
	}

	/**
	 * Fulfils IAssignable and has the same effect as setDeviceId.
	 */
	@Override
	public void setId(int id) {
		this.deviceId = id;
	}

	public String getDeviceAppId() {
		return deviceAppId;
	}

	public void setDeviceAppId(String deviceAppId) {
		this.deviceAppId = deviceAppId;
	}

	public String getDeviceAppKey() {
		return deviceAppKey;
	}

	public void setDeviceAppKey(String deviceAppKey) {
		this.deviceAppKey = deviceAppKey;
	}

	public int getDeviceBatteryLvl() {
		return Math.min(deviceBatteryLvl, 100);
	}

	public void setDeviceBatteryLvl(int deviceBatteryLvl) {
		this.deviceBatteryLvl = Math.min(deviceBatteryLvl, 100);
	}

	public String getDeviceEuId() {
		return deviceEuId;
	}

	public void setDeviceEuId(String deviceEuId) {
		this.deviceEuId = deviceEuId;
	}

	/**
	 * The value is boxed from the primitive field, so it is never null; it is 0 until the database
	 * has assigned an id.
	 */
	public Integer getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceNetId() {
		return deviceNetId;
	}

	public void setDeviceNetId(String deviceNetId) {
		this.deviceNetId = deviceNetId;
	}

	public String getDevicePac() {
		return devicePac;
	}

	public void setDevicePac(String devicePac) {
		this.devicePac = devicePac;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceAccessPointId() {
		return deviceAccessPointId;
	}

	public void setDeviceAccessPointId(String deviceAccessPointId) {
		this.deviceAccessPointId = deviceAccessPointId;
	}

	public Date getDeviceCreatedOn() {
		return deviceCreatedOn;
	}

	public void setDeviceCreatedOn(Date deviceCreatedOn) {
		this.deviceCreatedOn = deviceCreatedOn;
	}

	public Date getDeviceLastUpdated() {
		return deviceLastUpdated;
	}

	public void setDeviceLastUpdated(Date deviceLastUpdated) {
		this.deviceLastUpdated = deviceLastUpdated;
	}

	public Collection<Node> getDeviceNodes() {
		return DeviceNodes;
	}

	public void setDeviceNodes(Collection<Node> DeviceNodes) {
		this.DeviceNodes = DeviceNodes;
	}

	public Boolean getDeviceRegistered() {
		return deviceRegistered;
	}

	public void setDeviceRegistered(Boolean deviceRegistered) {
		// Null is turned into false so the non-optional column always receives a value.
		this.deviceRegistered = (deviceRegistered == null) ? false : deviceRegistered;
	}

	public int getDeviceCommunication() {
		return deviceCommunication;
	}

	public void setDeviceCommunication(int deviceCommunication) {
		this.deviceCommunication = deviceCommunication;
	}

	public eDeviceState getDeviceState() {
		return deviceState;
	}

	public void setDeviceState(eDeviceState deviceState) {
		// Null falls back to ACTIVE, so getDeviceState never returns null after any setter call.
		this.deviceState = (deviceState == null) ? eDeviceState.ACTIVE : deviceState;
	}

	public GlamAccessPoint getGlamAccessPoint() {
		return glamAccessPoint;
	}

	public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
		this.glamAccessPoint = glamAccessPoint;
	}

	public Integer getAssetId() {
		return assetId;
	}

	public void setAssetId(Integer assetId) {
		this.assetId = assetId;
	}

	public GlamAsset getGlamAsset() {
		return glamAsset;
	}

	public void setGlamAsset(GlamAsset glamAsset) {
		this.glamAsset = glamAsset;
	}

	public String getDeviceCertificate() {
		return deviceCertificate;
	}

	public void setDeviceCertificate(String deviceCertificate) {
		this.deviceCertificate = deviceCertificate;
	}

	public Date getDeviceCommissionedOn() {
		return deviceCommissionedOn;
	}

	public void setDeviceCommissionedOn(Date deviceCommissionedOn) {
		this.deviceCommissionedOn = deviceCommissionedOn;
	}

	public Integer getDeviceReportRate() {
		return this.deviceReportRate;
	}

	public void setDeviceReportRate(Integer deviceReportRate) {
		this.deviceReportRate = deviceReportRate;
	}

	public Integer getDeviceRevision() {
		return deviceRevision;
	}

	public void setDeviceRevision(Integer deviceRevision) {
		this.deviceRevision = deviceRevision;
	}

	public String getDeviceFirmwareVersion() {
		return this.deviceFirmwareVersion;
	}

	public void setDeviceFirmwareVersion(String deviceFirmwareVersion) {
		this.deviceFirmwareVersion = deviceFirmwareVersion;
	}

	public Date getDeviceInactiveOn() {
		return deviceInactiveOn;
	}

	public void setDeviceInactiveOn(Date deviceInactiveOn) {
		this.deviceInactiveOn = deviceInactiveOn;
	}

	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	/**
	 * @return the deviceAutoLinkProfile
	 */
	public Boolean getDeviceAutoLinkProfile() {
		// A null field here only comes from loaded data, since the setter never stores null; it is
		// reported as false.
		if (deviceAutoLinkProfile == null) {
			return false;
		}
		return deviceAutoLinkProfile;
	}

	/**
	 * @param deviceAutoLinkProfile
	 *            the autoLinkProfile to set
	 */
	public void setDeviceAutoLinkProfile(Boolean deviceAutoLinkProfile) {
		this.deviceAutoLinkProfile = (deviceAutoLinkProfile == null) ? false : deviceAutoLinkProfile;
	}

	public Integer getDeviceHardwareId() {
		return this.deviceHardwareId;
	}

	public void setDeviceHardwareId(Integer deviceHardwareId) {
		this.deviceHardwareId = deviceHardwareId;
	}

	public GlamDeviceHardware getGlamDeviceHardware() {
		return this.glamDeviceHardware;
	}

	public void setGlamDeviceHardware(GlamDeviceHardware glamDeviceHardware) {
		this.glamDeviceHardware = glamDeviceHardware;
	}

	public Integer getDeviceTrendRate() {
		return this.deviceTrendRate;
	}

	public void setDeviceTrendRate(Integer deviceTrendRate) {
		this.deviceTrendRate = deviceTrendRate;
	}

	public String getDeviceBootloaderVersion() {
		return deviceBootloaderVersion;
	}

	public void setDeviceBootloaderVersion(String deviceBootloaderVersion) {
		this.deviceBootloaderVersion = deviceBootloaderVersion;
	}

	public String getDeviceModemVersion() {
		return deviceModemVersion;
	}

	public void setDeviceModemVersion(String deviceModemVersion) {
		this.deviceModemVersion = deviceModemVersion;
	}

	/**
	 * Clears the inactive timestamp along with the state change, so an active device carries no
	 * stale deactivation time.
	 */
	@Transient
	public void online() {
		setDeviceState(eDeviceState.ACTIVE);
		setDeviceInactiveOn(null);
	}

	/**
	 * The timestamp is stored exactly as given, so passing null leaves an INACTIVE device with no
	 * recorded deactivation time.
	 */
	@Transient
	public void offline(Date timestamp) {
		setDeviceState(eDeviceState.INACTIVE);
		setDeviceInactiveOn(timestamp);
	}

	/**
	 * Returns the same value as getDeviceAccessPointId, so devices sharing an access point share a
	 * lock id; it is null when no access point is set.
	 */
	@Transient
	public String getLockId() {
		return deviceAccessPointId;
	}

	/**
	 * True only for INACTIVE or OTA_FAILURE; ACTIVE or any other state gives false.
	 */
	@Transient
	public boolean inReactivatableState() {
		return getDeviceState() == eDeviceState.INACTIVE || getDeviceState() == eDeviceState.OTA_FAILURE;

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof means an instance of a Device subclass
		// never equals a plain Device, even when both have the same id.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Device dev = (Device) o;
		return (deviceId == dev.deviceId);
	}

	@Override
	public int hashCode() {
		// The id itself serves as the hash, which is consistent with equals. The value changes
		// from 0 once the database assigns an id, so a device placed in a hash-based collection
		// before persist is filed under the old hash.
		return deviceId;
	}
}
