/*
 * History snapshots of site transaction requests are kept as a JPA entity mapped to
 * glam_his_site_transaction_request, with one row per recorded change. Each static factory builds
 * a snapshot through fromSiteTransactionRequest, which copies the request's current field values,
 * and then sets hisAction to a fixed label for the change. A snapshot gets its own identity key,
 * hisId, when it is persisted, so many history rows can share one requestId. Only hisId decides
 * equals and hashCode.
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
 * The entity is also an XML root element. The named query findAll returns every history row, with
 * no filter on isDeleted or isDeclined.
 */
@Entity
@Table(name = "glam_his_site_transaction_request")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamHisSiteTransactionRequest.findAll", query = "SELECT g FROM GlamHisSiteTransactionRequest g")})
public class GlamHisSiteTransactionRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    // The database's identity column fills hisId on insert, so instances built by the factories
    // keep a null hisId until they are persisted and flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    @Column(name = "his_action")
    private String hisAction;
    // requestId holds the key of the source request, so all history rows of one request can be
    // found by it; nothing here makes it unique.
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
    // The enum constant's name is stored, not its ordinal. Reordering the constants keeps old rows
    // readable, but renaming a constant makes rows that hold the old name fail to load.
    @Column(name = "transaction_operation")
    @Enumerated(EnumType.STRING)
    private SiteTransaction.eOperationType transactionOperation;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // The provider leaves this column out of every INSERT and UPDATE it issues, so
    // setLastChangedOn never reaches the stored row; the value only arrives when a row is read
    // from the table.
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "route_id")
    private String routeId;
    @Column(name = "is_declined")
    private Boolean isDeclined;

    public GlamHisSiteTransactionRequest() {
    }

    // Sets only the key; every other field stays null.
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

    // Records the creation of a request: the snapshot is copied, then hisAction becomes ADDED.
    // Like the other five factories, it does not persist anything, so the caller must save the
    // returned entity.
    @XmlTransient
    public static GlamHisSiteTransactionRequest added(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("ADDED");

        return hisRequest;
    }

    // The copy holds the request's values at the moment of the call, so calling before the new
    // values are applied records the old state under the UPDATED label.
    @XmlTransient
    public static GlamHisSiteTransactionRequest updated(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("UPDATED");

        return hisRequest;
    }

    // isDeleted is copied from the request as it stands and is not forced to true here, so the
    // request's flag has to be set before this call for the DELETED row to show it.
    @XmlTransient
    public static GlamHisSiteTransactionRequest deleted(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("DELETED");

        return hisRequest;
    }

    // Gives the same snapshot labelled RESTORED; isDeleted again comes straight from the request,
    // so the row shows whatever the flag holds at call time.
    @XmlTransient
    public static GlamHisSiteTransactionRequest restored(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("RESTORED");

        return hisRequest;
    }

    // Gives the same snapshot labelled APPROVED; none of the copied fields change because of the
    // label.
    @XmlTransient
    public static GlamHisSiteTransactionRequest approved(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("APPROVED");

        return hisRequest;
    }

    // Gives the snapshot labelled DECLINED; isDeclined is copied unchanged from the request, so it
    // must already be set for the row to show the decline.
    @XmlTransient
    public static GlamHisSiteTransactionRequest delcined(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = fromSiteTransactionRequest(request);

        // Update HIS record
        hisRequest.setHisAction("DECLINED");

        return hisRequest;
    }

    // Makes a shallow copy of thirteen fields from the live request into a new history entity.
    // hisId, hisAction and lastChangedOn are not copied: the key comes from the identity column,
    // the action from the calling factory, and the timestamp column is never written. A null
    // request throws NullPointerException at the first getter. A field added to both entities must
    // also be added here, or its history stays null.
    @XmlTransient
    public static GlamHisSiteTransactionRequest fromSiteTransactionRequest(GlamSiteTransactionRequest request) {
        GlamHisSiteTransactionRequest hisRequest = new GlamHisSiteTransactionRequest();

        // Copy values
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

        return hisRequest;
    }

    // Only hisId is used: a null key hashes to 0 and hisId 5L hashes to 5, which keeps hashCode
    // consistent with equals.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof GlamHisSiteTransactionRequest)) {
            return false;
        }
        GlamHisSiteTransactionRequest other = (GlamHisSiteTransactionRequest) object;
        // Keys are compared by value. When both instances have a null hisId, neither condition
        // holds and the method returns true, so two unsaved snapshots count as equal.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.logic.dbo.GlamHisSiteTransactionRequest[ hisId=" + hisId + " ]";
    }

}
