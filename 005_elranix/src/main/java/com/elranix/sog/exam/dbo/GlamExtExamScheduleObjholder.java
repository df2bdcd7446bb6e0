/*
 * Maps one row of glam_ext_exam_schedule_objholder, identified only by its embedded key.
 * examSchedule reads the key's exam_sched_id column as a read-only join, and the schema's cascade
 * deletes these rows together with their schedule. Changing examSchedule does not move a row to
 * another schedule; only a new key does.
 */
package com.elranix.sog.exam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object holder an exam schedule is packed for (who may open its locks).
 */
@Entity
@Table(name = "glam_ext_exam_schedule_objholder")
@XmlRootElement
public class GlamExtExamScheduleObjholder implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Primary key */
    @EmbeddedId
    protected GlamExtExamScheduleObjholderPK schedObjholderId;

    /** Read-only mirror of the exam_sched_id inside the key. */
    @JoinColumn(name = "exam_sched_id", referencedColumnName = "exam_sched_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    protected ExamSchedule examSchedule;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleObjholder() {
    }

    /**
     * The key must carry the schedule id, because it is the only stored link between this row and
     * its schedule.
     */
    public GlamExtExamScheduleObjholder(GlamExtExamScheduleObjholderPK schedObjholderId) {
        this.schedObjholderId = schedObjholderId;
    }

    public GlamExtExamScheduleObjholderPK getSchedObjholderId() {
        return schedObjholderId;
    }

    public void setSchedObjholderId(GlamExtExamScheduleObjholderPK schedObjholderId) {
        this.schedObjholderId = schedObjholderId;
    }

    public ExamSchedule getExamSchedule() {
        return examSchedule;
    }

    public void setExamSchedule(ExamSchedule examSchedule) {
        this.examSchedule = examSchedule;
    }
}
