/*
 * Builds and maps history rows for timetable subjects. fromTimetable copies an ExamTimetable's
 * columns into a new row, and five factories call it and each set their own action literal.
 * Besides plain edits, generated and cleared log the packing of a subject's schedules and their
 * removal against the same subject. The returned row is not saved here; its hisId comes from the
 * database once the caller persists it, and GlamHisExtExamSchedule stores that id in
 * timetable_his_id.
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
 * History of the examination timetable: one row per change of a subject, tagged with the action
 * (ADDED, UPDATED, DELETED, GENERATED, CLEARED).
 */
@Entity
@Table(name = "glam_his_ext_exam_timetable")
@XmlRootElement
public class GlamHisExtExamTimetable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identity column: null until the row is inserted, after which GlamHisExtExamSchedule rows can
     * reference it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    /**
     * One of the five literals set by the factories, or whatever setHisAction is given.
     */
    @Column(name = "his_action")
    private String hisAction;

    /**
     * Copy of the subject's tableId. Each logged action adds a new row for the same subject, so
     * this value repeats across rows.
     */
    @Column(name = "table_id")
    private String tableId;

    @Column(name = "table_subject")
    private String tableSubject;

    @Column(name = "table_abbreviation")
    private String tableAbbreviation;

    /**
     * Copied as given from the timetable, null included.
     */
    @Column(name = "table_start_time")
    private Integer tableStartTime;

    @Column(name = "table_end_time")
    private Integer tableEndTime;

    @Column(name = "table_group_id")
    private String tableGroupId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Date and time; fromTimetable always fills it.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamHisExtExamTimetable() {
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

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableSubject() {
        return tableSubject;
    }

    public void setTableSubject(String tableSubject) {
        this.tableSubject = tableSubject;
    }

    public String getTableAbbreviation() {
        return tableAbbreviation;
    }

    public void setTableAbbreviation(String tableAbbreviation) {
        this.tableAbbreviation = tableAbbreviation;
    }

    public Integer getTableStartTime() {
        return tableStartTime;
    }

    public void setTableStartTime(Integer tableStartTime) {
        this.tableStartTime = tableStartTime;
    }

    public Integer getTableEndTime() {
        return tableEndTime;
    }

    public void setTableEndTime(Integer tableEndTime) {
        this.tableEndTime = tableEndTime;
    }

    public String getTableGroupId() {
        return tableGroupId;
    }

    public void setTableGroupId(String tableGroupId) {
        this.tableGroupId = tableGroupId;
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

    // Copies the timetable's columns; hisId is left to the database and the action to the
    // factories below. The change time is the timetable's own stamp, or now when it has none.
    public static GlamHisExtExamTimetable fromTimetable(ExamTimetable table) {
        // table must not be null, because every getter is called on it before anything is
        // returned.
        GlamHisExtExamTimetable his = new GlamHisExtExamTimetable();

        his.setTableId(table.getTableId());
        his.setTableSubject(table.getTableSubject());
        his.setTableAbbreviation(table.getTableAbbreviation());
        his.setTableStartTime(table.getTableStartTime());
        his.setTableEndTime(table.getTableEndTime());
        his.setTableGroupId(table.getTableGroupId());
        his.setLastChangedBy(table.getLastChangedBy());
        his.setLastChangedOn(table.getLastChangedOn() != null ? table.getLastChangedOn() : Calendar.getInstance().getTime());

        return his;
    }

    /**
     * added, updated and deleted differ only in the action literal; each call builds a fresh row
     * from the table's current values.
     */
    @XmlTransient
    public static GlamHisExtExamTimetable added(ExamTimetable table) {
        GlamHisExtExamTimetable his = fromTimetable(table);
        his.setHisAction("ADDED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamTimetable updated(ExamTimetable table) {
        GlamHisExtExamTimetable his = fromTimetable(table);
        his.setHisAction("UPDATED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamTimetable deleted(ExamTimetable table) {
        GlamHisExtExamTimetable his = fromTimetable(table);
        his.setHisAction("DELETED");
        return his;
    }

    /** The schedules of the subject were generated (packed into transactions). */
    @XmlTransient
    public static GlamHisExtExamTimetable generated(ExamTimetable table) {
        GlamHisExtExamTimetable his = fromTimetable(table);
        // Same columns as an update, told apart only by the GENERATED action.
        his.setHisAction("GENERATED");
        return his;
    }

    /** The generated schedules of the subject were cleared. */
    @XmlTransient
    public static GlamHisExtExamTimetable cleared(ExamTimetable table) {
        GlamHisExtExamTimetable his = fromTimetable(table);
        // Logged with the subject's current columns like any other action, so the row shows the
        // subject as it stood when its schedules were removed.
        his.setHisAction("CLEARED");
        return his;
    }
}
