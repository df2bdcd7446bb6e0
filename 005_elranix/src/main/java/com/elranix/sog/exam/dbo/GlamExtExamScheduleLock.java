/*
 * Maps one row of glam_ext_exam_schedule_lock, which pairs an exam schedule with an access point
 * and records whether, when and by whom its bag was collected. Only the columns inside the
 * embedded key are written for the schedule and the access point. examSchedule and glamAccessPoint
 * read those same columns, so they follow the key. ExamSchedule's lock collection is the inverse
 * side of examSchedule here.
 */
package com.elranix.sog.exam.dbo;

import com.elranix.glam.dbo.GlamAccessPoint;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A lock (seal) packed for an exam schedule, with the collection state of its bag.
 */
@Entity
@Table(name = "glam_ext_exam_schedule_lock")
@XmlRootElement
public class GlamExtExamScheduleLock implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Primary key */
    @EmbeddedId
    protected GlamExtExamScheduleLockPK examSchedLockId;

    /** Read-only mirror of the exam_sched_id inside the key. */
    @JoinColumn(name = "exam_sched_id", referencedColumnName = "exam_sched_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected ExamSchedule examSchedule;

    /** Read-only mirror of the access_point_id inside the key. */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamAccessPoint glamAccessPoint;

    /**
     * A Boolean that can be null, and nothing here gives it a default, so check for null before
     * unboxing it.
     */
    @Column(name = "bag_collected")
    private Boolean bagCollected;

    /**
     * Stored as a TIMESTAMP, so it keeps the time of day as well as the date.
     */
    @Column(name = "bag_collected_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date bagCollectedOn;

    @Column(name = "bag_collected_by")
    private String bagCollectedBy;

    /** Id of whoever changed this entry last */
    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleLock() {
    }

    /**
     * The key must hold both ids, because they are the only stored link to the schedule and to the
     * access point.
     */
    public GlamExtExamScheduleLock(GlamExtExamScheduleLockPK examSchedLockId) {
        this.examSchedLockId = examSchedLockId;
    }

    public GlamExtExamScheduleLockPK getExamSchedLockId() {
        return examSchedLockId;
    }

    public void setExamSchedLockId(GlamExtExamScheduleLockPK examSchedLockId) {
        this.examSchedLockId = examSchedLockId;
    }

    public ExamSchedule getExamSchedule() {
        return examSchedule;
    }

    /**
     * This does not reassign the lock, because the join column is read-only; only a new key
     * changes which schedule it belongs to.
     */
    public void setExamSchedule(ExamSchedule examSchedule) {
        this.examSchedule = examSchedule;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    /**
     * Like setExamSchedule, this changes nothing stored; the access point comes from the key.
     */
    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public Boolean getBagCollected() {
        return bagCollected;
    }

    public void setBagCollected(Boolean bagCollected) {
        this.bagCollected = bagCollected;
    }

    public Date getBagCollectedOn() {
        return bagCollectedOn;
    }

    public void setBagCollectedOn(Date bagCollectedOn) {
        this.bagCollectedOn = bagCollectedOn;
    }

    public String getBagCollectedBy() {
        return bagCollectedBy;
    }

    public void setBagCollectedBy(String bagCollectedBy) {
        this.bagCollectedBy = bagCollectedBy;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
