/*
 * Holds the two-column key of glam_site_asset as an embeddable value. It is compared and hashed by
 * both fields, so it works for row lookups and as a set or map key.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_site_asset: a site and an asset.
 */
@Embeddable
public class GlamSiteAssetPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "site_id")
    private String siteId;

    @Basic(optional = false)
    @Column(name = "asset_id")
    private Integer assetId;

    public GlamSiteAssetPK() {
    }

    public GlamSiteAssetPK(String siteId, Integer assetId) {
        this.siteId = siteId;
        this.assetId = assetId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSiteAssetPK)) {
            return false;
        }
        GlamSiteAssetPK other = (GlamSiteAssetPK) object;
        // Each field must match, with null matching only null; the first mismatch returns false.
        if (this.siteId == null ? other.siteId != null : !this.siteId.equals(other.siteId)) {
            return false;
        }
        if (this.assetId == null ? other.assetId != null : !this.assetId.equals(other.assetId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the 7 and 31 scheme: siteId "A" (hash 65) and assetId 3 give
        // 31 * 7 + 65 = 282, then 282 * 31 + 3 = 8745.
        int hash = 7;
        hash = 31 * hash + (siteId != null ? siteId.hashCode() : 0);
        hash = 31 * hash + (assetId != null ? assetId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamSiteAssetPK[ siteId=" + siteId + ", assetId=" + assetId + " ]";
    }
}
