/*
 * Maps one row of a site transaction history table, holding a flat copy of a GlamSiteTransaction's
 * fields plus a text label for what happened to it. The static factories added, updated, deleted,
 * restored, suspended and unsuspended each build the copy through fromSiteTransaction and then set
 * that label, and the caller persists the result. The database generates the row key on insert, so
 * a fresh snapshot has a null hisId until the insert is flushed. Equality and hashing rest on that
 * key alone.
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

/**
 * History of site transaction.
 */
@Entity
@Table(name = "glam_his_site_transaction")
@XmlRootElement
@NamedQueries({
    // Selects every history row, across all transactions and all actions, with no filter or
    // ordering; to get one transaction's history in order, callers filter and sort it themselves.
    @NamedQuery(name = "GlamHisSiteTransaction.findAll", query = "SELECT g FROM GlamHisSiteTransaction g")})
public class GlamHisSiteTransaction implements Serializable {
    private static final long serialVersionUID = 1L;
    // Filled by the identity column when the row is inserted; it stays null on a new snapshot
    // until the persist is flushed, which matters because equals and hashCode read it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // Holds one of the labels set by the static factories below, such as ADDED or SUSPENDED; it is
    // plain text, so the setter accepts any string.
    @Column(name = "his_action")
    private String hisAction; 
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    // Stored as a plain id string, not as a relation; fromSiteTransaction reads it off the
    // source's related site point object, or stores null when there is none.
    @Column(name = "site_point_id")
    private String sitePointId;
    @Column(name = "user_id")
    private String userId;
    // The start and end are integers copied unchanged from the source transaction; this class
    // applies no conversion or range check to them.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius;
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
    // Persisted as the enum constant's name, so renaming a constant in
    // SiteTransaction.eOperationType leaves existing rows with names that no longer map to any
    // constant.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by", updatable = true, insertable = true)
    private String lastChangedBy;
    // Left out of every insert and update this mapping issues, so setLastChangedOn never changes
    // the stored value; the column is filled outside this class and read back when the row is
    // loaded.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Holds only the numeric id of the related request, flattened by fromSiteTransaction, with
    // null when the source has no request.
    @Column(name = "request_id")
    private Integer requestId;
    @Column(name = "is_suspended")
    private Boolean isSuspended;
    @Column(name = "his_request_id")
    private Long hisRequestId;
    // Starts at 0 on a new instance, but fromSiteTransaction overwrites it with the source value,
    // which can be null.
    @Column(name = "site_access_count")
    private Integer siteAccessCount = 0;
    @Column(name = "ggr_id")
    private Integer reasonId;

    // No-argument constructor that JPA and JAXB use to create instances; fromSiteTransaction also
    // starts from it.
    public GlamHisSiteTransaction() {
    }

    // Sets only the key; every other field stays null, apart from siteAccessCount at 0.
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
    
    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }
    
    // Nothing is persisted here; the returned snapshot carries the source's values as they are at
    // the moment of the call.
    @XmlTransient
    public static GlamHisSiteTransaction added(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("ADDED");
        return hisTransaction;
    }

    // Because the values are copied at call time, calling this before the changes are applied to
    // the transaction records the old values under the UPDATED label.
    @XmlTransient
    public static GlamHisSiteTransaction updated(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UPDATED");
        return hisTransaction;
    }

    // Only the label is set here; the copied isDeleted flag is whatever the source holds at call
    // time, whatever the label says.
    @XmlTransient
    public static GlamHisSiteTransaction deleted(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("DELETED");
        return hisTransaction;
    }

    @XmlTransient
    public static GlamHisSiteTransaction restored(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("RESTORED");
        return hisTransaction;
    }

    // Like the other factories, this sets no flag of its own, so isSuspended in the snapshot
    // reflects the source transaction only.
    @XmlTransient
    public static GlamHisSiteTransaction suspended(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("SUSPENDED");
        return hisTransaction;
    }     

    @XmlTransient
    public static GlamHisSiteTransaction unsuspended(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = GlamHisSiteTransaction.fromSiteTransaction(transaction);
        hisTransaction.setHisAction("UNSUSPENDED");
        return hisTransaction;
    }  
    
    // Builds an unsaved snapshot with hisId and hisAction left unset, which is why callers
    // normally go through the labelled factories. A null transaction throws NullPointerException
    // at the first getter call.
    @XmlTransient
    public static GlamHisSiteTransaction fromSiteTransaction(GlamSiteTransaction transaction) {
        GlamHisSiteTransaction hisTransaction = new GlamHisSiteTransaction();
        hisTransaction.setSiteTransactionId(transaction.getSiteTransactionId());
        // Flattens the related site point to its id and checks for null first instead of
        // dereferencing it, so a transaction without a site point yields a snapshot whose
        // sitePointId is null.
        hisTransaction.setSitePointId(transaction.getSitePointId()==null?null:transaction.getSitePointId().getSitePointId());
        hisTransaction.setUserId(transaction.getUserId());
        hisTransaction.setTransactionDateStart(transaction.getTransactionDateStart());
        hisTransaction.setTransactionDateEnd(transaction.getTransactionDateEnd());
        hisTransaction.setTransactionJobCard(transaction.getTransactionJobCard());
        hisTransaction.setTransactionOperation(transaction.getTransactionOperation());
        hisTransaction.setLastChangedBy(transaction.getLastChangedBy());
        hisTransaction.setIsDeleted(transaction.getIsDeleted());
        // Same null-guarded flattening for the related request, keeping only its numeric id.
        hisTransaction.setRequestId(transaction.getRequestId()==null?null:transaction.getRequestId().getRequestId());
        hisTransaction.setIsSuspended(transaction.getIsSuspended());
        hisTransaction.setReasonId(transaction.getReasonId());
        hisTransaction.setSiteAccessCount(transaction.getSiteAccessCount());
        return hisTransaction;        
    }    

    @Override
    public int hashCode() {
        // The hash is the key's hash, or 0 while hisId is null, so all unsaved snapshots share the
        // hash 0.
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
        // Returns false when exactly one key is null, or when both are set but differ; two
        // instances whose keys are both null fall through to true.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the class name and key, for example GlamHisSiteTransaction[ hisId=42 ] after
        // the package prefix; none of the copied fields appear.
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransaction[ hisId=" + hisId + " ]";
    }
    
}
