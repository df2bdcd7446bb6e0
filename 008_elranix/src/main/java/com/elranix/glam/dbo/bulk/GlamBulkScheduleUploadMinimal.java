package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.batch.BulkScheduleUpload;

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
 * Read view of glam_bulk_schedule_upload without the file data, for listing uploads. The id is
 * mapped as GlamBulkScheduleUpload maps it (database generated), so the table is the same
 * whichever of the two mappings creates it.
 */
@Entity
@Table(name = "glam_bulk_schedule_upload")
public class GlamBulkScheduleUploadMinimal implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "bsu_id", insertable = false, updatable = false)
    private Integer id;
    /**
     * Every column here is read-only, so this mapping only loads rows that GlamBulkScheduleUpload
     * wrote; changes to an instance are never saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "bsu_type", insertable = false, updatable = false)
    private BulkScheduleUpload.eUploadType type;
    @Enumerated(EnumType.STRING)
    @Column(name = "bsu_status", insertable = false, updatable = false)
    private BulkScheduleUpload.eStatus status;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on", insertable = false, updatable = false)
    private Date createdOn;

    // required by hibernate
    protected GlamBulkScheduleUploadMinimal() {
    }

    /**
     * Same value as GlamBulkScheduleUpload.getId for the same row, so a listed id can load the
     * full upload.
     */
    public Integer getId() {
        return id;
    }

    public BulkScheduleUpload.eUploadType getType() {
        return type;
    }

    public BulkScheduleUpload.eStatus getStatus() {
        return status;
    }

    public Date getCreatedOn() {
        return createdOn;
    }
}
