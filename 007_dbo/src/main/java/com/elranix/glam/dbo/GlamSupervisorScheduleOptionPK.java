/*
 * Holds the two-column key of glam_supervisor_schedule_option as an embeddable value, compared and
 * hashed by groupId and supervisorScheduleId together.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of glam_supervisor_schedule_option: one option per option group per supervisor schedule.
 */
@Embeddable
public class GlamSupervisorScheduleOptionPK implements Serializable {
    private static final long serialVersionUID = 1L;

    @Basic(optional = false)
    @Column(name = "group_id")
    private Integer groupId;

    @Basic(optional = false)
    @Column(name = "supervisor_schedule_id")
    private Integer supervisorScheduleId;

    public GlamSupervisorScheduleOptionPK() {
    }

    public GlamSupervisorScheduleOptionPK(Integer groupId, Integer supervisorScheduleId) {
        this.groupId = groupId;
        this.supervisorScheduleId = supervisorScheduleId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getSupervisorScheduleId() {
        return supervisorScheduleId;
    }

    public void setSupervisorScheduleId(Integer supervisorScheduleId) {
        this.supervisorScheduleId = supervisorScheduleId;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamSupervisorScheduleOptionPK)) {
            return false;
        }
        GlamSupervisorScheduleOptionPK other = (GlamSupervisorScheduleOptionPK) object;
        // Each field must match, with null matching only null; the first mismatch returns false.
        if (this.groupId == null ? other.groupId != null : !this.groupId.equals(other.groupId)) {
            return false;
        }
        if (this.supervisorScheduleId == null ? other.supervisorScheduleId != null : !this.supervisorScheduleId.equals(other.supervisorScheduleId)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // groupId 2 and supervisorScheduleId 10 give 31 * 7 + 2 = 219, then 219 * 31 + 10 = 6799.
        // Keys that are equal always hash alike, since both methods use the same two fields.
        int hash = 7;
        hash = 31 * hash + (groupId != null ? groupId.hashCode() : 0);
        hash = 31 * hash + (supervisorScheduleId != null ? supervisorScheduleId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Prints both fields, so a key can be read in logs.
        return "com.elranix.glam.dbo.GlamSupervisorScheduleOptionPK[ groupId=" + groupId + ", supervisorScheduleId=" + supervisorScheduleId + " ]";
    }
}
