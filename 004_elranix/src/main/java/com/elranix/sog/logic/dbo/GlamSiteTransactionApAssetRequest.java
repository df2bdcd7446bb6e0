/*
 * Maps rows of glam_site_transaction_ap_asset_request, each identified by a composite key of
 * request id, access point id and asset id. The asset and request links join on columns this
 * entity never writes, so the row's identity comes only from the embedded key. Status fields hold
 * deletion, decline and acknowledgement time, and action log entries link back through their own
 * glamSiteAssetRequest field. GlamSiteTransactionApAssetRequestOnly maps the same table, so a row
 * loaded through both types yields two separate objects that do not see each other's changes until
 * reloaded.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A list of assets per request and access point.
 */
@Entity
@Table(name = "glam_site_transaction_ap_asset_request")
@XmlRootElement
@NamedQueries({
    // Unfiltered, so deleted and declined rows are returned too.
    @NamedQuery(name = "GlamSiteTransactionApAssetRequest.findAll", query = "SELECT g FROM GlamSiteTransactionApAssetRequest g")})
public class GlamSiteTransactionApAssetRequest implements Serializable {

    private static final long   serialVersionUID = 1L;
    // This key drives equals, hashCode and the row identity, and it is not generated, so it must
    // be set before persisting, either directly or through a key-taking constructor.
    @EmbeddedId
    protected GlamSiteTransactionApAssetRequestPK glamSiteTransactionApAssetRequestPK;
    /** Batch/User */
    @Column(name = "last_changed_by")
    private String              lastChangedBy;
    /** วันเวลาแก้ไขล่าสุด */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date                lastChangedOn;
    /** flag ว่าลบยัง */
    @Column(name = "is_deleted")
    private Boolean             isDeleted;
    /** asset */
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSchemaAsset   glamSchemaAsset;
    /** ต้นทาง request */
    @JoinColumn(name = "request_id", referencedColumnName = "request_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamSiteTransactionRequest glamSiteTransactionRequest;
    /** flag ว่าปฏิเสธการใช้งาน */
    @Column(name = "is_declined")
    private Boolean             isDeclined;
    /** วันที่ตอบรับ */
    @Column(name = "acknowledged_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date                acknowledgedOn;
    /** action log */
    @OneToMany(mappedBy = "glamSiteAssetRequest")
    private Collection<GlamLogicActionable> glamActionLogs;

    public GlamSiteTransactionApAssetRequest() {
    }

    public GlamSiteTransactionApAssetRequest(GlamSiteTransactionApAssetRequestPK glamSiteTransactionApAssetRequestPK) {
        this.glamSiteTransactionApAssetRequestPK = glamSiteTransactionApAssetRequestPK;
    }

    // Builds the key in the order request, access point, asset. For example, (12, "AP-1", 5) gives
    // the key for asset 5 at access point AP-1 on request 12. The primitive ints mean neither
    // numeric part can be null on this path.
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

    // Has no effect on the stored value, since last_changed_on is excluded from inserts and
    // updates.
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

    // asset_id and request_id are neither inserted nor updated through the asset and request
    // links, so assigning either link changes only this object in memory.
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

    // This is the inverse side, mapped by glamSiteAssetRequest, with no cascade, so adding entries
    // to this collection stores nothing; each log entry's own field decides the saved link.
    public Collection<GlamLogicActionable> getGlamActionLogs() {
        return glamActionLogs;
    }

    public void setGlamActionLogs(Collection<GlamLogicActionable> glamActionLogs) {
        this.glamActionLogs = glamActionLogs;
    }

    public Date getAcknowledgedOn() { return acknowledgedOn; }

    public void setAcknowledgedOn(Date acknowledgedOn) {
        this.acknowledgedOn = acknowledgedOn;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the composite key's hash, or 0 while no key is set.
        hash += (glamSiteTransactionApAssetRequestPK != null ? glamSiteTransactionApAssetRequestPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSiteTransactionApAssetRequest)) {
            return false;
        }
        GlamSiteTransactionApAssetRequest other = (GlamSiteTransactionApAssetRequest) object;
        // Two instances are equal when both keys are null or
        // GlamSiteTransactionApAssetRequestPK.equals matches them. An Only-variant object for the
        // same row is not equal, because it fails the instanceof check.
        if ((this.glamSiteTransactionApAssetRequestPK == null && other.glamSiteTransactionApAssetRequestPK != null) || (this.glamSiteTransactionApAssetRequestPK != null && !this.glamSiteTransactionApAssetRequestPK.equals(other.glamSiteTransactionApAssetRequestPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionApAssetRequest[ glamSiteTransactionApAssetRequestPK=" + glamSiteTransactionApAssetRequestPK + " ]";
    }

}
