/*
 * Identifies a communication kind by id and name, embedded in DeviceProfile as its communication
 * element; field access binds both fields directly to XML.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A device communication kind: id and name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceCommunication")
public class DeviceCommunication {
    /**
     * Boxed id, so an entry given only by name can leave it null.
     */
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "name")
    private String name;

    public DeviceCommunication() {
    }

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

}
