/*
 * Composite key pairing an exam schedule id with an object holder id, mapped to the exam_sched_id
 * and user_id columns. Equality and hashing both use the two parts, so two keys holding the same
 * pair find the same row and land in the same hash bucket.
 */
package com.elranix.sog.exam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded Id for GlamExtExamScheduleObjholder: an exam schedule and one of the object holders it is packed for.
 */
@Embeddable
public class GlamExtExamScheduleObjholderPK implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Exam schedule id */
    @Basic(optional = false)
    @Column(name = "exam_sched_id")
    private Integer examSchedId;

    /** Object holder (user) id */
    @Basic(optional = false)
    @Column(name = "user_id")
    private String objHolderId;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleObjholderPK() {
    }

    public GlamExtExamScheduleObjholderPK(Integer examSchedId, String objHolderId) {
        this.examSchedId = examSchedId;
        this.objHolderId = objHolderId;
    }

    public Integer getExamSchedId() {
        return examSchedId;
    }

    public void setExamSchedId(Integer examSchedId) {
        this.examSchedId = examSchedId;
    }

    public String getObjHolderId() {
        return objHolderId;
    }

    public void setObjHolderId(String objHolderId) {
        this.objHolderId = objHolderId;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false before any field is read.
        if (!(object instanceof GlamExtExamScheduleObjholderPK)) {
            return false;
        }
        GlamExtExamScheduleObjholderPK other = (GlamExtExamScheduleObjholderPK) object;
        // A field matches when both sides are null or both are equal. A null on one side against a
        // value on the other makes the keys differ.
        if ((this.examSchedId == null && other.examSchedId != null) || (this.examSchedId != null && !this.examSchedId.equals(other.examSchedId))) {
            return false;
        }
        if ((this.objHolderId == null && other.objHolderId != null) || (this.objHolderId != null && !this.objHolderId.equals(other.objHolderId))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Adding the two hashes keeps hashCode consistent with equals. For example, examSchedId 5
        // and objHolderId "u1" give 5 + 3676 = 3681, and a null part adds 0.
        hash += (examSchedId != null ? examSchedId.hashCode() : 0);
        hash += (objHolderId != null ? objHolderId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.exam.dbo.GlamExtExamScheduleObjholderPK[ examSchedId=" + examSchedId + ", objHolderId=" + objHolderId + " ]";
    }
}
