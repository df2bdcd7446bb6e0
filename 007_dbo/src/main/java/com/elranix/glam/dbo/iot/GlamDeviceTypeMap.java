/*
 * Maps one row of glam_device_type_map. A row names a device mapping for a device type and a
 * communication kind. It carries text for the upward and downward mappings, meta and config, plus
 * a profile version, a firmware version range, a parent id and an entry type. Three integer
 * columns, device_type, device_communication and gdh_id, are each both a writable field and a
 * lazy, read-only association. GlamDeviceTypeMapLink and GlamDeviceTypeMapOverride both join to
 * this row through its id. The class does not override equals or hashCode, so instances compare by
 * object identity.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_device_type_map")
public class GlamDeviceTypeMap implements Serializable {

    private static final long serialVersionUID = 202207140001L;

    /**
     * The database identity column generates this id. Link rows reference it through
     * device_type_map_id and override rows through device_type_id.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    @Column(name = "device_map_name")
    private String deviceMapName;

    /**
     * This is the value written for device_type; glamDeviceType joins on the same column and never
     * writes it.
     */
    @Column(name = "device_type")
    private Integer deviceType;

    /**
     * This is the written value for device_communication, which glamDeviceCommunication only
     * reads.
     */
    @Column(name = "device_communication")
    private Integer deviceCommunication;

    @Column(name = "profile_version")
    private String profileVersion;

    /**
     * The mapping, meta and config columns are kept as plain strings; nothing in this entity
     * parses or checks their contents.
     */
    @Column(name = "device_mapping_up")
    private String deviceMappingUp;

    @Column(name = "device_mapping_down")
    private String deviceMappingDown;

    @Column(name = "device_meta")
    private String deviceMeta;

    @Column(name = "device_config")
    private String deviceConfig;

    /**
     * The parent is stored only as a number; no association to another row is mapped for it.
     */
    @Column(name = "parent_id")
    private Integer parentId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * JPA neither inserts nor updates this column, so its value is whatever the database holds
     * when the row is loaded.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "device_entry_type")
    private Integer entryType;

    /**
     * Both firmware bounds are plain strings with no comparison logic here, so any ordering
     * between min and max is left to callers.
     */
    @Column(name = "fw_version_min")
    private String firmwareVersionMin;

    @Column(name = "fw_version_max")
    private String firmwareVersionMax;

    /**
     * This is the written form of gdh_id; glamDeviceHardware reads the same column.
     */
    @Column(name = "gdh_id")
    private Integer deviceHardwareId;

    /**
     * If gdh_id matches no GlamDeviceHardware row, NotFound IGNORE makes this field null instead
     * of failing.
     */
    @JoinColumn(name = "gdh_id", referencedColumnName = "gdh_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceHardware glamDeviceHardware;

    /**
     * The join uses the device_type column of the referenced table rather than its primary key. A
     * missing match yields null.
     */
    @JoinColumn(name = "device_type", referencedColumnName = "device_type", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceType glamDeviceType;

    /**
     * The join matches on the device_communication column, and a missing match yields null because
     * of NotFound IGNORE.
     */
    @JoinColumn(name = "device_communication", referencedColumnName = "device_communication", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceCommunication glamDeviceCommunication;

    public GlamDeviceTypeMap() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceMapName() {
        return deviceMapName;
    }

    public void setDeviceMapName(String deviceMapName) {
        this.deviceMapName = deviceMapName;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceMappingUp() {
        return deviceMappingUp;
    }

    public void setDeviceMappingUp(String deviceMappingUp) {
        this.deviceMappingUp = deviceMappingUp;
    }

    public String getDeviceMappingDown() {
        return deviceMappingDown;
    }

    public void setDeviceMappingDown(String deviceMappingDown) {
        this.deviceMappingDown = deviceMappingDown;
    }

    public String getDeviceMeta() {
        return deviceMeta;
    }

    public void setDeviceMeta(String deviceMeta) {
        this.deviceMeta = deviceMeta;
    }

    public String getDeviceConfig() {
        return deviceConfig;
    }

    public void setDeviceConfig(String deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    /**
     * Only the in-memory value changes. The column is mapped with insertable and updatable set to
     * false, so this value is never saved.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Integer getDeviceCommunication() {
        return deviceCommunication;
    }

    public void setDeviceCommunication(Integer deviceCommunication) {
        this.deviceCommunication = deviceCommunication;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }

    public GlamDeviceType getGlamDeviceType() {
        return glamDeviceType;
    }

    /**
     * Setting the association does not change device_type; call setDeviceType to change the stored
     * value.
     */
    public void setGlamDeviceType(GlamDeviceType glamDeviceType) {
        this.glamDeviceType = glamDeviceType;
    }

    public GlamDeviceCommunication getGlamDeviceCommunication() {
        return glamDeviceCommunication;
    }

    public void setGlamDeviceCommunication(GlamDeviceCommunication glamDeviceCommunication) {
        this.glamDeviceCommunication = glamDeviceCommunication;
    }

    public Integer getEntryType() {
        return entryType;
    }

    public void setEntryType(Integer entryType) {
        this.entryType = entryType;
    }

    public Integer getDeviceHardwareId() {
        return deviceHardwareId;
    }

    public void setDeviceHardwareId(Integer deviceHardwareId) {
        this.deviceHardwareId = deviceHardwareId;
    }

    public GlamDeviceHardware getGlamDeviceHardware() {
        return glamDeviceHardware;
    }

    /**
     * Setting the association does not change gdh_id; call setDeviceHardwareId to change the
     * stored value.
     */
    public void setGlamDeviceHardware(GlamDeviceHardware glamDeviceHardware) {
        this.glamDeviceHardware = glamDeviceHardware;
    }

    public String getFirmwareVersionMin() {
        return firmwareVersionMin;
    }

    public void setFirmwareVersionMin(String firmwareVersionMin) {
        this.firmwareVersionMin = firmwareVersionMin;
    }

    public String getFirmwareVersionMax() {
        return firmwareVersionMax;
    }

    public void setFirmwareVersionMax(String firmwareVersionMax) {
        this.firmwareVersionMax = firmwareVersionMax;
    }
}
