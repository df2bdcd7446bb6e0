/*
 * Binds one keyholder smartphone record to XML: an Integer id, the device's own String id, the
 * owning user's id, its name, version and os strings, and a change timestamp.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A smartphone used by a keyholder; lastChangedOn is in seconds since the epoch.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceSmartphone {

    /**
     * id is an Integer and deviceId a String. They are separate fields, and neither is derived
     * from the other here.
     */
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "deviceId")
    private String deviceId;
    /**
     * A String, the same type as userId in Fingerprint and FingerprintEnrolmentSchedule, so the
     * same value can be used to match records across them.
     */
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "version")
    private String version;
    @XmlElement(name = "os")
    private String os;
    /**
     * An Integer, like the other epoch-second fields of this package such as
     * Fingerprint.enrolledOn; it is null when not given.
     */
    @XmlElement(name = "lastChangedOn")
    private Integer lastChangedOn;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    /**
     * May return null, so unbox it only after checking.
     */
    public Integer getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Integer lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }
}
