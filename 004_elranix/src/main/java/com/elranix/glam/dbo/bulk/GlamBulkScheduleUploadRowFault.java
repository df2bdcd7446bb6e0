/*
 * Maps one fault recorded against an upload row result: the fault kind and a message, stored in
 * glam_bulk_schedule_upload_row_fault. Instances are built only through the package-level static
 * factories, which set the integer foreign key directly. The association to the row result reads
 * the same bsurr_id column but is never written, so the integer field is what gets persisted.
 * toApi turns a loaded fault into the API object, and equality depends only on the generated id.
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "glam_bulk_schedule_upload_row_fault")
public class GlamBulkScheduleUploadRowFault implements Serializable
{
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;

    @Column(name = "bsurr_id")
    private Integer uploadRowResultId;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows whose value
     * no longer matches any constant.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "bsurr_fault")
    private BulkScheduleUpload.eFault fault;

    @Column(name = "bsurr_fault_value")
    private String faultValue;

    /**
     * Reads the same bsurr_id column as uploadRowResultId. Marking it non-insertable and
     * non-updatable lets the column be mapped twice, with writes going only through the integer
     * field.
     */
    @JoinColumn(name = "bsurr_id", referencedColumnName = "bsurr_id", insertable = false, updatable = false, nullable = true)
    @ManyToOne
    private GlamBulkScheduleUploadRowResult glamBulkScheduleUploadRowResult;

    /**
     * The persistence provider needs a no-argument constructor to build instances when it loads
     * rows.
     */
    public GlamBulkScheduleUploadRowFault()
    {
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getUploadRowResultId()
    {
        return uploadRowResultId;
    }

    public BulkScheduleUpload.eFault getFault()
    {
        return fault;
    }

    public String getFaultValue()
    {
        return faultValue;
    }

    public GlamBulkScheduleUploadRowResult getGlamBulkScheduleUploadRowResult()
    {
        return glamBulkScheduleUploadRowResult;
    }

    /**
     * Package-private, so faults are created only by code in this package. It sets fields directly
     * because the class has no setters for them, and the id stays null until the entity is saved.
     */
    @Transient
    static GlamBulkScheduleUploadRowFault create(int uploadRowResultId, BulkScheduleUpload.eFault fault, String value)
    {
        GlamBulkScheduleUploadRowFault glamBulkScheduleUploadRowFault = new GlamBulkScheduleUploadRowFault();
        glamBulkScheduleUploadRowFault.uploadRowResultId = uploadRowResultId;
        glamBulkScheduleUploadRowFault.fault = fault;
        glamBulkScheduleUploadRowFault.faultValue = value;
        return glamBulkScheduleUploadRowFault;
    }

    /**
     * Shorthand factories that fix the fault kind; the value is stored unchanged as the message.
     */
    @Transient
    static GlamBulkScheduleUploadRowFault userNotFound(int uploadRowResultId, String value)
    {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.USER_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault deviceNotFound(int uploadRowResultId, String value)
    {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.DEVICE_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault siteNotFound(int uploadRowResultId, String value)
    {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.SITE_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault reasonNotFound(int uploadRowResultId, String value)
    {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.REASON_NOT_FOUND, value);
    }

    @Transient
    static GlamBulkScheduleUploadRowFault invalidTime(int uploadRowResultId, String value)
    {
        return create(uploadRowResultId, BulkScheduleUpload.eFault.INVALID_TIME, value);
    }

    /**
     * Copies only the fault kind and the message. The id and the row link are not carried into the
     * API object.
     */
    @Transient
    public BulkScheduleRowFault toApi()
    {
        BulkScheduleRowFault bulkScheduleRowFault = new BulkScheduleRowFault();
        bulkScheduleRowFault.setFault(fault);
        bulkScheduleRowFault.setMessage(faultValue);
        return bulkScheduleRowFault;
    }

    /**
     * Identity rests on the generated id alone. Two unsaved faults both have a null id, so they
     * compare equal because Objects.equals treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkScheduleUploadRowFault that = (GlamBulkScheduleUploadRowFault) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id);
    }
}
