/*
 * Maps one row of glam_site_transaction_multi_access, which ties a site transaction and an access
 * point to one asset and one user id. Callers set the fields and persist the entity. The database
 * fills maId and lastChangedOn, and a new instance sees neither until it is saved or reloaded.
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
 * A keyholder verifying a multi access asset of a site transaction.
 */
@Entity
@Table(name = "glam_site_transaction_multi_access")
public class GlamSiteTransactionMultiAccess implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by the database on insert (IDENTITY), so it stays null on an instance that has not
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ma_id")
    private Integer maId;
    /**
     * Held as a string, whereas the matching request table refers to its request by an Integer
     * requestId.
     */
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * A primitive int, so a new instance holds 0 until it is set, and the column cannot be mapped
     * back as null.
     */
    @Column(name = "asset_id")
    private int assetId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * JPA leaves this column out of inserts and updates and there is no setter, so its value comes
     * only from the database when the row is read.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamSiteTransactionMultiAccess() {
    }

    public Integer getMaId() {
        return maId;
    }

    public void setMaId(Integer maId) {
        this.maId = maId;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getAssetId() {
        return assetId;
    }

    public void setAssetId(int assetId) {
        this.assetId = assetId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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
}
