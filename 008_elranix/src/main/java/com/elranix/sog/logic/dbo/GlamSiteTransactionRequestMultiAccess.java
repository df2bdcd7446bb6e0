/*
 * Maps one row of glam_site_transaction_request_multi_access, which ties a request id and an
 * access point to one asset and one user id. Its fields mirror the transaction-side multi access
 * entity, except that the request is keyed by an Integer rather than a string. The database
 * assigns rmaId and lastChangedOn.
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
 * A keyholder named to verify a multi access asset of a site transaction request.
 */
@Entity
@Table(name = "glam_site_transaction_request_multi_access")
public class GlamSiteTransactionRequestMultiAccess implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is inserted; the IDENTITY strategy leaves the value to the database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "rma_id")
    private Integer rmaId;
    /**
     * An Integer, so it can stay null on a new instance; the transaction-side table uses a string
     * siteTransactionId instead.
     */
    @Column(name = "request_id")
    private Integer requestId;
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * A primitive int that defaults to 0 on a new instance and cannot hold a null from the column.
     */
    @Column(name = "asset_id")
    private int assetId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Not insertable or updatable and without a setter, so only the database sets it, and the
     * value is seen after the row is loaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamSiteTransactionRequestMultiAccess() {
    }

    public Integer getRmaId() {
        return rmaId;
    }

    public void setRmaId(Integer rmaId) {
        this.rmaId = rmaId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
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
