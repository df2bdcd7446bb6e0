/*
 * Represents one over-the-air update link between a device, a schedule and a firmware image, bound
 * to XML by field. The plain device, schedule and firmware ids sit beside optional embedded
 * DeviceMinimal, OtaSchedule and DeviceFirmware objects. Progress is held as an eOtaUpdateState,
 * the result as an eOtaUpdateOutcome, and any error as free text. Five Integer time fields record
 * creation, update, completion, start and end.
 */
package com.elranix.glam.dao.iot.dto;

import com.elranix.glam.api.iot.DeviceMinimal;
import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dao.iot.DeviceFirmware;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleLink")
public class OtaScheduleLink {

    /**
     * The link's own id, separate from the ids of the device, schedule and firmware it refers to.
     */
    @XmlElement(name = "id")
    private Integer id;
    /**
     * deviceId, scheduleId and firmwareId can be set while the embedded objects are null, and
     * nothing here keeps them equal to those objects' own ids.
     */
    @XmlElement(name = "deviceId")
    private Integer deviceId;
    @XmlElement(name = "scheduleId")
    private Integer scheduleId;
    @XmlElement(name = "firmwareId")
    private Integer firmwareId;
    /**
     * state and outcome are separate enums, so a link can carry a state with no outcome yet, and
     * either can be null.
     */
    @XmlElement(name = "state")
    private IOT_Enums.eOtaUpdateState state;
    /**
     * firmware, schedule and device have package access, unlike the other fields, so classes in
     * this package can read or set them without the accessors; field access still binds them to
     * XML because it covers every non-static, non-transient field.
     */
    @XmlElement(name = "firmware")
    DeviceFirmware firmware;
    @XmlElement(name = "schedule")
    OtaSchedule schedule;
    @XmlElement(name = "device")
    DeviceMinimal device;
    @XmlElement(name = "outcome")
    private IOT_Enums.eOtaUpdateOutcome outcome;
    /**
     * error is free text held beside outcome, and nothing here ties the two together.
     */
    @XmlElement(name = "error")
    private String error;
    /**
     * The time fields are boxed Integer values that stay null until set, and nothing here converts
     * or checks their units.
     */
    @XmlElement(name = "createdOn")
    private Integer createdOn;
    @XmlElement(name = "updatedOn")
    private Integer updatedOn;
    @XmlElement(name = "completedOn")
    private Integer completedOn;
    @XmlElement(name = "startTime")
    private Integer startTime;
    /**
     * Nothing here checks that endTime is not before startTime.
     */
    @XmlElement(name = "endTime")
    private Integer endTime;

    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }
    public Integer getScheduleId() {
        return scheduleId;
    }
    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }
    public Integer getFirmwareId() {
        return firmwareId;
    }
    public void setFirmwareId(Integer firmwareId) {
        this.firmwareId = firmwareId;
    }
    public IOT_Enums.eOtaUpdateState getState() {
        return state;
    }
    public void setState(IOT_Enums.eOtaUpdateState state) {
        this.state = state;
    }
    public DeviceFirmware getFirmware() {
        return firmware;
    }
    public void setFirmware(DeviceFirmware firmware) {
        this.firmware = firmware;
    }

    public OtaSchedule getSchedule() {
        return schedule;
    }
    public void setSchedule(OtaSchedule schedule) {
        this.schedule = schedule;
    }
    public DeviceMinimal getDevice() {
        return device;
    }
    public void setDevice(DeviceMinimal device) {
        this.device = device;
    }
    public IOT_Enums.eOtaUpdateOutcome getOutcome() {
        return outcome;
    }
    public void setOutcome(IOT_Enums.eOtaUpdateOutcome outcome) {
        this.outcome = outcome;
    }
    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }
    public Integer getCreatedOn() {
        return createdOn;
    }
    public void setCreatedOn(Integer createdOn) {
        this.createdOn = createdOn;
    }
    public Integer getUpdatedOn() {
        return updatedOn;
    }
    public void setUpdatedOn(Integer updatedOn) {
        this.updatedOn = updatedOn;
    }
    public Integer getCompletedOn() {
        return completedOn;
    }
    public void setCompletedOn(Integer completedOn) {
        this.completedOn = completedOn;
    }
    public Integer getStartTime() {
        return startTime;
    }
    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }
    public Integer getEndTime() {
        return endTime;
    }
    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }
}
