/*
 * JPA entity for one row of the glam_enrolment_schedule table, linking an object holder, an access
 * object and the requesting user to a schedule window, approval and completion flags, fingerprint
 * enrolment options, change tracking and a soft-delete flag. The related entities are mapped
 * read-only over the same id columns, so the stored links are changed only through the string id
 * fields. Accessors for the fingerprint count, the clear-previous flag and isDeleted replace null
 * with a default. Equality and hashing use only the generated id.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.dbo.KrfUser;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

/**
 * This class contains each schedule that a given object holder will have
 * 
 */
@Entity
@Table(name = "glam_enrolment_schedule")
public class GlamEnrolmentSchedule implements Serializable {
    
    /* field variables */
    private static final long serialVersionUID = 1L;
    /**
     * The database assigns the value from an identity column on insert; before that, this
     * primitive int holds 0.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name="enrol_sched_id")
    
    private int enrolSchedId;
    
    
    // ~ SCHEDULE DETAILS ~ //
    @Column(name="enrol_sched_start")
    private Integer enrolSchedStart;
    
    @Column(name="enrol_sched_end")
    private Integer enrolSchedEnd;
    
    
    // ~ PERSON AND ACCESS OBJECT ~ //
    /* Object holder */
    @Column(name="objholder_user_id")
    private String objholderUserId; //linked to 'user_id' defined in the GlamObjholder class
    
    /* Access Object */
    @Column(name="access_object_id")
    private String accessObjectId; // this links to GlamAccessObjectKey
    
    // ~ USERS ~ //
    /* Who requested the Schedule */
    @Column(name="requested_by_id")
    private String requestedById;
    
