/*
 * JPA entity for glam_his_enrolment_schedule, holding one snapshot of an enrolment schedule
 * together with a history action and the editor. The four public factories (created, approved,
 * completed and deleted) each pass a fixed action string to the private from method, which copies
 * every schedule field into a new row that has not been saved. The snapshot is taken when the
 * factory runs, so calling it before a change is applied to the schedule records the old values.
 * The caller persists the returned row.
 */
package com.elranix.glam.dbo.fingerprint;

import com.elranix.glam.dbo.GlamHistoryBase;
import com.elranix.sog.logic.dbo.GlamEnrolmentSchedule;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * History row of a fingerprint enrolment schedule; the shared history columns come from
 * GlamHistoryBase.
 */
@Entity
@Table(name = "glam_his_enrolment_schedule")
public class GlamHisEnrolmentSchedule extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so unlike the other columns this one is never null; it holds 0 until set.
     */
    @Column(name = "enrol_sched_id")
    private int enrolSchedId;
    /**
     * Start and end are boxed Integers that may be null. Their unit is not defined in this class.
     */
    @Column(name = "enrol_sched_start")
    private Integer enrolSchedStart;
    @Column(name = "enrol_sched_end")
    private Integer enrolSchedEnd;
    @Column(name = "objholder_user_id")
    private String objholderUserId;
    @Column(name = "access_object_id")
    private String accessObjectId;
    @Column(name = "requested_by_id")
    private String requestedById;
    @Column(name = "requested_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date requestedOn;
    /**
     * Boxed Booleans, so null, true and false are three distinct stored states for the approved,
     * complete, clear-previous and deleted flags.
     */
    @Column(name = "enrol_sched_approved")
    private Boolean enrolSchedApproved;
    @Column(name = "enrol_sched_complete")
    private Boolean enrolSchedComplete;
    @Column(name = "enrol_fingerprint_count")
    private Integer enrolFingerprintCount;
    @Column(name = "enrol_clear_previous")
    private Boolean enrolClearPrevious;
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    /**
     * Timestamp column that stays null unless the copied schedule carries a deletion time.
     */
    @Column(name = "deleted_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;

    public GlamHisEnrolmentSchedule() {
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

    public Integer getEnrolFingerprintCount() {
        return enrolFingerprintCount;
    }

    public void setEnrolFingerprintCount(Integer enrolFingerprintCount) {
        this.enrolFingerprintCount = enrolFingerprintCount;
    }

    public Boolean getEnrolClearPrevious() {
        return enrolClearPrevious;
    }

    public void setEnrolClearPrevious(Boolean enrolClearPrevious) {
        this.enrolClearPrevious = enrolClearPrevious;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(Date deletedOn) {
        this.deletedOn = deletedOn;
    }

    /**
     * Builds the row field by field. setHisAction and setLastChangedBy are inherited from
     * GlamHistoryBase, and the remaining setters mirror the schedule's getters one for one. Any
     * other field of the base class keeps its default. For example, created on a schedule with id
     * 12 and requestedById "u1" yields a row with action "CREATED", enrolSchedId 12 and
     * requestedById "u1". A null schedule throws NullPointerException at the first getter call.
     */
    private static GlamHisEnrolmentSchedule from(GlamEnrolmentSchedule schedule, String hisAction) {
        GlamHisEnrolmentSchedule history = new GlamHisEnrolmentSchedule();
        history.setHisAction(hisAction);
        history.setLastChangedBy(schedule.getLastChangedBy());
        history.setEnrolSchedId(schedule.getEnrolSchedId());
        history.setEnrolSchedStart(schedule.getEnrolSchedStart());
        history.setEnrolSchedEnd(schedule.getEnrolSchedEnd());
        history.setObjholderUserId(schedule.getObjholderUserId());
        history.setAccessObjectId(schedule.getAccessObjectId());
        history.setRequestedById(schedule.getRequestedById());
        history.setRequestedOn(schedule.getRequestedOn());
        history.setEnrolSchedApproved(schedule.getEnrolSchedApproved());
        history.setEnrolSchedComplete(schedule.getEnrolSchedComplete());
        history.setEnrolFingerprintCount(schedule.getEnrolFingerprintCount());
        history.setEnrolClearPrevious(schedule.getEnrolClearPrevious());
        history.setIsDeleted(schedule.getIsDeleted());
        history.setDeletedOn(schedule.getDeletedOn());
        return history;
    }

    /**
     * The factories differ only in the action string they store. Because from is private, a new
     * action needs a new factory here.
     */
    public static GlamHisEnrolmentSchedule created(GlamEnrolmentSchedule schedule) {
        return from(schedule, "CREATED");
    }

    public static GlamHisEnrolmentSchedule approved(GlamEnrolmentSchedule schedule) {
        return from(schedule, "APPROVED");
    }

    public static GlamHisEnrolmentSchedule completed(GlamEnrolmentSchedule schedule) {
        return from(schedule, "COMPLETED");
    }

    /**
     * The deleted snapshot copies isDeleted and deletedOn as the schedule holds them at call time;
     * this method sets neither of them itself.
     */
    public static GlamHisEnrolmentSchedule deleted(GlamEnrolmentSchedule schedule) {
        return from(schedule, "DELETED");
    }

}
