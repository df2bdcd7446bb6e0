/*
 * Maps glam_request_reason, a list of reason texts. Rows are hidden through the isDeleted flag and
 * not removed. lastChangedBy is written by the application, while lastChangedOn is only read from
 * the row.
 */
package com.elranix.sog.logic.dbo;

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
 * A reason given for site transaction requests; its changes are kept in glam_his_request_reason.
 */
@Entity
@Table(name = "glam_request_reason")
public class GlamRequestReason implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The identity column fills this on insert. Basic(optional = false) marks the column as
     * non-null for the mapping.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "reason_id")
    private Integer reasonId;
    @Column(name = "reason_text")
    private String reasonText;
    /**
     * Boxed, so a null column reads as null; the getter keeps the is-prefixed name of the field.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    /**
     * Set by the application on each change.
     */
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * With insertable and updatable false, JPA never writes this column, and it has no setter. A
     * freshly persisted object keeps it null until the row is read again.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamRequestReason() {
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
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
}
