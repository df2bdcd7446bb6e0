/*
 * Maps one row of glam_device_ota_update_history, which carries every column of
 * GlamDeviceOtaUpdateBase plus its own generated his_id, an action string and the id of the live
 * update.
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
import javax.persistence.Transient;

@Entity
@Table(name = "glam_device_ota_update_history")
public class GlamDeviceOtaUpdateHistory extends GlamDeviceOtaUpdateBase implements Serializable {
    private static final long serialVersionUID = 202207140001L;

    /**
     * A long identity key of its own, separate from the update id below.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "his_id")
    private long hisId;

    @Column(name = "his_action")
    private String hisAction;

    /**
     * Holds the gdou_id of the live update as a plain column, not a relation or key, so nothing in
     * this mapping stops many history rows from sharing one update id.
     */
    @Column(name = "gdou_id")
    private int updateId;

    //----------------------------------

    public long getHisId() {
        return hisId;
    }

    public void setHisId(long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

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
        // Returns the copied gdou_id rather than hisId, so code using getOtaUpdateId sees the same
        // number for a history row and the live update it came from.
        return updateId;
    }

}
