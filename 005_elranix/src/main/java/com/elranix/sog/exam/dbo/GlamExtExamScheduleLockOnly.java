package com.elranix.sog.exam.dbo;

import com.elranix.glam.dbo.GlamAccessPoint;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A lock packed for an exam schedule, without the schedule itself: the same table as
 * GlamExtExamScheduleLock, for loading the locks of a schedule already in hand.
 */
@Entity
@Table(name = "glam_ext_exam_schedule_lock")
@XmlRootElement
public class GlamExtExamScheduleLockOnly implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Primary key */
    @EmbeddedId
    protected GlamExtExamScheduleLockPK examSchedLockId;

    /** Read-only mirror of the access_point_id inside the key. */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamAccessPoint glamAccessPoint;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleLockOnly() {
    }

    /**
     * Same key class as GlamExtExamScheduleLock, so one row has equal keys in both entities.
     */
    public GlamExtExamScheduleLockPK getExamSchedLockId() {
        return examSchedLockId;
    }

    /**
     * The bag columns are not mapped here, so this class never reads or writes them.
     */
    public void setExamSchedLockId(GlamExtExamScheduleLockPK examSchedLockId) {
        this.examSchedLockId = examSchedLockId;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    /**
     * Does not write access_point_id; only the key does.
     */
    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }
}
