/*
 * Holds a saved column layout for one upload type, either as a system default with no user or as
 * one user's own setting. The public factories choose which by passing or omitting the user id to
 * a single private create. updateColumn changes the layout on an existing instance, and toApi
 * exposes the id, type, columns and owner.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.batch.BulkScheduleUpload;
import com.elranix.sog.logic.batch.UploadSetting;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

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
import javax.persistence.Transient;

@Entity
@Table(name = "glam_bulk_upload_schedule_setting")
public class GlamBulkUploadScheduleSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Database-generated, so a new setting has a null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "uss_id")
    private Integer id;

    @Enumerated(EnumType.STRING)
    @Column(name = "uss_upload_type")
    private BulkScheduleUpload.eUploadType uploadType;

    /**
     * Stored as one string; its format is not parsed or checked here.
     */
    @Column(name = "uss_columns")
    private String columns;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    /**
     * Filled only by the database; Hibernate never writes it, and it is read back only when the
     * entity is loaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;

    /**
     * Null marks a system setting; createUserSettings sets it, and no method here changes it
     * afterwards.
     */
    @Column(name = "user_id")
    private String userId;

    public Integer getId() {
        return id;
    }

    public BulkScheduleUpload.eUploadType getUploadType() {
        return uploadType;
    }

    public String getColumns() {
        return columns;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    @Transient
    private static GlamBulkUploadScheduleSetting create(final String columns, final BulkScheduleUpload.eUploadType uploadType, final String userId, final String lastChangedBy) {
        GlamBulkUploadScheduleSetting scheduleSetting = new GlamBulkUploadScheduleSetting();
        scheduleSetting.columns = columns;
        scheduleSetting.uploadType = uploadType;
        scheduleSetting.userId = userId;
        scheduleSetting.lastChangedBy = lastChangedBy;
        return scheduleSetting;
    }

    /**
     * Changes columns and lastChangedBy in place and returns the same instance for chaining;
     * uploadType and userId keep their values.
     */
    @Transient
    public GlamBulkUploadScheduleSetting updateColumn(final String columns, final String lastChangedBy) {
        this.columns = columns;
        this.lastChangedBy = lastChangedBy;
        return this;
    }

    /**
     * lastChangedBy and lastChangedOn are not copied into the API object.
     */
    @Transient
    public UploadSetting toApi() {
        UploadSetting uploadSetting = new UploadSetting();
        uploadSetting.setId(id);
        uploadSetting.setType(uploadType);
        uploadSetting.setColumns(columns);
        uploadSetting.setUserId(userId);
        return uploadSetting;
    }

    @Transient
    public static GlamBulkUploadScheduleSetting createSystemSettings(final String columns, final BulkScheduleUpload.eUploadType uploadType, final String lastChangedBy) {
        return create(columns, uploadType, null, lastChangedBy);
    }

    @Transient
    public static GlamBulkUploadScheduleSetting createUserSettings(final String columns, final BulkScheduleUpload.eUploadType uploadType, final String userId, final String lastChangedBy) {
        return create(columns, uploadType, userId, lastChangedBy);
    }

    /**
     * A null id compares unequal to anything but the same object, and the hash of a null id is 31,
     * so the hash changes once the setting is saved.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkUploadScheduleSetting that = (GlamBulkUploadScheduleSetting) o;
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
