package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A progress report of a device firmware update: the reference of the update, its state
 * (initiated, downloading, downloaded, done, failed or error), an error text, and the versions
 * the device reports.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaFirmwareDeviceUpdate")
public class OtaFirmwareDeviceUpdate {
    @XmlElement(name = "referenceId")
    private String referenceId;
    /**
     * deviceId is an Integer and stays null when the report leaves it out.
     */
    @XmlElement(name = "deviceId")
    private Integer deviceId;
    /**
     * state is a plain string: any text is accepted here, and the values named in the class
     * comment must be matched by their exact text.
     */
    @XmlElement(name = "state")
    private String state;
    /**
     * error holds text alone; nothing in this class ties it to a particular state.
     */
    @XmlElement(name = "error")
    private String error;
    @XmlElement(name = "version")
    private String version;
    @XmlElement(name = "bootloaderVersion")
    private String bootloaderVersion;

    public OtaFirmwareDeviceUpdate() {
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public void setBootloaderVersion(String bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

}
