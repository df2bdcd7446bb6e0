/*
 * Maps one row of glam_lrt_device_ota_schedule. Each row pairs an OTA schedule task type with the
 * current state of its long-running task and the name of whoever last changed it. Both enums are
 * stored by constant name and start at NONE. notBusy and isBusy read only taskState, so a row
 * counts as idle only while its state is NONE. Identity rests on scheduleId alone, which the
 * caller must assign.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "glam_lrt_device_ota_schedule")
public class GlamLRTDeviceOTASchedule implements Serializable {

    private static final long serialVersionUID = 202207140001L;

    @Id
    @Basic(optional = false)
    @Column(name = "gdosw_id")
    private int scheduleId;

    /**
     * The column stores the constant's name, so renaming a constant stops existing rows from
     * reading back. New objects start at NONE.
     */
    @Column(name = "task_type")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eLongRunningTaskOtaSchedule taskType = IOT_Enums.eLongRunningTaskOtaSchedule.NONE;

    @Column(name = "task_state")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eLongRunningTaskState taskState = IOT_Enums.eLongRunningTaskState.NONE;

    @Column(name = "last_changed_by")
    private String lastChangedBy;


    /**
     * The persistence provider never inserts or updates this column. setLastChangedOn therefore
     * changes only the in-memory copy, and the stored value comes from the database side.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date	lastChangedOn;

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public IOT_Enums.eLongRunningTaskOtaSchedule getTaskType() {
        return taskType;
    }

    public void setTaskType(IOT_Enums.eLongRunningTaskOtaSchedule taskType) {
        this.taskType = taskType;
    }

    public IOT_Enums.eLongRunningTaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(IOT_Enums.eLongRunningTaskState taskState) {
        this.taskState = taskState;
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

    @Transient
    public boolean notBusy() {
        // Enum constants are compared by reference. If setTaskState(null) was called, the state is
        // not NONE, so the row reads as busy.
        return (this.taskState == IOT_Enums.eLongRunningTaskState.NONE); }

    @Transient
    public boolean isBusy() { return !notBusy(); }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses getClass instead of instanceof, so an instance of a subclass never equals a
        // plain instance, even when both carry the same scheduleId; hashCode uses the same single
        // field.
        if (o == null || getClass() != o.getClass()) return false;
        GlamLRTDeviceOTASchedule that = (GlamLRTDeviceOTASchedule) o;
        return scheduleId == that.scheduleId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheduleId);
    }
}
