/*
 * Maps three columns of glam_site_ap_asset (access point id, deleted flag and serial) under the
 * composite key GlamSiteApAssetPK, with no relations to other entities. Equality, hashing and
 * toString depend only on that key and delegate to GlamSiteApAssetPK.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Minimal ap-asset entity.
 */
@Entity
@Table(name = "glam_site_ap_asset")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSiteApAssetMinimal.findAll", query = "SELECT g FROM GlamSiteApAssetMinimal g")})
public class GlamSiteApAssetMinimal implements Serializable {
    private static final long serialVersionUID = 1L;
    // Composite key of a site point id and an asset id. The annotations sit on fields, so JPA
    // reads the fields directly.
    @EmbeddedId
    protected GlamSiteApAssetPK glamSiteApAssetPK;
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "ap_asset_serial")
    private String apAssetSerial;

    public GlamSiteApAssetMinimal() {
    }

    public GlamSiteApAssetMinimal(GlamSiteApAssetPK glamSiteApAssetPK) {
        this.glamSiteApAssetPK = glamSiteApAssetPK;
    }

    // Builds the key from sitePointId and assetId, while isDeleted and apAssetSerial stay null.
    public GlamSiteApAssetMinimal(String sitePointId, int assetId, String accessPointId) {
        this.glamSiteApAssetPK = new GlamSiteApAssetPK(sitePointId, assetId);
        this.accessPointId = accessPointId;
    }

    public GlamSiteApAssetPK getGlamSiteApAssetPK() {
        return glamSiteApAssetPK;
    }

    public void setGlamSiteApAssetPK(GlamSiteApAssetPK glamSiteApAssetPK) {
        this.glamSiteApAssetPK = glamSiteApAssetPK;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    // Returns the raw field, so null when the column is null, unlike GlamSite.getIsDeleted, which
    // maps null to false.
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public String getApAssetSerial() {
        return apAssetSerial;
    }

    public void setApAssetSerial(String apAssetSerial) {
        this.apAssetSerial = apAssetSerial;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Uses only the key, giving 0 when it is null, which keeps it consistent with equals.
        hash += (glamSiteApAssetPK != null ? glamSiteApAssetPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSiteApAssetMinimal)) {
            return false;
        }
        GlamSiteApAssetMinimal other = (GlamSiteApAssetMinimal) object;
        // Two instances with null keys count as equal. Otherwise the result follows
        // GlamSiteApAssetPK.equals.
        if ((this.glamSiteApAssetPK == null && other.glamSiteApAssetPK != null) || (this.glamSiteApAssetPK != null && !this.glamSiteApAssetPK.equals(other.glamSiteApAssetPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteApAssetMinimal[ glamSiteApAssetPK=" + glamSiteApAssetPK + " ]";
    }
}
