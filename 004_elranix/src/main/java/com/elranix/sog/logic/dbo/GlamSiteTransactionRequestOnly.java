/*
 * Maps the same glam_site_transaction_request table as GlamSiteTransactionRequest, but as a
 * lighter entity with only the scalar columns and the asset request collection. It leaves out the
 * site, reason, transaction and action log associations, so loading it brings in none of those
 * objects. Both classes read and write the same rows and columns, so their column mappings need to
 * agree.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.SiteTransaction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A distinct entity name, so the findAll query here returns GlamSiteTransactionRequestOnly objects
 * even though the table is shared.
 */
@Entity
@Table(name = "glam_site_transaction_request")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSiteTransactionRequestOnly.findAll", query = "SELECT g FROM GlamSiteTransactionRequestOnly g")})
public class GlamSiteTransactionRequestOnly implements Serializable {

    private static final long serialVersionUID = 1L;
    // Generated by the database identity column on insert; it is the only field that equals and
    // hashCode use.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "request_id")
    private Integer requestId;
    // Plain column with no GlamSite link, so the value is written as given and no associated
    // object is loaded.
    @Column(name = "site_point_id", nullable=true)
    private String sitePointId;
    @Column(name = "supervisor_id")
    private String supervisorId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "route_id")
    private String routeId;
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
    // Stores the enum name as text, matching the mapping in the fuller entity so both read the
    // same values.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Not inserted or updated from here; the database supplies the value, and the setter only
    // changes the in-memory copy.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "site_max_allowed_time")
    private Integer maxAllowedTime;
    @Column(name = "is_declined")
    private Boolean isDeclined;
    @Column(name="acknowledged_on")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date acknowledgedOn;
    // Raw reason id, with no GlamRequestReason association attached.
    @Column(name="reason_id")
    private Integer reasonId;

    // Loaded lazily, only when the collection is first accessed, which needs an open persistence
    // context; cascade ALL passes persist, merge and remove on to the asset requests.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSiteTransactionRequest", fetch = FetchType.LAZY)
    private Collection<GlamSiteTransactionApAssetRequest> siteTransactionRequestAssets;

    public GlamSiteTransactionRequestOnly() {
    }

    // Key-only instance, enough to compare equal to a loaded row with the same id.
    public GlamSiteTransactionRequestOnly(Integer requestId) {
        this.requestId = requestId;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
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
    
    public Integer getMaxAllowedTime() {
        return maxAllowedTime;
    }

    public void setMaxAllowedTime(Integer maxAllowedTime) {
        this.maxAllowedTime = maxAllowedTime;
    }

    public String getSitePointId() {
        return sitePointId;
    }

    public void setSitePointId(String sitePointId) {
        this.sitePointId = sitePointId;
    }

    public String getSupervisorId() {
        return supervisorId;
    }

    public void setSupervisorId(String supervisorId) {
        this.supervisorId = supervisorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessObjectId() {
        return accessObjectId;
    }

    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public Boolean getIsDeclined() {
        return isDeclined;
    }

    public void setIsDeclined(Boolean isDeclined) {
        this.isDeclined = isDeclined;
    }

    public Collection<GlamSiteTransactionApAssetRequest> getSiteTransactionRequestAssets() {
        return siteTransactionRequestAssets;
    }

    public void setSiteTransactionRequestAssets(Collection<GlamSiteTransactionApAssetRequest> siteTransactionRequestAssets) {
        this.siteTransactionRequestAssets = siteTransactionRequestAssets;
    }

    public Date getAcknowledgedOn() {
        return acknowledgedOn;
    }

    public void setAcknowledgedOn(Date acknowledgedOn) {
        this.acknowledgedOn = acknowledgedOn;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    @Override
    public int hashCode() {
        // Id hash, or 0 when unsaved, kept in step with equals.
        int hash = 0;
        hash += (requestId != null ? requestId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method wont work in the case the id fields are not set
        if (!(object instanceof GlamSiteTransactionRequestOnly)) {
            return false;
        }
        GlamSiteTransactionRequestOnly other = (GlamSiteTransactionRequestOnly) object;
        if ((this.requestId == null && other.requestId != null) || (this.requestId != null && !this.requestId.equals(other.requestId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionRequest[ requestId=" + requestId + " ]";
    }

}
