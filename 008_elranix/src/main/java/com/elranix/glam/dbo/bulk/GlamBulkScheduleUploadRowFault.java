/*
 * Persists one fault recorded against a parsed upload row, keyed by the same bsurr_id as its
 * GlamBulkScheduleUploadRowResult rather than by an id of its own. Instances come from the
 * package-private factories, one of which GlamBulkScheduleUploadRowResult.failed calls. toApi
 * turns an instance into the fault kind plus message passed to callers.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.batch.BulkScheduleRowFault;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "glam_bulk_schedule_upload_row_fault")
public class GlamBulkScheduleUploadRowFault implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The primary key is the row result's id, so this table can hold at most one fault per row,
     * and saving a second fault for the same row collides on the key.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "bsurr_id")
    private Integer id;

    @Enumerated(EnumType.STRING)
    @Column(name = "bsurr_fault")
    private BulkScheduleUpload.eFault fault;

    @Column(name = "bsurr_fault_value")
    private String faultValue;

    /**
     * Reuses the bsurr_id key column as a read-only link; insertable and updatable are false
     * because the id field already writes that column.
     */
    @JoinColumn(name = "bsurr_id", referencedColumnName = "bsurr_id", insertable = false, updatable = false, nullable = true)
    @ManyToOne
    private GlamBulkScheduleUploadRowResult glamBulkScheduleUploadRowResult;

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public BulkScheduleUpload.eFault getFault() {
        return fault;
    }

    public String getFaultValue() {
        return faultValue;
    }

    public GlamBulkScheduleUploadRowResult getGlamBulkScheduleUploadRowResult() {
        return glamBulkScheduleUploadRowResult;
    }

    /**
     * Copies the arguments without checks; value is stored as the fault text and later becomes the
     * API message.
     */
    @Transient
    static GlamBulkScheduleUploadRowFault create(final int uploadRowResultId, final BulkScheduleUpload.eFault fault, final String value) {
        GlamBulkScheduleUploadRowFault glamBulkScheduleUploadRowFault = new GlamBulkScheduleUploadRowFault();
        glamBulkScheduleUploadRowFault.id = uploadRowResultId;
        glamBulkScheduleUploadRowFault.fault = fault;
        glamBulkScheduleUploadRowFault.faultValue = value;
        return glamBulkScheduleUploadRowFault;
    }

    /**
     * Each named factory below only fixes the fault kind, so userNotFound(7, "x") builds the same
     * entity as create(7, USER_NOT_FOUND, "x").
     */
    @Transient
    static GlamBulkScheduleUploadRowFault userNotFound(final int uploadRowResultId, final String value) {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.USER_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault deviceNotFound(final int uploadRowResultId, final String value) {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.DEVICE_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault siteNotFound(final int uploadRowResultId, final String value) {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.SITE_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault reasonNotFound(final int uploadRowResultId, final String value) {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.REASON_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault invalidTime(final int uploadRowResultId, final String value) {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.INVALID_TIME, value);
    }

    /**
     * Only the fault kind and its text are exposed; the id is left out.
     */
    @Transient
    public BulkScheduleRowFault toApi() {
        BulkScheduleRowFault bulkScheduleRowFault = new BulkScheduleRowFault();
        bulkScheduleRowFault.setFault(fault);
        bulkScheduleRowFault.setMessage(faultValue);
        return bulkScheduleRowFault;
    }

    /**
     * Equality and hash rest on id alone, which create fills from an int argument before the
     * entity is saved.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkScheduleUploadRowFault that = (GlamBulkScheduleUploadRowFault) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
