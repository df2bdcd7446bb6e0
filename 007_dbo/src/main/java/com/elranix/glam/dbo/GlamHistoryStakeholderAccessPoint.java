/*
 * Maps a history row of glam_his_srm_stakeholder_access_point that snapshots a
 * GlamSrmStakeholderAccessPoint: its stakeholder id, access-point id and transaction policy. The
 * public factories created, updated and deleted all pass through one private builder. They differ
 * only in the action string it records, and the builder also records the acting user id through
 * setters inherited from GlamHistoryBase. Values are copied out of the source's embedded key, so
 * later changes to that key object do not alter a history row already built.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_his_srm_stakeholder_access_point")
public class GlamHistoryStakeholderAccessPoint extends GlamHistoryBase implements Serializable {

    /**
     * Stakeholder half of the source's composite key, declared non-optional, so a history row is
     * expected to carry it.
     */
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;

    /**
     * The {@link GlamAccessPoint} the {@link GlamSrmStakeholder} is accessible
     * on.
     */
    @Basic(optional = false)
    @Column(name = "glam_access_point_access_point_id")
    private String accessPointId;

    /**
     * The new transaction policy for the stakeholder on this access-point
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_sh_transaction_policy")
    private IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy;

    public String getGlamSrmShId() {
        return glamSrmShId;
    }

    public void setGlamSrmShId(String glamSrmShId) {
        this.glamSrmShId = glamSrmShId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public IShareLockEnums.eSharePolicy getGlamSrmShTransactionPolicy() {
        return glamSrmShTransactionPolicy;
    }

    public void setGlamSrmShTransactionPolicy(IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy) {
        this.glamSrmShTransactionPolicy = glamSrmShTransactionPolicy;
    }

    /**
     * Reads both ids from getGlamSrmStakeholderAccessPointPK(), so the source must have its
     * embedded key set, or these calls throw NullPointerException. The policy is copied as is and
     * may be null, because its column is not declared non-optional.
     */
    @XmlTransient
    private static GlamHistoryStakeholderAccessPoint from(GlamSrmStakeholderAccessPoint entity, String userId, String hisAction) {
        GlamHistoryStakeholderAccessPoint history = new GlamHistoryStakeholderAccessPoint();
        history.setHisAction(hisAction);
        history.setLastChangedBy(userId);
        history.setAccessPointId(entity.getGlamSrmStakeholderAccessPointPK().getGlamAccessPointAccessPointId());
        history.setGlamSrmShId(entity.getGlamSrmStakeholderAccessPointPK().getGlamSrmShId());    
        history.setGlamSrmShTransactionPolicy(entity.getGlamSrmShTransactionPolicy());
        return history;
    }
    
    /**
     * Each factory passes a fixed action string to from. For example, updated(e, u) yields
     * hisAction "UPDATED" and lastChangedBy u, with the ids and policy taken from e.
     */
    @XmlTransient
    public static GlamHistoryStakeholderAccessPoint created(GlamSrmStakeholderAccessPoint entity, String userId){
        return from(entity, userId, "CREATED");
    }
    
    @XmlTransient
    public static GlamHistoryStakeholderAccessPoint updated(GlamSrmStakeholderAccessPoint entity, String userId){
        return from(entity, userId, "UPDATED");
    }
    
    @XmlTransient
    public static GlamHistoryStakeholderAccessPoint deleted(GlamSrmStakeholderAccessPoint entity, String userId){
        return from(entity, userId, "DELETED");
    }
}
