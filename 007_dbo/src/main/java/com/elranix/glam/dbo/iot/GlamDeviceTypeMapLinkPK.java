/*
 * The composite key of GlamDeviceTypeMapLink, made of a device id and a type map id. Key equality
 * and hashing use both columns.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class GlamDeviceTypeMapLinkPK implements Serializable {

    /**
     * The device id is declared non-optional, so a link row needs it.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @Column(name = "device_id")
    private Integer deviceId;

    @Basic(optional = false)
    @Column(name = "device_type_map_id")
    private Integer deviceTypeMapId;

    public GlamDeviceTypeMapLinkPK() {
    }

    /**
     * The constructor sets both parts of the key in a single step.
     */
    public GlamDeviceTypeMapLinkPK(Integer deviceId, Integer deviceTypeMapId) {
        this.deviceId = deviceId;
        this.deviceTypeMapId = deviceTypeMapId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceTypeMapId() {
        return deviceTypeMapId;
    }

    public void setDeviceTypeMapId(Integer deviceTypeMapId) {
        this.deviceTypeMapId = deviceTypeMapId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamDeviceTypeMapLinkPK that = (GlamDeviceTypeMapLinkPK) o;
        // Objects.equals is null-safe. For example, keys (5, null) and (5, null) are equal, while
        // (5, 7) and (5, 8) are not.
        return Objects.equals(deviceId, that.deviceId) && Objects.equals(deviceTypeMapId, that.deviceTypeMapId);
    }

    @Override
    public int hashCode() {
        // The hash combines both fields in the same order, which keeps it consistent with equals.
        return Objects.hash(deviceId, deviceTypeMapId);
    }
}
