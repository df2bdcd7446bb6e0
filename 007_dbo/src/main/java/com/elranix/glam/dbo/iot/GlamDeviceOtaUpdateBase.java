/*
 * Holds the columns and behaviour shared by the live OTA update entity and its history entity. As
 * a mapped superclass it has no table of its own: each subclass maps these fields into its own
 * table and adds its own id. An update ties a device, an OTA schedule and a firmware through plain
 * id columns, each with a lazy read-only reference over the same column. updateState(...) changes
 * the state and keeps updateCount as the number of repeats of the current state, while the outcome
 * starts as PENDING.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@MappedSuperclass
@SuppressWarnings("unused")
public abstract class GlamDeviceOtaUpdateBase implements Serializable {
    protected static final long serialVersionUID = 202207140001L;

    @Column(name = "device_id")
    protected Integer deviceId;

    @Column(name = "gdosw_id")
    protected Integer scheduleId;

    @Column(name = "gdf_id")
    protected Integer firmwareId;

    /**
     * Stored by constant name, so renaming an eOtaUpdateState constant stops it matching rows
     * already saved, while reordering the constants does not affect them.
     */
    @Column(name = "gdou_state")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eOtaUpdateState updateState;

    /**
     * Not touched by updateState or incrementUpdateCount; callers keep it up to date themselves.
     */
    @Column(name = "gdf_fail_count")
    protected Integer failCount;

    @Column(name = "last_changed_by")
    protected String lastChangedBy;

    /**
     * Filled by the database and never written by this mapping, so its setter affects only the
     * in-memory value.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    protected Date lastChangedOn;

    /**
     * Also stored by constant name. The constructor starts it at PENDING.
     */
    @Column(name = "gdou_outcome")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eOtaUpdateOutcome updateOutcome;

    @Column(name = "gdou_error")
    protected String updateError;

    /**
     * Written on insert only, so later changes to createdOn are not saved.
     */
    @Column(name = "created_on", updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    protected Date createdOn;

    @Column(name = "created_by")
    protected String createdBy;

    @Column(name = "gdou_ota_time_start")
    protected Integer otaTimeStart;

    @Column(name = "gdou_ota_time_end")
    protected Integer otaTimeEnd;

    @Column(name = "gdou_meta")
    protected String otaMeta;

    @Column(name = "gdou_completed_on")
    @Temporal(TemporalType.TIMESTAMP)
    protected Date completedOn;

    /**
     * Maintained by incrementUpdateCount and updateState below; it counts repeats of the current
     * state, not total attempts.
     */
    @Column(name = "gdf_update_count")
    protected Integer updateCount;

    @Column(name = "gdou_comment")
    protected String comment;

    /**
     * Starts as false for new instances, but the getter returns a loaded NULL as null.
     */
    @Column(name = "gdou_auto_fallback_schedule")
    protected Boolean autoFallbackSchedule = false;

    // Relation-ships
    @JoinColumn(name = "device_id", referencedColumnName = "device_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected Device glamDevice;

    /**
     * Like the device and firmware references, this one is read-only over a column mapped above.
     * Links are changed through scheduleId, deviceId and firmwareId, and an id with no matching
     * row yields null instead of an error.
     */
    @JoinColumn(name = "gdosw_id", referencedColumnName = "gdosw_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceOtaSchedule deviceOtaSchedule;

    @JoinColumn(name = "gdf_id", referencedColumnName = "gdf_id", insertable = false, updatable = false)
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamDeviceFirmware glamDeviceFirmware;

    //----------------------------------

    public GlamDeviceOtaUpdateBase() {
        // Runs for every instance, including those the provider builds when loading a row. The
        // loaded gdou_outcome value then overwrites it, even when that value is NULL.
        updateOutcome = IOT_Enums.eOtaUpdateOutcome.PENDING;
    }

    //----------------------------------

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

    public IOT_Enums.eOtaUpdateState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(IOT_Enums.eOtaUpdateState updateState) {
        this.updateState = updateState;
    }

    public Integer getFailCount() {
        return failCount;
    }

    public void setFailCount(Integer failCount) {
        this.failCount = failCount;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Device getGlamDevice() {
        return glamDevice;
    }

    public void setGlamDevice(Device glamDevice) {
        this.glamDevice = glamDevice;
    }

    public GlamDeviceOtaSchedule getDeviceOtaSchedule() {
        return deviceOtaSchedule;
    }

    public void setDeviceOtaSchedule(GlamDeviceOtaSchedule deviceOtaSchedule) {
        this.deviceOtaSchedule = deviceOtaSchedule;
    }

    public GlamDeviceFirmware getGlamDeviceFirmware() {
        return glamDeviceFirmware;
    }

    public void setGlamDeviceFirmware(GlamDeviceFirmware glamDeviceFirmware) {
        this.glamDeviceFirmware = glamDeviceFirmware;
    }

    public IOT_Enums.eOtaUpdateOutcome getUpdateOutcome() {
        return updateOutcome;
    }

    public void setUpdateOutcome(IOT_Enums.eOtaUpdateOutcome updateOutcome) {
        this.updateOutcome = updateOutcome;
    }

    public String getUpdateError() {
        return updateError;
    }

    public void setUpdateError(String updateError) {
        this.updateError = updateError;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Integer getOtaTimeStart() {
        return otaTimeStart;
    }

    public void setOtaTimeStart(Integer otaTimeStart) {
        this.otaTimeStart = otaTimeStart;
    }

    public Integer getOtaTimeEnd() {
        return otaTimeEnd;
    }

    public void setOtaTimeEnd(Integer otaTimeEnd) {
        this.otaTimeEnd = otaTimeEnd;
    }

    public String getOtaMeta() {
        return otaMeta;
    }

    public void setOtaMeta(String otaMeta) {
        this.otaMeta = otaMeta;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(Date completedOn) {
        this.completedOn = completedOn;
    }

    public Integer getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Integer updateCount) {
        this.updateCount = updateCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getAutoFallbackSchedule() {
        return autoFallbackSchedule;
    }

    public void setAutoFallbackSchedule(Boolean autoFallbackSchedule) {
        this.autoFallbackSchedule = autoFallbackSchedule;
    }

    //----------------------------------

    @Transient
    public abstract int getOtaUpdateId();

    //----------------------------------

    /**
     * Increments the update counter, starting it at zero when it is not set yet.
     */
    @Transient
    public void incrementUpdateCount() {
        // A null counter becomes 0 rather than 1, so the sequence of calls gives null, then 0,
        // then 1, then 2.
        if (updateCount == null) {
            updateCount = 0;
        } else {
            updateCount++;
        }
    }

    /**
     * Updates the state of the update and increments counter of tries in the such state
     * In case the previous state was not equal to one to be set, update counter is reset.
     *
     * @param updatedState - next update state of the firmware
     */
    @Transient
    public void updateState(IOT_Enums.eOtaUpdateState updatedState) {
        // A null current state matched by a null argument also counts as a repeat.
        if (updateState != updatedState) {
            updateCount = 0;
        } else {
            // Example: a row in state A with count 3 becomes B/0 after updateState(B), then B/1
            // and B/2 on two more B calls, then A/0 after updateState(A). A fresh row already in B
            // with a null count goes to B/0 through this branch.
            incrementUpdateCount();
        }
        // The state is assigned only after the counter is adjusted, because the comparison above
        // needs the old state.
        setUpdateState(updatedState);
    }

}
