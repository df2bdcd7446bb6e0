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
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * An uploaded bulk schedule file with the arguments it is parsed with. One upload is kept per
 * checksum and upload type. New instances come from create(); busy, completed and failed only set
 * the status in memory, for the caller's transaction to store.
 */
@Entity
@Table(name = "glam_bulk_schedule_upload")
public class GlamBulkScheduleUpload implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The upload id. ScheduleUpload looks uploads up under the property name schedule_id, and
     * "id" in a criteria query names the identifier too, so both resolve to this field.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "bsu_id")
    private Integer schedule_id;
    /**
     * Stored by constant name, as is status, so renaming a constant of eUploadType or eStatus
     * leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "bsu_type")
    private BulkScheduleUpload.eUploadType type;
    @Enumerated(EnumType.STRING)
    @Column(name = "bsu_status")
    private BulkScheduleUpload.eStatus status;
    @Column(name = "bsu_checksum")
    private String checksum;
    @Lob
    @Column(name = "bsu_data")
    private byte[] fileData;
    @Lob
    @Column(name = "bsu_arguments")
    private String arguments;
    @Column(name = "created_by")
    private String createdBy;
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on")
    private Date createdOn;
    /**
     * Never written by Hibernate; an upload made by create() has null here until it is loaded
     * again.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    // required by hibernate
    protected GlamBulkScheduleUpload() {
    }

    /**
     * A new upload of the file, in status CREATED.
     */
    @Transient
    public static GlamBulkScheduleUpload create(byte[] data, String arguments, BulkScheduleUpload.eUploadType type, String checksum, String userId) {
        GlamBulkScheduleUpload upload = new GlamBulkScheduleUpload();
        // The array is kept as passed, not copied, so later writes to it by the caller change what
        // is stored.
        upload.fileData = data;
        upload.arguments = arguments;
        upload.type = type;
        upload.checksum = checksum;
        upload.createdBy = userId;
        // Taken from this JVM's clock, while lastChangedOn comes only from the database.
        upload.createdOn = new Date();
        upload.status = BulkScheduleUpload.eStatus.CREATED;
        return upload;
    }

    /**
     * No check of the current status, so any state may follow any other; busy, completed and
     * failed are the only changes possible after create(), since there are no setters.
     */
    public void busy() {
        status = BulkScheduleUpload.eStatus.BUSY;
    }

    public void completed() {
        status = BulkScheduleUpload.eStatus.COMPLETED;
    }

    public void failed() {
        status = BulkScheduleUpload.eStatus.FAILED;
    }

    public Integer getId() {
        return schedule_id;
    }

    public BulkScheduleUpload.eUploadType getType() {
        return type;
    }

    public BulkScheduleUpload.eStatus getStatus() {
        return status;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * Returns the stored array itself; writing to it alters this entity.
     */
    public byte[] getFileData() {
        return fileData;
    }

    public String getArguments() {
        return arguments;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }
}
