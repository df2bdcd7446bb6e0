/*
 * JPA entity linking one enrolment schedule id to the user who approved it, with audit columns for
 * who last changed the row and when. The id comes from the database identity column. JPA only
 * reads the change time back and never writes it.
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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The approval of a fingerprint enrolment schedule by a user.
 */
@Entity
@Table(name = "glam_enrolment_approval")
public class GlamEnrolmentApproval implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identity column, so the id is null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    /**
     * Primitive int, so an unset schedule id is stored as 0, not null. JPQL queries must use the
     * field name endrolSchedId, not the column name.
     */
    @Column(name = "enrol_sched_id")
    private int endrolSchedId;
    @Column(name = "approver_user_id")
    private String approverUserId;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * insertable and updatable are false, so JPA leaves this column out of INSERT and UPDATE. A
     * value set through setLastChangedOn is never saved.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamEnrolmentApproval() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getEndrolSchedId() {
        return endrolSchedId;
    }

    public void setEndrolSchedId(int endrolSchedId) {
        this.endrolSchedId = endrolSchedId;
    }

    public String getApproverUserId() {
        return approverUserId;
    }

    public void setApproverUserId(String approverUserId) {
        this.approverUserId = approverUserId;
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
