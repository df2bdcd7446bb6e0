/*
 * Builds and maps history rows for examination centers. fromCenter copies an ExamCenter's columns
 * into a new row along with the given point history id, and the added, updated and deleted
 * factories call it and then stamp the action. Nothing is persisted here: the caller saves the
 * returned row, and the database fills in hisId at that point.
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
 * History of the examination centers: one row per change of a center, linked to the history row
 * of its point written in the same change.
 */
@Entity
@Table(name = "glam_his_ext_exam_center")
@XmlRootElement
public class GlamHisExtExamCenter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert through an identity column, so it stays null on objects
     * built by the factories until they are persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;

    /**
     * Holds the literal set by the factories: ADDED, UPDATED or DELETED.
     */
    @Column(name = "his_action")
    private String hisAction;

    /**
     * Copied from the center's pointId and used as the center's reference in this row.
     */
    @Column(name = "point_id")
    private String pointId;

    /** History row of the center's point (glam_his_point) */
    @Column(name = "point_his_id")
    private Long pointHisId;

    @Column(name = "center_abbreviation")
    private String centerAbbreviation;

    @Column(name = "center_address")
    private String centerAddress;

    @Column(name = "center_tel")
    private String centerTel;

    @Column(name = "center_timezone")
    private String centerTimezone;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Stored with date and time of day; fromCenter always fills it.
     */
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    /**
     * No-argument constructor for JPA and JAXB; a row made this way has every field null,
     * including the action and the change time.
     */
    public GlamHisExtExamCenter() {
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

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public Long getPointHisId() {
        return pointHisId;
    }

    public void setPointHisId(Long pointHisId) {
        this.pointHisId = pointHisId;
    }

    public String getCenterAbbreviation() {
        return centerAbbreviation;
    }

    public void setCenterAbbreviation(String centerAbbreviation) {
        this.centerAbbreviation = centerAbbreviation;
    }

    public String getCenterAddress() {
        return centerAddress;
    }

    public void setCenterAddress(String centerAddress) {
        this.centerAddress = centerAddress;
    }

    public String getCenterTel() {
        return centerTel;
    }

    public void setCenterTel(String centerTel) {
        this.centerTel = centerTel;
    }

    public String getCenterTimezone() {
        return centerTimezone;
    }

    public void setCenterTimezone(String centerTimezone) {
        this.centerTimezone = centerTimezone;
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

    // Copies the center's columns; hisId is left to the database and the action to the factories
    // below. The change time is the center's own stamp, or now when it has none.
    public static GlamHisExtExamCenter fromCenter(ExamCenter center, Long pointHisId) {
        // The center must not be null, because its getters are called straight away. pointHisId is
        // stored as given, null included.
        GlamHisExtExamCenter his = new GlamHisExtExamCenter();

        // Values are read at call time, so fields later replaced on the center through its setters
        // are not reflected in this row.
        his.setPointId(center.getPointId());
        his.setPointHisId(pointHisId);
        his.setCenterAbbreviation(center.getCenterAbbreviation());
        his.setCenterAddress(center.getCenterAddress());
        his.setCenterTel(center.getCenterTel());
        his.setCenterTimezone(center.getCenterTimezone());
        his.setLastChangedBy(center.getLastChangedBy());
        his.setLastChangedOn(center.getLastChangedOn() != null ? center.getLastChangedOn() : Calendar.getInstance().getTime());

        return his;
    }

    /**
     * added, updated and deleted differ only in the action literal. Each builds a fresh row, so
     * calling two of them for one change yields two separate history rows.
     */
    @XmlTransient
    public static GlamHisExtExamCenter added(ExamCenter center, Long pointHisId) {
        GlamHisExtExamCenter his = fromCenter(center, pointHisId);
        his.setHisAction("ADDED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamCenter updated(ExamCenter center, Long pointHisId) {
        GlamHisExtExamCenter his = fromCenter(center, pointHisId);
        his.setHisAction("UPDATED");
        return his;
    }

    @XmlTransient
    public static GlamHisExtExamCenter deleted(ExamCenter center, Long pointHisId) {
        GlamHisExtExamCenter his = fromCenter(center, pointHisId);
        his.setHisAction("DELETED");
        return his;
    }
}
