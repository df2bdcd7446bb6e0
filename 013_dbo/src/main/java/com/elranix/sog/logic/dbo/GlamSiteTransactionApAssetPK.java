/*
 * Composite primary key meant to be embedded in an entity. It combines a site transaction id, an
 * access point id and an asset id, and each is mapped to a non-optional column. Equality and
 * hashing use all three values, so two key objects built from the same values identify the same
 * row and can serve interchangeably as map keys or persistence-context identities.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSiteTransactionApAssetPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
    @Basic(optional = false)
    @Column(name = "asset_id")
    private int assetId;

    /**
     * No-argument constructor that JPA needs to create the embeddable before it fills the fields
     * from a row.
     */
    public GlamSiteTransactionApAssetPK() {
    }

    public GlamSiteTransactionApAssetPK(String siteTransactionId, String accessPointId, int assetId) {
        this.siteTransactionId = siteTransactionId;
        this.accessPointId = accessPointId;
        this.assetId = assetId;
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

    @Override
    public int hashCode() {
        // Adds the two string hashes (a null counts as zero) to the asset id, and int overflow
        // simply wraps. For example, ids "a" and "b" with asset 5 give 97 + 98 + 5 = 200. Swapping
        // the two strings gives the same hash, and equals still tells those keys apart.
        int hash = 0;
        hash += (siteTransactionId != null ? siteTransactionId.hashCode() : 0);
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        hash += assetId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSiteTransactionApAssetPK)) {
            return false;
        }
        GlamSiteTransactionApAssetPK other = (GlamSiteTransactionApAssetPK) object;
        // Null-tolerant comparison: two null ids match, but a null on only one side fails, as does
        // any other mismatch.
        if ((this.siteTransactionId == null && other.siteTransactionId != null) || (this.siteTransactionId != null && !this.siteTransactionId.equals(other.siteTransactionId))) {
            return false;
        }
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        if (this.assetId != other.assetId) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetPK[ siteTransactionId=" + siteTransactionId + ", accessPointId=" + accessPointId + ", assetId=" + assetId + " ]";
    }
    
}
