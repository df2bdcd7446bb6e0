/*
 * Maps one row of glam_generic_reason as a Hibernate entity: the reason text, its type from
 * IReasonShared, and who created, deleted and last changed it and when. Deletion is recorded by
 * isDeleted together with deletedBy and deletedOn, which the caller sets through setters; the
 * class itself never fills them.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.api.IReasonShared;

import java.io.Serializable;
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

/**
 * A reason of the reason list (glam_generic_reason), by type; deleted reasons stay in the table.
 */
@Entity
@Table(name = "glam_generic_reason")
public class GlamGenericReason implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Database-generated on insert; null on a new instance until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ggr_id")
    private Integer reasonId;
    @Column(name = "ggr_text")
    private String reasonText;
    /**
     * Stored as the enum constant's name, so renaming a constant makes old rows fail to load,
     * while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "ggr_type")
    private IReasonShared.eReasonType reasonType;
    /**
     * A Boolean, so the column may be null; getIsDeleted then returns null, which callers must not
     * unbox without a check.
     */
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    @Column(name = "created_by")
    private String createdBy;
    /**
     * Hibernate writes this like any other column, so it holds what setCreatedOn last gave, not an
     * insert time chosen by the database.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on")
    private Date createdOn;
    @Column(name = "deleted_by")
    private String deletedBy;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_on")
    private Date deletedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Hibernate never writes this column and there is no setter, so it holds only what the row had
     * when it was loaded, and it is null on a new instance.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    public GlamGenericReason() {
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

    public IReasonShared.eReasonType getReasonType() {
        return reasonType;
    }

    public void setReasonType(IReasonShared.eReasonType reasonType) {
        this.reasonType = reasonType;
    }

    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Date getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(Date deletedOn) {
        this.deletedOn = deletedOn;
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