    /**
     * Written only in the INSERT, so calling the setter on an already persisted row changes the
     * in-memory value but never the stored column.
     */
    @Column(name="requested_on", updatable=false, insertable=true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date requestedOn;
    
    /**
     * Unlike the fingerprint and delete flags, this Boolean gets no default and its accessors pass
     * null through, so null here is distinct from false.
     */
    @Column(name="enrol_sched_approved")
    private Boolean enrolSchedApproved;
    
    @Column(name="enrol_sched_complete")
    private Boolean enrolSchedComplete;
    
    /* details about the number of templates per finger and whether previous templates are to be cleared*/
    @Column(name="enrol_fingerprint_count")
    private Integer enrolFingerprintCount = 1;
    
    @Column(name="enrol_clear_previous")
    private Boolean enrolClearPrevious = false;
    
    /* standard change tracking fields */
    @Column(name="last_changed_by")
    private String lastChangedBy;
    
    /**
     * Neither inserted nor updated by the provider, so the column's value is set by the database;
     * the setter only changes the loaded copy.
     */
    @Column(name="last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    /**
     * The provider increments this on each update and rejects an update whose version no longer
     * matches the stored row, so concurrent edits of one schedule fail instead of overwriting each
     * other.
     */
    @Column(name = "version")
    @Version
    private Integer version;
    
    @Column(name = "is_deleted")
    private Boolean isDeleted = false;
    
    /**
     * Kept separate from isDeleted; nothing in this class sets it when the flag changes.
     */
    @Column(name="deleted_on", updatable=true, insertable=true)
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;
    
    /* Related entities, read-only through the id columns above */    
    @JoinColumn(name="requested_by_id", referencedColumnName="usr_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private KrfUser requestUser; // the user who requested this schedule
    
    /**
     * Like requestUser above, this join reuses an id column with insert and update turned off, so
     * assigning a different object here does not change the stored link; set objholderUserId
     * instead.
     */
    @JoinColumn(name = "objholder_user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamObjholder glamObjectholder; // the object holder specific information
    
    @JoinColumn(name = "access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamAccessObjectKey glamKey;
    
    /* constructors etc*/
    public GlamEnrolmentSchedule() {
    }
    
    public int getEnrolSchedId() {
        return enrolSchedId;
    }
    
    public void setEnrolSchedId(int enrolSchedId) {
        this.enrolSchedId = enrolSchedId;
    }
    
    public Integer getEnrolSchedStart() {
        return enrolSchedStart;
    }
    
    public void setEnrolSchedStart(Integer enrolSchedStart) {
        this.enrolSchedStart = enrolSchedStart;
    }
    
    public Integer getEnrolSchedEnd() {
        return enrolSchedEnd;
    }
    
    public void setEnrolSchedEnd(Integer enrolSchedEnd) {
        this.enrolSchedEnd = enrolSchedEnd;
    }
    
    public String getObjholderUserId() {
        return objholderUserId;
    }
    
    public void setObjholderUserId(String objholderUserId) {
        this.objholderUserId = objholderUserId;
    }
    
    public String getAccessObjectId() {
        return accessObjectId;
    }
    
    public void setAccessObjectId(String accessObjectId) {
        this.accessObjectId = accessObjectId;
    }
    
    public String getRequestedById() {
        return requestedById;
    }
    
    public void setRequestedById(String requestedById) {
        this.requestedById = requestedById;
    }
    
    public Date getRequestedOn() {
        return requestedOn;
    }
    
    public void setRequestedOn(Date requestedOn) {
        this.requestedOn = requestedOn;
    }
    
    public Boolean getEnrolSchedApproved() {
        return enrolSchedApproved;
    }
    
    public void setEnrolSchedApproved(Boolean enrolSchedApproved) {
        this.enrolSchedApproved = enrolSchedApproved;
    }
    
    public Boolean getEnrolSchedComplete() {
        return enrolSchedComplete;
    }
    
    public void setEnrolSchedComplete(Boolean enrolSchedComplete) {
        this.enrolSchedComplete = enrolSchedComplete;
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
    
    public Integer getVersion() {
        return version;
    }
    
    public void setVersion(Integer version) {
        this.version = version;
    }
    
    /**
     * A null flag is reported as false, so callers can unbox the result without a null check.
     */
    public Boolean getIsDeleted() {
        return isDeleted == null ? false : isDeleted;
    }
    
    /**
     * Null is stored as false, keeping the field non-null for anything set through this method.
     */
    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted == null ? false : isDeleted;
    }
    
    public Date getDeletedOn() {
        return deletedOn;
    }
    
    public void setDeletedOn(Date deletedOn) {
        this.deletedOn = deletedOn;
    }
    
    public KrfUser getRequestUser() {
        return requestUser;
    }
    
    public void setRequestUser(KrfUser requestUser) {
        this.requestUser = requestUser;
    }
    
    public GlamObjholder getGlamObjectholder() {
        return glamObjectholder;
    }
    
    public void setGlamObjectholder(GlamObjholder glamObjectholder) {
        this.glamObjectholder = glamObjectholder;
    }
    
    public GlamAccessObjectKey getGlamKey() {
        return glamKey;
    }
    
    public void setGlamKey(GlamAccessObjectKey glamKey) {
        this.glamKey = glamKey;
    }
    
    public Integer getEnrolFingerprintCount() {
        // if the enrolFingerprintCount is null (i.e. not set) then give 1 otherwise give the stored value
        if (this.enrolFingerprintCount == null) {
            return 1;
        } else {
            return this.enrolFingerprintCount;
        }
    }
    
    /**
     * Null becomes 1, matching the field's default. Because the annotations sit on fields, the
     * provider writes a loaded NULL column straight into the field and bypasses this setter, which
     * is why the getter applies the same default.
     */
    public void setEnrolFingerprintCount(Integer enrolFingerprintCount) {
        if (enrolFingerprintCount == null) {
            this.enrolFingerprintCount = 1;
        } else {
            this.enrolFingerprintCount = enrolFingerprintCount;
        }
    }
    
    /**
     * Same rule as the fingerprint count: a null flag, whether left unset or loaded from a NULL
     * column, reads as false, so previous templates are kept unless this is explicitly true.
     */
    public Boolean getEnrolClearPrevious() {
        if (this.enrolClearPrevious == null) {
            return false;
        } else {
            return this.enrolClearPrevious;
        }
    }
    
    public void setEnrolClearPrevious(Boolean enrolClearPrevious) {
        if (enrolClearPrevious == null) {
            this.enrolClearPrevious = false;
        } else {
            this.enrolClearPrevious = enrolClearPrevious;
        }
    }
    
    
    /* hash and equals for entity, based on the id */
    @Override
    public int hashCode() {
        // Depends only on the id, so for id 7 the hash is 53 * 3 + 7 = 166. An unsaved instance
        // hashes with id 0, and its hash changes once the database assigns the id.
        int hash = 3;
        hash = 53 * hash + this.enrolSchedId;
        return hash;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain instance, even with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlamEnrolmentSchedule other = (GlamEnrolmentSchedule) obj;
        // Ids alone decide equality, so two unsaved instances, both with id 0, compare equal.
        if (this.enrolSchedId != other.enrolSchedId) {
            return false;
        }
        return true;
    }
}
