/*
 * Carries the APN name and its login for a device; field access binds name, username and password
 * to same-named XML elements, and the accessors are plain copies with no checks, so any field may
 * be null.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The access point name (APN) and its credentials given to a registering device.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceApn")
public class DeviceApn {
    /**
     * The name is the access point itself; username and password are its login, kept apart from
     * the broker login held in Credentials.
     */
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "username")
    private String username;
    @XmlElement(name = "password")
    private String password;

    public DeviceApn() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
