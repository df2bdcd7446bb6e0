/*
 * Maps glam_device_key, which stores one key string per device_id.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "glam_device_key")
public class GlamDeviceKey implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    /**
     * The id is not generated, so the caller must set deviceId before saving. equals and hashCode
     * are not overridden, so two instances are equal only when they are the same object.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "device_id")
    private int deviceId;

    @Column(name = "device_key")
    private String privateKey;

    //----------------------------------

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

}
