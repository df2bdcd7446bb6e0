/*
 * Maps one row of glam_his_site_transaction_ap_asset: a snapshot of a GlamSiteTransactionApAsset,
 * tagged with the action that produced it. Each static factory calls fromSiteTransaction, which
 * copies the three parts of the source's composite key plus its deleted and suspended flags and
 * last editor into a new, unsaved instance; the factory then sets hisAction. The snapshot gets its
 * own single generated key, hisId, which is the only field that equals and hashCode look at.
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
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_his_site_transaction_ap_asset")
@XmlRootElement
@NamedQueries({
    // Loads all rows, with no ordering.
    @NamedQuery(name = "GlamHisSiteTransactionApAsset.findAll", query = "SELECT g FROM GlamHisSiteTransactionApAsset g")})
public class GlamHisSiteTransactionApAsset implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database generates this value on insert through IDENTITY, so it is null on every
    // instance the factories return.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // Together with accessPointId and assetId, this repeats the source row's composite key, so
    // several snapshots can share the same three values and differ only in hisId.
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "asset_id")
    private Integer assetId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Excluded from INSERT and UPDATE statements; only a read from the database fills it, so
    // setLastChangedOn has no effect on stored data.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;  // NULLABLE
    @Column(name = "his_action")
    private String hisAction;   // ADDED, UPDATED, DELETED, RESTORED, SUSPENDED, UNSUSPENDED
    @Column(name = "is_suspended")
    private Boolean isSuspended;    // NULLABLE

    public GlamHisSiteTransactionApAsset() {
    }

    public GlamHisSiteTransactionApAsset(Long hisId) {
        this.hisId = hisId;
    }
    
    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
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

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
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

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Yields 0 for a null hisId and Long's hash of the value otherwise; for example, hisId 3
        // gives 3.
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAsset added(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("ADDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAsset updated(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UPDATED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAsset deleted(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("DELETED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAsset restored(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("RESTORED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAsset suspended(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("SUSPENDED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAsset unsuspended(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UNSUSPENDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAsset fromSiteTransaction(GlamSiteTransactionApAsset transaction) {
        GlamHisSiteTransactionApAsset hisTransaction = new GlamHisSiteTransactionApAsset();
        hisTransaction.setAccessPointId(transaction.getGlamSiteTransactionApAssetPK().getAccessPointId());
        hisTransaction.setAssetId(transaction.getGlamSiteTransactionApAssetPK().getAssetId());
        hisTransaction.setSiteTransactionId(transaction.getGlamSiteTransactionApAssetPK().getSiteTransactionId());
        hisTransaction.setIsDeleted(transaction.getIsDeleted());
        hisTransaction.setLastChangedBy(transaction.getLastChangedBy());
        // The suspension and deletion flags are copied as they are, null included.
        hisTransaction.setIsSuspended(transaction.getIsSuspended());
        
        return hisTransaction;
    }
    
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSiteTransactionApAsset)) {
            return false;
        }
        GlamHisSiteTransactionApAsset other = (GlamHisSiteTransactionApAsset) object;
        // Equality holds when both hisId values match or are both null, so two snapshots not yet
        // saved compare equal even when their key copies and flags differ.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the key appears in the text, for example
        // com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAsset[ hisId=null ] before the row is
        // saved.
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAsset[ hisId=" + hisId + " ]";
    }
    
}
