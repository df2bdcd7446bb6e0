/*
 * Maps one row of glam_device_hardware, a hardware family and PCB pair keyed by a generated
 * gdh_id. GlamDeviceDefault and GlamDeviceFirmware reach it through their gdh_id columns as a lazy
 * many-to-one reference. This class keeps no link back to them.
 */
package com.elranix.glam.dbo.iot;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@SuppressWarnings("unused")
@Entity
@Table(name = "glam_device_hardware")
public class GlamDeviceHardware implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gdh_id")
    private int gdhId;

    @Column(name = "gdh_family")
    private String hwFamily;

    @Column(name = "gdh_pcb")
    private String hwPCB;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * The database sets this column. The setter below only changes the in-memory value, which is
     * never inserted or updated.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    //----------------------------------

    public int getGdhId() {
        return gdhId;
    }

    public void setGdhId(int gdhId) {
        this.gdhId = gdhId;
    }

    public String getHwFamily() {
        return hwFamily;
    }

    public void setHwFamily(String hwFamily) {
        this.hwFamily = hwFamily;
    }

    public String getHwPCB() {
        return hwPCB;
    }

    public void setHwPCB(String HwPCB) {
        this.hwPCB = HwPCB;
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

    //----------------------------------
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamDeviceHardware that = (GlamDeviceHardware) o;
        // Equality uses only gdhId, so two unsaved instances with id 0 are equal.
        return gdhId == that.gdhId;
    }

    @Override
    public int hashCode() {
        // The hash shifts once an id is assigned, so avoid holding unsaved instances in hash-based
        // collections across a save.
        return Objects.hash(gdhId);
    }
}
