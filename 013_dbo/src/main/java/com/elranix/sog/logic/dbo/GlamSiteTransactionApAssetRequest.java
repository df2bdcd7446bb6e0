/*
 * JPA entity for one row of the glam_site_transaction_ap_asset_request table, identified by a
 * composite key of request id, access point id and asset id. Two of those key columns also act as
 * foreign keys to an asset and a site transaction request. Those two relations are mapped
 * read-only here, so the embedded key alone decides what is written to the columns. Apart from
 * audit columns and deleted and declined flags, it holds no logic. Equality and hashing rest on
 * the key alone, so an instance should get its key before it goes into a hash-based collection.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Access point asset contained in a site transaction request
 */
@Entity
@Table(name = "glam_site_transaction_ap_asset_request")
@XmlRootElement
@NamedQueries({
    // Named query that returns every row, with no filter on the deleted or declined flags.
    @NamedQuery(name = "GlamSiteTransactionApAssetRequest.findAll", query = "SELECT g FROM GlamSiteTransactionApAssetRequest g")})
public class GlamSiteTransactionApAssetRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamSiteTransactionApAssetRequestPK glamSiteTransactionApAssetRequestPK;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // JPA never writes this column on insert or update, so the stored value comes from the
    // database side. Calling the setter changes only the in-memory copy.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Shares the asset_id column with the embedded key. Because this mapping is read-only, the
    // key's assetId is what gets stored, and the related asset should be set to match it.
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSchemaAsset glamSchemaAsset;
    // Same arrangement for request_id: the key's requestId is written, and this reference is only
    // read.
    @JoinColumn(name = "request_id", referencedColumnName = "request_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSiteTransactionRequest glamSiteTransactionRequest;
    @Column(name = "is_declined")
    private Boolean isDeclined;
    
    public GlamSiteTransactionApAssetRequest() {
    }

    public GlamSiteTransactionApAssetRequest(GlamSiteTransactionApAssetRequestPK glamSiteTransactionApAssetRequestPK) {
        this.glamSiteTransactionApAssetRequestPK = glamSiteTransactionApAssetRequestPK;
    }

    // Convenience constructor that builds the embedded key from its three parts in one step.
    public GlamSiteTransactionApAssetRequest(int requestId, String accessPointId, int assetId) {
        this.glamSiteTransactionApAssetRequestPK = new GlamSiteTransactionApAssetRequestPK(requestId, accessPointId, assetId);
    }

    public GlamSiteTransactionApAssetRequestPK getGlamSiteTransactionApAssetRequestPK() {
        return glamSiteTransactionApAssetRequestPK;
    }

    public void setGlamSiteTransactionApAssetRequestPK(GlamSiteTransactionApAssetRequestPK glamSiteTransactionApAssetRequestPK) {
        this.glamSiteTransactionApAssetRequestPK = glamSiteTransactionApAssetRequestPK;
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

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public GlamSchemaAsset getGlamSchemaAsset() {
        return glamSchemaAsset;
    }

    public void setGlamSchemaAsset(GlamSchemaAsset glamSchemaAsset) {
        this.glamSchemaAsset = glamSchemaAsset;
    }

    public GlamSiteTransactionRequest getGlamSiteTransactionRequest() {
        return glamSiteTransactionRequest;
    }

    public void setGlamSiteTransactionRequest(GlamSiteTransactionRequest glamSiteTransactionRequest) {
        this.glamSiteTransactionRequest = glamSiteTransactionRequest;
    }

    public Boolean getIsDeclined() {
        return isDeclined;
    }

    public void setIsDeclined(Boolean isDeclined) {
        this.isDeclined = isDeclined;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null key hashes to 0. Setting or changing the key later changes the hash, so the key
        // should stay fixed while the entity sits in a HashSet or HashMap.
        hash += (glamSiteTransactionApAssetRequestPK != null ? glamSiteTransactionApAssetRequestPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSiteTransactionApAssetRequest)) {
            return false;
        }
        GlamSiteTransactionApAssetRequest other = (GlamSiteTransactionApAssetRequest) object;
        // Compares keys only and ignores the flags, audit fields and relations. Two entities whose
        // keys are both null count as equal.
        if ((this.glamSiteTransactionApAssetRequestPK == null  && other.glamSiteTransactionApAssetRequestPK != null) || (this.glamSiteTransactionApAssetRequestPK != null && !this.glamSiteTransactionApAssetRequestPK.equals(other.glamSiteTransactionApAssetRequestPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequest[ glamSiteTransactionApAssetRequestPK=" + glamSiteTransactionApAssetRequestPK + " ]";
    }
    
}
