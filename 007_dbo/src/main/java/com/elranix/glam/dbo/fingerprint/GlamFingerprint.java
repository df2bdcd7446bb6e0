/*
 * JPA entity for glam_fingerprint rows. Each row holds a user's raw print bytes as a large binary
 * object, a hash string, a match counter and an optional enrolment schedule id.
 * GlamHisFingerprint.from copies every field here except the bytes, the counter and the change
 * time into a history row. A column added here is therefore not recorded in history unless from is
 * extended as well.
 */
package com.elranix.glam.dbo.fingerprint;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An enrolled fingerprint template of a keyholder. A print is stored once per MD5 hash of its
 * raw data; the success count records how often it matched.
 */
@Entity
@Table(name = "glam_fingerprint")
public class GlamFingerprint implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int with an identity strategy: 0 on a new instance, and filled by the database on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "fp_id")
    private int fpId;
    @Column(name = "fp_user_id")
    private String fpUserId;
    /**
     * Mapped as a LOB, so the whole byte array loads with the entity. The getter returns the
     * stored array itself, not a copy, and the setter keeps the caller's array.
     */
    @Column(name = "fp_data")
    @Lob
    private byte[] fpData;
    @Column(name = "fp_hash")
    private String fpHash;
    /**
     * Primitive int, so a new print starts at 0 matches. Nothing in this class increments it.
     */
    @Column(name = "fp_success_match_count")
    private int fpSuccessMatchCount;
    /**
     * Wrapper Integer, so a print may have no enrolment schedule (null).
     */
    @Column(name = "enrol_sched_id")
    private Integer enrolSchedId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Read-only for JPA and left out of INSERT and UPDATE, so only a value read from the row
     * appears here.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamFingerprint() {
    }

    public int getFpId() {
        return fpId;
    }

    public void setFpId(int fpId) {
        this.fpId = fpId;
    }

    public String getFpUserId() {
        return fpUserId;
    }

    public void setFpUserId(String fpUserId) {
        this.fpUserId = fpUserId;
    }

    public byte[] getFpData() {
        return fpData;
    }

    public void setFpData(byte[] fpData) {
        this.fpData = fpData;
    }

    public String getFpHash() {
        return fpHash;
    }

    public void setFpHash(String fpHash) {
        this.fpHash = fpHash;
    }

    public int getFpSuccessMatchCount() {
        return fpSuccessMatchCount;
    }

    public void setFpSuccessMatchCount(int fpSuccessMatchCount) {
        this.fpSuccessMatchCount = fpSuccessMatchCount;
    }

    public Integer getEnrolSchedId() {
        return enrolSchedId;
    }

    public void setEnrolSchedId(Integer enrolSchedId) {
        this.enrolSchedId = enrolSchedId;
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
