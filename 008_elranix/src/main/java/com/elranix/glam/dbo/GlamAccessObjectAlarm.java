/*
 * Maps one alarm row for an access object: its type, when it was triggered and cleared, and a
 * change time kept by the database. It links to the access object only through the plain
 * accessObjectId string, with no JPA relation.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.KeyAlarm;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "glam_access_object_alarm")
public class GlamAccessObjectAlarm implements Serializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * Generated by the database identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "aoa_id")
    private Integer aoaId;
    
    /**
     * A plain string column, so no cascade from GlamAccessObject reaches these rows.
     */
    @Column(name = "access_object_id")
    private String accessObjectId;
    
    /**
     * Stored as the constant name; renaming an alarm type breaks loading of rows that use the old
     * name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "aoa_alarm_type")
    private KeyAlarm.eAlarmType alarmType;
    
    @Column(name = "aoa_triggered_on")
    @Temporal(TemporalType.TIMESTAMP)    
    private Date triggeredOn;
    
    @Column(name = "aoa_cleared_on")
    @Temporal(TemporalType.TIMESTAMP)    
    private Date clearedOn;
    
    /**
     * Never written by Hibernate; the value comes from the database on load, and setLastChangedOn
     * changes only the in-memory copy.
     */
    @Column(name = "last_changed_on", updatable = false, insertable = false)    
    @Temporal(TemporalType.TIMESTAMP)        
    private Date lastChangedOn;
    
    public Integer getAoaId() {
        return aoaId;
    }

    public void setAoaId(Integer aoaId) {
        this.aoaId = aoaId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public KeyAlarm.eAlarmType getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(KeyAlarm.eAlarmType alarmType) {
        this.alarmType = alarmType;
    }

    public Date getTriggeredOn() {
        return triggeredOn;
    }

    public void setTriggeredOn(Date triggeredOn) {
        this.triggeredOn = triggeredOn;
    }

    public Date getClearedOn() {
        return clearedOn;
    }

    public void setClearedOn(Date clearedOn) {
        this.clearedOn = clearedOn;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }
}
