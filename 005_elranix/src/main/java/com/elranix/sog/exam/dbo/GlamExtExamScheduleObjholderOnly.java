package com.elranix.sog.exam.dbo;

import com.elranix.glam.dbo.GlamObjholder;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object holder of an exam schedule, without the schedule itself: the same table as
 * GlamExtExamScheduleObjholder, for loading the holders of a schedule already in hand.
 */
@Entity
@Table(name = "glam_ext_exam_schedule_objholder")
@XmlRootElement
public class GlamExtExamScheduleObjholderOnly implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Primary key */
    @EmbeddedId
    protected GlamExtExamScheduleObjholderPK schedObjholderId;

    /** Read-only mirror of the user_id inside the key. */
    @JoinColumn(name = "user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    protected GlamObjholder glamObjholder;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleObjholderOnly() {
    }

    /**
     * Same key class as GlamExtExamScheduleObjholder, so one row has equal keys in both entities.
     */
    public GlamExtExamScheduleObjholderPK getSchedObjholderId() {
        return schedObjholderId;
    }

    public void setSchedObjholderId(GlamExtExamScheduleObjholderPK schedObjholderId) {
        this.schedObjholderId = schedObjholderId;
    }

    public GlamObjholder getGlamObjholder() {
        return glamObjholder;
    }

    /**
     * Does not write user_id; only the key does. The ON DELETE CASCADE declared on this mapping
     * removes the row when its object holder is deleted.
     */
    public void setGlamObjholder(GlamObjholder glamObjholder) {
        this.glamObjholder = glamObjholder;
    }
}
