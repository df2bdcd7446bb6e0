/*
 * Maps one row of glam_device_type_map_override, which assigns a specific GlamDeviceTypeMap to a
 * single device. The device id itself is the primary key, so each device has at most one override
 * row. The chosen map is written through deviceTypeId and read back through the deviceTypeMap
 * association.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_device_type_map_override")
public class GlamDeviceTypeMapOverride implements Serializable {

    private static final long serialVersionUID = 202207140001L;

    /**
     * The primary key is not generated; the caller must set it to the device's id before
     * persisting. Persisting a second override for the same device collides on this key.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "device_id")
    private int deviceId;

    /**
     * This is the written form of the chosen map's id, which the deviceTypeMap association reads.
     */
    @Column(name = "device_type_id")
    private Integer deviceTypeId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * This is a read-only, non-optional association on device_type_id with the default eager
     * fetch. Setting it does not change the stored map id.
     */
    @JoinColumn(name = "device_type_id", referencedColumnName = "id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    GlamDeviceTypeMap deviceTypeMap;

    public GlamDeviceTypeMapOverride() {
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(Integer deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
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
     * Only the in-memory value changes, because JPA does not write last_changed_on.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public GlamDeviceTypeMap getDeviceTypeMap() {
        return deviceTypeMap;
    }

    public void setDeviceTypeMap(GlamDeviceTypeMap deviceTypeMap) {
        this.deviceTypeMap = deviceTypeMap;
    }
}
