/*
 * Maps one row of glam_ao_schedule. The row ties a key, keyholder, lock and transaction to a start
 * and end value. It also holds the confirmation status stored by enum name, a text
 * transactionDiff, a lock count and the change stamp. The id comes from the database on insert and
 * the change time is never written by JPA. Everything else is plain get and set with no checks, so
 * callers are responsible for consistent values.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;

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

/**
 * A schedule as it was sent to a key (access object): lock, keyholder, transaction and time window,
 * whether the key confirmed the download, a hash of the transaction as sent, and how often the
 * lock was closed under it.
 */
@Entity
@Table(name = "glam_ao_schedule")
public class GlamAoSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves id null until the insert runs, so code that needs the key must
     * flush or persist first.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ao_schedule_id")
    private Integer id;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "transaction_id")
    private String transactionId;
    /**
     * transStart and transEnd are nullable Integers, and the class does not check that start comes
     * before end.
     */
    @Column(name = "trans_start")
    private Integer transStart;
    @Column(name = "trans_end")
    private Integer transEnd;
    /**
     * EnumType.STRING stores the constant's name, so renaming a constant in
     * eKeyScheduleConfirmation leaves older rows with names that no longer map to a constant.
     */
    @Column(name = "download_status")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eKeyScheduleConfirmation downloadStatus;
    @Column(name = "transaction_diff")
    private String transactionDiff;
    /**
     * Nullable Integer, so a schedule with no count yet holds null rather than 0.
     */
    @Column(name = "trans_lock_count")
    private Integer transLockCount;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Left out of inserts and updates, so the database supplies this value; it is only filled
     * after the row is read back.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamAoSchedule() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Integer getTransStart() {
        return transStart;
    }

    public void setTransStart(Integer transStart) {
        this.transStart = transStart;
    }

    public Integer getTransEnd() {
        return transEnd;
    }

    public void setTransEnd(Integer transEnd) {
        this.transEnd = transEnd;
    }

    public IShareLockEnums.eKeyScheduleConfirmation getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(IShareLockEnums.eKeyScheduleConfirmation downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getTransactionDiff() {
        return transactionDiff;
    }

    public void setTransactionDiff(String transactionDiff) {
        this.transactionDiff = transactionDiff;
    }

    public Integer getTransLockCount() {
        return transLockCount;
    }

    public void setTransLockCount(Integer transLockCount) {
        this.transLockCount = transLockCount;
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

    /**
     * A value set here is kept in memory only and is not written by JPA.
     */
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

}
