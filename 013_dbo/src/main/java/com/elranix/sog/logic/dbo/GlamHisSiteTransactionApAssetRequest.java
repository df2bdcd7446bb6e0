/*
 * Maps one row of glam_his_site_transaction_ap_asset_request: a snapshot of a
 * GlamSiteTransactionApAssetRequest, labelled with the action that produced it. All eight static
 * factories, approved and declined among them, go through fromSiteTransactionApAssetRequest. That
 * method copies the source's composite key parts (request, access point, asset) and its deleted,
 * declined and last-editor values into a new, unsaved instance, and the factory then sets the
 * label. This snapshot records isDeclined rather than a suspension flag, while the SUSPENDED and
 * UNSUSPENDED labels can still be written. As with the other snapshot classes, the database
 * assigns hisId on insert, and identity depends on that field alone.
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
@Table(name = "glam_his_site_transaction_ap_asset_request")
@XmlRootElement
@NamedQueries({
    // Returns every row in no set order.
    @NamedQuery(name = "GlamHisSiteTransactionApAssetRequest.findAll", query = "SELECT g FROM GlamHisSiteTransactionApAssetRequest g")})
public class GlamHisSiteTransactionApAssetRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database fills this value on insert, so it is null on each instance the factories build.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // With accessPointId and assetId, this copies the source's composite key, so one source row
    // can have many snapshots that are told apart only by hisId.
    @Column(name = "request_id")
    private Integer requestId;
    @Column(name = "access_point_id")
    private String accessPointId;
    @Column(name = "asset_id")
    private Integer assetId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Never written by INSERT or UPDATE; the value appears only when the row is loaded, so setting
    // it has no stored effect.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;  // NULLABLE
    @Column(name = "his_action")
    private String hisAction;   // APPROVED, DECLINED, ADDED, UPDATED, DELETED, RESTORED, SUSPENDED, UNSUSPENDED
    // Copied from the source as it is; approved and declined set only hisAction and leave this
    // flag alone, so a DECLINED snapshot shows whatever isDeclined the source held when it was
    // taken.
    @Column(name = "is_declined")
    private Boolean isDeclined;     // NULLABLE

    public GlamHisSiteTransactionApAssetRequest() {
    }

    public GlamHisSiteTransactionApAssetRequest(Long hisId) {
        this.hisId = hisId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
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

    public Boolean getIsDeclined() {
        return isDeclined;
    }

    public void setIsDeclined(Boolean isDeclined) {
        this.isDeclined = isDeclined;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest approved(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("APPROVED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest declined(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("DECLINED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest added(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("ADDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest updated(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("UPDATED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest deleted(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("DELETED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest restored(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("RESTORED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest suspended(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("SUSPENDED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest unsuspended(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = fromSiteTransactionApAssetRequest(transaction);
        hisTransaction.setHisAction("UNSUSPENDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransactionApAssetRequest fromSiteTransactionApAssetRequest(GlamSiteTransactionApAssetRequest transaction) {
        GlamHisSiteTransactionApAssetRequest hisTransaction = new GlamHisSiteTransactionApAssetRequest();
        hisTransaction.setAccessPointId(transaction.getGlamSiteTransactionApAssetRequestPK().getAccessPointId());
        hisTransaction.setAssetId(transaction.getGlamSiteTransactionApAssetRequestPK().getAssetId());
        hisTransaction.setRequestId(transaction.getGlamSiteTransactionApAssetRequestPK().getRequestId());
        hisTransaction.setIsDeleted(transaction.getIsDeleted());
        hisTransaction.setLastChangedBy(transaction.getLastChangedBy());
        hisTransaction.setIsDeclined(transaction.getIsDeclined());
        
        return hisTransaction;
    }
    
    @Override
    public int hashCode() {
        int hash = 0;
        // Gives 0 when hisId is null and Long's hash otherwise; for example, hisId 5 gives 5.
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSiteTransactionApAssetRequest)) {
            return false;
        }
        GlamHisSiteTransactionApAssetRequest other = (GlamHisSiteTransactionApAssetRequest) object;
        // Instances are equal when their hisId values match, with two null ids counting as a
        // match; no other field is compared.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only hisId, for example
        // com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAssetRequest[ hisId=12 ].
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransactionApAssetRequest[ hisId=" + hisId + " ]";
    }
    
}
