/*
 * Maps one row of glam_his_site_transaction: a snapshot of a GlamSiteTransaction, tagged with the
 * action that produced it. The static factories added, updated, deleted, restored, suspended and
 * unsuspended each call fromSiteTransaction, which copies the source's current values into a new,
 * unsaved instance, and then set hisAction to the matching label. The related site point and
 * request are reduced to their id values, so the snapshot holds no link to those objects. The
 * database assigns hisId on insert, and equals and hashCode depend on that field alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.SiteTransaction;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
@Table(name = "glam_his_site_transaction")
@XmlRootElement
@NamedQueries({
    // Returns every row of the table with no ORDER BY, so callers cannot rely on any order in the
    // result list.
    @NamedQuery(name = "GlamHisSiteTransaction.findAll", query = "SELECT g FROM GlamHisSiteTransaction g")})
public class GlamHisSiteTransaction implements Serializable {
    private static final long serialVersionUID = 1L;
    // IDENTITY generation leaves hisId null until the row is inserted and the database supplies
    // the value, so the hashCode and equals results of an instance change from that point on.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "his_action")
    private String hisAction;   // ADDED, UPDATED, DELETED, RESTORED, SUSPENDED, UNSUSPENDED
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    @Column(name = "site_point_id")
    private String sitePointId; // NULLABLE
    @Column(name = "user_id")
    private String userId;
    // Start and end are held as Integer values exactly as copied from the source transaction; this
    // class does no conversion to a date.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd; // NULLABLE
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius; // NULLABLE
    @Column(name = "transaction_job_card")
    private String transactionJobCard;  // NULLABLE
    // Stored as the enum constant's name, so renaming a constant of SiteTransaction.eOperationType
    // changes the text written, and rows holding the old name can no longer be read into the enum.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Left out of every INSERT and UPDATE this mapping issues, so a value passed to
    // setLastChangedOn is never written; the field gets a value only when the row is read back
    // from the table.
    @Column(name = "last_changed_on", updatable = false, insertable = false)    // maintained by the database
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;  // NULLABLE
    @Column(name = "request_id")
    private Integer requestId;  // NULLABLE
    @Column(name = "is_suspended")
    private Boolean isSuspended; // NULLABLE
    // Neither fromSiteTransaction nor any factory fills this field, so it stays null unless a
    // caller sets it before the row is saved.
    @Column(name = "his_request_id")
    private Long hisRequestId;
    
    public GlamHisSiteTransaction() {
    }

    // Sets only the key; every other field stays null.
    public GlamHisSiteTransaction(Long hisId) {
        this.hisId = hisId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getTransactionDateStart() {
        return transactionDateStart;
    }

    public void setTransactionDateStart(Integer transactionDateStart) {
        this.transactionDateStart = transactionDateStart;
    }

    public Integer getTransactionDateEnd() {
        return transactionDateEnd;
    }

    public void setTransactionDateEnd(Integer transactionDateEnd) {
        this.transactionDateEnd = transactionDateEnd;
    }

    public Float getTransactionGpsRadius() {
        return transactionGpsRadius;
    }

    public void setTransactionGpsRadius(Float transactionGpsRadius) {
        this.transactionGpsRadius = transactionGpsRadius;
    }

    public String getTransactionJobCard() {
        return transactionJobCard;
    }

    public void setTransactionJobCard(String transactionJobCard) {
        this.transactionJobCard = transactionJobCard;
    }

    public SiteTransaction.eOperationType getTransactionOperation() {
        return transactionOperation;
    }

    public void setTransactionOperation(SiteTransaction.eOperationType transactionOperation) {
        this.transactionOperation = transactionOperation;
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

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    public Long getHisRequestId() {
        return hisRequestId;
    }

    public void setHisRequestId(Long hisRequestId) {
        this.hisRequestId = hisRequestId;
    }
    
    @XmlTransient
    public static GlamHisSiteTransaction added(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("ADDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransaction updated(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UPDATED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransaction deleted(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("DELETED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransaction restored(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("RESTORED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransaction suspended(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("SUSPENDED");
        
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransaction unsuspended(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UNSUSPENDED");
        
        return hisTransaction;
    }
    
    @XmlTransient
    public static GlamHisSiteTransaction fromSiteTransaction(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = new GlamHisSiteTransaction();
        hisTransaction.setSiteTransactionId(transaction.getSiteTransactionId());
        // The site point is a related object, and only its id string is kept; when the source has
        // no site point, the snapshot gets null instead of a NullPointerException.
        hisTransaction.setSitePointId(transaction.getSitePointId() == null ? null : transaction.getSitePointId().getSitePointId());
        hisTransaction.setUserId(transaction.getUserId());
        hisTransaction.setTransactionDateStart(transaction.getTransactionDateStart());
        hisTransaction.setTransactionDateEnd(transaction.getTransactionDateEnd());
        hisTransaction.setTransactionJobCard(transaction.getTransactionJobCard());
        hisTransaction.setTransactionOperation(transaction.getTransactionOperation());
        hisTransaction.setLastChangedBy(transaction.getLastChangedBy());
        hisTransaction.setIsDeleted(transaction.getIsDeleted());
        // The request gets the same treatment: its id is copied, or null is stored when the
        // transaction has no request.
        hisTransaction.setRequestId(transaction.getRequestId() == null ? null : transaction.getRequestId().getRequestId());
        hisTransaction.setIsSuspended(transaction.getIsSuspended());
        
        return hisTransaction;
    }

    @Override
    public int hashCode() {
        // The hash is 0 when hisId is null and Long's hash otherwise; for example, hisId 7 hashes
        // to 7.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSiteTransaction)) {
            return false;
        }
        GlamHisSiteTransaction other = (GlamHisSiteTransaction) object;
        // Instances are equal exactly when both hisId values are null or hold the same number, and
        // the instanceof check also accepts subclasses; for example, two unsaved snapshots, both
        // with hisId null, compare equal whatever their other fields hold.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the key: hisId 42 prints as com.elranix.sog.logic.dbo.GlamHisSiteTransaction[
        // hisId=42 ], and no other field values appear.
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransaction[ hisId=" + hisId + " ]";
    }
    
}
