/*
 * Maps one row of glam_site_transaction to a JPA entity keyed by a string id, also exposed as an
 * XML root element. The persistence provider fills the links to the site, the originating request,
 * the reason and the per-transaction asset rows. The request_id and reason_id columns are each
 * mapped twice, once as a writable id field and once as a read-only join, so their stored values
 * change only through the id fields. updateFromRequest copies three values from a
 * GlamSiteTransactionRequestOnly and reports whether any of them differed, while equals and
 * hashCode rest on the id alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.elranix.sog.logic.api.SiteTransaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * The site link on site_point_id is declared non-optional. Asset rows are owned by the
 * glamSiteTransaction field on GlamSiteTransactionApAsset and every operation cascades to them, so
 * persisting, merging or removing a transaction does the same to the assets in its collection.
 */
@Entity
@Table(name = "glam_site_transaction")
@XmlRootElement
@NamedQueries({
    // The query has no condition, so it also returns soft-deleted and suspended rows.
    @NamedQuery(name = "GlamSiteTransaction.findAll", query = "SELECT g FROM GlamSiteTransaction g")})
public class GlamSiteTransaction implements Serializable, IPrimaryKey {

    private static final long    serialVersionUID             = 1L;

    /** รหัสการเข้า */
    @Id
    @Basic(optional = false)
    @Column(name = "site_transaction_id")
    private String               siteTransactionId;
    /** เวลาเริ่ม */
    @Column(name = "transaction_date_start")
    private Integer              transactionDateStart;
    /** เวลาจบ */
    @Column(name = "transaction_date_end")
    private Integer              transactionDateEnd;
    /** GPS Check */
    @Column(name = "transaction_gps_radius")
    private Float              transactionGpsRadius;
    /** Job card */
    @Column(name = "transaction_job_card")
    private String               transactionJobCard;
    /** Operation Type */
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    /** คนแก้ไขข้อมูลล่าสุด */
    @Column(name = "last_changed_by")
    private String               lastChangedBy;
    /** วันเวลาแก้ไขล่าสุด */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date                 lastChangedOn;
    /** flag ว่าลบยัง Soft delete  */
    @Column(name = "is_deleted")
    private Boolean              isDeleted;
    /** flag ระงับการเข้า - ออกไซท์ */
    @Column(name = "is_suspended")
    private Boolean              isSuspended = false;
    /** รหัสเหตุผล */
    @Column(name = "reason_id")
    private Integer              reasonId;
    /** maxTimeAllowed */
    @Column(name = "site_max_allowed_time")
    private Integer              maxAllowedTime;
    /** User ที่ ทำรายการ */
    @Column(name = "user_id")
    private String               userId;
    /** Link ไป Table asset usage */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSiteTransaction")
    private Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection;
    /** smart Site */
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id")
    @ManyToOne(optional = false)
    private GlamSite             sitePointId;
    /** ต้นทาง request id */
    @Column(name = "request_id")
    private Integer requestId;
    /** Request Link */
    @JoinColumn(name = "request_id", referencedColumnName = "request_id", insertable = false, updatable = false)
    @ManyToOne
    private GlamSiteTransactionRequest request;
    /** Linnk ไป reason ID */
    @JoinColumn(name = "reason_id", referencedColumnName = "reason_id", insertable = false, updatable = false)
    @OneToOne(optional=true)
    @NotFound(action=NotFoundAction.IGNORE)
    protected GlamRequestReason requestReason;

    // JPA uses this when it loads rows; the id stays null, isSuspended starts as false and
    // isDeleted starts as null.
    public GlamSiteTransaction() {}

