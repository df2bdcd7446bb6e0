/*
 * Maps one row of the glam_active_alarm table to a JPA entity keyed by the string alarmId, with
 * nullable columns for a notification number, a creation timestamp, a transaction id, lock
 * identifiers and a keyholder id. The named queries give one exact-match lookup per mapped field
 * plus a full-table select, and the XmlRootElement annotation lets JAXB write the entity as an XML
 * document. Identity in equals, hashCode and toString rests on alarmId alone, so the key must be
 * set before instances go into hashed collections.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_active_alarm")
@XmlRootElement
@NamedQueries({
    // Each query except findAll binds one named parameter spelled like the field it filters on;
    // findByAlarmCreatedOn matches the timestamp exactly, to the precision stored in the column.
    @NamedQuery(name = "GlamActiveAlarm.findAll", query = "SELECT g FROM GlamActiveAlarm g"),
    @NamedQuery(name = "GlamActiveAlarm.findByAlarmId", query = "SELECT g FROM GlamActiveAlarm g WHERE g.alarmId = :alarmId"),
    @NamedQuery(name = "GlamActiveAlarm.findByAlarmNotificationId", query = "SELECT g FROM GlamActiveAlarm g WHERE g.alarmNotificationId = :alarmNotificationId"),
    @NamedQuery(name = "GlamActiveAlarm.findByAlarmCreatedOn", query = "SELECT g FROM GlamActiveAlarm g WHERE g.alarmCreatedOn = :alarmCreatedOn"),
    @NamedQuery(name = "GlamActiveAlarm.findByTransactionId", query = "SELECT g FROM GlamActiveAlarm g WHERE g.transactionId = :transactionId"),
    @NamedQuery(name = "GlamActiveAlarm.findByLockRfId", query = "SELECT g FROM GlamActiveAlarm g WHERE g.lockRfId = :lockRfId"),
    @NamedQuery(name = "GlamActiveAlarm.findByLockSerialNo", query = "SELECT g FROM GlamActiveAlarm g WHERE g.lockSerialNo = :lockSerialNo"),
    @NamedQuery(name = "GlamActiveAlarm.findByKeyholderId", query = "SELECT g FROM GlamActiveAlarm g WHERE g.keyholderId = :keyholderId")})
public class GlamActiveAlarm implements Serializable {
    private static final long serialVersionUID = 1L;
    // The key has no generated-value annotation, so the caller must assign alarmId before
    // persisting; optional = false forbids null here.
    @Id
    @Basic(optional = false)
    @Column(name = "alarm_id")
    private String alarmId;
    @Column(name = "alarm_notification_id")
    private Integer alarmNotificationId;
    // TIMESTAMP maps both date and time of day, not just the calendar date.
    @Column(name = "alarm_created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alarmCreatedOn;
    @Column(name = "transaction_id")
    private String transactionId;
    @Column(name = "lock_rf_id")
    private String lockRfId;
    @Column(name = "lock_serial_no")
    private String lockSerialNo;
    @Column(name = "keyholder_id")
    private String keyholderId;

    public GlamActiveAlarm() {
    }

    // Sets only the key; every other column stays null until its setter is called.
    public GlamActiveAlarm(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public Integer getAlarmNotificationId() {
        return alarmNotificationId;
    }

    public void setAlarmNotificationId(Integer alarmNotificationId) {
        this.alarmNotificationId = alarmNotificationId;
    }

    public Date getAlarmCreatedOn() {
        return alarmCreatedOn;
    }

    public void setAlarmCreatedOn(Date alarmCreatedOn) {
        this.alarmCreatedOn = alarmCreatedOn;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getLockRfId() {
        return lockRfId;
    }

    public void setLockRfId(String lockRfId) {
        this.lockRfId = lockRfId;
    }

    public String getLockSerialNo() {
        return lockSerialNo;
    }

    public void setLockSerialNo(String lockSerialNo) {
        this.lockSerialNo = lockSerialNo;
    }

    public String getKeyholderId() {
        return keyholderId;
    }

    public void setKeyholderId(String keyholderId) {
        this.keyholderId = keyholderId;
    }

    @Override
    public int hashCode() {
        // The hash uses only alarmId, so it agrees with equals; a null id hashes to 0.
        int hash = 0;
        hash += (alarmId != null ? alarmId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamActiveAlarm)) {
            return false;
        }
        GlamActiveAlarm other = (GlamActiveAlarm) object;
        // Returns false when exactly one id is null or the ids differ; when both ids are null
        // neither branch fires, so two separate instances without ids count as equal.
        if ((this.alarmId == null && other.alarmId != null) || (this.alarmId != null && !this.alarmId.equals(other.alarmId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, so two rows with the same alarmId but different columns print
        // alike.
        return "com.elranix.glam.dbo.GlamActiveAlarm[ alarmId=" + alarmId + " ]";
    }
    
}
