/*
 * Holds what a device needs to reach the broker; field access binds each field to an XML element
 * of the same name, and the accessors only copy values without checks. Every field is a reference
 * type, so any of them can be left null, as host, port and otaPort are for devices that do not use
 * them.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The credentials a registered device uses to connect to the broker, and for NB-IoT devices
 * the host and port to connect to and the port for OTA updates.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Credentials")
public class Credentials {
    @XmlElement(name = "username")
    private String username;
    @XmlElement(name = "clientId")
    private String clientId;
    @XmlElement(name = "password")
    private String password;
    @XmlElement(name = "privateKey")
    private String privateKey;
    @XmlElement(name = "host")
    private String host;
    /**
     * Port and otaPort are Integer rather than int so that an unset port stays null instead of
     * reading as 0; callers that unbox them must check for null first, or unboxing throws a
     * NullPointerException.
     */
    @XmlElement(name = "port")
    private Integer port;
    @XmlElement(name = "otaPort")
    private Integer otaPort;

    public Credentials() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getOtaPort() {
        return otaPort;
    }

    public void setOtaPort(Integer otaPort) {
        this.otaPort = otaPort;
    }

}
