/*
 * Maps a small lookup table with a caller-assigned Integer key and a name; it has no links to
 * other entities.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Lookup of the device communication kinds: id and name.
 */
@Entity
@Table(name = "glam_device_communication")
public class GlamDeviceCommunication implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There is no generated value, so a new row needs this id set before it is persisted.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "device_communication")
    private Integer deviceCommunication;
    @Column(name = "communication_name")
    private String communicationName;

    public GlamDeviceCommunication() {
    }

    public Integer getDeviceCommunication() {
        return deviceCommunication;
    }

    public void setDeviceCommunication(Integer deviceCommunication) {
        this.deviceCommunication = deviceCommunication;
    }

    public String getCommunicationName() {
        return communicationName;
    }

    public void setCommunicationName(String communicationName) {
        this.communicationName = communicationName;
    }

}
