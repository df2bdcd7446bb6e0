/*
 * Maps one row of glam_access_object_ota_schedule to a Hibernate entity and converts it to the API
 * type through ConverterOtaSchedule. Callers set the fields and the caller's session stores them;
 * the database assigns the id on insert.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.OtaSchedule;
import com.elranix.glam.converter.ConverterOtaSchedule;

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
 * An OTA schedule of the keys (access objects): a named cron window in which key firmware and
 * certificate updates are made. Deleting only marks the row.
 */
@Entity
@Table(name = "glam_access_object_ota_schedule")
public class GlamAccessObjectOtaSchedule implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation: the id stays null until the row is inserted, then holds the database
     * value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "gaoos_id")
    private Integer id;
    @Column(name = "gaoos_name")
    private String name;
    @Column(name = "gaoos_description")
    private String description;
    /**
     * The schedule's cron expression, stored as given; nothing here checks its syntax.
     */
    @Column(name = "gaoos_cron")
    private String cron;
    /**
     * A Boolean, so a row may hold no value and getEnabled then returns null; callers that unbox
     * it must test for null first.
     */
    @Column(name = "gaoos_enabled")
    private Boolean isEnabled;
    /**
     * A primitive boolean, so a new instance starts as not deleted (false).
     */
    @Column(name = "gaoos_is_deleted")
    private boolean isDeleted;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    /**
     * Hibernate never inserts or updates this column and the class has no setter, so its value is
     * only what the row already held when it was loaded; a new unsaved instance returns null.
     */
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    public GlamAccessObjectOtaSchedule() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        this.isEnabled = enabled;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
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

    /**
     * The schedule in its API form.
     */
    public OtaSchedule toApi() {
        return ConverterOtaSchedule.toApi(this);
    }
}
