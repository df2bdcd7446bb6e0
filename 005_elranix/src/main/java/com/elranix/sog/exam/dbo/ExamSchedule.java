/*
 * Maps one row of glam_ext_exam_schedule, which ties one timetable subject to one center and
 * tracks the schedule's packing state. The database generates examSchedId on insert. centerPointId
 * and timetableTableId are the foreign keys that get written, and examCenter and examTimetable
 * read the same columns as joins. The sealed locks come through a lazily loaded collection owned
 * by the lock side, which XML output leaves out. Deleting a timetable subject deletes its
 * schedules through a cascade in the schema.
 */
package com.elranix.sog.exam.dbo;

import com.elranix.sog.exam.CenterSubject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The link of one timetable subject to one examination center, with the locks (seals) packed for
 * it and its state in the packing process.
 */
@Entity
@Table(name = "glam_ext_exam_schedule")
@XmlRootElement
public class ExamSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves this id null until the row is inserted. A new schedule therefore
     * has no value to put into GlamExtExamScheduleLockPK, or into an object-holder key, until the
     * insert has happened.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "exam_sched_id")
    private Integer examSchedId;

    @Column(name = "center_point_id")
    private String centerPointId;

    @Column(name = "timetable_table_id")
    private String timetableTableId;

    /** Read-only view of the center; change center_point_id through centerPointId. */
    @JoinColumn(name = "center_point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private ExamCenter examCenter;

    /** Read-only view of the subject; change timetable_table_id through timetableTableId. */
    @JoinColumn(name = "timetable_table_id", referencedColumnName = "table_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private ExamTimetable examTimetable;

    /** A new link waits for its locks to be sealed. */
    @Column(name = "sched_status")
    @Enumerated(EnumType.STRING)
    private CenterSubject.eExamScheduleState schedStatus = CenterSubject.eExamScheduleState.PENDING;

    @Column(name = "sched_comment")
    private String schedComment;

    /** Id of the latest history row of this schedule */
    @Column(name = "his_id")
    private Long hisId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /** The locks sealed for this schedule */
    @OneToMany(mappedBy = "examSchedule", fetch = FetchType.LAZY)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Collection<GlamExtExamScheduleLock> glamExtExamScheduleLockCollection;

    /**
     * A new instance starts with schedStatus PENDING from the field initialiser; every other field
     * is null until it is set.
     */
    public ExamSchedule() {
    }

    public Integer getExamSchedId() {
        return examSchedId;
    }

    /**
     * Usually left to the database, which assigns the id when it inserts the row.
     */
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

    public ExamCenter getExamCenter() {
        return examCenter;
    }

    public void setExamCenter(ExamCenter examCenter) {
        this.examCenter = examCenter;
    }

    public ExamTimetable getExamTimetable() {
        return examTimetable;
    }

    public void setExamTimetable(ExamTimetable examTimetable) {
        this.examTimetable = examTimetable;
    }

    public CenterSubject.eExamScheduleState getSchedStatus() {
        return schedStatus;
    }

    /**
     * The column stores the constant's name (EnumType.STRING). Renaming a constant of
     * CenterSubject.eExamScheduleState therefore stops rows saved under the old name from being
     * read back.
     */
    public void setSchedStatus(CenterSubject.eExamScheduleState schedStatus) {
        this.schedStatus = schedStatus;
    }

    public String getSchedComment() {
        return schedComment;
    }

    public void setSchedComment(String schedComment) {
        this.schedComment = schedComment;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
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
     * Left out of XML, so serialising a schedule does not load the lazy locks and does not loop
     * through each lock's examSchedule back to this schedule.
     */
    @XmlTransient
    public Collection<GlamExtExamScheduleLock> getGlamExtExamScheduleLockCollection() {
        return glamExtExamScheduleLockCollection;
    }

    /**
     * Changing this collection writes nothing. The lock side owns the relation through mappedBy
     * and its join column is read-only, so a lock is stored by persisting it with its embedded
     * key.
     */
    public void setGlamExtExamScheduleLockCollection(Collection<GlamExtExamScheduleLock> glamExtExamScheduleLockCollection) {
        this.glamExtExamScheduleLockCollection = glamExtExamScheduleLockCollection;
    }
}
