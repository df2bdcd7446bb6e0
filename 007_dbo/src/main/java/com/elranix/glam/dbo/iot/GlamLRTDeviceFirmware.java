/*
 * Maps one row of glam_lrt_device_firmware, recording which long-running task type and task state
 * apply to a firmware id. A new instance starts with both the task type and the task state set to
 * NONE. The busy checks derive only from taskState. Equality and hashing use only firmwareId.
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
@Table(name = "glam_lrt_device_firmware")
public class GlamLRTDeviceFirmware implements Serializable {

    private static final long serialVersionUID = 202207140001L;

    /**
     * The id is not generated, so the caller must assign it; it stays null until set.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "gdf_id")
    Integer firmwareId;


    /**
     * Both enums are stored by constant name, and NONE is only the default for new instances.
     * Loading a row replaces the default with the column's value.
     */
    @Column(name = "task_type")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eLongRunningTaskFirmware taskType = IOT_Enums.eLongRunningTaskFirmware.NONE;

    @Column(name = "task_state")
    @Enumerated(EnumType.STRING)
    protected IOT_Enums.eLongRunningTaskState taskState = IOT_Enums.eLongRunningTaskState.NONE;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public Integer getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(Integer firmwareId) {
        this.firmwareId = firmwareId;
    }

    public IOT_Enums.eLongRunningTaskFirmware getTaskType() {
        return taskType;
    }

    public void setTaskType(IOT_Enums.eLongRunningTaskFirmware taskType) {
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

    /**
     * This is not a persisted property. It returns true only when taskState is NONE.
     */
    @Transient
    public boolean notBusy() {
        return taskState == IOT_Enums.eLongRunningTaskState.NONE;
    }

    @Transient
    public boolean isBusy() {
        // This method is the negation of notBusy. For example, a NONE state gives false, while any
        // other state, including null, gives true.
        return !notBusy();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamLRTDeviceFirmware that = (GlamLRTDeviceFirmware) o;
        // Objects.equals is null-safe, so two instances whose ids are both unset, and therefore
        // null, compare equal.
        return Objects.equals(firmwareId, that.firmwareId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(firmwareId);
    }
}
