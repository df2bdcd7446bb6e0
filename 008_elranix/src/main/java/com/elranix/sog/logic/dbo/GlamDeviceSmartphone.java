/*
 * Maps one row of glam_device_smartphone as a Hibernate entity: the keyholder's user id, the
 * device's own id, name, version and OS, and the time it was last seen. Every field has a plain
 * getter and setter, and the caller's session stores changes.
 */
package com.elranix.sog.logic.dbo;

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
 * A smartphone of a keyholder, identified by its device id, with when it was last seen.
 */
@Entity
@Table(name = "glam_device_smartphone")
public class GlamDeviceSmartphone implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Surrogate key generated by the database on insert; the device's own identifier is the
     * separate deviceId, and nothing here makes it unique.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "device_smartphone_id")
    private Integer id;
    @Column(name = "device_id")
    private String deviceId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "device_name")
    private String name;
    @Column(name = "device_version")
    private String version;
    @Column(name = "device_os")
    private String os;
    /**
     * Stored as a full timestamp. Unlike the last_changed_on columns, Hibernate writes it, so it
     * holds whatever the caller last set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_seen")
    private Date lastSeen;

    public GlamDeviceSmartphone() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }
}
