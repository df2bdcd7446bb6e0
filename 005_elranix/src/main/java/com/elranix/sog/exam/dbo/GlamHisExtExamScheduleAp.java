/*
 * Maps history rows for the access points locked to an exam schedule. The private create fills in
 * the access point id, the schedule history id, the acting user and an action, and the added and
 * updated factories feed it from a lock's key. The change time is taken when the object is
 * constructed, so it records when the history row was built.
 */
package com.elranix.sog.exam.dbo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * History of the locks of an exam schedule, linked to the schedule's history row.
 */
@Entity
@Table(name = "glam_his_ext_exam_schedule_ap")
@XmlRootElement
public class GlamHisExtExamScheduleAp implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    /**
     * hisId of the GlamHisExtExamSchedule row for the same change; that row has to be inserted
     * first for its generated id to be known.
     */
    @Column(name = "exam_schedule_his_id")
    private Long examScheduleHisId;

    @Column(name = "access_point_id")
    private String accessPointId;

    @Column(name = "his_action")
    private String hisAction;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Set at construction rather than copied from a source entity, as center, schedule and
     * timetable history do; the factories never overwrite it.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn = Calendar.getInstance().getTime();

    public GlamHisExtExamScheduleAp() {
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public Long getExamScheduleHisId() {
        return examScheduleHisId;
    }

    public void setExamScheduleHisId(Long examScheduleHisId) {
        this.examScheduleHisId = examScheduleHisId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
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

    /**
     * userId goes to lastChangedBy exactly as given, and the action literal is passed in by the
     * caller.
     */
    private static GlamHisExtExamScheduleAp create(String accessPointId, Long examScheduleHisId, String userId, String action) {
        GlamHisExtExamScheduleAp his = new GlamHisExtExamScheduleAp();
        his.setAccessPointId(accessPointId);
        his.setExamScheduleHisId(examScheduleHisId);
        his.setLastChangedBy(userId);
        his.setHisAction(action);
        return his;
    }

    /**
     * added takes the lock-only entity and updated takes the full lock entity. Both read only
     * getExamSchedLockId().getAccessPointId(), so neither the lock nor its key may be null.
     */
    @XmlTransient
    public static GlamHisExtExamScheduleAp added(GlamExtExamScheduleLockOnly lock, Long examScheduleHisId, String userId) {
        return create(lock.getExamSchedLockId().getAccessPointId(), examScheduleHisId, userId, "ADDED");
    }

    @XmlTransient
    public static GlamHisExtExamScheduleAp updated(GlamExtExamScheduleLock lock, Long examScheduleHisId, String userId) {
        return create(lock.getExamSchedLockId().getAccessPointId(), examScheduleHisId, userId, "UPDATED");
    }
}
