/*
 * Records a snapshot of a site transaction request as a history row in
 * glam_his_site_transaction_request, tagged with the action that produced it. Each static factory,
 * such as added or approved, copies the source request's fields through fromSiteTransactionRequest
 * into a new, unsaved entity and then stamps a fixed hisAction label. Two parallel sets of
 * factories accept either GlamSiteTransactionRequest or GlamSiteTransactionRequestOnly. Identity,
 * equality and hashing rest on the generated hisId alone.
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
@Table(name = "glam_his_site_transaction_request")
@XmlRootElement
@NamedQueries({
    // findAll selects every history row with no filter and no ordering, so results come back in
    // whatever order the database returns them.
    @NamedQuery(name = "GlamHisSiteTransactionRequest.findAll", query = "SELECT g FROM GlamHisSiteTransactionRequest g")})
public class GlamHisSiteTransactionRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	// The database generates hisId on insert (IDENTITY strategy), so it stays null on objects
	// built by the factories below until they are persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "his_id")
	private Long hisId;
		
	// hisAction holds the label written by the factory that built the row: ADDED, UPDATED,
	// DELETED, RESTORED, APPROVED or DECLINED. It is never copied from the source request.
	@Column(name = "his_action")
	private String hisAction;
	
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
	
	// Both transaction dates are held in Integer columns rather than date types, and the copy
	// methods pass them through unchanged.
	@Column(name = "transaction_date_start")
	private Integer transactionDateStart;
	
	@Column(name = "transaction_date_end")
	private Integer transactionDateEnd;
	
	@Column(name = "transaction_job_card")
	private String transactionJobCard;
	
	// The column stores the enum constant's name, so renaming a constant in
	// SiteTransaction.eOperationType leaves older rows holding a name that no longer maps to any
	// value.
	@Column(name = "transaction_operation")
	@Enumerated(EnumType.STRING)
	private SiteTransaction.eOperationType transactionOperation;
	
	@Column(name = "last_changed_by")
	private String lastChangedBy;
	
	// insertable and updatable are false, so JPA never writes this column. The value only comes
	// from reading the row back, setLastChangedOn changes the in-memory object alone, and the copy
	// methods leave it unset.
	@Column(name = "last_changed_on", updatable = false, insertable = false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastChangedOn;
	
	@Column(name = "is_deleted")
	private Boolean isDeleted;
	
	// The field name differs from its column, site_max_allowed_time, so JPQL queries must refer to
	// maxAllowedTime.
	@Column(name = "site_max_allowed_time")
	private Integer maxAllowedTime;
	
	@Column(name = "route_id")
	private String routeId;
	
	@Column(name = "is_declined")
	private Boolean isDeclined;
	
	@Column(name = "reason_id")
	private Integer reasonId;
        
	// JPA needs this no-argument constructor to build instances when it loads rows.
	public GlamHisSiteTransactionRequest() {
	}

	// Builds an instance that carries only an id, with every other field null.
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

	public Integer getMaxAllowedTime() {
		return maxAllowedTime;
	}

	public void setMaxAllowedTime(Integer maxAllowedTime) {
		this.maxAllowedTime = maxAllowedTime;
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

	@XmlTransient
	public static GlamHisSiteTransactionRequest added(GlamSiteTransactionRequest request) {
		// Each factory returns a new, detached entity. Nothing in this class persists it, so the
		// caller has to save it for the history row to exist.
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("ADDED");
		return hisRequest;
	}
	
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
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest approved(GlamSiteTransactionRequest request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("APPROVED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest delcined(GlamSiteTransactionRequest request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		// This method writes its own "DECLINED" label, so its rows stay distinct from restored()
		// when filtered by hisAction.
		hisRequest.setHisAction("DECLINED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest added(GlamSiteTransactionRequestOnly request) {
		// These overloads mirror the six above for GlamSiteTransactionRequestOnly and write the
		// same labels, so a history row looks the same whichever source type was logged.
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("ADDED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest updated(GlamSiteTransactionRequestOnly request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("UPDATED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest deleted(GlamSiteTransactionRequestOnly request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("DELETED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest restored(GlamSiteTransactionRequestOnly request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("RESTORED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest approved(GlamSiteTransactionRequestOnly request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		hisRequest.setHisAction("APPROVED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest delcined(GlamSiteTransactionRequestOnly request) {
		GlamHisSiteTransactionRequest hisRequest = GlamHisSiteTransactionRequest.fromSiteTransactionRequest(request);
		// Same "DECLINED" label for this overload too; code that searches by hisAction can
		// tell these rows apart from restored ones.
		hisRequest.setHisAction("DECLINED");
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest fromSiteTransactionRequest(GlamSiteTransactionRequest request) {
		// Copies fifteen fields through getters and setters and leaves hisId, hisAction and
		// lastChangedOn unset: hisId for the database, hisAction for the calling factory. A null
		// request throws NullPointerException at the first getter call.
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
		hisRequest.setMaxAllowedTime(request.getMaxAllowedTime());
		hisRequest.setRouteId(request.getRouteId());
		hisRequest.setIsDeclined(request.getIsDeclined());
		hisRequest.setReasonId(request.getReasonId());
		return hisRequest;
	}
	
	@XmlTransient
	public static GlamHisSiteTransactionRequest fromSiteTransactionRequest(GlamSiteTransactionRequestOnly request) {
		// Repeats the field list of the overload above for the other source type. A column added
		// to the history table has to be copied in both methods, or it will stay null for rows
		// logged from one of the two sources.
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
		hisRequest.setMaxAllowedTime(request.getMaxAllowedTime());
		hisRequest.setRouteId(request.getRouteId());
		hisRequest.setIsDeclined(request.getIsDeclined());
		hisRequest.setReasonId(request.getReasonId());
		return hisRequest;
	}

	@Override
	public int hashCode() {
		// The hash is the hisId hash added to zero. For hisId 42, Long.hashCode gives 42, and
		// every instance whose id is still null hashes to 0.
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
		// Two objects are equal when both hisId values are null or both are equal. For example, 5
		// and 5 match, 5 and null do not, and null and null do.
		if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints only the fully qualified class name and hisId, for example "[ hisId=42 ]", or
		// "hisId=null" before the row has been inserted.
		return "com.elranix.sog.logic.dbo.GlamHisSiteTransactionRequest[ hisId=" + hisId + " ]";
	}

}
