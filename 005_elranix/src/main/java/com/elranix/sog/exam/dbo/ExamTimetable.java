/*
 * Maps one row of glam_ext_exam_timetable, a subject of the exam timetable keyed by a
 * caller-assigned tableId. It holds only plain columns and no joins, and ExamSchedule refers to it
 * through table_id. Start and end are nullable Integer values, so code that reads them must check
 * for null before unboxing or doing arithmetic. hisId and the last-changed fields record the
 * latest change.
 */
package com.elranix.sog.exam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One subject of the examination timetable. Start and end are epoch seconds; both are null while
 * the subject is not scheduled. tableGroupId is the transaction group generated for it.
 */
@Entity
@Table(name = "glam_ext_exam_timetable")
@XmlRootElement
public class ExamTimetable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The caller assigns this id; it is not generated. Schedules refer to the subject by this
     * value in their timetable_table_id column.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "table_id")
    private String tableId;

    @Column(name = "table_subject")
    private String tableSubject;

    @Column(name = "table_abbreviation")
    private String tableAbbreviation;

    /**
     * Epoch seconds held in a signed 32-bit Integer, so the largest value is Integer.MAX_VALUE.
     * The length of a subject is end minus start: a start of 36000 and an end of 43200 give 7200
     * seconds.
     */
    @Column(name = "table_start_time")
    private Integer tableStartTime;

    @Column(name = "table_end_time")
    private Integer tableEndTime;

    @Column(name = "table_group_id")
    private String tableGroupId;

    /** Id of the latest history row of this timetable */
    @Column(name = "his_id")
    private Long hisId;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Stored as a TIMESTAMP, so it keeps the time of day as well as the date.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public ExamTimetable() {
    }

    public ExamTimetable(String tableId) {
        this.tableId = tableId;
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
}
