/*
 * Maps one row of glam_site_transaction_request to a JPA entity, together with its site, its
 * reason, the transactions and action logs that point back at it, and its asset requests. The
 * site_point_id and reason_id columns are written through the plain id fields. The GlamSite and
 * GlamRequestReason links reuse those same columns read-only, so a stored link changes only when
 * its id field changes. updateFromRequest merges an incoming SiteTransactionRequest into an
 * existing row and returns whether any field was replaced. Equality and hashing rest on the
 * generated requestId alone.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.SiteTransaction;
import com.elranix.sog.logic.api.SiteTransactionRequest;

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
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
@Table(name = "glam_site_transaction_request")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "GlamSiteTransactionRequest.findAll", query = "SELECT g FROM GlamSiteTransactionRequest g")
})
public class GlamSiteTransactionRequest implements Serializable
{
    private static final long serialVersionUID = 1L;
    // Stays null until the row is inserted, because the database identity column assigns it;
    // equals and hashCode read only this value.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "request_id")
    private Integer requestId;
    // Writable holder of site_point_id; the site association below maps the same column but is
    // neither inserted nor updated, so this string decides what is stored.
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
    // Stored as the enum constant's name, so renaming a constant in SiteTransaction.eOperationType
    // means existing rows no longer match it.
    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_operation")
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Never written by this entity on insert or update, so a value set through setLastChangedOn is
    // not persisted; the field only carries what the database held when the row was loaded.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Read-only view of the site row matching sitePointId; setSit changes only the in-memory
    // reference, and the stored key moves only through setSitePointId.
    @JoinColumn(name = "site_point_id", referencedColumnName = "site_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamSite site;
    @Column(name = "is_declined")
    private Boolean isDeclined;
    @Column(name = "acknowledged_on")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    private Date acknowledgedOn;
    // Writable column behind requestReason; updateFromRequest changes this value, not the
    // association object.
    @Column(name = "reason_id")
    private Integer reasonId;
    @Column(name = "site_max_allowed_time")
    private Integer maxAllowedTime;

    // Inverse side: GlamSiteTransaction owns the foreign key through its request field, so adding
    // to this collection alone writes nothing to the database.
    @OneToMany(mappedBy = "request")
    private Collection<GlamSiteTransaction> glamSiteTransactionCollection;

    // Cascade ALL passes every entity operation on to the asset requests, so persisting, merging
    // or removing this request does the same to them.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamSiteTransactionRequest")
    private Collection<GlamSiteTransactionApAssetRequest> siteTransactionRequestAssets;

    // Not cascaded, unlike the asset requests, so action log rows are saved and removed on their
    // own.
    @OneToMany(mappedBy = "glamSiteTransactionRequest")
    private Collection<GlamLogicActionable> glamActionLogs;

    // Read-only association keyed by reasonId; with NotFound IGNORE, a reason_id that matches no
    // reason row loads as null instead of failing the load.
    @JoinColumn(name = "reason_id", referencedColumnName = "reason_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    protected GlamRequestReason requestReason;


    public GlamSiteTransactionRequest() {

    }

    // Builds an instance that carries only a key, which is enough for equals and hashCode to match
    // a persisted row with that id.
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

    public void setTransactionDateStart(Integer transactionBatcheeId) {
        this.transactionDateStart = transactionBatcheeId;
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

    public GlamSite getSite(){
        return this.site;
    }

    public void setSit(GlamSite site){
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

    public Collection<GlamLogicActionable> getGlamActionLogs() {
        return glamActionLogs;
    }

    public void setGlamActionLogs(Collection<GlamLogicActionable> glamActionLogs) {
        this.glamActionLogs = glamActionLogs;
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

    public GlamRequestReason getRequestReason() {
        return requestReason;
    }

    public void setRequestReason(GlamRequestReason requestReason) {
        this.requestReason = requestReason;
    }

    @Override
    public int hashCode() {
        // The hash is the id's hash, or 0 without an id, which keeps it consistent with equals,
        // since equals also looks only at requestId.
        int hash = 0;
        hash += (requestId != null ? requestId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method wont work in the case the id fields are not set
        if (!(object instanceof GlamSiteTransactionRequest)) {
            return false;
        }
        GlamSiteTransactionRequest other = (GlamSiteTransactionRequest) object;
        if ((this.requestId == null && other.requestId != null) || (this.requestId != null && !this.requestId.equals(other.requestId))) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamSiteTransactionRequest[ requestId=" + requestId + " ]";
    }

    // Excluded from JAXB and Jackson output, so serializing a request does not pull in its
    // transactions.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSiteTransaction> getGlamSiteTransactionCollection() {
        return glamSiteTransactionCollection;
    }
    
    
    /**
     * Updates the requests with the given information. In case something is
     * changed it will set the modified fields and return true. If nothing is
     * changed it will return false
     */
    @XmlTransient
    public boolean updateFromRequest(String lastChangedBy,
            SiteTransactionRequest glamSiteRequest,
            GlamRequestReason glamGenericReason) {
        // Each of the three checks below can set the flag independently, and the result is true if
        // at least one field was replaced. Example: with stored lastChangedBy "ops", job card "J1"
        // and reason 4, a call with "ops", a null job card and a reason whose id is 5 leaves the
        // first two alone, sets reasonId to 5 and returns true.
        boolean changed = false;

        // StringUtils.equals is null-safe, so passing null while a name is stored clears
        // lastChangedBy and counts as a change.
        if (!StringUtils.equals(lastChangedBy, this.getLastChangedBy())) {
            this.setLastChangedBy(lastChangedBy);
            changed = true;
        }

        // A null job card in the request means no change, so this method cannot clear the stored
        // job card; glamSiteRequest itself must be non-null, or this line throws.
        if (glamSiteRequest.getJobCard() != null && !StringUtils.equals(
                this.getTransactionJobCard(), glamSiteRequest.getJobCard())) {
            this.setTransactionJobCard(glamSiteRequest.getJobCard());
            changed = true;
        }
        
        // Only the reason id is copied, and the requestReason object stays as loaded. A null
        // reason argument leaves reasonId untouched, and Objects.equals treats two null ids as
        // equal.
        if (glamGenericReason != null && !Objects.equals(glamGenericReason.getReasonId(), this.getReasonId())){
            this.setReasonId(glamGenericReason.getReasonId());
            changed = true;
        }

        return changed;
    }

    public void setGlamSiteTransactionCollection(Collection<GlamSiteTransaction> glamSiteTransactionCollection) {
        this.glamSiteTransactionCollection = glamSiteTransactionCollection;
    }
}
