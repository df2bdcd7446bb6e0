/*
 * Names one hardware by id, family and PCB, the same pair that DeviceFirmware and DeviceDefault
 * use to say what hardware they belong to; field access binds the fields to XML directly.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device hardware: id with its family and PCB.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceHardware")
public class DeviceHardware {
    /**
     * Primitive id, so it reads 0 when absent and can never be null, unlike the boxed ids of
     * DeviceDefault and DeviceCommunication.
     */
    @XmlElement(name = "id")
    private int id;
    @XmlElement(name = "family")
    private String family;
    @XmlElement(name = "pcb")
    private String pcb;

    public DeviceHardware() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFamily() {
        return family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getPcb() {
        return pcb;
    }

    public void setPcb(String pcb) {
        this.pcb = pcb;
    }

}
