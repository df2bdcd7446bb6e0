/*
 * Maps one row of the device activity table: the database assigns the id on insert, and every
 * other field is a plain column that callers set before saving.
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
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An activity reported by a device: a code (whose text comes from GlamActivityLookup), its meta
 * data and the time it was logged.
 */
@Entity
@Table(name = "glam_activity_log_device")
public class GlamActivityLogDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it is null until the identity column supplies a value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * The device appears both as a numeric id and as its euid string, and nothing here keeps the
     * two in step.
     */
    @Column(name = "device_id")
    private Integer deviceId;
    @Column(name = "device_euid")
    private String deviceEuid;
    @Column(name = "code")
    private String code;
    /**
     * Mapped as a large object, so the meta text is not limited to the size of an ordinary string
     * column.
     */
    @Column(name = "meta")
    @Lob
    private String meta;
    /**
     * Stored with date and time of day and written from this field on insert; the database does
     * not fill it.
     */
    @Column(name = "time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    public GlamActivityLogDevice() {
    }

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

    public String getDeviceEuid() {
        return deviceEuid;
    }

    public void setDeviceEuid(String deviceEuid) {
        this.deviceEuid = deviceEuid;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

}
