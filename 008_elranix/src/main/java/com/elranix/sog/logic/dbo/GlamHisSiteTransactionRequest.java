/*
 * Maps one row of a site transaction request history table: a flat copy of a
 * GlamSiteTransactionRequest's fields plus a text label for the event. The static factories added,
 * updated, deleted, restored, approved and delcined each call fromSiteTransactionRequest and then
 * set that label; the caller persists the returned object. The database assigns the row key on
 * insert, and equals and hashCode compare that key only, so an unsaved snapshot has no identity of
 * its own.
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
 * History of site transaction request.
 */
@Entity
@Table(name = "glam_his_site_transaction_request")
@XmlRootElement
@NamedQueries({
    // Selects every request history row of every request and action, unfiltered and unordered.
    @NamedQuery(name = "GlamHisSiteTransactionRequest.findAll", query = "SELECT g FROM GlamHisSiteTransactionRequest g")})
public class GlamHisSiteTransactionRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    // Generated by the identity column on insert; stays null until the new row is flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // Free text set by the factories, for example APPROVED or DECLINED; nothing restricts the
    // setter to those labels.
    @Column(name = "his_action")
    private String hisAction;
    // The request's own id, copied as a value rather than mapped as a relation, so the history row
    // does not depend on the request row being loadable.
    @Column(name = "request_id")
    private Integer requestId; 
    @Column(name = "site_point_id")
    private String sitePointId;
    @Column(name = "supervisor_id")
    private String supervisorId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
    // Stored by constant name, so existing rows depend on the names in
    // SiteTransaction.eOperationType staying unchanged.
    @Column(name = "transaction_operation")
    @Enumerated(EnumType.STRING)
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by", updatable = true, insertable = true)
    private String lastChangedBy;
    // Excluded from the insert and update statements this mapping generates; setLastChangedOn
    // changes only the in-memory object, and the stored value comes from outside this class.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "route_id")
    private String routeId;
    // Copied from the source request; the DECLINED label and this flag are set independently, so
    // the label does not set it.
    @Column(name = "is_declined")
    private Boolean isDeclined;
    // Defaults to 0 on a new instance, but fromSiteTransactionRequest replaces it with the
    // source's value, null included.
    @Column(name = "site_access_count")
    private Integer siteAccessCount = 0;
    @Column(name = "ggr_id")
    private Integer reasonId;
    
    // No-argument constructor used by JPA and JAXB and by fromSiteTransactionRequest.
    public GlamHisSiteTransactionRequest() {
    }

    // Sets only the key; everything else stays null except siteAccessCount, which stays 0.
    public GlamHisSiteTransactionRequest(Long hisId) {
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
    
    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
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

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }
    
    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    // Returns an unsaved snapshot of the request's state at the time of the call, labelled ADDED.
    @XmlTransient
    public static GlamHisSiteTransactionRequest added(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("ADDED");
        return hisRequest;
    }

    // Values are read when this runs, so it records whatever the request holds at that moment,
    // before or after the edit depending on when the caller invokes it.
    @XmlTransient
    public static GlamHisSiteTransactionRequest updated(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("UPDATED");
        return hisRequest;
    }

    @XmlTransient
    public static GlamHisSiteTransactionRequest deleted(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("DELETED");
        return hisRequest;
    }

    @XmlTransient
    public static GlamHisSiteTransactionRequest restored(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("RESTORED");
        return hisRequest;
    }

    // Only the label marks the approval; no field of the snapshot is changed beyond what the
    // source request holds.
    @XmlTransient
    public static GlamHisSiteTransactionRequest approved(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("APPROVED");
        return hisRequest;
    } 
    
    // Sets the DECLINED label; the copied isDeclined flag still comes from the request, so it is
    // true here only if the caller set it on the request first.
    @XmlTransient
    public static GlamHisSiteTransactionRequest delcined(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
        hisRequest.setHisAction("DECLINED");
        return hisRequest;
    }    

    // Copies the fields one by one into a new unsaved snapshot, leaving hisId and hisAction unset.
    // The ids are taken straight from the request's getters with no null checks on related
    // objects. A null request throws NullPointerException at the first getter.
    @XmlTransient
    public static GlamHisSiteTransactionRequest fromSiteTransactionRequest(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = new GlamHisSiteTransactionRequest();
        hisRequest.setRequestId(request.getRequestId());
        hisRequest.setSitePointId(request.getSitePointId());
        hisRequest.setSupervisorId(request.getSupervisorId());
        hisRequest.setUserId(request.getUserId());
        hisRequest.setAccessObjectId(request.getAccessObjectId());        
        hisRequest.setTransactionDateStart(request.getTransactionDateStart());
        hisRequest.setTransactionDateEnd(request.getTransactionDateEnd());
        hisRequest.setTransactionJobCard(request.getTransactionJobCard());
        hisRequest.setTransactionOperation(request.getTransactionOperation());
        hisRequest.setLastChangedBy(request.getLastChangedBy());
        hisRequest.setIsDeleted(request.getIsDeleted());
        hisRequest.setRouteId(request.getRouteId());
        hisRequest.setIsDeclined(request.getIsDeclined());
        hisRequest.setSiteAccessCount(request.getSiteAccessCount());
        hisRequest.setReasonId(request.getReasonId());
        return hisRequest;
    }
    
    @Override
    public int hashCode() {
        // Uses the key's hash, or 0 while hisId is null, so every unsaved request snapshot hashes
        // to 0.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisSiteTransactionRequest)) {
            return false;
        }
        GlamHisSiteTransactionRequest other = (GlamHisSiteTransactionRequest) object;
        // Unequal when exactly one key is null or the two keys differ; when both keys are null,
        // the instances count as equal.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the class name and key, for example GlamHisSiteTransactionRequest[ hisId=7 ]
        // after the package prefix.
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransactionRequest[ hisId=" + hisId + " ]";
    }
    
}
