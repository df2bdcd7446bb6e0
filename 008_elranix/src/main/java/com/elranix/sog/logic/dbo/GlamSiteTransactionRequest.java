/*
 * Maps one site transaction request: who asks, for which site point, access object and route, over
 * which start and end values, and with which operation, plus soft-delete and decline flags. The
 * linked site and reason load through read-only joins that reuse the sitePointId and reasonId
 * columns, so those scalar fields are what gets written. Transactions made under the request are
 * read through their own requestId field, while asset requests are cascaded from here. Equality
 * and hashing use requestId alone.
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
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

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_site_transaction_request")
@XmlRootElement
@NamedQueries({
    // Loads every request, including ones flagged as deleted or declined.
    @NamedQuery(name = "GlamSiteTransactionRequest.findAll", query = "SELECT g FROM GlamSiteTransactionRequest g")})
public class GlamSiteTransactionRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    // Assigned by the database identity column on insert; null on a request that has not been
    // persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "request_id")
    private Integer requestId;
    @Column(name = "site_point_id", nullable = true)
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
    // Stored as the enum constant's name, so renaming a constant of eOperationType leaves existing
    // rows with that name unreadable.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Excluded from INSERT and UPDATE; only a read from the database fills it.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Shares site_point_id with sitePointId; this side is read-only, so to move a request to
    // another site, change sitePointId, not the site object.
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamSite site;
    @Column(name = "is_declined")
    private Boolean isDeclined;
    // New instances start at 0; a loaded row takes the column value, which this mapping does not
    // stop from being null.
    @Column(name = "site_access_count")
    private Integer siteAccessCount = 0;
    @Column(name = "ggr_id")
    private Integer reasonId;
    // The inverse side, owned by GlamSiteTransaction's requestId field; adding to or removing from
    // this collection writes nothing, and no operation cascades to the transactions.
    @OneToMany(mappedBy = "requestId")
    private Collection<GlamSiteTransaction> glamSiteTransactionCollection;
    // Every entity operation on the request, remove included, carries over to these asset
    // requests; the foreign key is owned by each child's glamSiteTransactionRequest field, so
    // every child must point back to this request.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSiteTransactionRequest")
    private Collection<GlamSiteTransactionApAssetRequest> siteTransactionRequestAssets;

    // Read-only view of ggr_id, which reasonId writes; with NotFound IGNORE, a ggr_id that matches
    // no reason row loads as null instead of failing the load.
    @JoinColumn(name = "ggr_id", referencedColumnName = "ggr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamGenericReason requestReason;

    public GlamSiteTransactionRequest() {
    }

    // Builds a request holding only its id, with siteAccessCount 0 and every other field null.
    public GlamSiteTransactionRequest(Integer requestId) {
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

    public GlamSite getSite() {
        return site;
    }

    // Sets the in-memory site only; the stored site_point_id still follows sitePointId.
    public void setSit(GlamSite site) {
        this.site = site;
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

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public GlamGenericReason getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(GlamGenericReason requestReason) {
        this.requestReason = requestReason;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (requestId != null ? requestId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Uses instanceof, so a subclass instance with the same requestId also counts as equal.
        if (!(object instanceof GlamSiteTransactionRequest)) {
            return false;
        }
        GlamSiteTransactionRequest other = (GlamSiteTransactionRequest) object;
        // False only when the ids differ: for two unsaved requests both ids are null, neither test
        // holds, and they compare equal.
        if ((this.requestId == null && other.requestId != null) || (this.requestId != null && !this.requestId.equals(other.requestId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints just the id, so it reads no relation.
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionRequest[ requestId=" + requestId + " ]";
    }

    // Left out of XML and JSON output, so serializing a request does not walk into its
    // transactions.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransaction> getGlamSiteTransactionCollection() {
        return glamSiteTransactionCollection;
    }

    public void setGlamSiteTransactionCollection(Collection<GlamSiteTransaction> glamSiteTransactionCollection) {
        this.glamSiteTransactionCollection = glamSiteTransactionCollection;
    }

    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

}
