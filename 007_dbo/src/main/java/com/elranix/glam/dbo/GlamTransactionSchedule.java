/*
 * Maps one row of the glam_transaction_schedule table to a JPA entity, also bound to XML through
 * JAXB, and keys it by an embedded composite key built from access point, user and transaction
 * ids. The three many-to-one links to access point, transaction and holder are read-only mappings,
 * so the stored link columns are written only through the embedded key. Tag membership is owned by
 * the tag side. A list of schedule options and an unsafe flag are held in memory only. Equality
 * and hashing follow the embedded key alone, and access mode is normalised so that null reads and
 * writes as 0.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "glam_transaction_schedule")
@XmlRootElement
@NamedQueries({
    // Each finder filters on a single attribute by equality. The two key finders reach into the
    // embedded key by its property path, so renaming a key field means changing these query
    // strings with it.
    @NamedQuery(name = "GlamTransactionSchedule.findAll", query = "SELECT g FROM GlamTransactionSchedule g")
    , @NamedQuery(name = "GlamTransactionSchedule.findByAccessPointId", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.glamTransactionSchedulePK.accessPointId = :accessPointId")
    , @NamedQuery(name = "GlamTransactionSchedule.findByTransactionId", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.glamTransactionSchedulePK.transactionId = :transactionId")
    , @NamedQuery(name = "GlamTransactionSchedule.findByTransactionOperation", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.transactionOperation = :transactionOperation")
    , @NamedQuery(name = "GlamTransactionSchedule.findByTransactionType", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.transactionType = :transactionType")
    , @NamedQuery(name = "GlamTransactionSchedule.findByTransSchedIsOwner", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.transSchedIsOwner = :transSchedIsOwner")
    , @NamedQuery(name = "GlamTransactionSchedule.findBySrmScheduleConfirmationStatus", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.srmScheduleConfirmationStatus = :srmScheduleConfirmationStatus")
    , @NamedQuery(name = "GlamTransactionSchedule.findBySrmLastChanged", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.srmLastChanged = :srmLastChanged")
    , @NamedQuery(name = "GlamTransactionSchedule.findBySrmShId", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.srmShId = :srmShId")
    , @NamedQuery(name = "GlamTransactionSchedule.findBySrmTransschedStatusCode", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.srmTransschedStatusCode = :srmTransschedStatusCode")
    , @NamedQuery(name = "GlamTransactionSchedule.findByLastChangedBy", query = "SELECT g FROM GlamTransactionSchedule g WHERE g.lastChangedBy = :lastChangedBy")
})

public class GlamTransactionSchedule implements Serializable, IPrimaryKey {
    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected GlamTransactionSchedulePK glamTransactionSchedulePK;
    // Stored as the enum constant's name, so renaming a constant leaves existing rows with a value
    // this mapping cannot read back.
    @Column(name = "transaction_operation")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eScheduleOperation transactionOperation;
    @Column(name = "transaction_type")
    private String transactionType;
    @Column(name = "trans_sched_is_owner")
    private Boolean transSchedIsOwner;
    // Also stored by constant name, with the same renaming constraint as the operation column.
    @Column(name = "srm_schedule_confirmation_status")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eScheduleConfirmation srmScheduleConfirmationStatus;
    @Column(name = "srm_last_changed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date srmLastChanged;
    @Column(name = "srm_sh_id")
    private String srmShId;
    @Column(name = "sched_job_card")
    private String schedJobCard;
    @Column(name = "srm_transsched_status_code")
    private String srmTransschedStatusCode;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // This is the inverse side of the tag relation, because the join table is written from
    // GlamTag's glamTransactionScheduleCollection. A tag added only to this collection is not
    // persisted.
    @ManyToMany(mappedBy = "glamTransactionScheduleCollection")
    private Collection<GlamTag> glamTagCollection;
    // A read-only view of the access point row. Because insertable and updatable are false,
    // setting this reference never changes the stored access_point_id; the embedded key supplies
    // that value.
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;
    // A read-only like the access point link: the transaction_id column is written through the
    // key, not through this reference.
    @JoinColumn(name = "transaction_id", referencedColumnName = "transaction_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamTransaction glamTransaction;
    // A read-only link to the holder on user_id. Changing which holder a row belongs to means
    // changing the key.
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamObjholder objHolder;
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // Every constructor starts this at 0 through the initializer. Both 0 and null count as
    // permitting multiple access in allowMultipleAccess.
    @Column(name = "ap_access_mode")
    private Integer accessMode= 0;

    // Not persisted, so a freshly loaded entity has this null until a caller fills it.
    @Transient
    List<GlamTransactionScheduleOption> glamTransactionScheduleOptions;

    // A primitive boolean, so a new entity starts unsuspended (false) rather than null.
    @Column(name = "is_suspended")
    private boolean isSuspended;

    @Column(name = "sched_field_a")
    private String schedFieldA;
    @Column(name = "sched_field_b")
    private String schedFieldB;

    // Not persisted, and null until set, so callers must handle three states: true, false and
    // unset.
    @Transient
    private Boolean unsafeSchedule;

    // Only this constructor applies the defaults owner=true, operation ACCESS and confirmation
    // PENDING. The key-taking constructors leave those three fields null and set only the key.
    public GlamTransactionSchedule() {
        this.transSchedIsOwner = true;
        this.transactionOperation = IShareLockEnums.eScheduleOperation.ACCESS;
        this.srmScheduleConfirmationStatus = IShareLockEnums.eScheduleConfirmation.PENDING;
    }

    public GlamTransactionSchedule(GlamTransactionSchedulePK glamTransactionSchedulePK) {
        this.glamTransactionSchedulePK = glamTransactionSchedulePK;
    }

    public GlamTransactionSchedule(String accessPointId, String userId, String transactionId) {
        this.glamTransactionSchedulePK = new GlamTransactionSchedulePK(accessPointId, userId, transactionId);
    }

    public GlamTransactionSchedulePK getGlamTransactionSchedulePK() {
        return glamTransactionSchedulePK;
    }

    public void setGlamTransactionSchedulePK(GlamTransactionSchedulePK glamTransactionSchedulePK) {
        this.glamTransactionSchedulePK = glamTransactionSchedulePK;
    }

    // The key is composite, so a single string id has nowhere to go and is ignored. Set the key
    // through setGlamTransactionSchedulePK or a constructor instead.
    @Override
    public void setId(String id) {
        // Not Set for composite primary key
    }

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

    @XmlTransient
    public Collection<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Collection<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamTransaction getGlamTransaction() {
        return glamTransaction;
    }

    public void setGlamTransaction(GlamTransaction glamTransaction) {
        this.glamTransaction = glamTransaction;
    }

    public GlamObjholder getObjHolder() {
        return objHolder;
    }

    public void setObjHolder(GlamObjholder objHolder) {
        this.objHolder = objHolder;
    }

    public String getSchedJobCard() {
        return this.schedJobCard;
    }

    public void setSchedJobCard(String jobCard) {
        this.schedJobCard = jobCard;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public boolean isIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    public String getSchedFieldA() {
        return schedFieldA;
    }

    public void setSchedFieldA(String schedFieldA) {
        this.schedFieldA = schedFieldA;
    }

    public String getSchedFieldB() {
        return schedFieldB;
    }

    public void setSchedFieldB(String schedFieldB) {
        this.schedFieldB = schedFieldB;
    }

    public Integer getAccessMode() {

        // Reads null as 0, so callers can unbox the result without a null check even if the field
        // holds null.
        if( null == accessMode) return 0;
        return accessMode;
    }

    @Transient
    public Boolean getUnsafeSchedule() {
        return this.unsafeSchedule;
    }
    @Transient
    public void setUnsafeSchedule(Boolean unsafeSchedule) {
        this.unsafeSchedule = unsafeSchedule;
    }

    public void setAccessMode(Integer accessMode) {
        // Maps null to 0, so this setter never leaves the field null. For example,
        // setAccessMode(null) followed by getAccessMode() returns 0.
        if( null == accessMode){
            this.accessMode = 0;
            return;
        }
        this.accessMode = accessMode;
    }

    @Transient
    public boolean allowMultipleAccess(){
        // Multiple access is allowed only in mode 0 or when the mode is null. For example, mode 0
        // gives true and mode 1 gives false.
        return (null == accessMode || accessMode.intValue() == 0) ? true : false;
    }

    /**
     * Marked as Transient: not persisted to DB but used by application layer only
     */
    @Transient
    public List<GlamTransactionScheduleOption> getGlamTransactionScheduleOptions() {
        return glamTransactionScheduleOptions;
    }
    @Transient
    public void setGlamTransactionScheduleOptions(
            List<GlamTransactionScheduleOption> glamTransactionScheduleOptions) {
        this.glamTransactionScheduleOptions = glamTransactionScheduleOptions;
    }


    // Returns the key's hash, or 0 when no key is set, which stays consistent with equals because
    // that also looks only at the key.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (glamTransactionSchedulePK != null ? glamTransactionSchedulePK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamTransactionSchedule)) {
            return false;
        }
        GlamTransactionSchedule other = (GlamTransactionSchedule) object;
        // Two schedules are equal when their keys are equal or both keys are null. Every other
        // field, such as status, tags or access mode, is ignored.
        if ((this.glamTransactionSchedulePK == null && other.glamTransactionSchedulePK != null) || (this.glamTransactionSchedulePK != null && !this.glamTransactionSchedulePK.equals(other.glamTransactionSchedulePK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, delegating its text to the key's own toString.
        return "com.elranix.glam.dbo.GlamTransactionSchedule[ glamTransactionSchedulePK=" + glamTransactionSchedulePK + " ]";
    }



}
