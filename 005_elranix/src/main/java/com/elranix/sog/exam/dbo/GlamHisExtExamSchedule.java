/*
 * Builds and maps history rows for exam schedules. fromSchedule copies an ExamSchedule's columns
 * and attaches the history ids of its center and timetable, and the added, updated and deleted
 * factories call it and set the action. Those linked ids are generated on insert, so the
 * GlamHisExtExamCenter and GlamHisExtExamTimetable rows for the same change have to be persisted
 * first so their hisId can be read and passed in.
 */
package com.elranix.sog.exam.dbo;

import com.elranix.sog.exam.CenterSubject;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * History of the exam schedules: one row per change of a center/subject link, pointing at the
 * history rows of the center and of the timetable it was made against.
 */
@Entity
@Table(name = "glam_his_ext_exam_schedule")
@XmlRootElement
public class GlamHisExtExamSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by an identity column on insert. GlamHisExtExamScheduleAp and
     * GlamHisExtExamScheduleOh rows point back to it through exam_schedule_his_id, so a schedule
     * history row has to be persisted before theirs are built.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    @Column(name = "his_action")
    private String hisAction;

    /**
     * Copy of the live schedule's id, kept as a plain column with no JPA relation, so a history
     * row loads without the schedule.
     */
    @Column(name = "exam_sched_id")
    private Integer examSchedId;

    /**
     * Copied from the schedule's centerPointId; the matching center history row is referenced
     * separately through examCenterHisId.
     */
    @Column(name = "center_point_id")
    private String centerPointId;

    @Column(name = "timetable_table_id")
    private String timetableTableId;

    /**
     * Stored as the enum constant's name, so renaming a constant of eExamScheduleState leaves
     * older rows holding names that no longer map.
     */
    @Column(name = "sched_status")
    @Enumerated(EnumType.STRING)
    private CenterSubject.eExamScheduleState schedStatus;

    /**
     * Free-text comment copied unchanged from the schedule.
     */
    @Column(name = "sched_comment")
    private String schedComment;

    /** History row of the center (glam_his_ext_exam_center) */
    @Column(name = "exam_center_his_id")
    private Long examCenterHisId;

    /** History row of the timetable (glam_his_ext_exam_timetable) */
    @Column(name = "timetable_his_id")
    private Long timetableHisId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Date and time; fromSchedule always fills it, while the no-argument constructor leaves it
     * null.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * No-argument constructor for JPA and JAXB; every field starts null.
     */
    public GlamHisExtExamSchedule() {
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Integer getExamSchedId() {
        return examSchedId;
    }

    public void setExamSchedId(Integer examSchedId) {
        this.examSchedId = examSchedId;
    }

    public String getCenterPointId() {
        return centerPointId;
    }

    public void setCenterPointId(String centerPointId) {
        this.centerPointId = centerPointId;
    }

    public String getTimetableTableId() {
        return timetableTableId;
    }

    public void setTimetableTableId(String timetableTableId) {
        this.timetableTableId = timetableTableId;
    }

    public CenterSubject.eExamScheduleState getSchedStatus() {
        return schedStatus;
    }

    public void setSchedStatus(CenterSubject.eExamScheduleState schedStatus) {
        this.schedStatus = schedStatus;
    }

    public String getSchedComment() {
        return schedComment;
    }

    public void setSchedComment(String schedComment) {
        this.schedComment = schedComment;
    }

    public Long getExamCenterHisId() {
        return examCenterHisId;
    }

    public void setExamCenterHisId(Long examCenterHisId) {
        this.examCenterHisId = examCenterHisId;
    }

    public Long getTimetableHisId() {
        return timetableHisId;
    }

    public void setTimetableHisId(Long timetableHisId) {
        this.timetableHisId = timetableHisId;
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

    // Copies the schedule's columns; hisId is left to the database and the action to the
    // factories below. The change time is the schedule's own stamp, or now when it has none.
    public static GlamHisExtExamSchedule fromSchedule(ExamSchedule sched, Long examCenterHisId, Long timetableHisId) {
        // sched must not be null, because its getters are called at once. Both history ids are
        // stored as given, so passing getHisId() of an unsaved center or timetable history row
        // stores null.
        GlamHisExtExamSchedule his = new GlamHisExtExamSchedule();

        his.setExamSchedId(sched.getExamSchedId());
        his.setCenterPointId(sched.getCenterPointId());
        his.setTimetableTableId(sched.getTimetableTableId());
        his.setSchedStatus(sched.getSchedStatus());
        his.setSchedComment(sched.getSchedComment());
        his.setExamCenterHisId(examCenterHisId);
        his.setTimetableHisId(timetableHisId);
        his.setLastChangedBy(sched.getLastChangedBy());
        his.setLastChangedOn(sched.getLastChangedOn() != null ? sched.getLastChangedOn() : Calendar.getInstance().getTime());

        return his;
    }

    /**
     * The three factories differ only in the action literal, ADDED, UPDATED or DELETED. It is
     * written after fromSchedule has filled every other column except hisId.
     */
    @XmlTransient
    public static GlamHisExtExamSchedule added(ExamSchedule sched, Long examCenterHisId, Long timetableHisId) {
        GlamHisExtExamSchedule his = fromSchedule(sched, examCenterHisId, timetableHisId);
        his.setHisAction("ADDED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamSchedule updated(ExamSchedule sched, Long examCenterHisId, Long timetableHisId) {
        GlamHisExtExamSchedule his = fromSchedule(sched, examCenterHisId, timetableHisId);
        his.setHisAction("UPDATED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamSchedule deleted(ExamSchedule sched, Long examCenterHisId, Long timetableHisId) {
        GlamHisExtExamSchedule his = fromSchedule(sched, examCenterHisId, timetableHisId);
        his.setHisAction("DELETED");
        return his;
    }
}
