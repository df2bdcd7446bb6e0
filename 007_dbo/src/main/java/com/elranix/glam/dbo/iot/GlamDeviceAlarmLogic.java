/*
 * Maps a row that ties alarm logic to a device type string and a revision number, with a key from
 * the identity column.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Scripted alarm logic for a device type, optionally for one hardware revision of it.
 */
@Entity
@Table(name = "glam_device_alarm_logic")
public class GlamDeviceAlarmLogic implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the identity column assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "dal_id")
    private Integer dalId;
    @Column(name = "dal_device_type")
    private String dalDeviceType;
    /**
     * A nullable Integer, so a missing revision is distinct from revision 0; this entity gives
     * null no meaning of its own.
     */
    @Column(name = "dal_revision")
    private Integer dalRevision;

    public GlamDeviceAlarmLogic() {
    }

    public Integer getDalId() {
        return dalId;
    }

    public void setDalId(Integer dalId) {
        this.dalId = dalId;
    }

    public String getDalDeviceType() {
        return dalDeviceType;
    }

    public void setDalDeviceType(String dalDeviceType) {
        this.dalDeviceType = dalDeviceType;
    }

    public Integer getDalRevision() {
        return dalRevision;
    }

    public void setDalRevision(Integer dalRevision) {
        this.dalRevision = dalRevision;
    }

}
