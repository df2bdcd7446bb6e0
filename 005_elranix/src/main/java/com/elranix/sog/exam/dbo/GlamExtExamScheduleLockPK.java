/*
 * Composite key of a schedule lock, made of a schedule id and an access point id, each mapped to a
 * non-optional column. equals and hashCode compare both parts by value. Two keys built from the
 * same ids therefore match the same row in the persistence context and the same entry in
 * hash-based collections.
 */
package com.elranix.sog.exam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Embedded Id for GlamExtExamScheduleLock: an exam schedule and one of its locks.
 */
@Embeddable
public class GlamExtExamScheduleLockPK implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Exam schedule id */
    @Basic(optional = false)
    @Column(name = "exam_sched_id")
    private Integer examSchedId;

    /** Access point id */
    @Basic(optional = false)
    @Column(name = "access_point_id")
    private String accessPointId;

    /** PersistentEntity non-arg-constructor */
    public GlamExtExamScheduleLockPK() {
    }

    public GlamExtExamScheduleLockPK(Integer examSchedId, String accessPointId) {
        this.examSchedId = examSchedId;
        this.accessPointId = accessPointId;
    }

    public Integer getExamSchedId() {
        return examSchedId;
    }

    public void setExamSchedId(Integer examSchedId) {
        this.examSchedId = examSchedId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Two keys are equal when each part is either null on both sides or equal by equals. A null
     * argument, or one of another type, fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamExtExamScheduleLockPK)) {
            return false;
        }
        GlamExtExamScheduleLockPK other = (GlamExtExamScheduleLockPK) object;
        if ((this.examSchedId == null && other.examSchedId != null) || (this.examSchedId != null && !this.examSchedId.equals(other.examSchedId))) {
            return false;
        }
        if ((this.accessPointId == null && other.accessPointId != null) || (this.accessPointId != null && !this.accessPointId.equals(other.accessPointId))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums the two part hashes, counting a null part as 0, so equal keys always give equal
        // hashes. A key with both parts null hashes to 0, and an overflowing sum wraps around
        // without error.
        int hash = 0;
        hash += (examSchedId != null ? examSchedId.hashCode() : 0);
        hash += (accessPointId != null ? accessPointId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "com.elranix.sog.exam.dbo.GlamExtExamScheduleLockPK[ examSchedId=" + examSchedId + ", accessPointId=" + accessPointId + " ]";
    }
}
