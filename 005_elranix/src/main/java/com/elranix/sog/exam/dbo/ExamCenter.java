/*
 * Maps one row of glam_ext_exam_center, keyed by the id of the point it describes. pointId is the
 * key column that gets written. glamPoint reads the same point_id column as a join, so after a
 * load both refer to the same point, and setting glamPoint alone changes nothing that is stored.
 * Deleting the point deletes the center through an ON DELETE CASCADE in the schema. hisId and the
 * two last-changed fields record the latest change.
 */
package com.elranix.sog.exam.dbo;

import com.elranix.glam.dbo.GlamPoint;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An examination center: the exam details of a point (its abbreviation, address, phone and
 * timezone). The center shares its id with the point.
 */
@Entity
@Table(name = "glam_ext_exam_center")
@XmlRootElement
public class ExamCenter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The caller assigns this id; it is not generated. It must be set before persisting, for
     * example through the one-argument constructor, and it equals the point_id of the matching
     * GlamPoint.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "point_id")
    private String pointId;

    /**
     * Read-only view of the point with the same id; change point_id through pointId. Mapped
     * many-to-one so that the schema holds the key to the point: the center goes with its point.
     */
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private GlamPoint glamPoint;

    @Column(name = "center_abbreviation")
    private String centerAbbreviation;

    @Column(name = "center_address")
    private String centerAddress;

    @Column(name = "center_tel")
    private String centerTel;

    @Column(name = "center_timezone")
    private String centerTimezone;

    /** Id of the latest history row of this center */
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

    /**
     * JPA and JAXB need this no-argument constructor to create instances before they fill in the
     * fields.
     */
    public ExamCenter() {
    }

    /**
     * Creates a center for an existing point; every other column stays null until it is set.
     */
    public ExamCenter(String pointId) {
        this.pointId = pointId;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    /**
     * This does not move the center to another point, because the join column is neither
     * insertable nor updatable; change pointId to do that.
     */
    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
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