    public GlamSiteTransaction(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    @Override
    public void setId(String id) { siteTransactionId = id; }

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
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

    // The operation is stored as the enum constant's name, so renaming a constant in
    // SiteTransaction.eOperationType leaves existing rows holding a name that no longer maps to a
    // value.
    public SiteTransaction.eOperationType getTransactionOperation() {
        return transactionOperation;
    }

    public void setTransactionOperation(
            SiteTransaction.eOperationType transactionOperation) {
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

    // This changes only the in-memory value, because last_changed_on is neither inserted nor
    // updated through this mapping; a reload returns the database's value.
    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getMaxAllowedTime() {
        return maxAllowedTime;
    }

    public void setMaxAllowedTime(Integer maxAllowedTime) {
        this.maxAllowedTime = maxAllowedTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    // This writes reason_id, but requestReason joins on the same column read-only and keeps the
    // old reason until the entity is reloaded.
    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    // Returns null when reason_id is null, and also when no GlamRequestReason matches it, because
    // a missing target is ignored instead of raising an error.
    public GlamRequestReason getRequestReason() { return requestReason; }

    public void setRequestReason(GlamRequestReason requestReason) {
        this.requestReason = requestReason;
    }

    public GlamSiteTransactionRequest getRequest() { return request; }

    // This join shares request_id with requestId but is read-only, so this setter changes only the
    // object held here; setRequestId is what alters the stored link.
    public void setRequest(GlamSiteTransactionRequest request) {
        this.request = request;
    }

    // Left out of XML and JSON output, so a serialized transaction carries no asset list even when
    // the collection is loaded.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransactionApAsset> getGlamSiteTransactionApAssetCollection() {
        return glamSiteTransactionApAssetCollection;
    }

    public void setGlamSiteTransactionApAssetCollection(
            Collection<GlamSiteTransactionApAsset> glamSiteTransactionApAssetCollection) {
        this.glamSiteTransactionApAssetCollection = glamSiteTransactionApAssetCollection;
    }

    public GlamSite getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(GlamSite sitePointId) {
        this.sitePointId = sitePointId;
    }

    public Integer getRequestId() { return requestId; }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    /** update ข้อมูลของ รายการ จาก request
     * (job card, reason id, max allowed time)
     *
     * @param glamSiteRequest
     * @return true ถ้ามีการเปลี่ยนแปลง
     */
    @XmlTransient
    public boolean updateFromRequest(GlamSiteTransactionRequestOnly glamSiteRequest) {
        // Each field is compared and, if it differs, overwritten on its own, so all three are
        // checked and the result is true when at least one was replaced. Only in-memory fields
        // change and lastChangedBy is left as it is. A null argument throws NullPointerException
        // at the first comparison.
        boolean changed = false;

        // StringUtils.equals counts two nulls as equal, so a null job card on both sides is no
        // change, while null against "JC-1" takes the request's value.
        if (!StringUtils.equals(getTransactionJobCard(),glamSiteRequest.getTransactionJobCard())) { setTransactionJobCard(glamSiteRequest.getTransactionJobCard()); changed = true; }
        // Objects.equals compares the boxed values and also treats two nulls as equal. For
        // example, a stored reason 3 against a requested 3 is left alone, while a stored max time
        // of 60 against a null request value is replaced by null and makes the method return true.
        if (!Objects.equals(getReasonId(),glamSiteRequest.getReasonId())) { setReasonId(glamSiteRequest.getReasonId()); changed = true; }
        if (!Objects.equals(getMaxAllowedTime(),glamSiteRequest.getMaxAllowedTime())) { setMaxAllowedTime(glamSiteRequest.getMaxAllowedTime()); changed = true; }

        return changed;
    }


    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is the id's string hash, or 0 while the id is null, in step with equals, which
        // compares only the id.
        hash += (siteTransactionId != null ? siteTransactionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSiteTransaction)) {
            return false;
        }
        GlamSiteTransaction other = (GlamSiteTransaction) object;
        // Two instances are equal when both ids are null or the two id strings are equal; every
        // other field is ignored. A null argument fails the instanceof check and returns false.
        if ((this.siteTransactionId == null && other.siteTransactionId != null) || (this.siteTransactionId != null && !this.siteTransactionId.equals(other.siteTransactionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransaction[ siteTransactionId=" + siteTransactionId + " ]";
    }

}
