/*
 * Maps the severity lookup rows that AlarmLogBase links through alarm_severity_id. Each row has an
 * enum severity type and a colour string, and its key is set by the caller, not generated.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An alarm severity level of the IoT alarms, with the colour the alarm is shown in.
 */
@Entity
@Table(name = "glam_alarm_severity")
public class GlamAlarmSeverity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With no generated value, severityId must be set before a new row is persisted.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "severity_id")
    private Short severityId;
    /**
     * Stored by enum constant name, so renaming a constant stops existing rows from mapping to it.
     */
    @Column(name = "severity_type")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eAlarmSeverity severityType;
    @Column(name = "severity_colour")
    private String severityColour;
    /**
     * Written from this field on insert and update, unlike last_changed_on.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * insertable and updatable are false, so this value only comes from the database on load;
     * setting it in code is never saved.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamAlarmSeverity() {
    }

    public Short getSeverityId() {
        return severityId;
    }

    public void setSeverityId(Short severityId) {
        this.severityId = severityId;
    }

    public IOT_Enums.eAlarmSeverity getSeverityType() {
        return severityType;
    }

    public void setSeverityType(IOT_Enums.eAlarmSeverity severityType) {
        this.severityType = severityType;
    }

    public String getSeverityColour() {
        return severityColour;
    }

    public void setSeverityColour(String severityColour) {
        this.severityColour = severityColour;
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
