/*
 * JPA entity for the table glam_his_transaction_schedule, also marshallable by JAXB. Each row is
 * keyed by a database-generated hisId and must carry accessPointId, transactionId and userId. It
 * also records the schedule operation and confirmation status as enum names from IShareLockEnums,
 * together with owner and suspension flags, status codes, timestamps and hisAction. Every mapped
 * column has its own exact-match named query besides findAll. Equality, hashing and toString
 * depend on hisId alone, as in the other entity in this package.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;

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

/**
 * GlamHisTransactionSchedule entity.
 */
@Entity
@Table(name = "glam_his_transaction_schedule")
@XmlRootElement
@NamedQueries({
    // For findByTransactionOperation and findBySrmScheduleConfirmationStatus, bind the
    // IShareLockEnums constant itself as the parameter; the provider translates it to the stored
    // name. Timestamp queries match only identical values.
    @NamedQuery(name = "GlamHisTransactionSchedule.findAll", query = "SELECT g FROM GlamHisTransactionSchedule g")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByHisId", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.hisId = :hisId")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByAccessPointId", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.accessPointId = :accessPointId")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByTransactionId", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.transactionId = :transactionId")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByUserId", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.userId = :userId")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByTransactionOperation", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.transactionOperation = :transactionOperation")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByTransactionType", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.transactionType = :transactionType")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByTransSchedIsOwner", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.transSchedIsOwner = :transSchedIsOwner")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findBySrmScheduleConfirmationStatus", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.srmScheduleConfirmationStatus = :srmScheduleConfirmationStatus")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findBySrmLastChanged", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.srmLastChanged = :srmLastChanged")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findBySrmShId", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.srmShId = :srmShId")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findBySrmTransschedStatusCode", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.srmTransschedStatusCode = :srmTransschedStatusCode")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByLastChangedBy", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.lastChangedBy = :lastChangedBy")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByIsSuspended", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.isSuspended = :isSuspended")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByHisAction", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.hisAction = :hisAction")
    , @NamedQuery(name = "GlamHisTransactionSchedule.findByLastChangedOn", query = "SELECT g FROM GlamHisTransactionSchedule g WHERE g.lastChangedOn = :lastChangedOn")})
public class GlamHisTransactionSchedule implements Serializable {

    // Fixed serialization id: adding or removing fields does not change it.
    private static final long serialVersionUID = 1L;
    // Primary key assigned by the database's identity column. It is null on new instances until
    // the insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    // This column and the next two are declared non-optional, so all three need values before
    // persisting. The four-argument constructor sets them together with the key.
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;
    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;
    @Basic(optional = false)
    @Column(name = "user_id")
    private String userId;
    // EnumType.STRING stores the constant's name rather than its ordinal. Reordering
    // eScheduleOperation leaves stored rows valid, but renaming or removing a constant leaves
    // existing rows holding a name that no longer maps to any value.
    @Column(name = "transaction_operation")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eScheduleOperation transactionOperation;
    @Column(name = "transaction_type")
    private String transactionType;
    @Column(name = "trans_sched_is_owner")
    private Boolean transSchedIsOwner;
    // Stored by name for the same reason as transactionOperation; the same renaming caution
    // applies to eScheduleConfirmation.
    @Column(name = "srm_schedule_confirmation_status")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eScheduleConfirmation srmScheduleConfirmationStatus;
    // TIMESTAMP keeps both date and time of day for this column and for lastChangedOn.
    @Column(name = "srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date srmLastChanged;
    @Column(name = "srm_sh_id")
    private String srmShId;
    @Column(name = "srm_transsched_status_code")
    private String srmTransschedStatusCode;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "is_suspended")
    private Boolean isSuspended;
    @Column(name = "his_action")
    private String hisAction;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    // No-argument constructor needed by JPA and JAXB; all fields start null.
    public GlamHisTransactionSchedule() {
    }

    // Sets only the key. Useful when only identity matters, since equals compares hisId alone.
    public GlamHisTransactionSchedule(Long hisId) {
        this.hisId = hisId;
    }

    // Fills the key and the three non-optional columns; every other field stays null.
    public GlamHisTransactionSchedule(Long hisId, String accessPointId, String transactionId, String userId) {
        this.hisId = hisId;
        this.accessPointId = accessPointId;
        this.transactionId = transactionId;
        this.userId = userId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    // Returns null when the column is null; otherwise returns the constant whose name was stored.
    public IShareLockEnums.eScheduleOperation getTransactionOperation() {
        return transactionOperation;
    }

    public void setTransactionOperation(IShareLockEnums.eScheduleOperation transactionOperation) {
        this.transactionOperation = transactionOperation;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Boolean getTransSchedIsOwner() {
        return transSchedIsOwner;
    }

    public void setTransSchedIsOwner(Boolean transSchedIsOwner) {
        this.transSchedIsOwner = transSchedIsOwner;
    }

    public IShareLockEnums.eScheduleConfirmation getSrmScheduleConfirmationStatus() {
        return srmScheduleConfirmationStatus;
    }

    public void setSrmScheduleConfirmationStatus(IShareLockEnums.eScheduleConfirmation srmScheduleConfirmationStatus) {
        this.srmScheduleConfirmationStatus = srmScheduleConfirmationStatus;
    }

    public Date getSrmLastChanged() {
        return srmLastChanged;
    }

    public void setSrmLastChanged(Date srmLastChanged) {
        this.srmLastChanged = srmLastChanged;
    }

    public String getSrmShId() {
        return srmShId;
    }

    public void setSrmShId(String srmShId) {
        this.srmShId = srmShId;
    }

    public String getSrmTransschedStatusCode() {
        return srmTransschedStatusCode;
    }

    public void setSrmTransschedStatusCode(String srmTransschedStatusCode) {
        this.srmTransschedStatusCode = srmTransschedStatusCode;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash derives from hisId only, with 0 for null. A row with hisId 12 hashes to 12, since a
        // Long of that size hashes to its own value.
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisTransactionSchedule)) {
            // Reached for null and for objects outside this class hierarchy.
            return false;
        }
        GlamHisTransactionSchedule other = (GlamHisTransactionSchedule) object;
        // Equal when both hisIds are null or both are equal, with no other field compared. For
        // example, new GlamHisTransactionSchedule(3L) equals any row whose hisId is 3, whatever
        // its transactionId holds.
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Includes only the class name and hisId, printing "hisId=null" before the row is
        // inserted.
        return "com.elranix.glam.dbo.GlamHisTransactionSchedule[ hisId=" + hisId + " ]";
    }
    
}
