/*
 * Maps one row of glam_srm_shared_access_point_history, which holds two required string ids, a
 * creator and creation time, two enum values stored by name, and a last-changed time. The class
 * holds values for JPA to read and write and for JAXB to marshal. Its getters and setters are
 * plain and it has no logic of its own.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_srm_shared_access_point_history")
@XmlRootElement
public class GlamSrmSharedAccessPointHistory extends GlamHistoryBase implements Serializable {

    private static final long serialVersionUID = 1L;
   
    /**
     * Both id columns are non-optional and share their column names with the key in
     * GlamSrmSharedAccessPointPK, so each history row carries the same pair of values that
     * identifies a shared access point.
     */
    @Basic(optional = false)
    @Column(name = "glam_srm_sh_id")
    private String glamSrmShId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * TIMESTAMP keeps the time of day as well as the date; the same holds for glamSrmLastChanged
     * below.
     */
    @Column(name = "glam_srm_share_created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmShareCreatedOn;
    @Column(name = "glam_srm_share_created_by")
    private String glamSrmShareCreatedBy;
    /**
     * Both enums are stored by constant name. Renaming a constant in IShareLockEnums makes older
     * history rows unreadable, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_share_status")
    private IShareLockEnums.eShareStatus glamSrmShareStatus;
    @Enumerated(EnumType.STRING)
    @Column(name = "glam_srm_sh_transaction_policy")
    private IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy;
    @Column(name = "glam_srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date glamSrmLastChanged;
    
    /**
     * JPA and JAXB both need this no-argument constructor to create instances; every field starts
     * null.
     */
    public GlamSrmSharedAccessPointHistory() {
    }

    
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

    public Date getGlamSrmShareCreatedOn() {
        return glamSrmShareCreatedOn;
    }

    public void setGlamSrmShareCreatedOn(Date glamSrmShareCreatedOn) {
        this.glamSrmShareCreatedOn = glamSrmShareCreatedOn;
    }

    public String getGlamSrmShareCreatedBy() {
        return glamSrmShareCreatedBy;
    }

    public void setGlamSrmShareCreatedBy(String glamSrmShareCreatedBy) {
        this.glamSrmShareCreatedBy = glamSrmShareCreatedBy;
    }

    public IShareLockEnums.eShareStatus getGlamSrmShareStatus() {
        return glamSrmShareStatus;
    }

    public void setGlamSrmShareStatus(IShareLockEnums.eShareStatus glamSrmShareStatus) {
        this.glamSrmShareStatus = glamSrmShareStatus;
    }

    public IShareLockEnums.eSharePolicy getGlamSrmShTransactionPolicy() {
        return glamSrmShTransactionPolicy;
    }

    public void setGlamSrmShTransactionPolicy(IShareLockEnums.eSharePolicy glamSrmShTransactionPolicy) {
        this.glamSrmShTransactionPolicy = glamSrmShTransactionPolicy;
    }

    public Date getGlamSrmLastChanged() {
        return glamSrmLastChanged;
    }

    public void setGlamSrmLastChanged(Date glamSrmLastChanged) {
        this.glamSrmLastChanged = glamSrmLastChanged;
    }
}
