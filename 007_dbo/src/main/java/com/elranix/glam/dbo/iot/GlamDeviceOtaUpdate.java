package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Live OTA update row; the same columns also appear in the history table through the shared base
 * class.
 */
@Entity
@Table(name = "glam_device_ota_update")
public class GlamDeviceOtaUpdate extends GlamDeviceOtaUpdateBase implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "gdou_id")
    private int updateId; // PK

    //----------------------------------

    public int getUpdateId() {
        return updateId;
    }

    public void setUpdateId(int updateId) {
        this.updateId = updateId;
    }

    //----------------------------------

    @Override
    @Transient
    public int getOtaUpdateId() {
        return updateId;
    }

    //----------------------------------

    /**
     * Increments the update counter, starting it at zero when it is not set yet.
     */
    @Override
    @Transient
    public void incrementUpdateCount() {
        if (updateCount == null) {
            updateCount = 0;
        } else {
            updateCount++;
        }
    }

    /**
     * Updates the state of the update and increments counter of tries in the such state
     * In case the previous state was not equal to one to be set, update counter is reset.
     *
     * @param updatedState - next update state of the firmware
     */
    @Override
    @Transient
    public void updateState(IOT_Enums.eOtaUpdateState updatedState) {
        if (updateState != updatedState) {
            updateCount = 0;
        } else {
            incrementUpdateCount();
        }
        setUpdateState(updatedState);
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
        GlamDeviceOtaUpdate that = (GlamDeviceOtaUpdate) o;
        return updateId == that.updateId;
    }

    @Override
    public int hashCode() {
        // Based only on the generated id, which is 0 until the row is inserted.
        return Objects.hash(updateId);
    }

}
