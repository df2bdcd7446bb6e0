/*
 * Maps one queued action for a device. The action name and its state are free strings, the data is
 * a large text object, and the row carries a creation time and the last changer. Nothing in the
 * entity advances the state, so callers update actionState and save.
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
 * An action waiting to be carried out for a device (for example its registration), with its data.
 */
@Entity
@Table(name = "glam_device_pending_action")
public class GlamDevicePendingAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * A plain id with no association to Device, so no device row is loaded or checked.
     */
    @Column(name = "device_id")
    private Integer deviceId;
    @Column(name = "action")
    private String action;
    /**
     * Free text rather than an enum, so any state string can be stored, and writers and readers
     * must use the same values.
     */
    @Column(name = "action_state")
    private String actionState;
    /**
     * Mapped as a large object, so the action data can exceed an ordinary string column.
     */
    @Column(name = "action_data")
    @Lob
    private String actionData;
    /**
     * Written from this field on insert, unlike last_changed_on, which only the database sets.
     */
    @Column(name = "action_created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date actionCreatedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * insertable and updatable are false, so a value set here is never saved.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamDevicePendingAction() {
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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionState() {
        return actionState;
    }

    public void setActionState(String actionState) {
        this.actionState = actionState;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public Date getActionCreatedOn() {
        return actionCreatedOn;
    }

    public void setActionCreatedOn(Date actionCreatedOn) {
        this.actionCreatedOn = actionCreatedOn;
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
