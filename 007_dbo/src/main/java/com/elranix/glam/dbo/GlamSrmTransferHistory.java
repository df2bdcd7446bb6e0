/*
 * History entity recording that a transfer was performed for a referenced history id, with a type
 * code saying whether a lock or a key was transferred. Both public factories go through one
 * private builder that sets the inherited action and changed-by fields plus the history id and
 * type code. All other fields keep their defaults.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_srm_transfer_history")
public class GlamSrmTransferHistory extends GlamHistoryBase implements Serializable {
    private static final String PERFORMED = "PERFORMED";  

    /**
     * Type codes stored in transfer_entity: 1 marks a lock transfer and 2 marks a key transfer.
     */
    public static final Short TRANSFER_LOCK = 1;
    public static final Short TRANSFER_KEY = 2;
       
    @Column(name = "transfer_entity")
    private Short transferEntity;
    /**
     * Mapped as non-optional, so the hisId passed to the factories is expected to be non-null.
     */
    @Basic(optional = false)
    @Column(name = "entity_his_id")
    private Long entityHisId;   

    public Short getTransferEntity() {
        return transferEntity;
    }

    public void setTransferEntity(Short transferEntity) {
        this.transferEntity = transferEntity;
    }

    public Long getEntityHisId() {
        return entityHisId;
    }

    public void setEntityHisId(Long entityHisId) {
        this.entityHisId = entityHisId;
    }      

    @XmlTransient
    private static GlamSrmTransferHistory from(Short entityType, Long hisId, String userId, String hisAction) {
        // Each call returns a new instance that this code does not persist. For example,
        // transferKey(7L, userId) yields type 2 and action PERFORMED for history id 7.
        GlamSrmTransferHistory history = new GlamSrmTransferHistory();

        history.setHisAction(hisAction);
        history.setLastChangedBy(userId);
        history.setEntityHisId(hisId);
        history.setTransferEntity(entityType);

        return history;
    }

    @XmlTransient
    public static GlamSrmTransferHistory transferLock(Long hisId, String userId) {
        return from(TRANSFER_LOCK, hisId, userId, PERFORMED);
    }

    @XmlTransient
    public static GlamSrmTransferHistory transferKey(Long hisId, String userId){
        return from(TRANSFER_KEY, hisId, userId, PERFORMED);
    }
}
