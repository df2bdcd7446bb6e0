/*
 * Maps rows of glam_access_point_log read-only: every column is marked insertable and updatable
 * false. JPA therefore never writes any of these fields, and values changed through the setters
 * stay in memory only. It carries just the log id, lock id, log time and notification id, so
 * queries load no other columns.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read view of an access point log entry (glam_access_point_log) with only the lock, time and
 * notification id.
 */
@Entity
@Table(name = "glam_access_point_log")
public class GlamAccessPointLogMinimal implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is read from the database; a value set here is not written back.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "access_point_log_id", insertable = false, updatable = false)
    private String accessPointLogId;
    @Column(name = "access_point_id", insertable = false, updatable = false)
    private String accessPointId;
    /**
     * A primitive int, so it reads 0 on a new object until a row is loaded into it.
     */
    @Column(name = "key_log_time", insertable = false, updatable = false)
    private int keyLogTime;
    /**
     * An Integer, so a null column stays null.
     */
    @Column(name = "log_notification_id", insertable = false, updatable = false)
    private Integer logNotificationId;

    public GlamAccessPointLogMinimal() {
    }

    public String getAccessPointLogId() {
        return accessPointLogId;
    }

    public void setAccessPointLogId(String accessPointLogId) {
        this.accessPointLogId = accessPointLogId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getKeyLogTime() {
        return keyLogTime;
    }

    public void setKeyLogTime(int keyLogTime) {
        this.keyLogTime = keyLogTime;
    }

    public Integer getLogNotificationId() {
        return logNotificationId;
    }

    public void setLogNotificationId(Integer logNotificationId) {
        this.logNotificationId = logNotificationId;
    }

}
