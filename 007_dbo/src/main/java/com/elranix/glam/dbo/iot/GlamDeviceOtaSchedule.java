/*
 * Maps one named window row with a cron expression string and an enabled flag. The entity stores
 * the expression as text and neither parses nor validates it. Deletion is only a flag in the row,
 * so any query that lists windows must filter on that flag to leave deleted ones out.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An OTA update window: a named cron schedule in which devices may be updated. Deleting only
 * marks the row.
 */
@Entity
@Table(name = "glam_device_ota_schedule_window")
public class GlamDeviceOtaSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field names differ from the gdosw_ column names, and JPQL queries use the field names.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gdosw_id")
    private Integer scheduleId;
    @Column(name = "gdosw_name")
    private String scheduleName;
    @Column(name = "gdosw_description")
    private String scheduleDescription;
    @Column(name = "gdosw_cron")
    private String scheduleCron;
    /**
     * A Boolean wrapper, so a null column loads as null, unlike isDeleted.
     */
    @Column(name = "gdosw_enabled")
    private Boolean scheduleEnabled;
    /**
     * A primitive boolean, so a new object starts as not deleted, and the column cannot be loaded
     * into it as null.
     */
    @Column(name = "gdosw_is_deleted")
    private boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * insertable and updatable are false, so only the database sets this value.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamDeviceOtaSchedule() {
    }

    public Integer getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getScheduleDescription() {
        return scheduleDescription;
    }

    public void setScheduleDescription(String scheduleDescription) {
        this.scheduleDescription = scheduleDescription;
    }

    public String getScheduleCron() {
        return scheduleCron;
    }

    public void setScheduleCron(String scheduleCron) {
        this.scheduleCron = scheduleCron;
    }

    public Boolean getScheduleEnabled() {
        return scheduleEnabled;
    }

    public void setScheduleEnabled(Boolean scheduleEnabled) {
        this.scheduleEnabled = scheduleEnabled;
    }

    /**
     * The bean property here is named deleted, but the annotations sit on fields, so the mapping
     * uses the field isDeleted.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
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

}
