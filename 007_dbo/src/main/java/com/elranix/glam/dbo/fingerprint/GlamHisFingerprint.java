/*
 * JPA entity for glam_his_fingerprint rows, each a snapshot of a fingerprint's identifying fields
 * plus the action that produced it. The three public factories pass a fixed action string to the
 * private from method, which returns a new row that has not been saved, for the caller to persist.
 */
package com.elranix.glam.dbo.fingerprint;

import com.elranix.glam.dbo.GlamHistoryBase;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * History row of a fingerprint (without its template data); the shared history columns come from
 * GlamHistoryBase.
 */
@Entity
@Table(name = "glam_his_fingerprint")
public class GlamHisFingerprint extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Copied from the fingerprint's identity id, which is 0 if the source fingerprint was never
     * persisted.
     */
    @Column(name = "fp_id")
    private int fpId;
    @Column(name = "fp_user_id")
    private String fpUserId;
    @Column(name = "fp_hash")
    private String fpHash;
    @Column(name = "enrol_sched_id")
    private Integer enrolSchedId;

    public GlamHisFingerprint() {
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

    public String getFpHash() {
        return fpHash;
    }

    public void setFpHash(String fpHash) {
        this.fpHash = fpHash;
    }

    public Integer getEnrolSchedId() {
        return enrolSchedId;
    }

    public void setEnrolSchedId(Integer enrolSchedId) {
        this.enrolSchedId = enrolSchedId;
    }

    /**
     * Copies only the id, user id, hash and schedule id, plus lastChangedBy into the base class.
     * The raw bytes, match count and change time are left out, so a history row cannot restore a
     * print. Example: updated on fingerprint 7 with hash h gives action "UPDATED", fpId 7 and
     * fpHash h.
     */
    private static GlamHisFingerprint from(GlamFingerprint fingerprint, String hisAction) {
        GlamHisFingerprint history = new GlamHisFingerprint();
        history.setHisAction(hisAction);
        history.setLastChangedBy(fingerprint.getLastChangedBy());
        history.setFpId(fingerprint.getFpId());
        history.setFpUserId(fingerprint.getFpUserId());
        history.setFpHash(fingerprint.getFpHash());
        history.setEnrolSchedId(fingerprint.getEnrolSchedId());
        return history;
    }

    public static GlamHisFingerprint created(GlamFingerprint fingerprint) {
        return from(fingerprint, "CREATED");
    }

    /**
     * "CREATED", "UPDATED" and "DELETED" are the only action strings this class produces.
     */
    public static GlamHisFingerprint updated(GlamFingerprint fingerprint) {
        return from(fingerprint, "UPDATED");
    }

    public static GlamHisFingerprint deleted(GlamFingerprint fingerprint) {
        return from(fingerprint, "DELETED");
    }

}
