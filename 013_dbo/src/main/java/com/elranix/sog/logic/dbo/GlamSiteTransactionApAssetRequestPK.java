/*
 * Composite primary key of the ap asset request entity, pairing an integer request id with an
 * access point id and an asset id. All three fields feed equals and hashCode, so two key objects
 * with the same values are interchangeable as identities.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSiteTransactionApAssetRequestPK implements Serializable {
    @Basic(optional = false)
    @Column(name = "request_id")
    private int requestId;
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
    @Basic(optional = false)
    @Column(name = "asset_id")
    private int assetId;

    public GlamSiteTransactionApAssetRequestPK() {
    }

    public GlamSiteTransactionApAssetRequestPK(int requestId, String accessPointId, int assetId) {
        this.requestId = requestId;
        this.accessPointId = accessPointId;
        this.assetId = assetId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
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

    @Override
    public int hashCode() {
        // Plain sum with int wraparound. For example, request 3, access point "b" (hash 98) and
        // asset 5 give 3 + 98 + 5 = 106. Request 5 with asset 3 collides with that key, and equals
        // resolves the collision.
        int hash = 0;
        hash += requestId;
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        hash += assetId;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSiteTransactionApAssetRequestPK)) {
            return false;
        }
        GlamSiteTransactionApAssetRequestPK other = (GlamSiteTransactionApAssetRequestPK) object;
        // The int request id is checked first and the asset id last. In between, a null access
        // point id matches only another null.
        if (this.requestId != other.requestId) {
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
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequestPK[ requestId=" + requestId + ", accessPointId=" + accessPointId + ", assetId=" + assetId + " ]";
    }
    
}
